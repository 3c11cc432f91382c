package com.jalrafen.audiobible;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PaidBillingService;
import com.jalrafen.audiobible.activity.BibleDetailsActivity;
import com.jalrafen.audiobible.activity.BiblesActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.StyleableWebView;
import com.jalrafen.billing.BaseStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * For the reading and audio tests: the app started from its launcher intent, the audio service
 * that its screens bind, the Bible tab of a main screen, the book view's page script reporting
 * ready, audio of a chosen length, audio bought through the paid billing stand-in, and a Bible
 * downloaded from the server's catalog.
 */
public final class PlaybackTestSupport
{
    private static PaidBillingService _store;
    private static AudioService _audioService;
    private static final List<MediaPlayer> _mediaPlayers = new ArrayList<>();

    private PlaybackTestSupport()
    {
    }

    /**
     * The framework MediaPlayer leaves its playback speed to native code, which Robolectric's
     * MediaPlayer shadow doesn't have; this one keeps it.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowPlayer extends ShadowMediaPlayer
    {
        private PlaybackParams _params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams()
        {
            return _params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params)
        {
            _params = params;
        }

        public float getSpeed()
        {
            return _params.getSpeed();
        }
    }

    /** Starts the app; with paidStore the billing stand-in is the paid one, so audio can be bought. */
    public static void startApp(boolean paidStore) throws Exception
    {
        if (paidStore)
        {
            _store = AppStart.installStore(PaidBillingService.class);
        }
        mediaLength(20_000);
        _mediaPlayers.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _mediaPlayers.add(player));
        AppStart.launch(AppStart.launcherIntent());
        // The screens of the start are left, so the test's own main screen holds the only player.
        AppStart.close();

        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, AudioService.class), new android.content.ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                _audioService = ((AudioService.AudioServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
    }

    /** Ends the test's screens and the app's managers. */
    public static void stop()
    {
        AppStart.stop();
        _store = null;
        _audioService = null;
        _mediaPlayers.clear();
    }

    /** Every audio file plays for this long. */
    public static void mediaLength(int millis)
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The audio service that the app's screens are bound to. */
    public static AudioService audioService()
    {
        return _audioService;
    }

    /** The player that is playing now (the audio service's), or null. */
    public static MediaPlayer playingMediaPlayer()
    {
        for (MediaPlayer player : _mediaPlayers)
        {
            if (player.isPlaying())
            {
                return player;
            }
        }
        return null;
    }

    /** Moves the clock on until the playing audio reaches this time (ms from its start). */
    public static void playUntil(int audioTime)
    {
        advance(audioTime - _audioService.getCurrentPosition());
    }

    /** Buys the audio product (audio_ot, audio_nt) with the paid store and waits until it is owned. */
    public static void ownAudio(String productId)
    {
        BillingManager billing = BillingManager.manager();
        _store.own(RuntimeEnvironment.getApplication().getPackageName(), billing.getStoreId(productId), "inapp");
        BaseStore.getStore().setStoreKey(PaidBillingService.publicKey());
        billing.restorePurchases(true);
        waitFor(() -> billing.isOwned(productId));
    }

    /**
     * From the reader's menu, opens the Bibles screen, taps the Bible on this row of its list (5
     * rows: the selected and installed KJV, then ASV and KJV Study to download), downloads it on
     * its details screen, selects it and goes back to the main screen.
     */
    public static void downloadAndSelectBible(MainActivity main, int row)
    {
        shadowOf(main).clickMenuItem(R.id.action_translation);
        BiblesActivity bibles = Screens.open(BiblesActivity.class, Screens.waitForStart(BiblesActivity.class));
        RecyclerView list = bibles.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        BibleDetailsActivity details = Screens.open(BibleDetailsActivity.class, Screens.nextStarted(BibleDetailsActivity.class));
        details.findViewById(R.id.bible_details_download_button).performClick();
        View select = details.findViewById(R.id.bible_details_select_button);
        waitFor(() -> select.getVisibility() == View.VISIBLE);
        select.performClick();
        AppStart.close(details);
        AppStart.close(bibles);
        AppStart.returnTo(main);
    }

    /** A main screen, started as the app starts it. */
    public static MainActivity openMain()
    {
        return Screens.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Taps the Bible tab and returns the player, its page ready. */
    public static PlayerFragment showBible(MainActivity main)
    {
        main.findViewById(R.id.main_tab_bible).performClick();
        idle();
        PlayerFragment player = null;
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof PlayerFragment)
            {
                player = (PlayerFragment) fragment;
            }
        }
        pageReady(main.findViewById(R.id.player_bookview));
        return player;
    }

    /** The page script of the book view reports it has loaded, as it does in a WebView. */
    public static void pageReady(BookView bookView)
    {
        ((StyleableWebView.OnJavascriptLoadedListener) shadowOf(bookView).getJavascriptInterface("app")).onJavascriptLoaded();
        idle();
    }

    /** The text of a header button of the player (book, chapter or verse). */
    public static String header(Activity main, int buttonId)
    {
        return ((Button) main.findViewById(buttonId)).getText().toString();
    }

    /** Checks that the player is at this place: the place it saved, and the header's book, chapter and verse. */
    public static void assertAt(Activity main, BiblePosition expected)
    {
        Bible bible = Library.manager().getCurrentBible();
        assertEquals(bible.getPositionTitle(expected, Bible.PositionTitleFormat.FULL),
                bible.getPositionTitle(UserSettings.getObject("currentBiblePosition", BiblePosition.class), Bible.PositionTitleFormat.FULL));
        assertEquals(bible.getBook(expected).getName(), header(main, R.id.player_location_book_button));
        assertEquals(Integer.toString(expected.chapter + 1), header(main, R.id.player_location_chapter_button));
        assertEquals(Integer.toString(expected.verse + 1), header(main, R.id.player_location_verse_button));
    }

    /** Moves the clock on, running what falls due. */
    public static void advance(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
