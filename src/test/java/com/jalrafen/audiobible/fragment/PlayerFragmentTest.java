/*
 * Drives the Bible player of MainActivity under Robolectric, with PlaybackTestSupport.ShadowPlayer
 * registered as the media player's shadow. Each test starts the app with startApp, then open shows
 * the main screen and its PlayerFragment. The test moves the position by jumpToPosition, by button
 * taps or through the BookView's "book" JavaScript interface. It then checks the shown place with
 * assertAt, the last loaded page HTML, saved UserSettings, dialogs and started intents. Playback
 * time is moved with playUntil and advance, and tearDown stops playback after every test.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.PlaybackTestSupport.advance;
import static com.jalrafen.audiobible.PlaybackTestSupport.assertAt;
import static com.jalrafen.audiobible.PlaybackTestSupport.downloadAndSelectBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
import static com.jalrafen.audiobible.PlaybackTestSupport.ownAudio;
import static com.jalrafen.audiobible.PlaybackTestSupport.playUntil;
import static com.jalrafen.audiobible.PlaybackTestSupport.showBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.jalrafen.audiobible.PlaybackTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginTestSupport;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.view.BookView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTestSupport.ShadowPlayer.class)
public class PlayerFragmentTest
{
    /**
     * Positions are zero-based book, chapter and verse indexes into the bundled Bible, where book
     * 1 is Psalms. For example, (1, 1, 3) shows "He that sitteth in the heavens shall laugh", and
     * (2, 0, 0) is 2 John 1.
     */
    private static final BiblePosition PSALM_2 = new BiblePosition(1, 1, 0);
    private static final BiblePosition PSALM_3 = new BiblePosition(1, 2, 0);

    /**
     * Set by open; each test calls startApp before open.
     */
    private MainActivity _main;
    private PlayerFragment _player;

    @After
    public void tearDown()
    {
        PlaybackTestSupport.stop();
    }

    private void open() throws Exception
    {
        _main = openMain();
        _player = showBible(_main);
    }

    private BookView bookView()
    {
        return _main.findViewById(R.id.player_bookview);
    }

    /**
     * Returns the data last passed to loadDataWithBaseURL, which is the HTML of the chapter most
     * recently shown.
     */
    private String page()
    {
        return shadowOf(bookView()).getLastLoadDataWithBaseURL().data;
    }

    /**
     * idle after the click lets work posted by the click listener run before the test asserts.
     */
    private void tap(int id)
    {
        _main.findViewById(id).performClick();
        idle();
    }

    private int audioTime()
    {
        return PlaybackTestSupport.audioService().getCurrentPosition();
    }

    private boolean playing()
    {
        return PlaybackTestSupport.audioService().isPlaying();
    }

    /**
     * The resource id the play button's drawable was created from tells the pause icon (while
     * playing) apart from the play icon.
     */
    private int playIcon()
    {
        return shadowOf(((ImageButton) _main.findViewById(R.id.player_play_button)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses a verse of the page and picks one of its actions. */
    private void verseAction(int verseIndex, String action)
    {
        ((BookView.PageInterface) shadowOf(bookView()).getJavascriptInterface("book")).onVerseLongPressed(verseIndex);
        idle();
        // The long-press shows a list dialog. Items are matched by their displayed label, so the
        // action must be given as shown, for example "Bookmark".
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(actions).getItems();
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].toString().equals(action))
            {
                shadowOf(actions).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    /**
     * Calls the page's verse-click callback directly, as a tap in the web page would.
     */
    private void tapVerse(int verseIndex)
    {
        ((BookView.PageInterface) shadowOf(bookView()).getJavascriptInterface("book")).onVerseClicked(verseIndex);
        idle();
    }

    @Test
    public void showsTheChapterOfTheBundledBibleAtTheSavedPlace() throws Exception
    {
        startApp(false);
        open();

        assertAt(_main, new BiblePosition(0, 0, 0));
        assertTrue(page().contains("In the beginning God created the heaven and the earth."));
        // Showing a position also saves it as currentBiblePosition, which is what the restart
        // below reads back.
        assertEquals(new BiblePosition(0, 0, 0), UserSettings.getObject("currentBiblePosition", BiblePosition.class));

        _player.jumpToPosition(new BiblePosition(1, 1, 3));
        assertAt(_main, new BiblePosition(1, 1, 3));
        assertTrue(page().contains("He that sitteth in the heavens shall laugh"));
        // Playback is stopped before the second startApp so the first run's player does not
        // remain.
        PlaybackTestSupport.stop();

        startApp(false);
        open();
        assertAt(_main, new BiblePosition(1, 1, 3));
    }

    @Test
    public void playsTheChapterAudioWithTheVerseFollowingItsTimingMarks() throws Exception
    {
        startApp(true);
        // ownAudio grants the test user the "audio_ot" item.
        ownAudio("audio_ot");
        open();
        _player.jumpToPosition(PSALM_3);

        tap(R.id.player_play_button);
        assertTrue(playing());
        assertEquals(R.drawable.ic_media_pause_states, playIcon());
        assertAt(_main, new BiblePosition(1, 2, 0));

        // Verse 1 runs from the start of the file (chapter extras on) to the second mark, 5395 ms.
        playUntil(5300);
        assertAt(_main, new BiblePosition(1, 2, 0));
        playUntil(5500);
        assertAt(_main, new BiblePosition(1, 2, 1));

        tap(R.id.player_play_button);
        assertFalse(playing());
        assertEquals(R.drawable.ic_media_play_states, playIcon());
        // While paused, advancing 20 s must move neither the verse nor the audio. Resuming
        // continues within 400 ms of the paused time.
        int pausedAt = audioTime();
        advance(20_000);
        assertAt(_main, new BiblePosition(1, 2, 1));

        tap(R.id.player_play_button);
        assertTrue(playing());
        assertEquals(pausedAt, audioTime(), 400);
    }

    @Test
    public void verseAndSectionButtonsMoveThroughVersesAndChapters() throws Exception
    {
        startApp(true);
        ownAudio("audio_ot");
        open();
        // Verse index 7 is the last verse of this chapter, so the next-verse button crosses into
        // the next book at (2, 0, 0). From (1, 2, 7), previous section goes to the start of the
        // previous chapter, (1, 1, 0), rather than to the start of the current one.
        _player.jumpToPosition(new BiblePosition(1, 2, 6));

        tap(R.id.player_next_verse_button);
        assertAt(_main, new BiblePosition(1, 2, 7));
        tap(R.id.player_next_verse_button);
        assertAt(_main, new BiblePosition(2, 0, 0));
        tap(R.id.player_previous_verse_button);
        assertAt(_main, new BiblePosition(1, 2, 7));
        tap(R.id.player_previous_section_button);
        assertAt(_main, new BiblePosition(1, 1, 0));
        tap(R.id.player_next_section_button);
        assertAt(_main, new BiblePosition(1, 2, 0));

        // While playing, a verse move plays from the new verse's mark.
        tap(R.id.player_play_button);
        tap(R.id.player_next_verse_button);
        assertAt(_main, new BiblePosition(1, 2, 1));
        assertTrue(playing());
        // Moving to verse index 1 seeks to that verse's mark at 5395 ms. Moving back to verse 0
        // seeks to 0, because the first verse starts at the beginning of the file.
        assertEquals(5395, audioTime(), 400);
        tap(R.id.player_previous_verse_button);
        assertAt(_main, new BiblePosition(1, 2, 0));
        assertEquals(0, audioTime(), 400);

        // At the first chapter of the Bible there is nowhere further back.
        tap(R.id.player_play_button);
        _player.jumpToPosition(new BiblePosition(0, 0, 0));
        // At (0, 0, 0), both backward buttons are disabled.
        assertFalse(_main.findViewById(R.id.player_previous_section_button).isEnabled());
        assertFalse(_main.findViewById(R.id.player_previous_verse_button).isEnabled());
    }

    @Test
    public void theRateOptionSetsTheAudioSpeedAndTheVerseTimer() throws Exception
    {
        startApp(true);
        ownAudio("audio_ot");
        open();
        _player.jumpToPosition(PSALM_3);

        // The rate button shows the options container; picking an option hides it again and
        // relabels the button, for example "1.2x".
        tap(R.id.player_playback_rate_button);
        assertEquals(View.VISIBLE, _main.findViewById(R.id.player_playback_rate_options_container).getVisibility());
        tap(R.id.player_playback_rate_option_1_2_button);
        assertEquals(View.GONE, _main.findViewById(R.id.player_playback_rate_options_container).getVisibility());
        assertEquals("1.2x", ((Button) _main.findViewById(R.id.player_playback_rate_button)).getText().toString());

        tap(R.id.player_play_button);
        // Shadow.extract gives the shadow of the MediaPlayer that is playing, which records the
        // speed set on it.
        PlaybackTestSupport.ShadowPlayer player = Shadow.extract(PlaybackTestSupport.playingMediaPlayer());
        assertEquals(1.2f, player.getSpeed(), 0.001f);
        // At rate 1.2 the mark at 5395 ms of audio comes after 4496 ms (the stand-in player keeps 1x time).
        playUntil(4400);
        assertAt(_main, new BiblePosition(1, 2, 0));
        playUntil(4600);
        assertAt(_main, new BiblePosition(1, 2, 1));

        tap(R.id.player_playback_rate_button);
        // Changing the rate while playing applies the new speed to the same player.
        tap(R.id.player_playback_rate_option_0_8_button);
        assertEquals(0.8f, player.getSpeed(), 0.001f);
    }

    @Test
    public void theEndOfTheChapterAudioMovesOnToTheNextChapter() throws Exception
    {
        startApp(true);
        ownAudio("audio_ot");
        // Owning "audio_nt" as well means that 2 John's audio is bought, so the prompt that
        // follows is a download offer.
        ownAudio("audio_nt");
        // The media length is set so that the end of the file falls within the 5 s advanced from
        // the last verse. Completion then moves the player to (2, 0, 0).
        PlaybackTestSupport.mediaLength(41_300);
        open();
        _player.jumpToPosition(new BiblePosition(1, 2, 7));

        tap(R.id.player_play_button);
        advance(5_000);

        // 2 John comes next; its audio is not on the device yet.
        assertAt(_main, new BiblePosition(2, 0, 0));
        assertTrue(page().contains("The elder unto the elect lady and her children"));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download the audio of 2 John 1?", shadowOf(prompt).getTitle().toString());
    }

    @Test
    public void aFreeChapterWithoutItsAudioIsDownloadedAndPlayedForAUserWhoNeverPaid() throws Exception
    {
        startApp(false);
        open();
        BiblePosition genesis2 = new BiblePosition(0, 1, 0);
        _player.jumpToPosition(genesis2);
        // The chapter's audio path is read before playing, so the test can check that the file is
        // absent now and present after the download.
        String audioFile = Library.manager().getCurrentBible().getChapter(genesis2).getAudioFile();
        assertFalse(FileUtils.exists(audioFile));

        tap(R.id.player_play_button);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download the audio of Genesis 2?", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt downloads the file and then plays it; waitFor covers the
        // asynchronous download.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> playing());
        assertTrue(FileUtils.exists(audioFile));
        assertAt(_main, genesis2);
    }

    @Test
    public void theAutoDownloadChoiceOfThePromptIsSavedAndCancelTurnsItOff() throws Exception
    {
        startApp(true);
        ownAudio("audio_ot");
        open();
        _player.jumpToPosition(PSALM_2);

        tap(R.id.player_play_button);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView choice = prompt.getListView();
        // Item 0 of the prompt's list is the auto-download choice. Clicking it saves autoDownload
        // as true immediately, and cancelling the prompt sets it back to false.
        choice.performItemClick(choice.getAdapter().getView(0, null, choice), 0, 0);
        assertTrue(UserSettings.getBoolean("autoDownload"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(UserSettings.getBoolean("autoDownload"));
    }

    @Test
    public void audioOfABookThatIsNotFreeNeedsAPurchase() throws Exception
    {
        startApp(false);
        open();

        // Genesis is free: its text opens and its audio is offered.
        tap(R.id.player_play_button);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download the audio of Genesis 1?", shadowOf(prompt).getTitle().toString());
        // The prompt is dismissed so it does not stay on screen for the next step.
        prompt.dismiss();

        // Psalms' text opens, but its audio isn't bought: a signed-out user is asked to sign in.
        _player.jumpToPosition(PSALM_3);
        assertAt(_main, new BiblePosition(1, 2, 0));
        // Clearing the recorded dialogs makes the next getLatestAlertDialog return only what this
        // tap shows.
        ShadowAlertDialog.reset();
        tap(R.id.player_play_button);
        assertFalse(playing());
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in required", shadowOf(login).getTitle().toString());
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(_main).getNextStartedActivity();
        assertEquals("com.jalrafen.audiobible.activity.LoginActivity", next.getComponent().getClassName());
        // After the sign-in prompt is accepted, the player is back at Genesis 1:1.
        assertAt(_main, new BiblePosition(0, 0, 0));
    }

    @Test
    public void aDownloadedBibleThatNeedsALicenceIsRefusedInTheReader() throws Exception
    {
        startApp(false);
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        open();

        // Downloading and selecting the Bible at list index 3 makes "asv" current, but its text is
        // not shown.
        downloadAndSelectBible(_main, 3);
        assertEquals("asv", Library.manager().getCurrentBible().getIdentifier());
        assertFalse(page().contains("counsel of the wicked"));

        // Once the licence check that the selection started is done (Library drops a check asked for
        // while one runs), each chapter asked for is refused with a word.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(Library.manager(), "_updatingLicenseInfo"));
        // Clearing the recorded dialogs makes sure the dialog awaited next comes from the jump.
        ShadowAlertDialog.reset();
        _player.jumpToPosition(new BiblePosition(0, 1, 0));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licence unavailable", shadowOf(licence).getTitle().toString());
        assertFalse(page().contains("Why do the nations rage"));
    }

    @Test
    public void verseActionsOpenTheEditorsAndTheShareSheet() throws Exception
    {
        startApp(false);
        open();
        // Verse index 2 of Genesis 1 is Genesis 1:3, the position every action below must carry.
        BiblePosition genesis13 = new BiblePosition(0, 0, 2);

        verseAction(2, "Bookmark");
        Intent bookmark = shadowOf(_main).getNextStartedActivity();
        assertEquals(BookmarkEditorActivity.class.getName(), bookmark.getComponent().getClassName());
        assertEquals(genesis13, bookmark.getParcelableExtra("position"));

        verseAction(2, "Note");
        Intent note = shadowOf(_main).getNextStartedActivity();
        assertEquals(UserNoteEditorActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(genesis13, note.getParcelableExtra("position"));

        verseAction(2, "Highlight");
        Intent highlight = shadowOf(_main).getNextStartedActivity();
        assertEquals(HighlightPickerActivity.class.getName(), highlight.getComponent().getClassName());
        ArrayList<BiblePosition> positions = highlight.getParcelableArrayListExtra("positions");
        assertEquals(1, positions.size());
        assertEquals(genesis13, positions.get(0));

        verseAction(2, "Share");
        Intent chooser = shadowOf(_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND Intent in a chooser. Its text starts with the version name,
        // the reference and the verse number, followed by the verse text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("King James Version\n\nGenesis 1:3\n\n3 "));
        assertTrue(text, text.endsWith("And God said, Let there be light: and there was light."));
    }

    @Test
    public void pickedVersesAreSharedAndHighlightedTogether() throws Exception
    {
        startApp(false);
        open();

        // "Select verses" on verse 0 opens multi-select with that verse picked, and the taps add
        // verses 1 and 4. The picked indexes 0, 1 and 4 are shared as the range Genesis 1:1-2 and
        // the separate Genesis 1:5, and highlighted as 3 positions.
        verseAction(0, "Select verses");
        assertEquals(View.VISIBLE, _main.findViewById(R.id.player_multi_select_bottom_view).getVisibility());
        tapVerse(1);
        tapVerse(4);

        tap(R.id.player_multi_share_button);
        Intent share = shadowOf(_main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("King James Version\n\nGenesis 1:1-2\n\n1 "));
        assertTrue(text, text.contains("the earth.\n2 "));
        assertTrue(text, text.contains("\n\nGenesis 1:5\n\n5 "));

        tap(R.id.player_multi_highlight_button);
        ArrayList<BiblePosition> positions = shadowOf(_main).getNextStartedActivity().getParcelableArrayListExtra("positions");
        assertEquals(3, positions.size());

        // Unpicking every verse leaves the multi-select mode.
        tapVerse(0);
        tapVerse(1);
        tapVerse(4);
        assertEquals(View.INVISIBLE, _main.findViewById(R.id.player_multi_select_bottom_view).getVisibility());
        assertAt(_main, new BiblePosition(0, 0, 0));
    }

    @Test
    public void tappingAVerseMakesItTheCurrentVerse() throws Exception
    {
        startApp(false);
        open();
        _player.jumpToPosition(PSALM_2);

        // Outside multi-select, a verse tap moves the current position and saves it, just as
        // jumpToPosition does.
        tapVerse(3);

        assertAt(_main, new BiblePosition(1, 1, 3));
        assertEquals(new BiblePosition(1, 1, 3), UserSettings.getObject("currentBiblePosition", BiblePosition.class));
    }

    @Test
    public void linksInTheTextJumpToAPlaceOrOpenTheVideoPlayer() throws Exception
    {
        startApp(false);
        open();
        android.webkit.WebViewClient links = shadowOf(bookView()).getWebViewClient();

        // shouldOverrideUrlLoading returns true for the links it handles. "bible:2.0.12" jumps to
        // (2, 0, 12) once the main looper is idle.
        assertTrue(links.shouldOverrideUrlLoading(bookView(), "bible:2.0.12"));
        idle();
        assertAt(_main, new BiblePosition(2, 0, 12));

        // A videos link opens MediaPlayerActivity with the whole URL unchanged as videoURL. The
        // first two numbers, 30 and 90, become startTime and endTime.
        assertTrue(links.shouldOverrideUrlLoading(bookView(), "videos://30,90:600/media.vendor.example/video/creation.mp4"));
        Intent video = shadowOf(_main).getNextStartedActivity();
        assertEquals("com.jalrafen.audiobible.activity.MediaPlayerActivity", video.getComponent().getClassName());
        assertEquals("videos://30,90:600/media.vendor.example/video/creation.mp4", video.getStringExtra("videoURL"));
        assertEquals(30, video.getIntExtra("startTime", -1));
        assertEquals(90, video.getIntExtra("endTime", -1));
    }
}
