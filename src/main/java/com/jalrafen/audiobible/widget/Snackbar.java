package com.jalrafen.audiobible.widget;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * A short message at the bottom of the screen with one action, typically "Undo", for changes that
 * are shown at once but only made final when the bar goes away.
 */
public final class Snackbar
{
    public interface OnDismissListener
    {
        /**
         * @param actionPressed true when the bar closed because its action was pressed.
         */
        void onDismiss(boolean actionPressed);
    }

    private Snackbar()
    {
    }

    public static void show(View anchor, String message, String actionText, final OnDismissListener listener)
    {
        com.google.android.material.snackbar.Snackbar snackbar =
                com.google.android.material.snackbar.Snackbar.make(anchor, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG);

        snackbar.setAction(actionText, v -> { });
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar>()
        {
            @Override
            public void onDismissed(com.google.android.material.snackbar.Snackbar bar, int event)
            {
                if (listener != null) {
                    listener.onDismiss(event == DISMISS_EVENT_ACTION);
                }
            }
        });
        snackbar.show();
    }
}
