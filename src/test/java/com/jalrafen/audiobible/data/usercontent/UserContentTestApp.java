package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.sync.SyncItemDatabase;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does (AppStart: stand-in server, InitActivity's managers, the
 * bundled Bible current), for the user-content screens that a test then opens itself.
 */
public final class UserContentTestApp {
    private UserContentTestApp() {
    }

    public static UserContentManager start() throws Exception {
        StubServerRule.start();
        closeSyncDatabase();
        // SyncManager is one object for the whole JVM: a sync that an earlier test's end cut off
        // must not count as running.
        SyncManager.INSTANCE.setSyncing(false);
        AppStart.launch(AppStart.launcherIntent());
        return Managers.get(UserContentManager.class);
    }

    public static void stop() {
        AppStart.close();
        Managers.shutdownManagers();
        closeSyncDatabase();
    }

    /**
     * The sync database is a static singleton; a new app start opens its own file.
     */
    private static void closeSyncDatabase() {
        SyncItemDatabase database = SyncItemDatabase.Companion.getINSTANCE();
        if (database != null) {
            database.close();
        }
        SyncItemDatabase.Companion.destroyDatabase();
    }

    public static Bible bible() {
        return Managers.get(Library.class).getCurrentBible();
    }

    public static BiblePosition position(int book, int chapter, int verse) {
        return new BiblePosition(book, chapter, verse);
    }

    public static Bookmark bookmark(BiblePosition position, String text) {
        Bookmark bookmark = new Bookmark();
        bookmark.position = position;
        bookmark.text = text;
        return bookmark;
    }

    public static UserNote note(BiblePosition position, String text) {
        UserNote note = new UserNote();
        note.position = position;
        note.text = text;
        return note;
    }

    public static Highlight highlight(BiblePosition position, int color) {
        Highlight highlight = new Highlight();
        highlight.position = position;
        highlight.color = color;
        return highlight;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Signs in the stand-in server's account, and returns once the sign-in broadcast has reached
     * its receivers.
     */
    public static void login() {
        boolean[] broadcast = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("UserloggedInNotification"));
        LoginManager.manager().login("reader@example.com", "psalm23", new ManagerHelper.CallbackWithResult<Boolean>() {
            @Override
            public void onSuccess(Boolean firstLogin) {
            }

            @Override
            public void onError(int errorCode, String error) {
            }
        });
        waitFor(() -> broadcast[0]);
        broadcasts.unregisterReceiver(receiver);
    }
}
