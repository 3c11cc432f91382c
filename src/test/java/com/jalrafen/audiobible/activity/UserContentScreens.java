package com.jalrafen.audiobible.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The user-content screens' tests: the app started as the launcher starts it before each test and
 * ended after it, and reading and driving the screens' card lists and dialogs.
 */
public abstract class UserContentScreens {
    /** The app's user content. */
    protected UserContentManager _manager;

    @Before
    public void startApp() throws Exception {
        AppStart.launch(AppStart.launcherIntent());
        _manager = UserContentManager.manager();
    }

    @After
    public void stopApp() {
        AppStart.stop();
    }

    /**
     * Starts the screen up to resumed, as AppStart.open does. Screens that were asked for before
     * are dropped from the queue of started activities, which all screens share.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = AppStart.open(type, intent).get();
        dropStartedActivities(activity);
        return activity;
    }

    public static void dropStartedActivities(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The screen's list, laid out so that its cards exist. */
    public static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    public static RecyclerView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> items(RecyclerView list) {
        return new ArrayList<>(((AnimatedRecyclerViewAdapter<T, ?>) list.getAdapter()).getItems());
    }

    /** The text of a view in the card at the position. */
    public static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) card(list, position).findViewById(viewId)).getText().toString();
    }

    public static View card(RecyclerView list, int position) {
        return list(list).findViewHolderForAdapterPosition(position).itemView;
    }

    public static void click(RecyclerView list, int position, int viewId) {
        View card = card(list, position);
        (viewId == 0 ? card : card.findViewById(viewId)).performClick();
        MainLooper.idle();
    }

    /** Picks an item of the single- or multi-choice dialog on screen, then presses its button (0 for none). */
    public static void choose(int item, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        MainLooper.idle();
        if (button != 0) {
            dialog.getButton(button).performClick();
            MainLooper.idle();
        }
    }

    /** Lets the snackbar on screen time out, as when the user does not press Undo. */
    public static void snackbarTimesOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Presses the action (Undo) of the snackbar on screen. */
    public static void snackbarUndo(Activity activity) {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

}
