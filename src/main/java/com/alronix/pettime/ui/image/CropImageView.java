package com.alronix.pettime.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted in the view with a square crop box over it. Dragging inside the box moves
 * it; dragging one of its corners resizes it about the opposite corner. The box is kept in the
 * bitmap's pixels, always square and inside the bitmap.
 */
public class CropImageView extends ImageView {

    private Bitmap mBitmap;
    /** The crop box in the bitmap's pixels, or null when there is none. */
    private RectF mCropRect;
    /** Bitmap to view. */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();

    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_RESIZE = 2;
    private int mMode = MODE_NONE;
    private float mLastX, mLastY;
    /** The corner that stays put while resizing, and the signs towards the dragged corner. */
    private float mAnchorX, mAnchorY, mSignX, mSignY;

    private final float mDensity;
    private final Paint mDimPaint = new Paint();
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mDensity = context.getResources().getDisplayMetrics().density;
        mDimPaint.setColor(0x99000000);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(2 * mDensity);
        mBoxPaint.setColor(Color.WHITE);
    }

    /** Removes the bitmap and the crop box. */
    public void clear() {
        mBitmap = null;
        mCropRect = null;
        mMode = MODE_NONE;
        setImageBitmap(null);
    }

    /**
     * Shows the bitmap fitted in the view.
     *
     * @param resetSupp whether to drop the current crop box too
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap;
        if (resetSupp) {
            mCropRect = null;
        }
        super.setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    /** Shows a new bitmap with no crop box, e.g. after a turn. */
    public void resetView(Bitmap bitmap) {
        clear();
        setImageBitmapResetBase(bitmap, true);
    }

    /** Sets the crop box, in the bitmap's pixels. */
    public void setCropRect(RectF rect) {
        mCropRect = new RectF(rect);
        invalidate();
    }

    /** @return a copy of the crop box in the bitmap's pixels, or null. */
    public RectF getCropRect() {
        return mCropRect == null ? null : new RectF(mCropRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            mBaseMatrix.setScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2f, (getHeight() - mBitmap.getHeight() * scale) / 2f);
        }
        mBaseMatrix.invert(mInverse);
        setImageMatrix(mBaseMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mCropRect == null) {
            return;
        }
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF box = new RectF();
        mBaseMatrix.mapRect(image);
        mBaseMatrix.mapRect(box, mCropRect);
        // Dims the image outside the box.
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        outside.addRect(box, Path.Direction.CW);
        canvas.drawPath(outside, mDimPaint);
        canvas.drawRect(box, mBoxPaint);
        float handle = 6 * mDensity;
        canvas.drawCircle(box.left, box.top, handle, mBoxPaint);
        canvas.drawCircle(box.right, box.top, handle, mBoxPaint);
        canvas.drawCircle(box.left, box.bottom, handle, mBoxPaint);
        canvas.drawCircle(box.right, box.bottom, handle, mBoxPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCropRect == null) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        mInverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A corner counts as hit within 24dp on screen.
                float reach = 24 * mDensity * mInverse.mapRadius(1f);
                float[][] corners = {
                        {mCropRect.left, mCropRect.top}, {mCropRect.right, mCropRect.top},
                        {mCropRect.left, mCropRect.bottom}, {mCropRect.right, mCropRect.bottom}};
                mMode = MODE_NONE;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(p[0] - corners[i][0]) <= reach && Math.abs(p[1] - corners[i][1]) <= reach) {
                        float[] opposite = corners[3 - i];
                        mAnchorX = opposite[0];
                        mAnchorY = opposite[1];
                        mSignX = Math.signum(corners[i][0] - mAnchorX);
                        mSignY = Math.signum(corners[i][1] - mAnchorY);
                        mMode = MODE_RESIZE;
                        break;
                    }
                }
                if (mMode == MODE_NONE && mCropRect.contains(p[0], p[1])) {
                    mMode = MODE_MOVE;
                }
                mLastX = p[0];
                mLastY = p[1];
                return mMode != MODE_NONE;
            }
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_MOVE) {
                    float dx = Math.max(-mCropRect.left, Math.min(p[0] - mLastX, mBitmap.getWidth() - mCropRect.right));
                    float dy = Math.max(-mCropRect.top, Math.min(p[1] - mLastY, mBitmap.getHeight() - mCropRect.bottom));
                    mCropRect.offset(dx, dy);
                    mLastX = p[0];
                    mLastY = p[1];
                } else if (mMode == MODE_RESIZE) {
                    float size = Math.max(mSignX * (p[0] - mAnchorX), mSignY * (p[1] - mAnchorY));
                    float max = Math.min(mSignX > 0 ? mBitmap.getWidth() - mAnchorX : mAnchorX,
                            mSignY > 0 ? mBitmap.getHeight() - mAnchorY : mAnchorY);
                    float min = Math.min(max, Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / 10f);
                    size = Math.max(min, Math.min(size, max));
                    float x2 = mAnchorX + mSignX * size;
                    float y2 = mAnchorY + mSignY * size;
                    mCropRect.set(Math.min(mAnchorX, x2), Math.min(mAnchorY, y2), Math.max(mAnchorX, x2), Math.max(mAnchorY, y2));
                }
                invalidate();
                return true;
            default:
                mMode = MODE_NONE;
                return true;
        }
    }
}
