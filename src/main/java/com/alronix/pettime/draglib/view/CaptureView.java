package com.alronix.pettime.draglib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo with labels on it: picture stickers loaded from a URL and text labels. One finger
 * drags a label, two fingers scale and turn it. setRotation(int) turns the whole content (photo
 * and labels) in quarter turns, and getContentBitmap() returns that content at the photo's own
 * size, turned the same way.
 */
public class CaptureView extends View {

    /** Stickers are loaded at the size the bag strip prefetches, so Picasso's cache serves them. */
    private static final int STICKER_SIZE = 120;
    private static final float MIN_SCALE = 0.1f;

    private Bitmap mImage;
    /** Labels in drawing order, the last on top; positions are in the photo's pixels. */
    private final List<Label> mLabels = new ArrayList<Label>();
    /** Picasso keeps targets weakly, so the pending ones are held here. */
    private final List<Target> mPendingTargets = new ArrayList<Target>();
    private int mRotation = 0;
    private int mLabelMaxTextLength = Integer.MAX_VALUE;
    private String mLabelDefaultText = "";

    /** Photo to screen, rebuilt for each draw. */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();

    private Label mTouchLabel;
    private float mLastX, mLastY;
    private float mStartDistance, mStartRotation, mStartScale, mStartAngle;

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabelMaxTextLength(int length) {
        mLabelMaxTextLength = length;
    }

    /** The text a text label gets when it is added with none. */
    public void setLabelDefaultText(String text) {
        mLabelDefaultText = text;
    }

    /** Sets the photo; null shows nothing. The labels stay. */
    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
        invalidate();
    }

    /**
     * Turns the photo with its labels, clockwise, by 0, 90, 180 or 270 degrees; the saved content
     * bitmap is turned the same way. The view itself is not turned.
     */
    public void setRotation(int degrees) {
        mRotation = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    /**
     * Adds a picture sticker in the middle of the photo once the image at the URL has loaded.
     */
    public void addLabel(String imageUrl) {
        if (Utils.isEmptyString(imageUrl)) {
            LogUtils.e("### addLabel(): no image url");
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mPendingTargets.remove(this);
                addLabel(new Label(bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mPendingTargets.remove(this);
                LogUtils.e("### addLabel(): image not loaded: " + imageUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        mPendingTargets.add(target);
        Picasso.with(getContext()).load(imageUrl).resize(STICKER_SIZE, STICKER_SIZE).into(target);
    }

    /**
     * Adds a text label in the middle of the photo.
     *
     * @param textSize the text size in the photo's pixels
     */
    public void addLabelForText(String text, float textSize, int color) {
        if (Utils.isEmptyString(text)) {
            text = mLabelDefaultText;
        }
        if (Utils.isEmptyString(text)) {
            LogUtils.d("--- addLabelForText(): no text, nothing added");
            return;
        }
        if (text.length() > mLabelMaxTextLength) {
            text = text.substring(0, mLabelMaxTextLength);
        }
        addLabel(new Label(text, textSize, color));
    }

    private void addLabel(Label label) {
        if (mImage != null) {
            label.cx = mImage.getWidth() / 2f;
            label.cy = mImage.getHeight() / 2f;
            // A sticker starts at a quarter of the photo's short side.
            if (label.bitmap != null) {
                label.scale = Math.min(mImage.getWidth(), mImage.getHeight()) / 4f / label.width;
            }
        }
        synchronized (mLabels) {
            mLabels.add(label);
        }
        invalidate();
    }

    /**
     * @return the photo with its labels at the photo's size, turned as set by setRotation(int),
     *         or null when there is no photo. Safe to call off the UI thread.
     */
    public Bitmap getContentBitmap() {
        Bitmap image = mImage;
        if (image == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        RectF bounds = rotatedBounds(image, mRotation, matrix);
        Bitmap content = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(content);
        matrix.postTranslate(-bounds.left, -bounds.top);
        canvas.concat(matrix);
        drawContent(canvas, image);
        return content;
    }

    /** Sets matrix to the turn by degrees about the photo's centre and returns the turned bounds. */
    private static RectF rotatedBounds(Bitmap image, int degrees, Matrix matrix) {
        matrix.setRotate(degrees, image.getWidth() / 2f, image.getHeight() / 2f);
        RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    private void drawContent(Canvas canvas, Bitmap image) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, 0, 0, paint);
        List<Label> labels;
        synchronized (mLabels) {
            labels = new ArrayList<Label>(mLabels);
        }
        for (Label label : labels) {
            label.draw(canvas, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage == null) {
            return;
        }
        // Fits the turned photo into the view, centred.
        RectF bounds = rotatedBounds(mImage, mRotation, mMatrix);
        float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
        mMatrix.postTranslate(-bounds.left, -bounds.top);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f, (getHeight() - bounds.height() * scale) / 2f);
        mMatrix.invert(mInverse);

        canvas.save();
        canvas.concat(mMatrix);
        drawContent(canvas, mImage);
        canvas.restore();
    }

    /** Maps a point on the view to the photo's pixels. */
    private float[] toImage(float x, float y) {
        float[] point = {x, y};
        mInverse.mapPoints(point);
        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] p = toImage(event.getX(), event.getY());
                mTouchLabel = null;
                synchronized (mLabels) {
                    for (int i = mLabels.size() - 1; i >= 0; i--) {
                        if (mLabels.get(i).contains(p[0], p[1])) {
                            // The touched label comes to the top.
                            mTouchLabel = mLabels.remove(i);
                            mLabels.add(mTouchLabel);
                            break;
                        }
                    }
                }
                if (mTouchLabel == null) {
                    return false;
                }
                mLastX = p[0];
                mLastY = p[1];
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mTouchLabel != null && event.getPointerCount() == 2) {
                    mStartDistance = UI_Utils.calcDistance(event);
                    mStartRotation = UI_Utils.calcRotation(event);
                    mStartScale = mTouchLabel.scale;
                    mStartAngle = mTouchLabel.angle;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchLabel == null) {
                    return false;
                }
                if (event.getPointerCount() >= 2) {
                    if (mStartDistance > 0) {
                        // Kept from shrinking to nothing, so the label can still be touched.
                        mTouchLabel.scale = Math.max(MIN_SCALE, mStartScale * UI_Utils.calcDistance(event) / mStartDistance);
                    }
                    mTouchLabel.angle = mStartAngle + UI_Utils.calcRotation(event) - mStartRotation;
                } else {
                    float[] p = toImage(event.getX(), event.getY());
                    mTouchLabel.cx += p[0] - mLastX;
                    mTouchLabel.cy += p[1] - mLastY;
                    mLastX = p[0];
                    mLastY = p[1];
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger left on the label goes on dragging from where it is.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                float[] p = toImage(event.getX(keep), event.getY(keep));
                mLastX = p[0];
                mLastY = p[1];
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchLabel = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A sticker or a text, drawn centred on (cx, cy), scaled and turned about that point.
     */
    private static class Label {
        final Bitmap bitmap;
        final String text;
        final Paint textPaint;
        final float width, height;
        float cx, cy;
        float scale = 1f;
        float angle = 0f;

        Label(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.text = null;
            this.textPaint = null;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }

        Label(String text, float textSize, int color) {
            this.bitmap = null;
            this.text = text;
            this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(textSize);
            textPaint.setColor(color);
            this.width = textPaint.measureText(text);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            this.height = fm.descent - fm.ascent;
        }

        void draw(Canvas canvas, Paint paint) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.rotate(angle);
            canvas.scale(scale, scale);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, -width / 2f, -height / 2f, paint);
            } else {
                canvas.drawText(text, -width / 2f, -height / 2f - textPaint.getFontMetrics().ascent, textPaint);
            }
            canvas.restore();
        }

        /** Whether the point, in the photo's pixels, falls on this label. */
        boolean contains(float x, float y) {
            Matrix local = new Matrix();
            local.setTranslate(-cx, -cy);
            local.postRotate(-angle);
            local.postScale(1f / scale, 1f / scale);
            float[] p = {x, y};
            local.mapPoints(p);
            return Math.abs(p[0]) <= width / 2f && Math.abs(p[1]) <= height / 2f;
        }
    }
}
