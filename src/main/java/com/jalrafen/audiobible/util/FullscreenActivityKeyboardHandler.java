/*
 * Keeps an activity's content view sized to the visible window area, so the layout shrinks when
 * the soft keyboard covers part of a full-screen window. assistActivity attaches a global layout
 * listener to the first child of android.R.id.content. On every layout pass the handler measures
 * the visible frame and adds the theme's status bar overlay height. Whenever that total changes,
 * it becomes the child's height.
 */
package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrafen.audiobible.R;

public class FullscreenActivityKeyboardHandler
{
    private final View mChildOfContent;
    private int usableHeightPrevious;
    private final FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Stays 0 when the theme does not define statusBarOverlayHeight.
     */
    private int statusBarHeight;

    public static void assistActivity(Activity activity)
    {
        // The instance is not stored; the listener lambda holds the only reference and keeps it
        // alive for as long as the view tree does.
        new FullscreenActivityKeyboardHandler(activity);
    }

    private FullscreenActivityKeyboardHandler(Activity activity)
    {
        FrameLayout content = activity.findViewById(android.R.id.content);

        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.statusBarOverlayHeight, tv, true))
        {
            // the attribute is a dimension
            statusBarHeight = (int) tv.getDimension(activity.getResources().getDisplayMetrics());
        }
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Applying only on change stops requestLayout from triggering endless layout passes; since
        // the previous height starts at 0, the first pass always sets the height.
        if (usableHeightNow != usableHeightPrevious) {
            frameLayoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight()
    {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // With the visible frame running from top 0 to bottom 1200 px and a 60 px status bar, the
        // content becomes 1260 px tall.
        return (r.bottom - r.top) + statusBarHeight;  // take status bar height into account
    }
}
