/*
 * Builds bookmarks, notes and highlights for the user-content tests by setting a position and a
 * text or colour on new objects, and reads the current Bible from the Library manager. login
 * registers a local broadcast receiver for the sign-in notification, signs in the LoginTestSupport
 * account, waits on the main looper until the receiver has run, then unregisters it.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.LoginTestSupport;
import com.jalrafen.audiobible.manager.Managers;

import org.robolectric.RuntimeEnvironment;

/**
 * User content made as the screens make it, and the stand-in server's account signed in, for the
 * user-content tests (the app started with AppStart).
 */
public final class UserContentTestApp {
    private UserContentTestApp() {
    }

    /**
     * Returns whatever Bible the Library manager has selected at the time of the call, so it
     * depends on the app having been started first.
     */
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

    /**
     * Signs in the stand-in server's account, and returns once the sign-in broadcast has reached
     * its receivers.
     */
    public static void login() {
        // A one-element array lets the anonymous receiver set a flag that the waiting lambda
        // reads, since captured locals must be effectively final.
        boolean[] broadcast = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The receiver is registered before signIn so that a broadcast sent during sign-in is not
        // missed.
        broadcasts.registerReceiver(receiver, new IntentFilter("UserloggedInNotification"));
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        MainLooper.waitFor(() -> broadcast[0]);
        // Unregistering keeps the receiver from lingering into later sign-ins in the same test.
        broadcasts.unregisterReceiver(receiver);
    }
}
