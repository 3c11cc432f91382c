/*
 * Draws a circle centred in the view, filled with the colour given to setBackgroundColor, plus a
 * dark grey ring three density-independent pixels wide while selected. Both setters trigger a
 * redraw.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the view's background colour, centred in the view. A selected circle gets a
 * ring around it.
 */
public class CircleView extends View
{
    private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _color = Color.GRAY;

    public CircleView(Context context)
    {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _fillPaint.setStyle(Paint.Style.FILL);
        _ringPaint.setStyle(Paint.Style.STROKE);
        _ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        _ringPaint.setColor(Color.DKGRAY);
    }

    /**
     * Keeps the colour for the circle instead of painting the view's background, so the area
     * outside the circle stays unpainted.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        _color = color;
        invalidate();
    }

    public int getColor()
    {
        return _color;
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float ring = _ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller padded side, less room for the ring's stroke. Example: a 48
        // px square, no padding, density 2 gives ring 6 and radius 24 - 6 = 18; a selected circle
        // is filled to 12 inside a ring at 18.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - ring;

        _fillPaint.setColor(_color);
        // Clamped at 0 so a view too small for the ring never draws with a negative radius.
        canvas.drawCircle(cx, cy, Math.max(radius - (isSelected() ? ring : 0), 0), _fillPaint);

        if (isSelected()) {
            canvas.drawCircle(cx, cy, radius, _ringPaint);
        }
    }
}
