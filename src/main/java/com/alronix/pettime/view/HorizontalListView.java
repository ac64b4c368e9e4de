/*
 * Adapter changes set mDataChanged, and the next measure rebuilds every child, measures each at
 * its own width and takes the tallest for the height. Layout sums the child widths into
 * mMaxOffsetX, clamps mOffsetX and places the children shifted left by it. Drags and the Scroller
 * of a fling both move the offset through scrollToX, so it is clamped in one place.
 */
package com.alronix.pettime.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's items out side by side and scrolls them horizontally by drag or
 * fling. A tap on an item goes to the OnItemClickListener through AdapterView.performItemClick,
 * with this list as the parent, so getAdapter() there is the adapter that was set.
 * Every item has a view of its own (the strips it serves are short), all laid out from position 0.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Pixels scrolled from the start, between 0 and mMaxOffsetX. */
    private int mOffsetX = 0;
    /**
     * Largest scroll: total child width minus the width inside the padding, or 0 when every item
     * fits.
     */
    private int mMaxOffsetX = 0;
    private boolean mDataChanged = true;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            // Layout is requested because children are rebuilt only in onMeasure.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling on touch; returning true makes the detector report the
                // down as handled, so the rest of the gesture comes to this list.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps a scrolling parent from taking the gesture once a drag has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so a finger moving 30 px left
                // gives +30 and shows items further right.
                scrollToX(mOffsetX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling, with negative velocity, must
                // raise the offset; the fling stays within 0 to mMaxOffsetX and computeScroll
                // drives it.
                mScroller.fling(mOffsetX, 0, (int) -velocityX, 0, 0, mMaxOffsetX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hit);
                    // Child index equals adapter position because children are built one per item
                    // from position 0, and both the hit rect and the event are in this list's
                    // coordinates.
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter starts at the left edge; the running fling is stopped first so it cannot
        // move the offset afterward.
        mScroller.forceFinished(true);
        mOffsetX = 0;
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept.
        return null;
    }

    @Override
    public void setSelection(int position) {
        // No selection is kept.
    }

    /**
     * Builds one child per item when the adapter or its data changed.
     */
    private void fillChildren() {
        if (!mDataChanged) {
            return;
        }
        mDataChanged = false;
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // No view is recycled: convertView is always null, so each item gets a fresh view on
            // every rebuild.
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // Adding in layout without requesting layout keeps this rebuild, which runs inside
            // onMeasure, from starting another layout pass.
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // An exact width is kept; wrap_content and match_parent, being negative, are measured
            // unbounded, so items take their natural width.
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec,
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height));
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        // Height is the tallest child plus vertical padding, resolved against the spec: tallest
        // 120 with padding 8 and 8 asks for 136, which an at-most 100 spec cuts to 100.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(tallest + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        // Example: three 200 px children in a 400 px list with 10 px side padding give 600 - 380 =
        // 220.
        mMaxOffsetX = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        // Clamping keeps empty space from showing after items were removed or the list grew wider.
        mOffsetX = Math.min(mOffsetX, mMaxOffsetX);
        positionChildren();
    }

    private void positionChildren() {
        int x = getPaddingLeft() - mOffsetX;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private void scrollToX(int x) {
        int clamped = Math.max(0, Math.min(x, mMaxOffsetX));
        // Nothing is placed again when clamping leaves the offset unchanged, e.g. a drag past
        // either end.
        if (clamped != mOffsetX) {
            mOffsetX = clamped;
            positionChildren();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollToX(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The items see the touch as usual; the list reads the same events for drags, flings and
        // taps.
        boolean handled = super.dispatchTouchEvent(ev);
        // Children get each event first; the detector sees every event, even ones a child
        // consumed, and the event counts as handled if either took it.
        return mGesture.onTouchEvent(ev) || handled;
    }
}
