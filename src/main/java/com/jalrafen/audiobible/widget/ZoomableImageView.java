/*
 * Drives the image's transform through one Matrix in MATRIX scale mode. fitImage resets it to a
 * centred fit whenever the bitmap or view size changes, and on a double tap. A pinch scales it
 * around the focus point, keeping the total zoom between 1 and MAX_ZOOM, and a drag translates it.
 * After each gesture, applyMatrix shifts the image so it covers the view along any axis where it
 * is larger and is centred along an axis where it is smaller.
 */
package com.jalrafen.audiobible.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose image is fitted to the view and can then be zoomed with a pinch (up to
 * MAX_ZOOM times), moved with a finger, and reset with a double tap.
 */
public class ZoomableImageView extends AppCompatImageView
{
    /**
     * Largest zoom allowed, relative to the fitted size.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix _matrix = new Matrix();
    /**
     * Total zoom relative to the fitted size; 1 means fitted, and fitImage resets it.
     */
    private float _zoom = 1f;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public ZoomableImageView(Context context)
    {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // MATRIX mode makes the view draw through setImageMatrix rather than its own scaling.
        setScaleType(ScaleType.MATRIX);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float factor = detector.getScaleFactor();
                // Example: at zoom 4, a factor of 1.5 asks for 6, which is clamped to 5, so the
                // factor applied becomes 5 / 4 = 1.25. The matrix never passes the limit or
                // shrinks below the fit.
                float zoom = Math.max(1f, Math.min(_zoom * factor, MAX_ZOOM));
                factor = zoom / _zoom;
                _zoom = zoom;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Scroll distances are the finger's movement reversed, so negating them makes the
                // image follow the finger.
                _matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                fitImage();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        // Only setImageBitmap refits; setting the image any other way keeps the current matrix.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit, so any zoom is dropped.
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Scales the image to fit inside the view, centred, and forgets any zoom. */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        _zoom = 1f;
        _matrix.reset();

        // Without a drawable, a laid-out size or a known intrinsic size there is nothing to fit,
        // so the matrix stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            // CENTER keeps the aspect ratio and centres the image. Example: a 1000x500 image in a
            // 400x400 view is scaled by 0.4 to 400x200 and moved down 100.
            _matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }

        setImageMatrix(_matrix);
    }

    /** Keeps the zoomed image covering the view, or centred where it is smaller than the view. */
    private void applyMatrix()
    {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the image's own rectangle into view coordinates to see where it now lies.
            _matrix.mapRect(bounds);

            float dx = 0;
            float dy = 0;
            if (bounds.width() <= getWidth()) {
                // Narrower than the view, so it is centred horizontally.
                dx = (getWidth() - bounds.width()) / 2f - bounds.left;
            }
            else if (bounds.left > 0) {
                // Wider than the view but leaving a gap on the left, so the left edge is pulled
                // back to 0; the next branch does the same for a gap on the right.
                dx = -bounds.left;
            }
            else if (bounds.right < getWidth()) {
                dx = getWidth() - bounds.right;
            }

            if (bounds.height() <= getHeight()) {
                // The vertical axis follows the same three cases as the horizontal one.
                dy = (getHeight() - bounds.height()) / 2f - bounds.top;
            }
            else if (bounds.top > 0) {
                dy = -bounds.top;
            }
            else if (bounds.bottom < getHeight()) {
                dy = getHeight() - bounds.bottom;
            }

            _matrix.postTranslate(dx, dy);
        }

        setImageMatrix(_matrix);
    }
}
