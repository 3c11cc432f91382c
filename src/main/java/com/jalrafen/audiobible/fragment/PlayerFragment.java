/*
 * Runs the Bible reading and audio screen. It shows a chapter, a verse range or a playlist section
 * in a BookView, keeps the displayed positions in _positions with the selected entry's index in
 * _currentPosition, and moves that index in step with the chapter audio using per-chapter timing
 * marks. Every jump goes through jumpToPosition or jumpToPlaylist, which rebuild the list, set the
 * player mode, render the HTML and call updateUI to refresh the header, buttons, cast text and
 * saved settings. play loads chapter audio into the audio service, and handleAudioPlaying then
 * schedules PlaybackRunnable to step from verse to verse. Audio-service commands, local broadcasts
 * and book-view callbacks all feed back into these same methods, and most state stays unset until
 * onHiddenChanged first restores the saved position.
 */
package com.jalrafen.audiobible.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BiblesActivity;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.DynamicMenuActivity;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.PlaylistsActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.SleepTimerActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.MediaButtonReceiver;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.view.BookView;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the click listener for every button wired in onViewCreated and onHeaderAdded,
 * dispatching by view id in onClick. It is also the listener handed to AudioServiceHelper, whose
 * commands arrive through onAudioServiceCommand.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, AudioServiceHelper.IAudioServiceHelper
{

    /**
     * Player modes, stored in user settings under "currentPlaybackState". NORMAL shows one whole
     * chapter, RANGE shows a verse span inside one chapter, and PLAYLIST shows one section of a
     * playlist. The mode decides which keys savePosition writes, what restorePosition reads back,
     * and how the section buttons behave.
     */
    public static final int PLAYER_MODE_NORMAL = 0;
    public static final int PLAYER_MODE_PLAYLIST = 1;
    public static final int PLAYER_MODE_RANGE = 2;

    /**
     * Audio type registered with AudioServiceHelper. handleAudioCommand compares incoming commands
     * against it case-insensitively; a command of any other type pauses this player instead of
     * being handled.
     */
    public static final String AUDIO_TYPE = "bibleAudio";
    /**
     * Action that other screens can broadcast locally to pause this player. The receiver pauses
     * only when Bible audio from this helper is actually playing.
     */
    public static final String PAUSE_BIBLE_AUDIO_REQUESTED_EVENT = "pauseBibleAudioRequestedEvent";

    /**
     * Broadcast by savePosition after every save, carrying the current BiblePosition as a
     * parcelable extra under CURRENT_POSITION_FIELD.
     */
    public static final String CURRENT_POSITION_UPDATED = "playerPositionUpdated";
    public static final String CURRENT_POSITION_FIELD = "playerPositionField";

    private BookView                        _bookView;
    private FrameLayout                     _customViewContainer;
    private ImageButton                     _playButton;
    private ImageButton                     _nextSectionButton;
    private ImageButton                     _prevSectionButton;
    private ImageButton                     _ffButton;
    private ImageButton                     _rwButton;

    /**
     * Created in onViewCreated and connected to the audio service in bindServices. Every play,
     * pause, load and playback-rate call in this class goes through it.
     */
    private AudioServiceHelper              _audioServiceHelper;

    private Button                          _playerControlsMinimizeButton;
    private View                            _playerControlsMinimizeButtonContainer;
    private View                            _playerControlsOuterContainer;
    private View                            _playerControlsInnerContainer;
    private View                            _playerPlaybackRateOptionsContainer;
    private Button                          _playbackRateButton;
    /**
     * Flipped by togglePlayerControlsVisibility. While true, the inner controls container ends up
     * GONE and the rate options panel is hidden.
     */
    private boolean                         _playerControlsMinimized = false;

    private View _locationContainer;
    private Button _bookButton;
    private Button _chapterButton;
    private Button _verseButton;

    private View _locationPlaylistContainer;
    private TextView _locationPlaylistNameTextView;
    private TextView _locationPlaylistPositionTextView;
    private ImageButton _locationPlaylistCloseButton;

    private View _toolbar;
    private View _multiSelectBottomView;

    private ServiceConnection           _downloadServiceConnector;
    private DownloadService             _downloadService;
    private ProgressDialog              _downloadProgressDialog;
    /**
     * Chapter whose download the progress dialog currently shows. handleDownloadProgress matches
     * it by audio filename; handleDownloadFinished compares it to the displayed chapter by object
     * identity.
     */
    private Chapter                     _chapterForDownloadDialog;

    /**
     * True while a view supplied by the book view fills _customViewContainer. onBackPressed closes
     * this view before anything else.
     */
    private boolean _customViewShowing;

    /**
     * Request code that showFastPicker passes to startActivityForResult and onActivityResult
     * matches.
     */
    private static final int REQUEST_FAST_PICKER    = 1000;

    /**
     * Positions shown in the book view, in display order. BookView verse indices, the bookmark,
     * note and highlight lists, and _currentPosition all index into this list.
     */
    private List<BiblePosition> _positions;
    private Playlist _currentPlaylist;
    /**
     * Index of the shown section within _currentPlaylist; only read in PLAYLIST mode.
     */
    private int _currentPlaylistSection;
    /**
     * Index into _positions, not a verse number. For a range starting at verse field 3, index 0
     * means that verse.
     */
    private int _currentPosition;
    /**
     * Audio time recorded by the last pause, together with the position it belonged to. play
     * resumes from _pauseTime only when it is about to play that same position; -1 with a null
     * position means there is nothing to resume.
     */
    int           _pauseTime = -1;
    BiblePosition _pausePosition = null;
    /**
     * Marks that playback should restart once a jump or download finishes. handleDownloadFinished
     * plays only while it is true. play clears it on entry and sets it again when it has to start
     * a download; handleAudioPaused clears it.
     */
    private boolean _resumePlayback;
    /**
     * Timing marks of the chapter being played, indexed by verse field: entry v is where verse v
     * starts and entry v + 1 is where it ends. The value is null until play prepares a chapter,
     * and also when the marks file is shorter than the chapter's text verse count plus one.
     */
    private int[] _timingMarks;
    /**
     * Holds one of the PLAYER_MODE constants.
     */
    private int _playerMode;
    /**
     * Indices into _positions where a playlist section stops playback. They are taken from the
     * PlaylistSection and cleared at the start of every jumpToPosition.
     */
    private List<Integer> _pauseIndexes;
    /**
     * False until the saved position has been restored on the first show; onDestroy resets it.
     */
    private boolean _started;
    /**
     * Set in updateUI just before a playlist is re-saved with a section marked complete.
     * handlePlaylistUpdate then skips the reload for the next matching playlistsUpdated broadcast.
     */
    private boolean _ignorePlaylistUpdate;

    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Created in onViewCreated, so it posts to the thread that ran that callback. PlaybackRunnable
     * is posted on it with a delay equal to the time left in the current verse.
     */
    private Handler          _playbackHandler;
    private PlaybackRunnable _playbackRunnable;

    /**
     * Rates offered by the five rate buttons. Each button's view tag must be its index in this
     * array written as text, because onClick parses the tag to choose the option.
     */
    private PlaybackRateOption[] _playbackRateOptions = {
            new PlaybackRateOption(0.8f, "0.8x"),
            new PlaybackRateOption(0.9f, "0.9x"),
            new PlaybackRateOption(1.0f, "1x"),
            new PlaybackRateOption(1.1f, "1.1x"),
            new PlaybackRateOption(1.2f, "1.2x"),
    };
    /**
     * Starts at index 2, the 1x entry. It persists across configureUI calls, which reapply
     * whichever rate was last chosen.
     */
    private PlaybackRateOption _playbackRateOption = _playbackRateOptions[2];

    /**
     * Created only when casting is supported. While _mediaRouter is null, onResume and onPause
     * skip callback registration.
     */
    private MediaRouteSelector        _mediaRouteSelector;
    private MediaRouter               _mediaRouter;
    private MediaRouter.Callback      _mediaRouteCallback;

    private final Library _library = Managers.get(com.jalrafen.audiobible.data.bible.Library.class);
    private final CastManager _castManager = Managers.get(CastManager.class);

    private final Logger _logger = LoggerFactory.getLogger(PlayerFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        _bookView = view.findViewById(R.id.player_bookview);
        // Routes the book view's verse taps, verse menu requests, custom views and scroll gestures
        // back into this fragment through PlayerBookViewClient.
        _bookView.setBookClient(new PlayerBookViewClient());
        _playButton = view.findViewById(R.id.player_play_button);
        _playButton.setOnClickListener(this);
        // A long press on play opens the sleep timer screen. That timer's start and stop
        // broadcasts later toggle playback through the local receiver.
        _playButton.setOnLongClickListener(v -> {
            final Intent intent = new Intent(getActivity(), SleepTimerActivity.class);
            startActivity(intent);
            return true;
        });

        _playerControlsMinimizeButtonContainer = view.findViewById(R.id.player_controls_minimize_button_container);
        _playerControlsMinimizeButton = view.findViewById(R.id.player_controls_minimize_button);
        _playerControlsMinimizeButton.setOnClickListener(this);

        // Without casting, the minimize button container's bottom is connected to the parent's
        // bottom (0 is ConstraintSet.PARENT_ID). togglePlayerControlsVisibility likewise drops its
        // vertical slide in this case.
        if (!_castManager.isCastingSupported()) {
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout layout = (ConstraintLayout)view;
            constraintSet.clone(layout);
            constraintSet.connect(R.id.player_controls_minimize_button_container, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
            constraintSet.applyTo(layout);
        }

        _playerPlaybackRateOptionsContainer = view.findViewById(R.id.player_playback_rate_options_container);

        _playerControlsOuterContainer = view.findViewById(R.id.player_controls_outer_container);
        _playerControlsInnerContainer = view.findViewById(R.id.player_controls_inner_container);

        _playbackRateButton = view.findViewById(R.id.player_playback_rate_button);
        // The five rate buttons share onClick, which reads each button's tag as an index into
        // _playbackRateOptions.
        view.findViewById(R.id.player_playback_rate_option_0_8_button).setOnClickListener(this);
        view.findViewById(R.id.player_playback_rate_option_0_9_button).setOnClickListener(this);
        view.findViewById(R.id.player_playback_rate_option_1_0_button).setOnClickListener(this);
        view.findViewById(R.id.player_playback_rate_option_1_1_button).setOnClickListener(this);
        view.findViewById(R.id.player_playback_rate_option_1_2_button).setOnClickListener(this);
        _playbackRateButton.setOnClickListener(this);

        _rwButton = view.findViewById(R.id.player_previous_verse_button);
        _rwButton.setOnClickListener(this);

        _ffButton = view.findViewById(R.id.player_next_verse_button);
        _ffButton.setOnClickListener(this);

        _prevSectionButton = view.findViewById(R.id.player_previous_section_button);
        _prevSectionButton.setOnClickListener(this);

        _nextSectionButton = view.findViewById(R.id.player_next_section_button);
        _nextSectionButton.setOnClickListener(this);

        _multiSelectBottomView = view.findViewById(R.id.player_multi_select_bottom_view);

        ImageButton shareVersesButton = view.findViewById(R.id.player_multi_share_button);
        shareVersesButton.setOnClickListener(this);
        ImageButton highlightVersesButton = view.findViewById(R.id.player_multi_highlight_button);
        highlightVersesButton.setOnClickListener(this);

        _customViewContainer = view.findViewById(R.id.player_custom_view_container);

        // The handler, runnable and receiver must exist before the receiver registrations below
        // and before any audio command can arrive.
        _playbackHandler = new Handler();
        _playbackRunnable = new PlaybackRunnable();
        _localBroadcastReceiver = new LocalBroadcastReceiver();

        // Constructed here but connected only in bindServices; onDestroy disconnects it.
        _audioServiceHelper = new AudioServiceHelper(this, AUDIO_TYPE);

        MediaRouteButton mediaRouteButton = view.findViewById(R.id.player_cast_button);
        if (_castManager.isCastingSupported()) {
            // The selector matches routes for the default Cast receiver and live-audio routes. The
            // button shows these routes, and the callback is added only while the fragment is
            // resumed.
            _mediaRouter = MediaRouter.getInstance(requireActivity().getApplicationContext());
            _mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build();
            _mediaRouteCallback = new MediaRouterCallback();
            mediaRouteButton.setRouteSelector(_mediaRouteSelector);
        }
        else {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout while it
            // cannot be used.
            mediaRouteButton.setVisibility(View.INVISIBLE);
            mediaRouteButton.setEnabled(false);
        }


        // Register all our broadcast receivers
        LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(requireActivity());

        // One receiver instance handles every action and switches on the action in onReceive. A
        // single unregisterReceiver call in onDestroy therefore removes all of these
        // registrations.
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("bookmarksUpdated"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("highlightsUpdated"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("userNotesUpdated"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("userSettingsChanged"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFinished"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFailed"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadProgress"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("sleepTimerStarted"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("sleepTimerStopped"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserOrgUpdatedNotification"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistsUpdated"));
        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistRemoved"));

        localMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter(PAUSE_BIBLE_AUDIO_REQUESTED_EVENT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The toolbar belongs to the activity; showMultiSelectUI recolours it when multi-select
        // mode starts and ends.
        _toolbar = requireActivity().findViewById(R.id.toolbar);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Invalidating the menu runs onPrepareOptionsMenu again, so the translation label reflects
        // the current Bible after returning from another screen.
        requireActivity().invalidateOptionsMenu();

        // Route discovery is requested only while the fragment is resumed; onPause removes the
        // callback.
        if (_mediaRouter != null) {
            _mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        // Fonts, colours and the rate button are read again on every resume, so setting changes
        // made on other screens take effect.
        configureUI();
    }

    @Override
    public void onPause()
    {
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }

        // Closes any popups the book view has open so none stay on screen after the fragment
        // pauses.
        _bookView.dismissPopups();

        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        if (!hidden) {
            // The saved position is restored only on the first show; later shows keep the position
            // already held in memory.
            if (!_started) {
                restorePosition();
                _started = true;
            }

            // The location header lives in the activity's title area, so it is installed and its
            // views are wired again each time the fragment is shown inside MainActivity.
            if (requireActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) requireActivity();
                activity.setTitleView(R.layout.player_header);
                onHeaderAdded();

                AnalyticsTracker.Tracker().setScreenName("Bible Player");
            }
        }
        else {
            // Dropping the header references makes setLocation skip its updates while the fragment
            // is hidden.
            onHeaderRemoved();
        }
    }

    /**
     * The header views are looked up in the activity because MainActivity.setTitleView installs
     * them there. The final setLocation call fills them from the current position, provided one
     * exists.
     */
    private void onHeaderAdded() {
        _locationContainer = requireActivity().findViewById(R.id.player_location_container);
        _bookButton = requireActivity().findViewById(R.id.player_location_book_button);
        _bookButton.setOnClickListener(this);
        _chapterButton = requireActivity().findViewById(R.id.player_location_chapter_button);
        _chapterButton.setOnClickListener(this);
        _verseButton = requireActivity().findViewById(R.id.player_location_verse_button);
        _verseButton.setOnClickListener(this);

        _locationPlaylistContainer = requireActivity().findViewById(R.id.player_location_playlist_container);
        _locationPlaylistContainer.setOnClickListener(this);
        _locationPlaylistNameTextView = requireActivity().findViewById(R.id.player_location_playlist_name);
        _locationPlaylistPositionTextView = requireActivity().findViewById(R.id.player_location_playlist_position);
        _locationPlaylistCloseButton = requireActivity().findViewById(R.id.player_location_playlist_close_button);
        _locationPlaylistCloseButton.setOnClickListener(this);

        _locationContainer.setClipToOutline(true);
        _locationPlaylistContainer.setClipToOutline(true);

        setLocation();
    }

    /**
     * Nulls exactly the references that setLocation checks before writing to the header.
     */
    private void onHeaderRemoved() {
        _locationContainer = null;
        _bookButton = null;
        _chapterButton = null;
        _verseButton = null;

        _locationPlaylistContainer = null;
        _locationPlaylistNameTextView = null;
        _locationPlaylistPositionTextView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Multi-select mode swaps in a separate action menu. showMultiSelectUI invalidates the
        // menu, so this method runs again on each switch.
        if (_bookView.getMultiSelectModeEnabled()) {
            inflater.inflate(R.menu.multi_select_actions, menu);
        }
        else {
            inflater.inflate(R.menu.player_actions, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_translation);
        if (item != null) {
            // The translation item uses a custom action view, so its text view needs its own click
            // listener. The listener forwards the tap to onOptionsItemSelected as if the menu item
            // itself had been chosen.
            TextView transView = item.getActionView().findViewById(R.id.player_menu_item_translation_text_view);
            if (transView != null) {
                transView.setText(com.jalrafen.audiobible.data.bible.Library.manager().getCurrentBible().getTranslationDisplayAbbreviation());
                transView.setOnClickListener(view -> PlayerFragment.this.onOptionsItemSelected(item));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_translation) {
            startActivity(new Intent(getActivity(), BiblesActivity.class));
            return true;
        }
        else if (item.getItemId() == R.id.action_close) {
            // The close action appears in the multi-select menu and leaves that mode.
            showMultiSelectUI(false);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //
        // Are we returning from the FastPicker activity with new start and end positions?
        // If so then make sure none of their parts are negative
        //
        if ((REQUEST_FAST_PICKER == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // These extras mirror the ones showFastPicker sends. A non-null positionEnd means the
            // user picked a range.
            BiblePosition startPosition = data.getParcelableExtra("positionStart");
            boolean showBookIntro = data.getBooleanExtra("bookIntroduction", false);
            BiblePosition endPosition = data.getParcelableExtra("positionEnd");

            // For example, a verse field of -1 becomes 0, the first verse.
            if (startPosition != null) {
                startPosition.book = Math.max(startPosition.book, 0);
                startPosition.chapter = Math.max(startPosition.chapter, 0);
                startPosition.verse = Math.max(startPosition.verse, 0);
            }

            if (endPosition != null) {
                endPosition.book = Math.max(endPosition.book, 0);
                endPosition.chapter = Math.max(endPosition.chapter, 0);
                endPosition.verse = Math.max(endPosition.verse, 0);
            }

            // -1 selects the start position within the rebuilt list. A non-null end turns this
            // jump into a RANGE.
            jumpToPosition(startPosition, endPosition, -1);

            AnalyticsTracker.Tracker().sendEventWithCategory("bible", "fast picker", startPosition.toFormalName(), 0L);

            // When the picker asked for it, the book introduction opens after the jump, but only
            // if the book has one. It is loaded from a local file into a web screen.
            if (showBookIntro) {

                final Bible bible = com.jalrafen.audiobible.data.bible.Library.manager().getCurrentBible();
                final Book book = bible.getBook(startPosition);

                if (book.hasIntro()) {
                    final Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("title", getContext().getString(R.string.introduction));
                    intent.putExtra("url", "file://" + book.getBookIntro().getIntroTextFilename());
                    intent.putExtra("hideNavBar", true);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Services are bound once, and the UI configured only until the saved position has been
        // restored.
        if (!_started) {
            // A non-null connector means the services are already bound, so a later onStart does
            // not bind them a second time.
            if (_downloadServiceConnector == null) {
                bindServices();
            }
            configureUI();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the media button listener so media button events no longer reach this fragment.
        MediaButtonReceiver.setListener(null);

        // Pausing first stops the audio and records the pause point before the verse timer is
        // cleared.
        pause(_currentPosition);

        if (_playbackHandler != null) {
            _playbackHandler.removeCallbacksAndMessages(null);
        }

        // With the runnable nulled, handleAudioPaused skips its removeCallbacks call.
        _playbackRunnable = null;

        // Unregister all our broadcast receivers
        LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(requireActivity());
        if (_localBroadcastReceiver != null) {
            localMgr.unregisterReceiver(_localBroadcastReceiver);
        }

        // Unbind from our services
        if (_audioServiceHelper != null) {
            _audioServiceHelper.Disconnect(getActivity());
        }

        if (_downloadServiceConnector != null && getActivity() != null) {
            getActivity().unbindService(_downloadServiceConnector);
        }

        // Resetting this flag lets a recreated view restore the saved position again.
        _started = false;
    }

    /**
     * Returns true when the back press was used here: first to close a custom view, then to leave
     * multi-select. Returning false leaves the press to the caller.
     */
    public boolean onBackPressed()
    {
        if (_customViewShowing) {
            hideCustomView();
            return true;
        }
        else if (_bookView.getMultiSelectModeEnabled()){
            showMultiSelectUI(false);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Header buttons open the fast picker at a level: 0 for book, 1 for chapter, 2 for verse.
        // A rate button parses its tag as an index, so tag "2" picks 1x, and then closes the
        // options panel.
        if      (view.getId() == R.id.player_location_verse_button)                     { showFastPicker(2); }
        else if (view.getId() == R.id.player_location_chapter_button)                   { showFastPicker(1); }
        else if (view.getId() == R.id.player_location_book_button)                      { showFastPicker(0); }
        else if (view.getId() == R.id.player_location_playlist_container)                { showCurrentPlaylist(); }
        else if (view.getId() == R.id.player_location_playlist_close_button)             { closeCurrentPlaylist(); }
        else if (view.getId() == R.id.player_controls_minimize_button)                  { togglePlayerControlsVisibility(); }
        else if (view.getId() == R.id.player_playback_rate_button)                      { togglePlaybackRateOptions(); }
        else if (view.getId() == R.id.player_playback_rate_option_0_8_button ||
                 view.getId() == R.id.player_playback_rate_option_0_9_button ||
                 view.getId() == R.id.player_playback_rate_option_1_0_button ||
                 view.getId() == R.id.player_playback_rate_option_1_1_button ||
                 view.getId() == R.id.player_playback_rate_option_1_2_button)           { applyPlaybackRate(_playbackRateOptions[Integer.parseInt(view.getTag().toString())]); hidePlaybackRateOptions();}
        else if (view.getId() == R.id.player_play_button)                               { playPressed(); }
        else if (view.getId() == R.id.player_previous_verse_button)                     { rwPressed(); }
        else if (view.getId() == R.id.player_next_verse_button)                         { ffPressed(); }
        else if (view.getId() == R.id.player_previous_section_button)                   { prevSectionPressed(); }
        else if (view.getId() == R.id.player_next_section_button)                       { nextSectionPressed(); }
        else if (view.getId() == R.id.player_multi_share_button)
        {
            // getSelectedVerses returns indices into _positions; shareVerses and
            // showHighlightPicker map them back to BiblePositions.
            shareVerses(_bookView.getSelectedVerses());
        }
        else if (view.getId() == R.id.player_multi_highlight_button)
        {
            showHighlightPicker(_bookView.getSelectedVerses());
        }
    }

    /**
     * Applies a single changed user setting to the book view, keyed by its name. Unknown keys are
     * ignored, and a change to either font or fontSize reapplies both values together.
     */
    private void handleSettingsChange(String inChanged) {

        switch (inChanged) {
            case "font":
            case "fontSize":
                _bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
                break;

            case "textColor":
                _bookView.setTextColor(UserSettings.getInt("textColor"));
                break;

            case "textBackgroundColor":
                _bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                break;

            case "currentVerseTextColor":
                _bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
                break;

            case "currentVerseIndicatorColor":
                _bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
                break;

            case "currentVerseIndicatorStyle":
                _bookView.setSelectedVerseIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle"));
                break;

            case "multicolumn":
                _bookView.setMultiColumn(UserSettings.getBoolean("multicolumn"));
                break;

            // A change of second-screen text position re-sends the current verse to the cast
            // manager with the new placement.
            case "secondScreenTextPosition":
                updateSecondScreen();
                break;
        }
    }

    private void bindServices()
    {
        // requireActivity throws when the fragment is not attached; this method is only called
        // from onStart.
        Activity activity = requireActivity();

        if (_audioServiceHelper != null) {
            _audioServiceHelper.Connect(activity, this);
        }

        // Bind our download service
        _downloadServiceConnector = new ServiceConnection()
        {
            @Override public void onServiceConnected(ComponentName name, IBinder service)
            {
                _downloadService = ((DownloadService.DownloadServiceBinder) service).getService();
            }
        };
        Intent downloadIntent = new Intent(activity, DownloadService.class);
        // BIND_AUTO_CREATE starts the download service if it is not running. onDestroy unbinds
        // using this same connector.
        activity.bindService(downloadIntent, _downloadServiceConnector, Context.BIND_AUTO_CREATE);
    }

    private void configureUI()
    {
        _bookView.setMultiColumn(UserSettings.getBoolean("multicolumn"));
        _bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
        // The DARK and LIGHT styles use the book view's presets and ignore the individual colour
        // settings. Any other style applies the five user colours one by one.
        AppearanceStyle appearanceStyle = UserSettings.getObject("appearance", AppearanceStyle.class);
        switch (appearanceStyle) {
            case DARK:
                _bookView.applyDarkMode();
                break;
            case LIGHT:
                _bookView.applyLightMode();
                break;
            default:
                _bookView.setTextColor(UserSettings.getInt("textColor"));
                _bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                _bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
                _bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
                _bookView.setSelectedVerseIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle"));
                break;
        }

        // The rate button shows only on API 23 (M) and later, and only when the current Bible
        // allows speed changes. Otherwise it is hidden and disabled and the options panel is
        // closed. Showing it also reapplies the chosen rate to the audio service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && com.jalrafen.audiobible.data.bible.Library.manager().getCurrentBible().getAllowAudioSpeedPlaybackChanges()) {
            _playbackRateButton.setVisibility(View.VISIBLE);
            _playbackRateButton.setEnabled(true);
            applyPlaybackRate(_playbackRateOption);
        } else {
            _playbackRateButton.setVisibility(View.INVISIBLE);
            _playbackRateButton.setEnabled(false);
            hidePlaybackRateOptions();
        }
    }

    /**
     * Reopens the saved location for the saved mode, falling back to NORMAL when the saved data is
     * unusable. For example, RANGE with a saved array of length 1 rewrites the mode to NORMAL,
     * removes currentBiblePosition and calls itself. That call then opens the defaultBook at
     * chapter 0, verse 0.
     */
    private void restorePosition() {

        // Check the player mode
        _playerMode = UserSettings.getInt("currentPlaybackState", PLAYER_MODE_NORMAL);

        if (_playerMode == PLAYER_MODE_NORMAL) {

            BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
            // With no saved position, the player opens chapter 0, verse 0 of the defaultBook from
            // app settings, or book 0 when that setting is unset.
            if (position == null)
            {
                int defaultBook = AppSettings.getInt("defaultBook", 0);
                position = new BiblePosition(defaultBook,0,0);
            }

            jumpToPosition(position);
            updateBibleStudyOptions();
        }
        else if (_playerMode == PLAYER_MODE_RANGE) {

            BiblePosition[] positions = UserSettings.getObject("currentRange", BiblePosition[].class);
            if (positions != null && positions.length == 2) {

                // currentRangeIndex is the saved index within the range list, passed to
                // jumpToPosition as selected.
                int currentVerse = UserSettings.getInt("currentRangeIndex");
                jumpToPosition(positions[0], positions[1], currentVerse);
                updateBibleStudyOptions();
            } else {
                // The saved range is invalid, so fall back to normal mode at the default position.
                UserSettings.setInt("currentPlaybackState", PLAYER_MODE_NORMAL);
                // Removing the saved position sends the recursive call down the NORMAL
                // default-book path. That call takes the NORMAL branch, so the recursion goes only
                // one level deeper.
                UserSettings.removeSetting("currentBiblePosition");
                restorePosition();
            }
        }
        else if (_playerMode == PLAYER_MODE_PLAYLIST) {

            String uuid = UserSettings.getString("currentPlaylist");
            UserContentManager userContentMgr = Managers.get(UserContentManager.class);
            if (userContentMgr.getPlaylist(uuid) != null) {
                // Each playlist keeps its own section and item under its uuid with "_section" and
                // "_item" suffixes, so switching playlists does not lose the place in another one.
                int section = UserSettings.getInt(uuid + "_section");
                int index = UserSettings.getInt(uuid + "_item");

                jumpToPlaylist(uuid, section, index);
                updateBibleStudyOptions();
            } else {
                // The saved playlist no longer exists, so fall back to normal mode.
                UserSettings.setInt("currentPlaybackState", PLAYER_MODE_NORMAL);
                // The mode is now NORMAL, so this recursive call reopens the last saved normal
                // position.
                restorePosition();
            }
        }
    }

    /**
     * Writes the keys that restorePosition reads, and writes nothing when no position list exists.
     * A RANGE is stored as its first and last positions plus the current index. For example, verse
     * fields 3 to 7 with the third entry selected store those two positions and index 2.
     */
    private void savePosition() {

        if (_positions != null && _positions.size() > 0) {

            UserSettings.setInt("currentPlaybackState", _playerMode);
            if (_playerMode == PLAYER_MODE_NORMAL) {
                UserSettings.setObject("currentBiblePosition", _positions.get(_currentPosition));
            }
            else if (_playerMode == PLAYER_MODE_RANGE) {
                BiblePosition[] range = new BiblePosition[2];
                range[0] = _positions.get(0);
                range[1] = _positions.get(_positions.size() - 1);
                UserSettings.setObject("currentRange", range);
                UserSettings.setInt("currentRangeIndex", _currentPosition);
            }
            else if (_playerMode == PLAYER_MODE_PLAYLIST) {
                String uuid = _currentPlaylist.getUUID();
                UserSettings.setString("currentPlaylist", uuid);
                UserSettings.setInt(uuid + "_section", _currentPlaylistSection);
                UserSettings.setInt(uuid + "_item", _currentPosition);
            }

            // Let interested parties know we updated the player position...
            Intent intent = new Intent(CURRENT_POSITION_UPDATED);
            // Receivers get the BiblePosition itself, not the index into this fragment's list.
            intent.putExtra(CURRENT_POSITION_FIELD, _positions.get(_currentPosition));
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

            // Also remember the current verse as the currently selected Bible verse.
            UserSettings.setObject("currentlySelectedBibleVerse", _positions.get(_currentPosition));
        }
    }

    /**
     * Reacts only when the affected playlist is the one being played. An update reloads it from
     * saved settings, unless this player's own completion save caused the update. A removal falls
     * back to the defaultBook at chapter 0, verse 0.
     */
    private void handlePlaylistUpdate(String action, String uuid) {

        if (_playerMode == PLAYER_MODE_PLAYLIST) {

            if (_currentPlaylist != null && _currentPlaylist.getUUID().equals(uuid)) {

                if (action.equals("playlistsUpdated")) {

                    // If we updated the playlist ourselves (marking a section complete),
                    // then ignore the update.
                    if (!_ignorePlaylistUpdate) {
                        restorePosition();
                    }

                    // Cleared after any matching update, so exactly one broadcast is skipped per
                    // completion save.
                    _ignorePlaylistUpdate = false;
                }
                else {
                    int defaultBook = AppSettings.getInt("defaultBook", 0);
                    // With no end position, jumpToPosition switches the player back to NORMAL
                    // mode.
                    jumpToPosition(new BiblePosition(defaultBook,0,0));
                }
            }
        }
    }

    /**
     * Jumping to the current entry with no end switches to NORMAL mode and shows the whole chapter
     * containing that verse.
     */
    public void exitPlaylist() {
        jumpToPosition(_positions.get(_currentPosition));
    }

    /**
     * Shows the whole chapter containing position and selects that position within it.
     */
    public void jumpToPosition(final BiblePosition position) {

        jumpToPosition(position, null, -1);
    }

    private void alertLicenseNotAvailable() {
        // Tapping OK moves away from the unlicensed location, to the default book or the first
        // free book.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.license_unavailable_title).
                setMessage(R.string.license_unavailable_description).
                setPositiveButton(getString(R.string.ok), (dialog, which) -> jumpToDefaultPositionIfNotInDefaultBook()).
                create().show();
    }


    /**
     * Validates and displays a chapter or a verse range, then selects an entry. selected is an
     * index into the new list, and -1 means the start position. The method returns quietly when
     * there is no current Bible. Jumps the billing manager refuses show a login prompt, refresh
     * the license, or fall back to a default book. A range must stay within one chapter with start
     * before end; otherwise the view is left unchanged.
     */
    public void jumpToPosition(final BiblePosition start, final BiblePosition end, final int selected) {

        boolean bResult = false;

        Bible bible = _library.getCurrentBible();
        // Captured before any pause, so play can later tell whether audio was running when the
        // jump began.
        boolean bWasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");

        // Pause points belong only to playlist sections, so every jump here drops them.
        _pauseIndexes = null;

        if (bible == null)
        {
            return;
        }

        // Validate the positions that were sent in...
        if (start != null && bible.validate(start)) {

            if (end == null) {
                _logger.info("Jumping to position '" + start + "', selected " + selected + ".");
            }
            else {
                _logger.info("Jumping to range start '" + start + "', end '" + end + "', selected " + selected + ".'");
            }

            BillingManager billingManager = Managers.get(BillingManager.class);

            // When the jump is refused: a logged-out user is asked to log in, a licensed Bible
            // without a license triggers a license refresh, and any other case falls back to the
            // default or first free book.
            if (!billingManager.canJumpToBiblePosition(start)) {

                _logger.info("Jump not allowed. Purchase required.");

                if (!LoginManager.manager().isLoggedIn()) {

                    new AlertDialog.Builder(getActivity()).setTitle(R.string.login_required).
                            setMessage(R.string.login_to_view_content).
                            setPositiveButton(getString(R.string.ok), (dialog, which) -> {

                                jumpToDefaultPositionIfNotInDefaultBook();

                                startActivity(new Intent(getActivity(), LoginActivity.class));

                            }).setNegativeButton(R.string.cancel, (dialog, which) -> jumpToDefaultPositionIfNotInDefaultBook()).create().show();

                } else if (bible.requiresLicense() && !bible.hasLicense()) {
                    // The refresh runs asynchronously. After it, the jump is not retried; an alert
                    // appears only when the license is still missing.
                    com.jalrafen.audiobible.data.bible.Library.manager().updateLicenseInfo(new ManagerHelper.CallbackUI() {
                        @Override
                        public void onSuccess() {

                            if (!bible.hasLicense()) {
                                alertLicenseNotAvailable();
                            }
                        }

                        @Override
                        public void onError(int nErrorCode, String strMessage) {
                            alertLicenseNotAvailable();
                        }
                    });
                } else
                {
                    jumpToDefaultPositionIfNotInDefaultBook();
                }
            }
            // Ensure both are in the same chapter and in ascending order
            else if (end != null && (!start.inSameChapter(end) || !start.before(end))) {
                // For example, a start verse of 5 with an end verse of 2, or ends in two different
                // chapters, land here.
                _logger.error("Start and end position not in ascending orderand/or not in same chapter\n" + start + "\n" + end);
            }
            // Otherwise this must be a valid set of positions to jump to
            else {

                // Determine if a new position should be logged to analytics as a
                // jump for reporting...
                boolean isNewJump = (_positions == null) ? true : false;
                // A first jump always counts. After that, only a start that differs from the
                // selected entry is reported, so jumping to the verse already selected sends no
                // event.
                if (_positions != null && (_currentPosition < _positions.size())) {
                    if (!_positions.get(_currentPosition).equals(start)) {
                        isNewJump = true;
                    }
                }

                if (isNewJump) {
                    AnalyticsTracker.Tracker().sendEventWithCategory("bible", "jump", start.toFormalName(), 0L);
                }

                // For example, start verse field 3 with end verse field 7 yields five positions;
                // with no end the whole chapter is listed.
                _positions = getBiblePositions(start, end);

                int oldPosition = _currentPosition;

                if (selected == -1) {
                    // indexOf finds the start within the new list, which for a chapter is the
                    // entry for the start's verse.
                    _currentPosition = _positions.indexOf(start);
                } else {
                    _currentPosition = selected;
                }

                // Validate the position range to select...
                if (_currentPosition < 0 || _currentPosition >= _positions.size()) {
                    _logger.warn("Selected position " + selected + " outside range " + start + " to " + end + ". Resetting to 0.");
                    // For example, a saved index of 9 applied to a five-entry range selects its
                    // first entry.
                    _currentPosition = 0;
                }

                // Set the player to PLAYER_MODE_NORMAL for a single verse or chapter or
                // to PLAYER_MODE_RANGE if this is a custom range of verses selected
                if (end == null) {
                    // No end means a whole chapter (NORMAL); an end means a custom span (RANGE).
                    _playerMode = PLAYER_MODE_NORMAL;
                } else {
                    _playerMode = PLAYER_MODE_RANGE;
                }

                if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible")) {
                    // The old entry is paused so its time is recorded, and _resumePlayback tells
                    // the end of this method to restart playback at the new place.
                    pause(oldPosition);
                    _resumePlayback = true;
                } else {
                    _resumePlayback = false;
                }

                if (_bookView == null) {
                    // Without a book view only the new position is saved. bResult stays false on
                    // this path, so the error below is also logged.
                    savePosition();
                } else {
                    // The HTML is replaced first so the indicator, highlight and selection calls
                    // apply to the new verses. updateUI then saves the position, and updateHistory
                    // reads the newly selected entry.
                    setHTML(start, end);
                    setBookmarkIndicatorVisibilities();
                    setUserNoteIndicatorVisibilities();
                    setHighlights();
                    updateUI(BookView.ScrollPosition.TOP, false);

                    bResult = true;
                    updateHistory();

                    // Clearing the pause info makes play start at the new verse's own mark instead
                    // of an offset recorded for the old one.
                    clearPauseInfo();
                    if (_resumePlayback) {
                        play(bWasPlaying);
                    }
                }
            }
        }

        if (!bResult) {
            _logger.error("Invalid position(s) passed to jumpToPosition(start,end,selected):\nStart: " +
                    (start == null ? "null" : start.toString()) + "\n" +
                    "End: " +
                    (end == null ? "null" : end.toString()));
        }
    }

    /**
     * Moves away from a location that cannot be opened. Nothing happens when the selected entry is
     * already in the default book. Otherwise it jumps to that book's first chapter if billing
     * allows, else to the first entry of "freeBooks", and stays put when that list is empty.
     */
    private void jumpToDefaultPositionIfNotInDefaultBook() {
        int defaultBook = AppSettings.getInt("defaultBook", 0);
        BiblePosition currentPosition = _positions != null && _currentPosition >= 0 && _currentPosition < _positions.size() ? _positions.get(_currentPosition) : null;
        if (currentPosition == null || defaultBook != currentPosition.book) {
            BiblePosition bp = new BiblePosition(defaultBook, 0, 0);
            BillingManager billingManager = Managers.get(BillingManager.class);
            if (billingManager.canJumpToBiblePosition(bp)) {
                jumpToPosition(bp);
            }
            else {
                int[] freeBooks = AppSettings.getIntArray("freeBooks");
                if (freeBooks.length > 0) {
                    jumpToPosition(new BiblePosition(freeBooks[0], 0, 0));
                }
            }
        }
    }

    /**
     * Shows one section of a stored playlist and selects an item in it; the uuid must name an
     * existing playlist. An invalid section resets both section and item to 0, and an invalid item
     * resets only the item. For example, section 4 of a three-section playlist opens section 0,
     * item 0.
     */
    public void jumpToPlaylist(String uuid, int section, int item) {

        boolean bResult = false;

        // Was there something playing when we started?
        boolean bWasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");

        // Validate the uuid and section that was sent in..
        if (uuid != null) {

            UserContentManager userContentMgr = Managers.get(UserContentManager.class);
            Playlist playlist = userContentMgr.getPlaylist(uuid);
            if (playlist != null) {

                _logger.info("Jumping to playlist '" + playlist.getName() + "', section " + section + ", item " + item + ".");

                int sectionCount = playlist.getSectionCount();
                if (section < 0 || section >= sectionCount) {
                    _logger.warn("Section index " + section + " invalid. Must be between 0 and " + sectionCount + ".");
                    section = 0;
                    item = 0;
                }

                PlaylistSection playlistSection = playlist.getSection(section);
                if (playlistSection != null) {

                    bResult = true;

                    _positions = playlistSection.getBiblePositions();
                    // Pause points come from the section and index into its position list.
                    _pauseIndexes = playlistSection.getPauseIndexes();

                    if (item < 0 || item >= _positions.size()) {
                        _logger.warn("Item index " + item + " invalid . Must be between 0 and " + _positions.size() + ".");
                        item = 0;
                    }

                    // Determine if a new position should be logged to analytics as a
                    // jump for reporting...
                    boolean isNewJump = section != _currentPlaylistSection || !playlist.equals(_currentPlaylist);
                    // Moving within the same section of the same playlist is not reported; a
                    // different section or playlist is.
                    if (isNewJump) {
                        AnalyticsTracker.Tracker().sendEventWithCategory("bible", "jump", String.format("playlist: %s - %s", playlist.getName(), playlistSection.getName()), 0L);
                    }

                    int oldPosition = _currentPosition;

                    _currentPlaylist = playlist;
                    _currentPlaylistSection = section;
                    _currentPosition = item;
                    _playerMode = PLAYER_MODE_PLAYLIST;

                    if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible")) {
                        pause(oldPosition);
                        _resumePlayback = true;
                    } else {
                        _resumePlayback = false;
                    }

                    // Without a book view only the state is saved, and bResult is set false so the
                    // error below is logged.
                    if (_bookView == null) {
                        bResult = false;
                        savePosition();
                    } else {
                        // The section supplies its own prebuilt HTML, and the true flag tells the
                        // book view that the content is a playlist.
                        setHTML(playlistSection.getHTML(), true);
                        setBookmarkIndicatorVisibilities();
                        setUserNoteIndicatorVisibilities();
                        setHighlights();
                        updateUI(BookView.ScrollPosition.TOP, false);

                        clearPauseInfo();
                        if (_resumePlayback) {
                            play(bWasPlaying);
                        }
                    }
                }
            }
        }

        if (!bResult) {
            _logger.error("Invalid value(s) passed to jumpToPlaylist(uuid,section,item):\n" +
                    "UUID: " +
                    (uuid == null ? "null" : uuid) + "\n" +
                    "Section: " +
                    section + "\n" +
                    "Item: " +
                    item);
        }
    }

    /**
     * Applies _currentPosition to every dependent view and then saves it. It runs after each verse
     * change, which is why it also marks a playlist section complete once playback nears its end.
     */
    private void updateUI(BookView.ScrollPosition scrollPos, boolean bScrollSmooth) {

        _bookView.setSelectedVerse(_currentPosition, scrollPos, bScrollSmooth);

        setLocation();
        updateSecondScreen();
        updateButtonStates();
        updateBookStudyOptions();
        savePosition();

        if (_playerMode == PLAYER_MODE_PLAYLIST) {
            // For example, with 20 positions the threshold is index 15 when
            // "markPlaylistCompleteEarly" is on and 19 when it is off. Reaching it marks the
            // section complete only once.
            int finalPos = _positions.size() - (AppSettings.getBoolean("markPlaylistCompleteEarly") ? 5 : 1);
            if (_currentPosition >= finalPos) {
                PlaylistSection section = _currentPlaylist.getSection(_currentPlaylistSection);
                if (section != null && !section.getCompleted())
                {
                    // Set before addPlaylist so the playlistsUpdated broadcast this save may cause
                    // does not reload the position.
                    _ignorePlaylistUpdate = true;
                    section.setCompleted(true);
                    Managers.get(UserContentManager.class).addPlaylist(_currentPlaylist,true, false);
                }
            }
        }
    }

    private void updateSecondScreen() {

        // Sends the selected verse's title, its HTML and the chosen text position to the cast
        // manager, along with the Bible's HTML path and style sheets.
        if (_currentPosition >= 0 && _currentPosition < _positions.size()) {

            Bible bible = _library.getCurrentBible();

            BiblePosition position = _positions.get(_currentPosition);
            // The display position is mapped to file numbering to fetch the verse. When no verse
            // is found, nothing is sent.
            Verse verse = bible.getVerse(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
            if (verse != null) {
                String verseTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
                String textPosition = UserSettings.getString("secondScreenTextPosition");

                _castManager.setHtmlPath(bible.getHtmlPath());
                _castManager.setStyleSheets(bible.getStyleSheets());
                _castManager.setText(verseTitle, verse.getHTML(), textPosition);
            }
        }
    }

    /**
     * Enables the navigation buttons for the current mode and sets their accessibility
     * descriptions. The section buttons are decided first because the verse buttons depend on
     * them: rewind stays on while an earlier verse or an earlier section exists, and fast-forward
     * likewise.
     */
    private void updateButtonStates()
    {
        if ((_currentPosition >= 0 && _currentPosition < _positions.size()) && getActivity() != null)
        {
            Bible bible = _library.getCurrentBible();
            BiblePosition position = _positions.get(_currentPosition);

            Book book = bible.getBook(position);

            if (_playerMode == PLAYER_MODE_NORMAL) {

                if (book != null) {

                    // For example, book 0, chapter 0 disables previous, and the last chapter of
                    // the last book disables next.
                    _prevSectionButton.setEnabled((position.book > 0 || position.chapter > 0));
                    _nextSectionButton.setEnabled((position.book < bible.getBooks().size() - 1) || (position.chapter < book.getChapters().size() - 1));
                    if (_nextSectionButton.isEnabled()) {
                        _nextSectionButton.setContentDescription(getActivity().getString(R.string.next_section_can_move_content_description));
                    } else {
                        _nextSectionButton.setContentDescription(getActivity().getString(R.string.next_section_cannot_move_content_description));
                    }

                    if (_prevSectionButton.isEnabled()) {
                        _prevSectionButton.setContentDescription(getActivity().getString(R.string.previous_section_can_move_content_description));
                    } else {
                        _prevSectionButton.setContentDescription(getActivity().getString(R.string.previouse_section_cannot_move_content_description));
                    }
                }
            }
            else if (_playerMode == PLAYER_MODE_RANGE) {

                // A range has no neighbouring sections to move to, so both section buttons are
                // disabled.
                _prevSectionButton.setEnabled(false);
                _prevSectionButton.setContentDescription(getActivity().getString(R.string.previouse_chapter_button_disabled_content_description));

                _nextSectionButton.setEnabled(false);
                _nextSectionButton.setContentDescription(getActivity().getString(R.string.next_chapter_button_disabled_content_description));
            }
            else {
                // Disable the prev/next section buttons if we are in the first / last section of the playlist
                _prevSectionButton.setEnabled(_currentPlaylistSection != 0);
                // Previous is on for any playlist section after the first.
                if (_currentPlaylistSection != 0) {
                    _prevSectionButton.setContentDescription(getActivity().getString(R.string.previous_section_can_move_content_description));
                }
                else
                {
                    _prevSectionButton.setContentDescription(getActivity().getString(R.string.cannot_move_to_previous_section_content_description));
                }

                // Next is on only when a later section exists; a null section list disables it.
                _nextSectionButton.setEnabled(_currentPlaylist.getSections() != null ? _currentPlaylistSection < _currentPlaylist.getSections().size() - 1 : false);
                if (_currentPlaylistSection < _currentPlaylist.getSections().size() - 1)
                {
                    _nextSectionButton.setContentDescription(getActivity().getString(R.string.move_next_playlist_section_content_description));
                }
                else
                {
                    _nextSectionButton.setContentDescription(getActivity().getString(R.string.cannot_move_to_next_playlist_section_content_description));
                }
            }

            // Because rewind also counts the previous-section button, the first verse of a chapter
            // can still step back into the previous chapter.
            _rwButton.setEnabled(_currentPosition > 0 || _prevSectionButton.isEnabled());
            if (_rwButton.isEnabled())
            {
                _rwButton.setContentDescription(getActivity().getString(R.string.move_previous_verse_button_content_description));
            }
            else
            {
                _rwButton.setContentDescription(getActivity().getString(R.string.cannot_move_to_previous_verse_button_content_description));
            }

            // Because fast-forward also counts the next-section button, the last entry can still
            // move on to the next chapter or section.
            _ffButton.setEnabled(_currentPosition < _positions.size() - 1 || _nextSectionButton.isEnabled());
            if (_ffButton.isEnabled())
            {
                _ffButton.setContentDescription(getActivity().getString(R.string.move_next_verse_content_description));
            }
            else
            {
                _ffButton.setContentDescription(getActivity().getString(R.string.move_next_verse_button_disabled_content_description));
            }
            // Play is enabled only when the book's testament has audio. When no book is found, the
            // button keeps its previous state.
            if (book != null) {
                _playButton.setEnabled(book.getTestament().hasAudio());
            }

            // The content description follows the live playing state, so the button reads as pause
            // while Bible audio plays.
            if (_playButton.isEnabled())
            {
                // Set the content description of our play / pause button
                if (isPlayingBibleAudio())
                {
                    _playButton.setContentDescription("Pause Bible audio.");
                }
                else
                {
                    _playButton.setContentDescription("Play Bible audio.");
                }
            }
            else
            {
                // No audio for this book
                _playButton.setContentDescription("Audio not available for current Bible location.");
            }
        }
    }

    /**
     * Records the selected entry in history. In playlist mode it also records the playlist uuid,
     * section and index so the exact item can be found again. Only jumpToPosition calls this
     * method.
     */
    private void updateHistory() {

        HistoryEntry entry = new HistoryEntry();
        entry.position = _positions.get(_currentPosition);
        if (_playerMode == PLAYER_MODE_PLAYLIST) {
            entry.playlist = _currentPlaylist.getUUID();
            entry.playlistSection = _currentPlaylistSection;
            entry.playlistVerse = _currentPosition;
        }

        HistoryManager historyManager = Managers.get(HistoryManager.class);
        historyManager.addEntry(entry);
    }

    /**
     * Builds the HTML for a jump. With no end, the chapter's full HTML is used. With an end, the
     * HTML of every verse from start.verse to end.verse inclusive is joined, each position mapped
     * from display to file numbering; for example, verse fields 2 to 4 join three fragments.
     */
    private void setHTML(BiblePosition startPosition, BiblePosition endPosition) {

        String html;

        StringBuilder sb;
        BiblePosition currPos;
        Bible bible = _library.getCurrentBible();

        if (endPosition == null) {
            Chapter chapter = bible.getChapter(bible.map(startPosition, Bible.MapDirection.DISPLAY_TO_FILE));
            html = chapter.getHTML();
        }
        else {
            sb = new StringBuilder();
            for (int i = startPosition.verse; i <= endPosition.verse; i++) {
                currPos = startPosition.copy();
                currPos.verse = i;
                sb.append(bible.getVerse(bible.map(currPos, Bible.MapDirection.DISPLAY_TO_FILE)).getHTML());
            }
            html = sb.toString();
        }

        setHTML(html, false);
    }

    private void setHTML(String html, boolean isPlaylist) {

        Bible bible = _library.getCurrentBible();

        // The path and style sheets of the current Bible are set before the HTML is handed to the
        // book view.
        _bookView.setHTMLPath(bible.getHtmlPath());
        _bookView.setStyleSheets(bible.getStyleSheets());
        _bookView.setHTML(html, isPlaylist);
    }

    private void setLocation() {

        // Runs only while the header views are installed and there is a position to show.
        if (_locationContainer != null && _locationPlaylistContainer != null && _positions != null && _positions.size() > 0 && getActivity() != null) {

            BiblePosition position = _positions.get(_currentPosition);
            Book book = _library.getCurrentBible().getBook(position);
            _bookButton.setText(book.getName());
            _bookButton.setContentDescription(book.getName());
            // Numbers are shown 1-based: chapter field 2 and verse field 4 display as 3 and 5.
            // Locale.US keeps the digits Western.
            _chapterButton.setText(String.format(Locale.US, "%d", (position.chapter + 1)));
            _chapterButton.setContentDescription(String.format(getActivity().getString(R.string.chapter_button_content_description_string), book.getName(), position.chapter + 1));
            _verseButton.setText(String.format(Locale.US, "%d", (position.verse + 1)));
            _verseButton.setContentDescription(String.format(getActivity().getString(R.string.verse_button_content_description), book.getName(), position.chapter + 1, position.verse + 1));

            // In playlist mode show the playlist overlay instead of the location buttons.
            if (_playerMode == PLAYER_MODE_PLAYLIST && _currentPlaylist != null) {
                _locationContainer.setVisibility(View.GONE);
                _locationPlaylistContainer.setVisibility(View.VISIBLE);
                _locationPlaylistNameTextView.setText(_currentPlaylist.getName());
                _locationPlaylistPositionTextView.setText(position.toFormalName());
                _locationPlaylistContainer.setContentDescription(String.format(getActivity().getString(R.string.location_button_playlist_displaying_content_description), _currentPlaylist.getName()));
            } else {
                _locationContainer.setVisibility(View.VISIBLE);
                _locationPlaylistContainer.setVisibility(View.GONE);
                _locationContainer.setContentDescription(String.format(getActivity().getString(R.string.location_button_current_bible_content_description), _library.getCurrentBible().getName(), book.getName(), position.chapter + 1, position.verse + 1));
            }
        }
    }

    private void setBookmarkIndicatorVisibilities() {
        if (_positions != null && _bookView != null) {

            // Builds one flag per entry of _positions, in the same order, so the book view can
            // match the flags by verse index.
            List<Boolean> visibilities = new ArrayList<>();
            UserContentManager userContentMgr = Managers.get(UserContentManager.class);
            for (BiblePosition position : _positions) {
                visibilities.add(userContentMgr.getBookmark(position) != null);
            }

            _bookView.setBookmarkIndicatorVisibilities(visibilities);
        }
    }

    private void setUserNoteIndicatorVisibilities() {
        if (_positions != null && _bookView != null) {

            List<Boolean> visibilities = new ArrayList<>();
            UserContentManager userContentMgr = Managers.get(UserContentManager.class);
            for (BiblePosition position : _positions) {
                visibilities.add(userContentMgr.getUserNote(position) != null);
            }

            _bookView.setUserNoteIndicatorVisibilities(visibilities);
        }
    }

    private void setHighlights() {
        if (_positions != null && _bookView != null && getActivity() != null) {

            List<Integer> colors = new ArrayList<>();
            UserContentManager userContentMgr = Managers.get(UserContentManager.class);
            Resources resources = getResources();
            for (BiblePosition position : _positions) {
                // 0 means no highlight. Otherwise the colour resource mapped from the highlight's
                // colour code is resolved to an int.
                int nColor = 0;
                Highlight highlight = userContentMgr.getHighlight(position);
                if (highlight != null) {
                    nColor = resources.getColor(Highlight.getHighlightColorResID(highlight.color));
                }
                colors.add(nColor);
            }

            _bookView.setHighlights(colors);
        }
    }

    /**
     * Only the saved mode is changed here; restorePosition then reopens the last saved normal
     * position.
     */
    private void closeCurrentPlaylist() {

        // Set the playback state back to a normal bible and attempt to restore the
        // position
        UserSettings.setInt("currentPlaybackState", PLAYER_MODE_NORMAL);
        restorePosition();
    }

    /**
     * level tells the picker which part of the location to edit. The selected position is sent, or
     * both ends of the span in RANGE mode. When nothing is displayed, no positions are sent. The
     * picker's answer comes back through onActivityResult.
     */
    private void showFastPicker(int level)
    {
        Intent intent = new Intent(getActivity(), FastPickerActivity.class);

        intent.setAction("actionJumpPosition");

        // Send in parameters
        if (_positions != null && _currentPosition > -1 && _currentPosition < _positions.size()) {

            intent.putExtra("level", level);

            // In PLAYLIST and NORMAL mode only the selected verse is sent, so the result becomes a
            // plain chapter jump unless the picker returns an end.
            if (_playerMode != PLAYER_MODE_RANGE) {
                intent.putExtra("positionStart", _positions.get(_currentPosition));
            }
            else {
                BiblePosition start = _positions.get(0);
                BiblePosition end = _positions.get(_positions.size() - 1);
                intent.putExtra("positionStart", start);
                intent.putExtra("positionEnd", end);
            }
        }

        startActivityForResult(intent, REQUEST_FAST_PICKER);
    }

    private void showAppMenu()
    {
        startActivity(new Intent(getActivity(), DynamicMenuActivity.class));
    }

    private void showCurrentPlaylist() {
        // Outside playlist mode the tap does nothing.
        if (_playerMode == PLAYER_MODE_PLAYLIST) {

            Intent intent = new Intent(getActivity(), PlaylistsActivity.class);
            intent.putExtra("playlist_uuid", _currentPlaylist.getUUID());
            startActivity(intent);
        }
    }

    private void togglePlayerControlsVisibility() {

        // The assignment flips the flag and tests its new value, so the rate options close only
        // when minimizing.
        if (_playerControlsMinimized = !_playerControlsMinimized) {
            hidePlaybackRateOptions();
        }

        int scale = _playerControlsMinimized ? 0 : 1;

        // The button container slides by the outer container's height: down when minimizing and up
        // when restoring. The 180-degree rotation flips it back each time. For example, a
        // 120-pixel container moves the button down 120 and rotates it 180, and the restore undoes
        // both.
        int y = _playerControlsOuterContainer.getHeight() * (_playerControlsMinimized ? 1 : -1);
        int rotation = 180 * (_playerControlsMinimized ? 1 : -1);
        if (!_castManager.isCastingSupported()) {
            y = 0;
        }

        // When expanding, the inner controls become visible as the animation starts so the
        // scale-up can be seen. When collapsing, they are set GONE only after the shrink ends.
        _playerControlsInnerContainer.animate().setDuration(250).scaleX(scale).scaleY(scale).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!_playerControlsMinimized) {
                    _playerControlsInnerContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (_playerControlsMinimized) {
                    _playerControlsInnerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        _playerControlsMinimizeButtonContainer.animate().setDuration(250).translationYBy(y).rotationBy(rotation);
    }

    private void togglePlaybackRateOptions() {
        if (_playerPlaybackRateOptionsContainer.getVisibility() == View.VISIBLE) {
            hidePlaybackRateOptions();
        } else {
            showPlaybackRateOptions();
        }
    }

    private void showPlaybackRateOptions() {
        _playerPlaybackRateOptionsContainer.setVisibility(View.VISIBLE);
    }

    private void hidePlaybackRateOptions() {
        _playerPlaybackRateOptionsContainer.setVisibility(View.GONE);
    }

    /**
     * Stores the option, passes its rate to the audio service and labels the button. While audio
     * plays, handleAudioPlaying reschedules the verse timer so the remaining delay is divided by
     * the new rate.
     */
    private void applyPlaybackRate(PlaybackRateOption option) {
        _playbackRateOption = option;
        _audioServiceHelper.setPlaybackRate(_playbackRateOption.rate);
        _playbackRateButton.setText(_playbackRateOption.label);
        if (_audioServiceHelper.isMyAudioPlaying("bible")) {
            handleAudioPlaying();
        }
    }

    /**
     * Toggles playback: it plays when this helper's Bible audio is not playing and otherwise
     * pauses at the selected entry.
     */
    private void playPressed()
    {
        // Toggle play pause stop here based on if audio is playing
        if (!_audioServiceHelper.isMyAudioPlaying("bible"))
        {
            boolean bWasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
            play(bWasPlaying);
        }
        else
        {
            // If this is the current audio that is playing then pause it
            pause(_currentPosition);
        }
    }

    private boolean isPlayingBibleAudio()
    {
        return _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
    }

    /**
     * Steps back one entry. While playing, it pauses the old entry and plays the new one from its
     * mark; otherwise it only moves the selection, scrolling it to the bottom. From the first
     * entry it goes to the previous section, selecting that section's last verse.
     */
    private void rwPressed()
    {
        if (_positions != null && _positions.size() > 0) {

            if (_currentPosition > 0) {

                boolean bPlaying = false;
                int oldPosition = _currentPosition;
                _currentPosition--;

                // Restart the current audio or updateUI if we are were not playing
                if (_audioServiceHelper.isMyAudioPlaying("bible")) {
                    bPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
                    pause(oldPosition);
                    play(bPlaying);
                } else {
                    updateUI(BookView.ScrollPosition.BOTTOM, true);
                }

            } else {

                goToPreviousSection(true);
            }
        }
    }

    /**
     * Steps forward one entry the same way, scrolling to the top when idle. From the last entry it
     * goes to the next section without the between-sections prompt.
     */
    private void ffPressed()
    {
        if (_positions != null && _positions.size() > 0) {

            if (_currentPosition < _positions.size() - 1) {

                boolean bPlaying = false;
                int oldPosition = _currentPosition;
                _currentPosition++;

                // Restart the current audio or updateUI if not playing
                if (_audioServiceHelper.isMyAudioPlaying("bible")) {
                    bPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
                    pause(oldPosition);
                    play(bPlaying);
                } else {
                    updateUI(BookView.ScrollPosition.TOP, true);
                }
            } else {

                goToNextSection();
            }
        }
    }

    private void prevSectionPressed() {

        // false selects the start of the previous chapter or the first item of the previous
        // section.
        goToPreviousSection(false);
    }

    private void nextSectionPressed() {

        goToNextSection();
    }

    /**
     * Starts audio for the selected entry after a chain of checks. The testament must have audio,
     * the position must be free or owned (otherwise a purchase or login prompt appears), the
     * chapter file must be downloaded (otherwise it is fetched), and the timing marks must load.
     * bWasPlaying decides whether playlist pause points apply, so pressing play at a pause point
     * starts playback instead of stopping again.
     */
    private void play(boolean bWasPlaying)
    {
        _resumePlayback = false;

        if (_positions != null && _currentPosition > -1 && _currentPosition < _positions.size() && getActivity() != null) {

            BiblePosition position = _positions.get(_currentPosition);

            Chapter chapter = _library.getCurrentBible().getChapter(position);
            Book book = chapter.getBook();
            Bible bible = book.getTestament().getBible();

            if (book.getTestament().hasAudio())
            {
                if (!isAudioFreeOrOwned(position))
                {
                    showAudioPurchasePrompt(position);
                }
                else
                {
                    // A missing audio file leads to the download branch below instead of playback.
                    if (FileUtils.exists(chapter.getAudioFile()))
                    {
                        _timingMarks = getTimingMarks(chapter);
                        // Unusable timing marks end the method here, with no playback and no
                        // prompt.
                        if (_timingMarks != null)
                        {
                            // In playlist mode there may be a pause at this location which requires the
                            // user to tap the play button again. If this is the case we need to pause
                            // and return.  If there is no pause or there currently isnt anything playing
                            // we want to start audio playback.
                            boolean bShouldPause = false;
                            // A pause point stops playback only when audio was already running.
                            // The match clears the pause info, so pressing play afterwards starts
                            // the entry from its own mark.
                            if (_playerMode == PLAYER_MODE_PLAYLIST && bWasPlaying && _pauseIndexes != null && _pauseIndexes.size() > 0)
                            {
                                for (Integer pauseIndex : _pauseIndexes)
                                {
                                    if (_currentPosition == pauseIndex) {
                                        bShouldPause = true;
                                        pause(_currentPosition);
                                        clearPauseInfo();
                                        break;
                                    }
                                }
                            }

                            // At a pause point the view is not scrolled; otherwise the selected
                            // verse is scrolled to the top.
                            updateUI(bShouldPause ? BookView.ScrollPosition.NONE : BookView.ScrollPosition.TOP, true);

                            // Title passed to the audio service
                            String appTitle = String.format(Locale.US, "%s %d", book.getName(), position.chapter + 1);

                            // The title passed with the audio is the book name plus the 1-based
                            // chapter, so chapter field 2 gives chapter 3. Playlist mode replaces
                            // it with the playlist name.
                            Bundle metaDataInfo = new Bundle();
                            metaDataInfo.putString("bible_id", bible.getIdentifier());
                            metaDataInfo.putString("bible_translation", bible.getTranslation());
                            metaDataInfo.putString("bible_language", bible.getLanguage());
                            metaDataInfo.putString("bible_name", bible.getName());

                            if (_playerMode == PLAYER_MODE_PLAYLIST && _currentPlaylist != null) {
                                appTitle = String.format("playlist: %s", _currentPlaylist.getName());
                            }

                            // Playback starts only when there is no pause point and load succeeds;
                            // a failed load leaves the audio stopped.
                            if (!bShouldPause && _audioServiceHelper.load(chapter.getAudioFile(), "bible", book.getTestament().getAudioID(), "bible player", appTitle, metaDataInfo, false))
                            {
                                // If _pauseTime > -1 then start the current audio from the time the audio was paused rather than jump
                                // start or player continuous start
                                int time = getCurrentPositionTime();
                                // For example, after a pause at audio time 42000 inside verse 5,
                                // playing verse 5 again resumes at 42000, while playing verse 6
                                // starts at verse 6's mark.
                                if (_pauseTime > -1 && position.equals(_pausePosition)) {
                                    time = _pauseTime;
                                }

                                _audioServiceHelper.play(time, bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));

                                clearPauseInfo();
                            }
                        }
                    }
                    else
                    {
                        // The chapter audio isn't downloaded yet, so download it, prompting
                        // first unless auto download is on
                        _resumePlayback = true;
                        // Setting _resumePlayback makes handleDownloadFinished call play once the
                        // file arrives. The prompt is skipped when "autoDownload" is on.
                        downloadAudio(position, !UserSettings.getBoolean("autoDownload"));
                    }
                }
            }
        }
    }

    /**
     * Acts only when this helper's audio type is loaded. The recorded position is the entry at
     * oldPosition, the one being left, which callers pass before changing _currentPosition; the
     * recorded time is the service's current playback position.
     */
    private void pause(int oldPosition)
    {
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded()) {
            _audioServiceHelper.pause();
            if (oldPosition > -1 && oldPosition < _positions.size()) {
                _pausePosition = _positions.get(oldPosition);
                _pauseTime = _audioServiceHelper.getCurrentPosition();
            }
        }
    }

    private void clearPauseInfo()
    {
        _pauseTime = -1;
        _pausePosition = null;
    }

    private void goToNextSection() {
        goToNextSection(false);
    }

    /**
     * Moves to the next chapter or playlist section. When the flag is true and
     * "promptBetweenPlaylistSections" is on, a dialog asks first. In NORMAL mode it opens the
     * chapter after the one containing the first listed position. In PLAYLIST mode it opens the
     * next section, or wraps to section 0 when "repeatPlaylists" is on. In RANGE mode it only
     * pauses.
     */
    private void goToNextSection(boolean ignorePlaylistConfirmIfEnabled) {

        // Both values are captured before the pause below, so they describe playback as it was
        // before this call.
        boolean resume = _resumePlayback;
        boolean wasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");

        pause(_currentPosition);

        if (_playerMode == PLAYER_MODE_NORMAL) {

            if (_positions == null || _positions.size() == 0) {
                return;
            }

            Bible bible = _library.getCurrentBible();
            // The next chapter is found in file numbering and mapped back to display numbering for
            // the jump. At the end of the Bible the chapter is null and the player stays paused.
            Chapter chapter = bible.getNextChapter(bible.getChapter(bible.map(_positions.get(0), Bible.MapDirection.DISPLAY_TO_FILE)));
            if (chapter != null) {

                jumpToPosition(bible.map(bible.getPosition(chapter), Bible.MapDirection.FILE_TO_DISPLAY), null, -1);

                if (resume) {
                    play(wasPlaying);
                }
            }
        }
        else if (_playerMode == PLAYER_MODE_PLAYLIST) {

            PlaylistSection section = _currentPlaylist.getSection(_currentPlaylistSection);

            // At the last section without "repeatPlaylists" nothing else happens, and the audio
            // stays paused.
            if (_currentPlaylistSection < _currentPlaylist.getSectionCount() - 1) {

                if (section != null && ignorePlaylistConfirmIfEnabled && UserSettings.getBoolean("promptBetweenPlaylistSections"))
                {
                    PlaylistSection nextSection = _currentPlaylist.getSection(_currentPlaylistSection + 1);
                    if (nextSection != null) {
                        String title = String.format(getString(R.string.finished_playlist_section_format), section.getName());
                        String message = String.format(getString(R.string.continue_to_next_playlist_section_format), nextSection.getName());
                        // Continue opens the next section at item 0 and resumes playback if it was
                        // running; Cancel leaves the player paused where it is.
                        new AlertDialog.Builder(getActivity()).
                                setTitle(title).
                                setMessage(message).
                                setPositiveButton(R.string.continue_next, (dialog, which) -> {

                                    jumpToPlaylist(_currentPlaylist.getUUID(), _currentPlaylistSection + 1, 0);

                                    if (resume) {
                                        play(wasPlaying);
                                    }
                                }).
                                setNegativeButton(R.string.cancel, null).
                                show();
                    }
                }
                else {

                    jumpToPlaylist(_currentPlaylist.getUUID(), _currentPlaylistSection + 1, 0);

                    if (resume) {
                        play(wasPlaying);
                    }
                }
            }
            else if (UserSettings.getBoolean("repeatPlaylists")) {

                // The same prompt applies when wrapping to the start of the playlist, worded as
                // finishing the playlist.
                if (section != null && ignorePlaylistConfirmIfEnabled && UserSettings.getBoolean("promptBetweenPlaylistSections")) {

                    String title = String.format(getString(R.string.finished_playlist_section_format), section.getName());
                    new AlertDialog.Builder(getActivity()).
                            setTitle(title).
                            setMessage(R.string.finished_playlist).
                            setPositiveButton(R.string.yes, (dialog, which) -> {

                                jumpToPlaylist(_currentPlaylist.getUUID(), 0, 0);

                                if (resume) {
                                    play(wasPlaying);
                                }
                            }).
                            setNegativeButton(R.string.no, null).
                            show();
                }
                else {
                    jumpToPlaylist(_currentPlaylist.getUUID(), 0, 0);

                    if (resume) {
                        play(wasPlaying);
                    }
                }
            }
        }
    }

    /**
     * Opens the previous chapter or playlist section. It does not pause on its own, since the jump
     * methods pause any playing audio. With selectLastVerseOfSection, rewind lands on the last
     * verse, for example index 24 in a 25-verse chapter; without it, the start is selected. RANGE
     * mode does nothing here.
     */
    private void goToPreviousSection(boolean selectLastVerseOfSection)
    {
        if (_playerMode == PLAYER_MODE_NORMAL) {

            if (_positions == null || _positions.size() == 0) {
                return;
            }

            Bible bible = _library.getCurrentBible();
            Chapter chapter = bible.getPreviousChapter(bible.getChapter(bible.map(_positions.get(0), Bible.MapDirection.DISPLAY_TO_FILE)));
            if (chapter != null)
            {
                // -1 tells jumpToPosition to select the chapter's first position.
                int index = selectLastVerseOfSection ? chapter.getVerseCount() - 1 : -1;
                jumpToPosition(bible.map(bible.getPosition(chapter), Bible.MapDirection.FILE_TO_DISPLAY), null, index);
            }

        }
        else if (_playerMode == PLAYER_MODE_PLAYLIST) {

            if (_currentPlaylistSection > 0) {

                int position = 0;
                if (selectLastVerseOfSection) {
                    PlaylistSection section = _currentPlaylist.getSection(_currentPlaylistSection - 1);
                    if (section != null) {
                        // The last item of the previous section, so rewinding across sections
                        // continues backwards.
                        position = section.getBiblePositions().size() - 1;
                    }
                }
                jumpToPlaylist(_currentPlaylist.getUUID(), _currentPlaylistSection - 1, position);
            }
        }
    }

    /**
     * Runs on each "audioPlaying" command and after a rate change. It arms PlaybackRunnable for
     * the moment the selected verse ends, allowing for time already played and the playback rate.
     * It also shows the pause icon, optionally hides the activity chrome, and marks that playback
     * should resume after jumps.
     */
    private void handleAudioPlaying()
    {
        if (_audioServiceHelper != null && _timingMarks != null && _positions != null && _currentPosition > -1 && _currentPosition < _positions.size() && getActivity() != null) {

            BiblePosition position = _positions.get(_currentPosition);

            boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
            // No timer is armed for the chapter's last verse (index marks.length - 2) when chapter
            // extras are played. The audio then runs on to the file's end and audioFinished takes
            // over.
            if (position.verse != _timingMarks.length - 2 || !playChapterExtras) {

                int duration = getCurrentPositionDuration();
                // Despite its name, timeLeft holds the time already played inside the verse. With
                // audio at 12000 and the verse starting at 10000 it is 2000, so a 5000-long verse
                // waits 3000, or 2500 at 1.2x.
                int timeLeft = _audioServiceHelper.getCurrentPosition() - getCurrentPositionTime();

                if (timeLeft > 0) {
                    duration = duration - timeLeft;
                }

                // Any pending timer is removed first so only one is ever queued.
                _playbackHandler.removeCallbacks(_playbackRunnable);
                _playbackHandler.postDelayed(_playbackRunnable, (int) (duration / _playbackRateOption.rate));
            }

            // Set the play pause button state
            _playButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_media_pause_states));

            // With "autoHideUI" on, the activity chrome hides when playback starts, except in
            // multi-column layout.
            if (UserSettings.getBoolean("autoHideUI") && !_bookView.getMultiColumn()) {
                ((MainActivity)requireActivity()).hideUI();
            }

            _resumePlayback = true;
        }
    }

    /**
     * Stops the verse timer so the selection stops advancing, restores the play icon, and clears
     * the resume flag.
     */
    private void handleAudioPaused()
    {
        // Disables the playback runnable if it is playing...
        if (_playbackHandler != null && _playbackRunnable != null)
        {
            _playbackHandler.removeCallbacks(_playbackRunnable);
        }

        if (getActivity() != null) {
            // Set the play pause button state
            _playButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_media_play_states));
        }

        _resumePlayback = false;
    }

    /**
     * Handles the end of a chapter's audio. At the last entry, a playlist with pause points pauses
     * and shows the play icon; any other case goes to the next section, with the prompt if it is
     * enabled. Within a playlist section that spans chapters, audio can end before the section
     * does, and the branch below continues into the next item.
     */
    private void handleAudioFinished()
    {
        // If we have finished the chapter then go to the next section...
        if (_positions != null && _currentPosition == _positions.size() - 1)
        {
            if (_playerMode == PLAYER_MODE_PLAYLIST && _pauseIndexes != null && _pauseIndexes.size() > 0)
            {
                pause(_currentPosition);

                if (getActivity() != null) {

                    // Set the play image mode back to play...
                    _playButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_media_play_states));
                }
            }
            else
            {
                goToNextSection(true);
            }
        }
        else if (_playerMode == PLAYER_MODE_PLAYLIST && _positions != null)
        {
            BiblePosition position = _positions.get(_currentPosition);
            // The selected entry is the last verse of its chapter, so the next item needs
            // different audio.
            if (position != null && _timingMarks != null && position.verse == _timingMarks.length - 2) {
                // The timer is stopped first, ffPressed moves the selection, and play(true) then
                // loads the next item's chapter, with pause points applying.
                handleAudioPaused();
                ffPressed();
                play(true);
            }
        }
    }

    /**
     * True when billing marks the position free or owns the testament's audio id, which is used as
     * the SKU.
     */
    private boolean isAudioFreeOrOwned(BiblePosition position)
    {
        boolean bResult = false;

        BillingManager billing = Managers.get(BillingManager.class);
        Book book = _library.getCurrentBible().getChapter(position).getBook();
        String skuid = book.getTestament().getAudioID();

        if (billing.isFree(position) || billing.isOwned(skuid))
        {
            bResult = true;
        }

        return bResult;
    }

    private void downloadAudio(final BiblePosition p, boolean showDownloadPrompt)
    {
        Bible bible = _library.getCurrentBible();
        Chapter chapter = bible.getChapter(p);
        Chapter nextChapter = bible.getNextChapter(chapter);

        // Positions that are neither free nor owned get the purchase or login prompt instead of a
        // download.
        if (!isAudioFreeOrOwned(p))
        {
            showAudioPurchasePrompt(p);
        }
        else
        {
            // With the prompt, nothing is downloaded until the user confirms. Without it, the
            // current chapter and the following one are fetched if missing.
            if (showDownloadPrompt)
            {
                // Cancelling or dismissing turns auto download off. The checkbox writes its
                // checked state to "autoDownload". Download calls this method again with the
                // prompt off.
                if (getActivity() != null)
                {
                    // Set up a dialog asking if they want to download the audio...
                    new AlertDialog.Builder(getActivity()).
                            setTitle(getString(R.string.download_audio_prompt_format, bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL))).
                            setOnCancelListener(dialog -> UserSettings.setBoolean("autoDownload", false)).
                            setNegativeButton(R.string.cancel, (dialog, which) -> UserSettings.setBoolean("autoDownload", false)).
                            setPositiveButton(R.string.download, (dialog, which) -> downloadAudio(p, false)).
                            setMultiChoiceItems(new String[] { getString(R.string.turn_on_auto_download) }, new boolean[] { false }, (dialog, which, isChecked) -> UserSettings.setBoolean("autoDownload", isChecked)).show();
                }
            }
            else
            {
                // Download the audio for the current chapter
                if (!FileUtils.exists(chapter.getAudioFile()))
                {
                    // Only the current chapter's download gets the progress dialog.
                    _downloadService.download(chapter.getBook().getTestament().getAudioID(), chapter.getAudioFile(), bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
                    showDownloadProgress(chapter);
                }

                // Preloading next chapter if not downloaded
                if (nextChapter != null && !FileUtils.exists(nextChapter.getAudioFile())) {
                    // The next chapter is preloaded with no dialog, so its progress events are
                    // ignored by handleDownloadProgress.
                    _downloadService.download(nextChapter.getBook().getTestament().getAudioID(), nextChapter.getAudioFile(), bible.getPositionTitle(nextChapter, Bible.PositionTitleFormat.FULL_STANDARD), bible.getPositionTitle(nextChapter, Bible.PositionTitleFormat.FULL), bible);
                }
            }
        }
    }

    /**
     * Pauses playback, then handles a location whose audio is not available. A logged-out user
     * gets a login dialog, whose OK moves to a free location and opens login and whose Cancel does
     * nothing. A logged-in user with an unlicensed Bible gets a license refresh; otherwise the
     * player falls back to the default or first free book.
     */
    private void showAudioPurchasePrompt(final BiblePosition p)
    {
        // Pause anything that is currently playing...
        pause(_currentPosition);

        if (!(LoginManager.manager().isLoggedIn())) {

            new AlertDialog.Builder(getActivity()).setTitle(R.string.login_required).
                    setMessage(R.string.login_to_view_content).
                    setPositiveButton(getString(R.string.ok), (dialog, which) -> {

                                jumpToDefaultPositionIfNotInDefaultBook();
                                startActivity(new Intent(getActivity(), LoginActivity.class));

                            }).setNegativeButton(R.string.cancel, null).create().show();
        }
        else
        {
            final Bible bible = _library.getCurrentBible();
            if (bible.requiresLicense() && !bible.hasLicense()) {
                Library.manager().updateLicenseInfo(new ManagerHelper.CallbackUI() {
                    @Override
                    public void onSuccess() {
                        if (!bible.hasLicense()) {
                            alertLicenseNotAvailable();
                        }
                    }

                    @Override
                    public void onError(int nErrorCode, String strMessage) {
                        alertLicenseNotAvailable();
                    }
                });
            } else {
                jumpToDefaultPositionIfNotInDefaultBook();
            }
        }
    }

    /**
     * Opens the purchase screen with the position and the SKU as extras.
     */
    private void showPurchaseActivity(final BiblePosition p, String skuid)
    {
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("biblePosition", p);
        intent.putExtra("SKU", skuid);
        startActivity(intent);
    }

    /**
     * Reuses an existing dialog or creates one. The bar stays indeterminate until the first
     * matching progress event arrives, with a maximum of 100. The chapter is recorded so later
     * events can be matched to it.
     */
    private void showDownloadProgress(Chapter chapter)
    {
        if (_downloadProgressDialog == null && getActivity() != null)
        {
            // Create the progress dialog
            _downloadProgressDialog = new ProgressDialog(getActivity());
            _downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        Bible bible = _library.getCurrentBible();
        _downloadProgressDialog.setMessage(bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL));
        _downloadProgressDialog.setIndeterminate(true);
        _downloadProgressDialog.setMax(100);
        _downloadProgressDialog.show();

        // save the current downloading chapter
        _chapterForDownloadDialog = chapter;
    }

    private void handleDownloadProgress(String filename, int progress)
    {
        if (_downloadProgressDialog != null && _chapterForDownloadDialog != null)
        {
            // If the audio file for this progress dialog is the currently downloading file then update the progress...
            if (_chapterForDownloadDialog.getAudioFile().equals(filename))
            {
                // Only events for the dialog's chapter file move the bar; preload downloads of
                // other files are ignored.
                _downloadProgressDialog.setIndeterminate(false);
                _downloadProgressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Acts only when the finished file is the audio of the chapter now displayed. It closes the
     * dialog if that dialog belongs to the same chapter object, then starts playback when a resume
     * was requested.
     */
    private void handleDownloadFinished(String filename)
    {
        // What position are we currently displaying?  We can check and see
        // if we need to close the dialog and possibly resume our playback..
        // If we are displaying the downloaded chapter...
        if (_currentPosition < _positions.size())
        {
            Bible bible = _library.getCurrentBible();
            BiblePosition position = _positions.get(_currentPosition);
            Chapter chapter = bible.getChapter(position);
            if (chapter != null && filename.equals(chapter.getAudioFile()))
            {
                // Close the progress dialog if it is the dialog that was downloading
                if (_downloadProgressDialog != null && chapter == _chapterForDownloadDialog)
                {
                    _downloadProgressDialog.dismiss();
                    _downloadProgressDialog = null;
                    _chapterForDownloadDialog = null;
                }

                // If we need to start playback after the download finishes,
                // then we can give it a go...
                if (_resumePlayback)
                {
                    // true makes playlist pause points apply to the entry being resumed.
                    play(true);
                }
            }
        }
    }

    private void handleDownloadError(String errorMsg)
    {
        if (_downloadProgressDialog != null)
        {
            // The dialog stays open and shows the error text instead of progress.
            _downloadProgressDialog.setIndeterminate(false);
            _downloadProgressDialog.setTitle("Error");
            _downloadProgressDialog.setMessage(errorMsg);
        }
    }

    /**
     * For a chapter, the start is mapped to file numbering and the chapter's full position list is
     * returned. For a range, the sublist from start.verse to end.verse inclusive is returned; for
     * example, 3 to 7 uses subList(3, 8) and gives five positions.
     */
    private List<BiblePosition> getBiblePositions(BiblePosition startPosition, BiblePosition endPosition) {

        Bible bible = _library.getCurrentBible();
        return endPosition == null ?
                bible.getChapter(bible.map(startPosition, Bible.MapDirection.DISPLAY_TO_FILE)).getVerseBiblePositions(true) :
                bible.getChapter(startPosition).getVerseBiblePositions(false).subList(startPosition.verse, endPosition.verse + 1);
    }

    /**
     * Returns the selected entry's length between timing marks, or 0 when it cannot be worked out.
     * With marks {0, 3000, 8000, 15000}, verse 1 lasts 8000 - 3000 = 5000, and verse 0 with
     * chapter extras lasts 3000 because it runs from the file's start. In NORMAL mode, when the
     * list is shorter than marks.length - 1 and this is its last entry, the duration spans two
     * marks: marks[v + 2] - marks[v].
     */
    private int getCurrentPositionDuration()
    {
        int duration = 0;
        boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
        if (_currentPosition >= 0 && _currentPosition < _positions.size())
        {
            BiblePosition position = _positions.get(_currentPosition);

            if (_timingMarks != null && position.verse < _timingMarks.length - 1)
            {
                if (_playerMode == PLAYER_MODE_NORMAL && _positions.size() < _timingMarks.length - 1 && position.verse == _positions.size() - 1)
                {
                    duration = _timingMarks[position.verse + 2] - _timingMarks[position.verse];
                }
                else
                {
                    // If this is the chapter title and chapter extras are played then
                    // the duration runs from the start of the audio.
                    if (position.verse == 0 && playChapterExtras)
                    {
                        // The chapter title entry also plays whatever audio comes before the first
                        // mark.
                        duration = _timingMarks[position.verse + 1];
                    }
                    else
                    {
                        duration = _timingMarks[position.verse + 1] - _timingMarks[position.verse];
                    }
                }
            }
        }

        return duration;
    }

    /**
     * Returns the audio time where the selected entry starts: its timing mark, or 0 for verse 0
     * when chapter extras play, so any intro audio is included.
     */
    private int getCurrentPositionTime()
    {
        int time = 0;

        if (_positions != null && _currentPosition > -1 && _currentPosition < _positions.size())
        {
            BiblePosition position = _positions.get(_currentPosition);
            if (!UserSettings.getBoolean("playChapterExtras") || position.verse != 0)
            {
                time = _timingMarks[position.verse];
            }
        }

        return time;
    }

    /**
     * Loads the chapter's timing marks, expecting one more mark than text verses. For example, 30
     * text verses need 31 marks: 32 only logs a warning and keeps them, while 30 returns null so
     * play stops. A read failure is logged and also returns null.
     */
    private int[] getTimingMarks(Chapter chapter)
    {
        int[] timingMarks = null;

        try
        {
            timingMarks = TimingMarkUtils.load(chapter.getTMFile());

            if (timingMarks.length > chapter.getTextVerseCount() + 1)
            {
                Bible bible = _library.getCurrentBible();
                _logger.warn("Timing marks size (" + timingMarks.length +  ") > verse count (" +
                        chapter.getVerseCount() + " + 1) for " +
                        bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD));
            }
            else if (timingMarks.length < chapter.getTextVerseCount() + 1) {
                Bible bible = _library.getCurrentBible();
                _logger.error("Timing marks size (" + timingMarks.length + ") < verse count (" +
                        chapter.getVerseCount() + " + 1) for " +
                        bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD));

                timingMarks = null;
            }
        }
        catch(IOException e)
        {
            _logger.error("Failed to load timing marks.", e);
        }

        return timingMarks;
    }

    private void onContentSyncFinished(boolean bContentUpdated) {

        // Nothing changes when the sync brought no new content.
        if (bContentUpdated) {

            boolean bWasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");

            // Pause while the updated content is applied
            boolean bIWasPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
            // Audio is paused while the content is reapplied and restarted afterwards.
            if (bIWasPlaying)
            {
                pause(_currentPosition);
            }

            // Apply the new user content...
            setBookmarkIndicatorVisibilities();
            // Sync may change bookmarks, notes, highlights and the saved position. The indicators
            // are rebuilt here, and restorePosition reloads the position from settings.
            setUserNoteIndicatorVisibilities();
            setHighlights();

            // Sync likely disturbed our ordering on playlists
            restorePosition();

            if (bIWasPlaying && _audioServiceHelper != null)
            {
                play(bWasPlaying);
            }
        }
    }

    private void showRelatedResources() {
        if (_bookView != null) {
            _bookView.showTree();
        }
    }

    /**
     * Multi-select replaces the header with a text title and a tinted toolbar, shows the bottom
     * action bar and puts the book view into selection mode. Leaving it reinstalls and rewires the
     * header. Invalidating the menu swaps between the two action menus.
     */
    private void showMultiSelectUI(boolean show) {

        MainActivity activity = (MainActivity)requireActivity();

        if (show) {
            activity.setTitle(R.string.player_multi_select_description);
            _toolbar.setBackgroundColor(getResources().getColor(R.color.player_multi_select_toolbar_color));
            _multiSelectBottomView.setVisibility(View.VISIBLE);
            _bookView.setMultiSelectModeEnabled(true);
            // The header views are gone once the title text replaces them, so the stale references
            // are dropped.
            onHeaderRemoved();
        }
        else {
            activity.setTitleView(R.layout.player_header);
            _toolbar.setBackgroundColor(getResources().getColor(R.color.app_bar_color));
            _multiSelectBottomView.setVisibility(View.INVISIBLE);
            _bookView.setMultiSelectModeEnabled(false);
            onHeaderAdded();
        }

        activity.invalidateOptionsMenu();
    }

    /**
     * Maps the selected verse indices to positions and opens the highlight picker with them as a
     * parcelable list.
     */
    private void showHighlightPicker(List<Integer> positionIndices) {

        ArrayList<BiblePosition> positions = new ArrayList<>();
        for (Integer selPosition : positionIndices) {
            positions.add(_positions.get((Integer) selPosition));
        }

        Intent it = new Intent(getActivity(), HighlightPickerActivity.class);
        it.putParcelableArrayListExtra("positions", positions);
        startActivity(it);
    }

    private void shareVerses(List<Integer> positionIndices) {

        // Formats the chosen verses as plain text, grouped into runs of consecutive verses in one
        // chapter. For example, indices for verse fields 2, 3, 4 and 8 give one heading for the
        // first run ending in "-5", then a heading for the single verse, each verse line prefixed
        // with its 1-based number.
        if (positionIndices.size() > 0) {

            Bible bible = _library.getCurrentBible();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, bible.getName());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_verses_subject));

            StringBuilder versesFormatted = new StringBuilder(bible.getName());

            BiblePosition previous = null;
            BiblePosition current;
            List<BiblePosition> positionList = new ArrayList<>();
            List<List<BiblePosition>> segregatedPositions = new ArrayList<>();

            // The first run list is registered before the loop, so the first selected position
            // always has a run to join.
            segregatedPositions.add(positionList);

            for (Integer i : positionIndices) {

                current = _positions.get((Integer) i);

                if (previous != null) {
                    // A new run starts when the chapter changes or a verse number is skipped.
                    if (!previous.inSameChapter(current) || previous.verse != current.verse - 1) {
                        positionList = new ArrayList<>();
                        positionList.add(current);
                        segregatedPositions.add(positionList);
                    } else {
                        positionList.add(current);
                    }
                } else {
                    positionList.add(current);
                }

                previous = current;
            }

            Verse verse;
            for (List<BiblePosition> positions : segregatedPositions) {

                if (positions.size() > 0) {

                    BiblePosition first = positions.get(0);
                    BiblePosition last = positions.get(positions.size() - 1);

                    versesFormatted.append("\n\n");
                    versesFormatted.append(bible.getPositionTitle(first, Bible.PositionTitleFormat.FULL));
                    // A run of more than one verse adds only the last 1-based verse number after
                    // the title of its first verse.
                    if (!first.equals(last)) {
                        versesFormatted.append("-");
                        versesFormatted.append(last.verse + 1);
                    }
                    versesFormatted.append("\n");

                    for (BiblePosition position : positions) {
                        verse = bible.getVerse(position);
                        versesFormatted.append("\n");
                        versesFormatted.append(position.verse + 1);
                        versesFormatted.append(" ");
                        versesFormatted.append(verse.getPlainText());
                    }
                }
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, versesFormatted.toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_verses_title)));
        }
    }

    @Override
    public void onAudioServiceConnected() {

    }

    @Override
    public void onAudioServiceDisconnected() {

    }

    @Override
    public void onAudioServiceCommand(String action, String type, String track, String audioID, String tag, int nLastPosition) {
        // handleAudioCommand reads only the action and the audio type.
        handleAudioCommand(action, type, track, audioID);
    }

    private void handleAudioCommand(String command, String audioType, String audioID, String track) {

        // Commands for this player's audio type map to the matching playback handlers. Any other
        // type pauses this player and records its pause point.
        if ((_audioServiceHelper != null) && (audioType.equalsIgnoreCase(AUDIO_TYPE))) {

            switch (command) {

                case "audioPlaying":
                    handleAudioPlaying();
                    break;

                case "audioPrevious":
                    prevSectionPressed();
                    break;

                case "audioRW":
                    rwPressed();
                    break;

                case "audioPlay":
                    play(false);
                    break;

                case "audioNext":
                    nextSectionPressed();
                    break;

                case "audioFF":
                    ffPressed();
                    break;

                case "audioPause":
                    pause(_currentPosition);
                    break;

                // Stop pauses this player and also tells the helper to stop playing.
                case "audioStop":
                    pause(_currentPosition);
                    _audioServiceHelper.pausePlaying();
                    break;

                case "audioPaused":
                    handleAudioPaused();
                    break;

                case "audioFinished":
                    handleAudioFinished();
                    break;
            }
        } else {
            pause(_currentPosition);
        }
    }

    private void showCustomView(View view)
    {
        _customViewContainer.setVisibility(View.VISIBLE);
        // showCustomView and hideCustomView keep _customViewShowing in step with what the
        // container shows; hiding also notifies the book view.
        _customViewContainer.addView(view);
        _customViewShowing = true;
    }

    private void hideCustomView()
    {
        _customViewContainer.removeAllViews();
        _customViewContainer.setVisibility(View.GONE);
        _customViewShowing = false;

        _bookView.onCustomViewHidden();
    }

    private void updateBibleStudyOptions() {
    }

    private void updateBookStudyOptions() {
    }

    /**
     * Dispatches the local broadcasts registered in onViewCreated by action name.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            switch (action)
            {
                case "bibleChanged":

                    configureUI();

                    // The saved mode is forced to NORMAL before restoring, so the player reopens
                    // the saved normal position in the newly chosen Bible. configureUI runs first
                    // because the rate button depends on the current Bible.
                    _playerMode = PLAYER_MODE_NORMAL;
                    UserSettings.setInt("currentPlaybackState", _playerMode);
                    restorePosition();
                    break;

                case PAUSE_BIBLE_AUDIO_REQUESTED_EVENT:

                    if (isPlayingBibleAudio())
                    {
                        pause(_currentPosition);
                    }
                    break;

                case "downloadFinished":

                    String downloadingFile = intent.getStringExtra("downloadingFile");
                    handleDownloadFinished(downloadingFile);
                    break;

                case "downloadFailed":

                    handleDownloadError(intent.getStringExtra("downloadingMessage"));
                    break;

                case "downloadProgress":

                    downloadingFile = intent.getStringExtra("downloadingFile");
                    int nProgress = intent.getIntExtra("downloadProgressValue", 0);
                    handleDownloadProgress(downloadingFile, nProgress);
                    break;

                case "sleepTimerStarted":

                    // Starting a sleep timer starts playback if it is stopped; stopping the timer
                    // pauses playback if it is running.
                    if (!_audioServiceHelper.isMyAudioPlaying("bible"))
                    {
                        playPressed();
                    }
                    break;

                case "sleepTimerStopped":

                    if (_audioServiceHelper.isMyAudioPlaying("bible"))
                    {
                        playPressed();
                    }
                    break;

                case "bookmarksUpdated":

                    // While a sync runs, these per-item updates are skipped. onContentSyncFinished
                    // rebuilds all indicators when the sync reports updated content.
                    if (!Managers.get(SyncManager.class).isSyncing()) {
                        setBookmarkIndicatorVisibilities();
                    }
                    break;

                case "highlightsUpdated":

                    if (!Managers.get(SyncManager.class).isSyncing()) {
                        setHighlights();
                    }
                    break;

                case "userNotesUpdated":

                    if (!Managers.get(SyncManager.class).isSyncing()) {
                        setUserNoteIndicatorVisibilities();
                    }
                    break;

                case "userSettingsChanged":

                    if (!Managers.get(SyncManager.class).isSyncing()) {
                        String settings = intent.getStringExtra("userSettingsChangedSettings");
                        handleSettingsChange(settings);
                    }
                    break;

                case "ContentSyncFinishedNotification":

                    // Only a sync that reports updated content triggers the reload.
                    boolean bContentUpdated = intent.getBooleanExtra("ContentSyncUpdatedField", false);
                    onContentSyncFinished(bContentUpdated);
                    break;

                case "playlistsUpdated":
                case "playlistRemoved":

                    // Both actions go to handlePlaylistUpdate, which tells them apart by action
                    // name.
                    handlePlaylistUpdate(action, intent.getStringExtra("playlistUUID"));
                    break;

                case "UserloggedOutNotification":

                    // If we are within a licensed entry and the user logs out
                    // jump back to the last position so the position can be
                    // checked for entitlement.
                    if (_positions != null && (_currentPosition >= 0 && _currentPosition < _positions.size()))
                    {
                        // Re-jumping runs the billing check again for the selected position.
                        jumpToPosition(_positions.get(_currentPosition));
                    }
                    break;
            }
        }
    }

    /**
     * Fired when the selected verse's time is up. It advances the selection, and while the next
     * entry follows directly in the same chapter the audio keeps running and the timer is
     * re-armed. When the next entry sits in another chapter or skips verses, the audio is paused
     * and play restarts it at the new entry's mark.
     */
    private class PlaybackRunnable implements Runnable
    {
        @Override
        public void run()
        {
            boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
            boolean bPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");

            // Otherwise this was the last entry, handled by the branch below.
            if (_currentPosition < _positions.size() - 1)
            {
                int oldPosition = _currentPosition;
                _currentPosition++;

                Bible bible = _library.getCurrentBible();
                BiblePosition position = _positions.get(_currentPosition);
                BiblePosition prevPosition = _positions.get(_currentPosition - 1);

                // Chapters are compared by object identity, and the verse must be exactly one more
                // than the previous one.
                if (bible.getChapter(position) == bible.getChapter(prevPosition) && position.verse == prevPosition.verse + 1)
                {
                    updateUI(BookView.ScrollPosition.TOP, true);

                    // The timer is not re-armed for the last entry in NORMAL mode with chapter
                    // extras on; the audio then plays to the file's end and audioFinished
                    // continues.
                    if (_currentPosition < _positions.size() - 1 || !playChapterExtras || _playerMode != PLAYER_MODE_NORMAL)
                    {
                        _playbackHandler.postDelayed(this, (int)(getCurrentPositionDuration() / _playbackRateOption.rate));
                    }

                    if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded())
                    {
                        // Updates the track title the audio service shows, without reloading the
                        // audio.
                        _audioServiceHelper.updateTrack(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
                    }
                }
                else
                {
                    pause(oldPosition);
                    final boolean finalBPlaying = bPlaying;
                    // play is posted to run after this callback returns, using the playing state
                    // captured before the pause.
                    _playbackHandler.post(() -> play(finalBPlaying));
                }
            }
            else if (!playChapterExtras || _playerMode != PLAYER_MODE_NORMAL)
            {
                // At the last entry in NORMAL mode with chapter extras on, nothing is done here.
                // Otherwise playlists with pause points pause, and everything else moves to the
                // next section with the prompt.
                if (_pauseIndexes != null && _pauseIndexes.size() != 0)
                {
                    pause(_currentPosition);
                }
                else
                {
                    goToNextSection(true);
                }
            }
        }
    }

    /**
     * A playback speed multiplier paired with the label shown on the rate button.
     */
    private static class PlaybackRateOption {
        public final float rate;
        public final String label;

        public PlaybackRateOption(float rate, String label) {
            this.rate = rate;
            this.label = label;
        }
    }

    /**
     * Translates book-view callbacks, which use indices into _positions, into fragment actions.
     */
    private class PlayerBookViewClient implements BookView.BookViewClient {

        /**
         * Flips on every scroll event, so the activity's UI offset is applied on every other event
         * only.
         */
        private boolean skip = false;

        @Override
        public String getVerseTitle(int Verse)
        {
            String verseTitle = null;
            // Returns null for an index outside the list.
            if (Verse >= 0 && Verse < _positions.size())
            {
                verseTitle = _library.getCurrentBible().getPositionTitle(_positions.get(Verse), Bible.PositionTitleFormat.FULL);
            }
            return verseTitle;
        }

        @Override
        public void onBookmarkRequest(int Verse)
        {
            if (Verse >= 0 && Verse < _positions.size())
            {
                BiblePosition position = _positions.get(Verse);
                Intent intent = new Intent(getActivity(), BookmarkEditorActivity.class);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }

        @Override
        public void onHighlightRequest(int Verse)
        {
            // Routes a single verse to the same picker used for multi-selection.
            showHighlightPicker(Collections.singletonList(Verse));
        }

        @Override
        public void onUserNoteRequest(int Verse)
        {
            if (Verse >= 0 && Verse < _positions.size())
            {
                Intent intent = new Intent(getActivity(), UserNoteEditorActivity.class);
                intent.putExtra("position", _positions.get(Verse));
                startActivity(intent);
            }
        }

        @Override
        public void onShareVerseRequest(int Verse)
        {
            shareVerses(Collections.singletonList(Verse));
        }

        @Override
        public void onVerseSelected(int Verse) {

            // Tapping a verse selects it. While playing, the old entry's pause point is recorded
            // and the new verse plays from its mark; otherwise only the selection moves into view.
            if (Verse >= 0 && Verse < _positions.size()) {
                int oldPosition = _currentPosition;
                _currentPosition = Verse;
                boolean bPlaying = _audioServiceHelper.isMyAudioPlaying("bible");
                if (bPlaying) {
                    bPlaying = _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying("bible");
                    pause(oldPosition);
                    play(bPlaying);
                } else {
                    updateUI(BookView.ScrollPosition.VISIBLE, true);
                }
            }
        }

        @Override
        public BiblePosition getBiblePositionForVerseIndex(int nVerseIndex) {

            BiblePosition bp = new BiblePosition();
            // An index outside the list returns a newly constructed BiblePosition instead of null.
            if (nVerseIndex >= 0 && nVerseIndex < _positions.size()) {
                bp = _positions.get(nVerseIndex);
            }

            return bp;
        }

        @Override
        public void onJumpToPosition(BiblePosition biblePosition)
        {
            jumpToPosition(biblePosition);
        }

        @Override
        public void onPlayVideo(String videoURL, int startTime, int endTime)
        {
            // Pause anything that is currently playing...
            pause(_currentPosition);

            final Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
            intent.putExtra("videoURL", videoURL);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            startActivity(intent);
        }

        @Override
        public void onMultiSelectEnabled()
        {
            // Entering multi-select swaps the header and menus, and any running Bible audio is
            // paused.
            showMultiSelectUI(true);

            // Pause audio on multiselect
            if (_audioServiceHelper.isMyAudioPlaying("bible")) {
                pause(_currentPosition);
            }
        }

        @Override
        public void onMultiSelectDisabled()
        {
            showMultiSelectUI(false);
        }

        @Override
        public void onShowCustomView(View view)
        {
            showCustomView(view);
        }

        @Override
        public void onHideCustomView()
        {
            hideCustomView();
        }

        @Override
        public void onScroll(int x, int y, int oldX, int oldY) {

            // Only every other scroll event offsets the UI
            if (UserSettings.getBoolean("autoHideUI") && !_bookView.getMultiSelectModeEnabled() && !_bookView.getMultiColumn()) {
                // offsetY is positive when scrolling down; for example, y 300 after oldY 280
                // offsets the UI by 20.
                if (!skip) {
                    int offsetY = y - oldY;
                    ((MainActivity) requireActivity()).offsetUI(offsetY);
                }
            }

            skip = !skip;
        }

        @Override
        public void onScrollFinished() {
            // Auto-hide of the activity chrome applies only when "autoHideUI" is on, multi-select
            // is off and the layout is single-column; the same rule gates both swipes.
            if (UserSettings.getBoolean("autoHideUI") && !_bookView.getMultiSelectModeEnabled() && !_bookView.getMultiColumn()) {
                ((MainActivity)requireActivity()).adjustUI();
            }
        }

        @Override
        public void onSwipeDown() {

            if (UserSettings.getBoolean("autoHideUI") && !_bookView.getMultiSelectModeEnabled() && !_bookView.getMultiColumn()) {
                ((MainActivity)requireActivity()).showUI();
            }
        }

        @Override
        public void onSwipeUp() {

            if (UserSettings.getBoolean("autoHideUI") && !_bookView.getMultiSelectModeEnabled() && !_bookView.getMultiColumn()) {
                ((MainActivity)requireActivity()).hideUI();
            }
        }
    }

    /**
     * Selecting a route that carries a Cast device starts casting to it through the cast manager;
     * other routes are ignored.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router,
                                    MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);

            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                _castManager.startCasting(castDevice, getActivity());
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router,
                                      MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router,
                                      MediaRouter.RouteInfo route,
                                      int reason) {
            super.onRouteUnselected(router, route, reason);
        }
    }
}
