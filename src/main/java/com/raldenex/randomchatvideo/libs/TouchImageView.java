/*
 * Keeps a zoom factor and a focus point that pinch gestures update through the
 * ScaleGestureDetector. Each zoom change, new drawable or size change rebuilds the image matrix
 * from scratch: first a centred fit of the image into the view, then the zoom around the focus. A
 * new drawable keeps the current zoom.
 */
package com.raldenex.randomchatvideo.libs;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image to the view and zooms it with a pinch, between 1x and 4x.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Always kept in the range 1 to MAX_ZOOM by setZoom. 1 means the plain centred fit.
     */
    private float zoom = 1f;
    /**
     * The pivot of the zoom in view pixels. It is set to the view centre on each size change and
     * to the pinch focus during a gesture.
     */
    private float focusX;
    private float focusY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is required, because with any other type the view ignores
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so it multiplies the current
                // zoom. For example, zoom 3 with a factor of 2 gives 6, which setZoom clamps to 4.
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Zooms around the last pinch focus (the centre at first), kept between 1x and 4x.
     */
    public void setZoom(float zoom) {
        // Clamps out-of-range values. For example, zoom 2 times a pinch factor of 0.2 gives 0.4,
        // which becomes 1.
        this.zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consumes every touch, even one the detector ignores, so the view keeps receiving the
        // rest of each gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        focusX = w / 2f;
        focusY = h / 2f;
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Returns early until both an image with a known width and a laid-out size exist. A later
        // setImageDrawable or onSizeChanged call builds the matrix then.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // Example: a 200x100 image in a 400x400 view is scaled by 2 to 400x200 and placed at y 100
        // to 300. A zoom of 2 around (200, 200) then spans x -200 to 600 and y 0 to 400.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(zoom, zoom, focusX, focusY);
        setImageMatrix(matrix);
    }
}
