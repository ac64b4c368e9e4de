/*
 * Draws a horizontal gradient bar through eight fixed colours plus a square swatch, and turns a
 * touch position into the same colour the gradient shows there. onSizeChanged lays out both
 * rectangles and builds the shader from the view size. onTouchEvent maps the finger's x to a
 * fraction of the bar, and colorAt interpolates between the two neighbouring stops. onDraw then
 * repaints the swatch from mColor.
 */
package com.alronix.pettime.draglib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar (white, the hues, black) with a swatch of the current colour at its right end.
 * Touching or dragging along the bar picks the colour under the finger and tells the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Gradient stops, evenly spaced along the bar because the gradient gets no positions; colorAt
     * relies on the same order and even spacing.
     */
    private static final int[] COLORS = {
            Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK
    };

    private final OnColorChangedListener mListener;
    private int mColor;
    private final float mDensity;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSwatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();
    private final RectF mSwatch = new RectF();

    public ColorPickerView(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mColor = initialColor;
        // Converts the dp sizes below to pixels; the frame stroke is 1dp wide.
        mDensity = context.getResources().getDisplayMetrics().density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(mDensity);
        mFramePaint.setColor(Color.GRAY);
    }

    /** @return the colour picked last, or the initial colour if none was picked. */
    public int getColorValue() {
        return mColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 288dp by 56dp; resolveSize keeps that unless the parent's spec imposes an exact
        // or smaller size.
        setMeasuredDimension(resolveSize((int) (288 * mDensity), widthMeasureSpec),
                resolveSize((int) (56 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With density 1 and a 288 by 56 view, pad is 8 and side is 40. The swatch then spans x
        // 240 to 280 and the bar spans 8 to 232.
        float pad = 8 * mDensity;
        float side = h - 2 * pad;
        mSwatch.set(w - pad - side, pad, w - pad, h - pad);
        mBar.set(pad, pad, mSwatch.left - pad, h - pad);
        mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mBar, mBarPaint);
        canvas.drawRect(mBar, mFramePaint);
        mSwatchPaint.setColor(mColor);
        canvas.drawRect(mSwatch, mSwatchPaint);
        canvas.drawRect(mSwatch, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Before layout the bar has no width and the division below would be meaningless,
                // so the touch is left unhandled.
                if (mBar.width() <= 0) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // Touches past either end of the bar clamp to that end's colour.
                float f = Math.max(0f, Math.min(1f, (event.getX() - mBar.left) / mBar.width()));
                mColor = colorAt(f);
                invalidate();
                if (mListener != null) {
                    mListener.colorChanged(mColor);
                }
                return true;
            default:
                // Other actions, including UP, are consumed so the rest of the gesture stays with
                // this view.
                return true;
        }
    }

    /** The bar's colour at fraction f (0..1) of its length, as the gradient draws it. */
    private static int colorAt(float f) {
        // Example f = 0.5: pos is 3.5, i is 3 and t is 0.5, which falls between GREEN and CYAN and
        // gives rgb(0, 255, 128).
        float pos = f * (COLORS.length - 1);
        // At f = 1 pos is 7; capping i at 6 keeps i + 1 in range and gives t = 1, which is pure
        // BLACK.
        int i = Math.min((int) pos, COLORS.length - 2);
        float t = pos - i;
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * t),
                Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * t),
                Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * t));
    }
}
