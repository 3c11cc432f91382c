package com.jalrafen.audiobible.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that tells subclasses about the user's touch gestures: when a finger starts and stops
 * scrolling the page, and when it flings the page up or down.
 */
public class FixedWebView extends WebView
{
    private GestureDetector _gestureDetector;
    private boolean _userScrolling;

    public FixedWebView(Context context)
    {
        super(context);
        setupGestures(context);
    }

    public FixedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupGestures(context);
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupGestures(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        _gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _userScrolling) {
            _userScrolling = false;
            onUserScrollFinished();
        }

        return super.onTouchEvent(event);
    }

    /** A finger started moving the page. */
    protected void onUserScrollStarted()
    {
    }

    /** The finger that moved the page was lifted. */
    protected void onUserScrollFinished()
    {
    }

    /** The page was flung upwards (the finger moved up). */
    protected void onSwipeUp()
    {
    }

    /** The page was flung downwards (the finger moved down). */
    protected void onSwipeDown()
    {
    }

    private void setupGestures(Context context)
    {
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (!_userScrolling) {
                    _userScrolling = true;
                    onUserScrollStarted();
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // Only mostly vertical flings count.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY < 0) {
                        onSwipeUp();
                    }
                    else {
                        onSwipeDown();
                    }
                }
                return false;
            }
        });
    }
}
