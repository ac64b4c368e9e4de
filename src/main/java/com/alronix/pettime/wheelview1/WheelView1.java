/*
 * Shows the adapter's texts on a vertical wheel and turns drags into steps of the current item.
 * onMeasure sizes the view from the widest text and the label. setCurrentItem is the one path by
 * which a drag or a caller moves the selection: it wraps or clamps the index, then tells each
 * listener. scrollOffset is shared by onTouchEvent and onDraw. It holds the part of the drag not
 * yet turned into a step and shifts every drawn row by it until release resets it.
 */
package com.alronix.pettime.wheelview1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the current item sits in the middle row with its label, the items
 * around it above and below; dragging turns the wheel one item per row height.
 */
public class WheelView1 extends View {

    /**
     * onMeasure sizes the view for five rows. onDraw loops rows -3 to 3, one extra on each side,
     * so that rows sliding in during a drag are already drawn.
     */
    private static final int VISIBLE_ITEMS = 5;

    /** Text size of the items, in pixels. */
    public int TEXT_SIZE;

    private ArrayWheelAdapter1<?> adapter;
    private int currentItem;
    private boolean cyclic;
    private String label;
    private final List<OnWheelChangedListener1> changingListeners = new ArrayList<OnWheelChangedListener1>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint();
    private float lastTouchY;
    /**
     * This is the vertical drag in pixels not yet turned into a step. It stays within half a row
     * after each move.
     */
    private float scrollOffset;

    public WheelView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 22 dp in pixels. At density 2 it is 44 px, which makes a row 88 px high.
        TEXT_SIZE = Math.round(22 * context.getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(Color.argb(40, 0, 0, 0));
    }

    public void setAdapter(ArrayWheelAdapter1<?> adapter) {
        this.adapter = adapter;
        // Clamps the selection to the new items without telling listeners. With no items it
        // becomes 0.
        if (currentItem >= getItemsCount()) {
            currentItem = Math.max(0, getItemsCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    public ArrayWheelAdapter1<?> getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener1 listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to the item at index; an index outside the items wraps round on a cyclic wheel and
     * stops at the first or last item otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // With 10 items, -1 gives 9 on a cyclic wheel and 0 otherwise, and 12 gives 2 or 9.
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        // Listeners hear only a real change, so a clamped move at an end calls none.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener1 listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    /**
     * @return the text of the item at index.
     */
    public String getTextItem(int index) {
        return adapter == null ? null : adapter.getItem(index);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        return TEXT_SIZE * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(TEXT_SIZE);
        float widest = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            widest = Math.max(widest, textPaint.measureText(adapter.getItem(i)));
        }
        if (label != null) {
            // The label is drawn right of the centred item text. Counting its width on both sides
            // keeps the item centred, and TEXT_SIZE leaves room for the gap.
            widest += 2 * textPaint.measureText(label) + TEXT_SIZE;
        }
        setMeasuredDimension(resolveSize((int) widest + 2 * TEXT_SIZE, widthMeasureSpec),
                resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);
        textPaint.setTextSize(TEXT_SIZE);
        // ascent is negative, so this offset moves from a row's centre line to the baseline that
        // centres the text vertically.
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        int count = getItemsCount();
        for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
            int index = currentItem + row;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            // Row r sits r row heights from the centre, moved by the unfinished drag.
            float y = centerY + row * itemHeight + scrollOffset + baseline;
            canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, textPaint);
        }
        if (label != null && count > 0) {
            textPaint.setColor(Color.BLACK);
            // The label's centre is half the current text's width right of centre, plus half the
            // label's width, plus a quarter of TEXT_SIZE as a gap.
            float x = getWidth() / 2f + textPaint.measureText(adapter.getItem(currentItem)) / 2
                    + textPaint.measureText(label) / 2 + TEXT_SIZE / 4f;
            canvas.drawText(label, x, centerY + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // Stops a parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                int itemHeight = getItemHeight();
                // Each half row of drag is one step, and dragging down selects earlier items. With
                // 88 px rows and an offset of +50, the wheel steps -1 and the offset becomes 50 -
                // 88 = -38, which ends the loop.
                while (Math.abs(scrollOffset) > itemHeight / 2f) {
                    int step = scrollOffset > 0 ? -1 : 1;
                    int before = currentItem;
                    setCurrentItem(currentItem + step);
                    // At an end of a non-cyclic wheel the index stays put. Without this reset the
                    // offset would never shrink and the loop would not end.
                    if (currentItem == before) {
                        scrollOffset = 0;
                        break;
                    }
                    scrollOffset += step * itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the wheel snaps straight back to the centre row.
                scrollOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
