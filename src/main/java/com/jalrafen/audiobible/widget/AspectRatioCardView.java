/*
 * Measures the card so its height follows its width. When a positive ratio is set and the parent
 * bounds the width, the height is forced to width divided by ratio. Otherwise the card measures
 * like a plain CardView.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * A card whose height follows its width at a set ratio (width / height).
 */
public class AspectRatioCardView extends CardView {
    private float _aspectRatio;

    public AspectRatioCardView(Context context) {
        super(context);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(float aspectRatio) {
        _aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipped for the default ratio of 0 or a negative one, and for an unspecified width,
        // whose size gives no usable bound.
        if (_aspectRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 px with ratio 1.5 gives height 200; ratio 0.75 gives 400.
            int height = Math.round(width / _aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
