/*
 * Setters store the reading state in fields and then call applyState, which sends the whole state
 * to the page as one JSON object through bookView.apply, but only once _pageReady is set. setHTML
 * clears that flag and loads new text. When the page reports it is ready through an empty-URL
 * onPageFinished, onPageReady injects the cached script, pushes the stored state and repeats the
 * scroll. Taps and long presses reach PageInterface and are posted to the main thread. There they
 * either toggle the multi-select set or open an action dialog whose choices go to the client.
 * Links pass through onLink, and full-screen media through ChromeClient.
 */
package com.jalrafen.audiobible.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a chapter, verse range or playlist section and keeps its reading state: the current verse
 * and how it is marked, highlight colours, bookmark and note markers, and the verses picked in
 * multi-select mode. The state lives here and is pushed to the page (assets/html/book_view.js)
 * whenever it changes and again when a new page is ready. Verse indices count the page's verses
 * in order. Taps, long presses and links come back through the BookViewClient.
 */
public class BookView extends StyleableWebView
{
    /**
     * The constant's name is sent to the page as a string in bookView.scrollTo, so renaming a
     * constant changes what the page receives.
     */
    public enum ScrollPosition
    {
        TOP,
        BOTTOM,
        NONE,
        VISIBLE
    }

    /**
     * Verse arguments are the page's verse indices. Most callers check the client for null first,
     * so events that arrive before setBookClient are dropped.
     */
    public interface BookViewClient
    {
        /**
         * Used as the title of the long-press action dialog.
         */
        String getVerseTitle(int verse);
        void onBookmarkRequest(int verse);
        void onHighlightRequest(int verse);
        void onUserNoteRequest(int verse);
        void onShareVerseRequest(int verse);
        void onVerseSelected(int verse);
        BiblePosition getBiblePositionForVerseIndex(int verseIndex);
        void onJumpToPosition(BiblePosition position);
        /**
         * Receives the whole link and the start and end seconds parsed from it, each 0 when absent
         * or unreadable.
         */
        void onPlayVideo(String url, int startTime, int endTime);
        void onMultiSelectEnabled();
        void onMultiSelectDisabled();
        void onShowCustomView(View view);
        void onHideCustomView();
        void onScroll(int x, int y, int oldX, int oldY);
        void onScrollFinished();
        void onSwipeDown();
        void onSwipeUp();
    }

    /** Links of the form "bible:<book>.<chapter>.<verse>" jump to that position. */
    public static final String JUMP_LINK_SCHEME = "bible:";

    /**
     * Static, so it is shared by every BookView and read from the assets at most once when the
     * read succeeds.
     */
    private static String _script;

    private final Logger _logger = LoggerFactory.getLogger(BookView.class);
    /**
     * Moves calls from the JavaScript bridge, which arrive off the main thread, onto the main
     * thread.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    private BookViewClient _client;
    private String _htmlPath;
    private List<String> _styleSheets;
    private boolean _isPlaylist;
    /**
     * False from setHTML until the new page reports ready. While it is false, state changes are
     * only recorded in the fields.
     */
    private boolean _pageReady;
    private boolean _showTree;

    /**
     * -1 means no current verse, and scrolling is skipped for any negative value.
     */
    private int _selectedVerse = -1;
    /**
     * Kept so that onPageReady can repeat the last scroll on a newly loaded page.
     */
    private ScrollPosition _scrollPosition = ScrollPosition.TOP;
    private int _selectedVerseTextColor = Color.BLACK;
    private int _selectedVerseIndicatorColor = Color.LTGRAY;
    private int _selectedVerseIndicatorStyle = 1;
    /** Set from the superclass constructor, so it must have no initializer. */
    private int _pageBackgroundColor;

    /**
     * These three lists are indexed by verse index. The setters store copies, so later changes to
     * the caller's list don't reach the page.
     */
    private List<Integer> _highlights = Collections.emptyList();
    private List<Boolean> _bookmarks = Collections.emptyList();
    private List<Boolean> _userNotes = Collections.emptyList();

    private boolean _multiSelect;
    /**
     * A sorted set, so each verse is picked at most once and the selection comes out in verse
     * order, both for the page and for getSelectedVerses.
     */
    private final TreeSet<Integer> _selectedVerses = new TreeSet<>();

    /**
     * The open long-press dialog, if any. It is cleared when an action is picked or when
     * dismissPopups runs.
     */
    private AlertDialog _popup;
    /**
     * Held so that onCustomViewHidden can tell the WebView that the host has removed the
     * full-screen view.
     */
    private WebChromeClient.CustomViewCallback _customViewCallback;

    public BookView(Context context)
    {
        this(context, null);
    }

    public BookView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BookView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // If this call reaches the overridden setBackgroundColor, applyState returns at once,
        // because _pageReady still has its default of false.
        super(context, attrs, defStyleAttr);

        // In the layout editor preview, no clients, bridge or scroll listener are installed.
        if (isInEditMode()) { return; }

        setWebViewClient(new PageClient());
        setWebChromeClient(new ChromeClient());
        // The page script reaches PageInterface under this name, so the two must match.
        addJavascriptInterface(new PageInterface(), "book");
        // Forwards the superclass's scroll and swipe events to the client, dropping them while no
        // client is set.
        setOnScrollListener(new OnScrollListener()
        {
            @Override public void onScroll(int l, int t, int oldl, int oldt) { if (_client != null) _client.onScroll(l, t, oldl, oldt); }
            @Override public void onSwipeUp() { if (_client != null) _client.onSwipeUp(); }
            @Override public void onSwipeDown() { if (_client != null) _client.onSwipeDown(); }
            @Override public void onScrollFinished() { if (_client != null) _client.onScrollFinished(); }
        });
    }

    public void setBookClient(BookViewClient client)
    {
        _client = client;
    }

    /**
     * Used only on the next setHTML call and has no effect on the page already shown.
     */
    public void setHTMLPath(String path)
    {
        _htmlPath = path;
    }

    /**
     * Like the HTML path, the style sheets take effect on the next setHTML call.
     */
    public void setStyleSheets(List<String> styleSheets)
    {
        _styleSheets = styleSheets;
    }

    /**
     * Loads new text. The reading state is kept and shown on the new page once it is ready.
     */
    public void setHTML(String html, boolean isPlaylist)
    {
        _isPlaylist = isPlaylist;
        // Cleared before loading, so state pushes wait for the new page's ready signal instead of
        // reaching the page being replaced.
        _pageReady = false;
        // An open action dialog refers to a verse index of the old page, so it is closed.
        dismissPopups();
        setHTML(html, _styleSheets, _htmlPath);
    }

    public void setSelectedVerse(int index, ScrollPosition scrollPosition, boolean smooth)
    {
        _selectedVerse = index;
        _scrollPosition = scrollPosition;
        // Both calls do nothing until the page is ready, and onPageReady then repeats them with
        // the stored values.
        applyState();
        scrollToSelectedVerse(smooth);
    }

    public void setHighlights(List<Integer> colors)
    {
        // A null list clears all highlights, and entries of 0 or null mean that verse has no
        // highlight.
        _highlights = colors != null ? new ArrayList<>(colors) : Collections.emptyList();
        applyState();
    }

    public void setBookmarkIndicatorVisibilities(List<Boolean> visibilities)
    {
        _bookmarks = visibilities != null ? new ArrayList<>(visibilities) : Collections.emptyList();
        applyState();
    }

    public void setUserNoteIndicatorVisibilities(List<Boolean> visibilities)
    {
        _userNotes = visibilities != null ? new ArrayList<>(visibilities) : Collections.emptyList();
        applyState();
    }

    public void setSelectedVerseTextColor(int color)
    {
        _selectedVerseTextColor = color;
        applyState();
    }

    public void setSelectedVerseIndicatorColor(int color)
    {
        _selectedVerseIndicatorColor = color;
        applyState();
    }

    /**
     * 0 marks the current verse by its text colour only, 1 also gives it the indicator colour as
     * background, 2 underlines it in the indicator colour.
     */
    public void setSelectedVerseIndicatorStyle(int style)
    {
        _selectedVerseIndicatorStyle = style;
        applyState();
    }

    /**
     * Colours both the view behind the page and the page itself.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        // The view's own background is coloured here, and the page's background is coloured
        // through the state sent by applyState.
        super.setBackgroundColor(color);
        _pageBackgroundColor = color;
        applyState();
    }

    public void setMultiColumn(boolean multiColumn)
    {
        setMulticolumn(multiColumn);
    }

    public boolean getMultiColumn()
    {
        return getMulticolumn();
    }

    public void applyDarkMode()
    {
        // Besides the colours, this resets the indicator style to 1.
        applyColors(R.color.book_view_dark_text_color, R.color.book_view_dark_background_color,
                R.color.book_view_dark_current_verse_text_color, R.color.book_view_dark_current_verse_indicator_color);
    }

    public void applyLightMode()
    {
        applyColors(R.color.book_view_light_text_color, R.color.book_view_light_background_color,
                R.color.book_view_light_current_verse_text_color, R.color.book_view_light_current_verse_indicator_color);
    }

    public boolean getMultiSelectModeEnabled()
    {
        return _multiSelect;
    }

    /**
     * Turning multi-select off drops the picked verses. Turning it on keeps them.
     */
    public void setMultiSelectModeEnabled(boolean enabled)
    {
        // Only a real change pushes state, so repeating the current mode sends nothing to the
        // page.
        if (_multiSelect != enabled) {
            _multiSelect = enabled;
            if (!enabled) {
                _selectedVerses.clear();
            }
            applyState();
        }
    }

    /** The verses picked in multi-select mode, in verse order. */
    public List<Integer> getSelectedVerses()
    {
        // Returns a copy, so callers can't change the selection.
        return new ArrayList<>(_selectedVerses);
    }

    public void dismissPopups()
    {
        if (_popup != null) {
            _popup.dismiss();
            _popup = null;
        }
    }

    /** Outlines each verse of the page, or removes the outlines again. */
    public void showTree()
    {
        // Each call flips the outlines, so two calls restore the page's previous look.
        _showTree = !_showTree;
        applyState();
    }

    /** The host has taken down the full-screen view that onShowCustomView handed it. */
    public void onCustomViewHidden()
    {
        WebChromeClient.CustomViewCallback callback = _customViewCallback;
        // The field is cleared before the callback runs, so a second call does nothing.
        _customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    private void applyColors(int textColor, int backgroundColor, int currentVerseTextColor, int indicatorColor)
    {
        Context context = getContext();
        setTextColor(ContextCompat.getColor(context, textColor));
        // These are assigned directly instead of through the setters, so the single state push
        // comes from setBackgroundColor below.
        _selectedVerseTextColor = ContextCompat.getColor(context, currentVerseTextColor);
        _selectedVerseIndicatorColor = ContextCompat.getColor(context, indicatorColor);
        _selectedVerseIndicatorStyle = 1;
        // Applies the whole state, these colours included.
        setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
    }

    private void onVerseClicked(int index)
    {
        dismissPopups();

        if (_multiSelect) {
            // Toggles the verse: remove returns false when it was absent, and then it is added.
            // For example, with {3, 5} picked, tapping 5 leaves {3}, and tapping 3 next empties
            // the set.
            if (!_selectedVerses.remove(index)) {
                _selectedVerses.add(index);
            }

            // Removing the last picked verse ends multi-select mode, and the client is told.
            if (_selectedVerses.isEmpty()) {
                _multiSelect = false;
                applyState();
                if (_client != null) {
                    _client.onMultiSelectDisabled();
                }
            }
            else {
                applyState();
            }
        }
        else if (_client != null) {
            // Outside multi-select, a tap is handed to the client unchanged.
            _client.onVerseSelected(index);
        }
    }

    /**
     * Offers the actions for one verse: bookmark, note, highlight, share, and picking several
     * verses.
     */
    private void onVerseLongPressed(final int index)
    {
        // Long presses do nothing in multi-select mode or while no client is set.
        if (_multiSelect || _client == null) {
            return;
        }

        dismissPopups();

        // The order of these labels gives the indices 0 to 4 in the switch below, so both must be
        // changed together.
        String[] actions = {
                getContext().getString(R.string.book_view_action_bookmark),
                getContext().getString(R.string.book_view_action_note),
                getContext().getString(R.string.book_view_action_highlight),
                getContext().getString(R.string.book_view_action_share),
                getContext().getString(R.string.book_view_action_select),
        };

        _popup = new AlertDialog.Builder(getContext())
                .setTitle(_client.getVerseTitle(index))
                .setItems(actions, (dialog, which) -> {
                    // The dialog is closing itself, so there is nothing left for dismissPopups to
                    // dismiss.
                    _popup = null;
                    switch (which) {
                        case 0: _client.onBookmarkRequest(index); break;
                        case 1: _client.onUserNoteRequest(index); break;
                        case 2: _client.onHighlightRequest(index); break;
                        case 3: _client.onShareVerseRequest(index); break;
                        // Starts multi-select with only this verse picked, dropping any earlier
                        // selection.
                        case 4:
                            _selectedVerses.clear();
                            _selectedVerses.add(index);
                            _multiSelect = true;
                            applyState();
                            _client.onMultiSelectEnabled();
                            break;
                    }
                })
                .create();
        _popup.show();
    }

    /**
     * Handles a link in the text. Returns false for links the page may follow itself.
     */
    private boolean onLink(String url)
    {
        // Returning false lets the WebView handle these URLs itself.
        if (url == null || url.startsWith("about:") || url.startsWith("javascript:")) {
            return false;
        }

        if (url.startsWith(JUMP_LINK_SCHEME)) {
            // Only the part after "bible:" is parsed, and an empty position is ignored.
            BiblePosition position = BiblePosition.fromDotString(url.substring(JUMP_LINK_SCHEME.length()));
            if (_client != null && !position.isEmpty()) {
                _client.onJumpToPosition(position);
            }
        }
        else if (url.startsWith("video://") || url.startsWith("videos://")) {
            // "video[s]://start[,end][:length]/host/path", times in seconds.
            int start = 0;
            int end = 0;
            String rest = url.substring(url.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            if (slash > 0) {
                String[] times = rest.substring(0, slash).split(":")[0].split(",");
                try {
                    start = Integer.parseInt(times[0]);
                    end = times.length > 1 ? Integer.parseInt(times[1]) : 0;
                }
                catch (NumberFormatException e) {
                    start = 0;
                    end = 0;
                }
            }
            if (_client != null) {
                _client.onPlayVideo(url, start, end);
            }
        }
        else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // The NEW_TASK flag lets the browser start even when the view's context is not an
                // Activity.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (ActivityNotFoundException e) {
                _logger.warn("No app opens " + url);
            }
        }

        // Every other link, including unknown schemes, is consumed here, so the page never
        // navigates away.
        return true;
    }

    private void onPageReady()
    {
        // The flag is set first so that applyState passes its gate. The script is injected before
        // the state and scroll calls, which use bookView.
        _pageReady = true;
        evaluateJavascript(getScript(), null);
        applyState();
        // The first scroll on a new page is not animated.
        scrollToSelectedVerse(false);
    }

    private void applyState()
    {
        if (!_pageReady) {
            return;
        }

        try {
            // The full state is sent every time rather than only what changed, so a single call
            // brings the page fully up to date.
            JSONObject state = new JSONObject();
            state.put("selected", _selectedVerse);
            state.put("multiSelect", _multiSelect);
            state.put("selection", new JSONArray(_selectedVerses));
            // The multi-select colour is read from the resources on each push rather than stored
            // in a field.
            state.put("selectionColor", cssColor(ContextCompat.getColor(getContext(), R.color.book_view_multi_select_color)));
            state.put("indicatorStyle", _selectedVerseIndicatorStyle);
            state.put("indicatorColor", cssColor(_selectedVerseIndicatorColor));
            state.put("selectedTextColor", cssColor(_selectedVerseTextColor));
            state.put("backgroundColor", cssColor(_pageBackgroundColor));
            JSONArray highlights = new JSONArray();
            for (Integer color : _highlights) {
                // Highlights that are null or 0 are sent as JSON null. A colour with zero alpha
                // becomes an empty string through cssColor.
                highlights.put(color != null && color != 0 ? cssColor(color) : JSONObject.NULL);
            }
            state.put("highlights", highlights);
            state.put("bookmarks", new JSONArray(_bookmarks));
            state.put("notes", new JSONArray(_userNotes));
            state.put("playlist", _isPlaylist);
            state.put("tree", _showTree);

            // A JSONObject prints as a JavaScript object literal, so it can be pasted directly
            // into the call.
            evaluateJavascript("bookView.apply(" + state + ")", null);
        }
        catch (JSONException e) {
            _logger.error("Unable to build the page state", e);
        }
    }

    private void scrollToSelectedVerse(boolean smooth)
    {
        if (_pageReady && _selectedVerse >= 0) {
            // For example, this produces bookView.scrollTo(12,"TOP",false).
            evaluateJavascript("bookView.scrollTo(" + _selectedVerse + ",\"" + _scrollPosition.name() + "\"," + smooth + ")", null);
        }
    }

    private String getScript()
    {
        if (_script == null) {
            try {
                String script = FileUtils.read("/android_asset/html/book_view.js");
                // A null read is cached as an empty string, so the asset is not read again.
                _script = script != null ? script : "";
            }
            catch (IOException e) {
                _logger.error("Unable to read the book view script", e);
                // Nothing is cached here, so the next ready page tries to read the asset again.
                return "";
            }
        }
        return _script;
    }

    private static String cssColor(int color)
    {
        // Fully transparent colours become an empty string. Otherwise 0x80FF0000 becomes
        // "rgba(255,0,0,0.502)", because 128 / 255 is printed to three decimals.
        if (Color.alpha(color) == 0) {
            return "";
        }
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    private class PageClient extends StyleableWebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // An empty URL is the page script reporting it is ready.
            if ("".equals(url)) {
                onPageReady();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading the URL.
            return onLink(url);
        }
    }

    private class ChromeClient extends WebChromeClient
    {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            _customViewCallback = callback;
            if (_client != null) {
                _client.onShowCustomView(view);
            }
        }

        @Override
        public void onHideCustomView()
        {
            // The WebView is hiding the view itself here, so the stored callback is no longer
            // needed.
            _customViewCallback = null;
            if (_client != null) {
                _client.onHideCustomView();
            }
        }
    }

    /**
     * Exposed to the page as "book". Its methods run on a WebView thread, so the work is posted to
     * the main thread.
     */
    public class PageInterface
    {
        /**
         * Without this annotation the method would not be visible to the page's JavaScript.
         */
        @JavascriptInterface
        public void onVerseClicked(int index)
        {
            // Posted so that the state fields and the dialog are only touched on the main thread.
            _mainHandler.post(() -> BookView.this.onVerseClicked(index));
        }

        @JavascriptInterface
        public void onVerseLongPressed(int index)
        {
            _mainHandler.post(() -> BookView.this.onVerseLongPressed(index));
        }
    }
}
