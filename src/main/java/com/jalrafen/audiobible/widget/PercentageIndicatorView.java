/*
 * Draws a square ring centred in the view: a grey full circle, a blue arc running clockwise from
 * the top for the filled fraction, and optionally the whole-number percentage as centred text.
 * setup builds the paints and reads the theme and attributes. onSizeChanged computes the ring's
 * bounds, which onDraw then uses on every redraw.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.PixelUtils;

public class PercentageIndicatorView extends View
{
	Paint _bottomPaint;
	Paint _topPaint;
	Paint _textPaint;
	RectF _paintRect;
	/**
	 * A fraction, where 1 is a full ring. For example, 0.25 draws a 90 degree arc with the text
	 * "25%".
	 */
	float _percentage;
	boolean _showText;

	public PercentageIndicatorView(Context context)
	{
		this(context, null);
	}

	public PercentageIndicatorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PercentageIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(attrs);
	}

	private void setup(AttributeSet attrs)
	{
		_bottomPaint = createPaint(Color.GRAY);
		_topPaint = createPaint(Color.BLUE);
		_percentage = 0.0f;

		// If any failure occurs here, _textPaint stays null and _showText stays false, so onDraw
		// skips the text.
		try
		{
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getContext().getTheme();

			theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
			int textColor = ContextCompat.getColor(getContext(), typedValue.resourceId);
			_textPaint = createTextPaint(textColor);

			theme = getContext().getTheme();
			TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.PercentageIndicatorView, 0, 0);
			// Index 0 is the first attribute in the PercentageIndicatorView styleable. The text is
			// shown unless that attribute turns it off.
			_showText = ta.getBoolean(0, true);
			ta.recycle();
		}
		catch(Exception e)
		{
		}
	}

	public void setPercentage(float percentage)
	{
		_percentage = percentage;
		invalidate();
	}

	public float getPercentage() { return _percentage; }

	public void setShowPercentageText(boolean showText)
	{
		if(_showText != showText)
		{
			_showText = showText;
			invalidate();
		}
	}

	public boolean getShowPercentageText() { return _showText; }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// The ring is fitted to the shorter side and centred. For example, w=200, h=100 and a
		// stroke of 6 give offsetX 50 and a rectangle from (53,3) to (144,94), which is 91 pixels
		// on each side.
		int smallest = Math.min(w, h);
		int offsetX = (w - smallest) / 2;
		int offsetY = (h - smallest) / 2;

		_paintRect = new RectF(offsetX + (_topPaint.getStrokeWidth() / 2f), offsetY + (_topPaint.getStrokeWidth() / 2f), w - offsetX - _topPaint.getStrokeWidth(), h - offsetY - _topPaint.getStrokeWidth());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Android measures angles clockwise from 3 o'clock, so a start of 270 degrees is the top
		// of the ring.
		canvas.drawArc(_paintRect, 270f, 360f, false, _bottomPaint);
		canvas.drawArc(_paintRect, 270f, 360f * _percentage, false, _topPaint);

		if (_showText)
		{
			// The baseline is shifted by half of (descent + ascent), which is negative, so the
			// glyphs sit centred on the view's middle.
			canvas.drawText(((int)(_percentage*100)) + "%", (float)(getWidth() / 2.0), (float)(getHeight() / 2.0 - (_textPaint.descent() + _textPaint.ascent()) / 2), _textPaint);
		}

		super.onDraw(canvas);
	}

	private Paint createPaint(int color)
	{
		// Uses a fixed 6 pixels in editor preview, and otherwise 2 dp converted to pixels.
		int strokeWidth = !isInEditMode() ? PixelUtils.fromDip(2) : 6;

		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		return paint;
	}

	private Paint createTextPaint(int color)
	{
		// Uses a fixed 6 in editor preview, and otherwise 14 sp converted to pixels.
		int textSize = !isInEditMode() ? PixelUtils.fromSp(14) : 6;

		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);

		return paint;
	}
}
