/*
 * Lists the playlists stored on the device as expandable cards. Each card offers buttons to
 * restart, delete with undo, share, edit, copy, show sections, or open and resume the playlist.
 * Every sort reloads the full playlist list from UserContentManager and orders it by the option
 * saved in UserSettings. The tag filter, taken from the dialog or from a fixed tag argument, then
 * narrows the adapter's items. needsSort and needsFilter call each other, with the
 * _sortFilterProcessStarted flag ensuring that filtering follows sorting exactly once. Local
 * broadcasts about playlists or the Bible rerun the same sort-and-filter pass. The adapter tracks
 * the one expanded card by position, and delete and undo adjust that index.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.activity.PlaylistsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;
import com.jalrafen.audiobible.widget.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A fragment containing a list of on-device playlists.
 */
public class OnDevicePlaylistsFragment extends CardListFragment {

    /* ************************************************************************************************ *\
    |**                                           Constants                                            **|
    \* ************************************************************************************************ */
    /** The argument used to set the filter tag name. */
    public static final String ARG_TAG = "tag";

    /** The shared preferences key used to store the play list list sort order. */
    private static final String SORT_OPTION = "sortOption";

    /** The sort option for newest playlists. */
    protected static final int SORT_OPTION_NEWEST = 0;

    /** The sort option for oldest playlists. */
    protected static final int SORT_OPTION_OLDEST = 1;

    /** The sort option for sorting by playlist title. */
    protected static final int SORT_OPTION_TITLE = 2;

    /* ************************************************************************************************ *\
    |**                                             Fields                                             **|
    \* ************************************************************************************************ */
    /** The local broadcast receiver for receiving messages from other classes. */
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /** Indicates if the playlist list is currently being sorted and filtered. */
    private boolean _sortFilterProcessStarted;

    /** The default filter tag. */
    private Tag _defaultTag;

    /** The known tag names. */
    private String[] _tagNames;

    /** The known tags. */
    private Tag[] _tags;

    /** The sort method selected by the user. */
    private int _sortOption;

    /** Flags representing the selected tags in the list. */
    private boolean[] _selectedTags;


    /* ************************************************************************************************ *\
    |**                                       Base Class Overrides                                     **|
    \* ************************************************************************************************ */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the title and message that are shown when the adapter has no playlists, including
        // when a filter leaves none.
        setEmptyListText(getString(R.string.playlists_empty_title), getString(R.string.playlists_empty_message));
        prepareFab();
        // The adapter first holds the unsorted playlists; needsSort below replaces them with the
        // sorted list and then applies the tag filter.
        setAdapter(createAdapter());
        getRecyclerView().addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        needsSort();

        // onViewCreated can run again for the same fragment instance, so any earlier receiver is
        // removed first; otherwise each broadcast would run the sort twice.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        if (_localBroadcastReceiver != null) {
            broadcastManager.unregisterReceiver(_localBroadcastReceiver);
        }
        _localBroadcastReceiver = new LocalBroadcastReceiver();
        // The same receiver handles three actions; each one triggers a full reload, sort and
        // filter through needsFilter.
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistsUpdated"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistRemoved"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
    }

    /**
     * onCreate runs before onViewCreated, so _defaultTag and _sortOption are set before the first
     * needsSort.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String tagName = args.getString(ARG_TAG);
            // A missing or empty tag argument leaves _defaultTag null, so the user may filter
            // through the menu instead.
            if (!TextUtils.isEmpty(tagName)) {
                UserContentManager manager = Managers.get(UserContentManager.class);
                _defaultTag = manager.getTag(tagName);
            }
        }

        // The saved option is an index into the sort options array; newest-first is the default
        // when nothing is saved.
        _sortOption = UserSettings.getInt(SORT_OPTION, SORT_OPTION_NEWEST);

        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_actions, menu);

        // Don't allow filtering if we have a default tag.
        if (_defaultTag != null) {
            menu.removeItem(R.id.action_filter);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the filter and sort items as handled; any other item is passed to
        // the superclass.
        if (id == R.id.action_filter) {
            showFilterOptions();
        }
        else if (id == R.id.action_sort) {
            showSortOptions();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver);
    }

    /**
     * Builds the known tag list, tag names and selection flags from the user content.
     */
    private void createTagList() {
        // Builds three parallel arrays of equal length, where index i refers to the same tag in
        // each. All selections start unchecked.
        UserContentManager manager = Managers.get(UserContentManager.class);

        List<Tag> tags = manager.getTags();
        _tags = new Tag[tags.size()];
        _tagNames = new String[tags.size()];
        _selectedTags = new boolean[tags.size()];

        int index = 0;
        for (Tag tag : tags) {
            _tags[index] = tag;
            _tagNames[index] = tag.name;
            _selectedTags[index] = false;

            ++index;
        }
    }

    /**
     * Shows available filter options.
     */
    private void showFilterOptions() {
        // The tag arrays are built only on the first dialog; later dialogs reuse them, so the
        // checked tags are kept between dialogs.
        if (_tags == null || _tagNames == null || _selectedTags == null) {
            createTagList();
        }

        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.tag_prompt_title))
            .setMultiChoiceItems(_tagNames, _selectedTags, (dialogInterface, which, isChecked) -> {
                _selectedTags[which] = isChecked;
            })
            .setPositiveButton(getString(R.string.done), (DialogInterface dialogInterface, int which) -> {
                // Outside a sort this runs needsSort, so filtering always starts from the full
                // list; clearing every tag shows all playlists again.
                needsFilter();
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Shows available sort options.
     */
    private void showSortOptions() {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.sort)
            .setSingleChoiceItems(getResources().getStringArray(R.array.sort_options_playlist), _sortOption, (DialogInterface dialogInterface, int which) -> {
                _sortOption = which;
                UserSettings.setInt(SORT_OPTION, which);
                needsSort();
                // A single-choice click does not close the dialog by itself, so it is dismissed
                // here after the sort runs.
                dialogInterface.dismiss();
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Ensures that the items are filtered.
     */
    private void needsFilter() {
        // Outside a sort/filter process, start with a sort, which filters afterwards.
        if (!_sortFilterProcessStarted) {
            needsSort();
            return;
        }

        // The fixed tag from the arguments takes precedence over the dialog selection; the filter
        // menu item is removed in that case.
        ArrayList<Tag> filterTags = new ArrayList<>();
        if (_defaultTag != null) {
            filterTags.add(_defaultTag);
        }
        else if (_selectedTags != null && _tags != null) {
            // index follows the loop so that each flag is matched with the tag at the same index
            // in _tags.
            int index = 0;
            for (boolean selected : _selectedTags) {
                if (selected) {
                    filterTags.add(_tags[index]);
                }

                ++index;
            }
        }

        // An empty list leaves the sorted list unfiltered, showing every playlist.
        filterByTags(filterTags);
    }

    /**
     * Ensures that the items are sorted.
     */
    private void needsSort() {
        if (!_sortFilterProcessStarted) {
            // Setting the flag makes the needsFilter call below filter directly instead of calling
            // needsSort again, which would otherwise recurse without end.
            _sortFilterProcessStarted = true;
        }

        switch (_sortOption) {
            case SORT_OPTION_NEWEST:
                sortByNewest();
                break;
            case SORT_OPTION_OLDEST:
                sortByOldest();
                break;
            case SORT_OPTION_TITLE:
                sortByTitle();
                break;
            // An unknown option skips sorting; the adapter keeps its current items and is still
            // filtered below.
            default:
                // Nothing.
                break;
        }

        // The flag is cleared only after filtering, so the next needsFilter from a dialog or
        // broadcast starts a fresh sort.
        needsFilter();
        _sortFilterProcessStarted = false;
    }

    /**
     * Selects playlists with a matching tag.
     *
     * @param tags - The tags used to filter the list.
     */
    private void filterByTags(List<com.jalrafen.audiobible.data.usercontent.Tag> tags) {
        // Only playlists that carry at least one of the given tags are kept. For example, with
        // tags A and B, a playlist tagged B and C is kept once, and a playlist tagged only C is
        // dropped.
        if (tags.size() > 0) {
            UserContentManager manager = Managers.get(UserContentManager.class);

            PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();
            ArrayList<Playlist> playlists = new ArrayList<>();

            // This works on the adapter's current items. It gives the correct result because
            // needsSort has just put the full sorted list there.
            for (Playlist playlist : adapter.getItems()) {
                List<Tag> playlistTags = manager.getUserContentTags(playlist);
                for (Tag tag : tags) {
                    if (playlistTags.contains(tag)) {
                        playlists.add(playlist);
                        // The break stops a playlist with several matching tags from being added
                        // more than once.
                        break;
                    }
                }
            }
            adapter.setItems(playlists);
        }
    }

    /**
     * Orders the playlists alphabetically.
     */
    private void sortByTitle() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();

        // Each sort method fetches the whole list again, which undoes any earlier filtering before
        // the new filter runs.
        List<Playlist> playlists = manager.getPlaylists();
        Collections.sort(playlists, SortByTitleComparator.INSTANCE);
        adapter.setItems(playlists);
    }

    static int sortByTitle(Playlist playlist1, Playlist playlist2) {
        // String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Zeta"
        // comes before "alpha" because 'Z' (90) is less than 'a' (97).
        return playlist1.getName().compareTo(playlist2.getName());
    }

    /**
     * Orders the playlists by creation date from newest to oldest.
     */
    private void sortByNewest() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();

        List<Playlist> playlists = manager.getPlaylists();
        Collections.sort(playlists, SortByNewestComparator.INSTANCE);
        adapter.setItems(playlists);
    }

    static int sortByNewest(Playlist playlist1, Playlist playlist2) {
        // The arguments are reversed compared with sortByOldest, so the later creation date
        // compares as smaller and the newest playlist comes first.
        return playlist2.getDateCreated().compareTo(playlist1.getDateCreated());
    }

    /**
     * Orders the playlists by creation date from oldest to newest.
     */
    private void sortByOldest() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();

        List<Playlist> playlists = manager.getPlaylists();
        Collections.sort(playlists, SortByOldestComparator.INSTANCE);
        adapter.setItems(playlists);
    }

    static int sortByOldest(Playlist playlist1, Playlist playlist2) {
        // Ascending creation date, so the earliest-created playlist comes first.
        return playlist1.getDateCreated().compareTo(playlist2.getDateCreated());
    }

    /**
     * Configures the floating action button.
     */
    private void prepareFab() {
        showFab(true);
        setFabIcon(R.drawable.ic_fab_add);
        setFabClickListener((View fab) -> {
            // A null playlist makes edit start the editor without a UUID, which creates a new
            // playlist.
            edit(null);
        });
    }

    /**
     * Shows a browser with the specified URL.
     *
     * @param url - The URL to be displayed.
     */
    private void showPlaylistURL(String url) {
        Bible currentBible = Library.manager().getCurrentBible();
        if (currentBible != null) {
            // When a Bible is selected, its language is appended as a last path segment, so "base"
            // becomes "base/" followed by the language value.
            url = String.format(Locale.getDefault(), "%s/%s", url, currentBible.getLanguage());
        }

        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("title", getString(R.string.import_playlist_activity_title));
        intent.putExtra("url", url);
        startActivity(intent);

        // Closes the floating button menu after the web screen is started.
        closeFabMenu();
    }

    /**
     * Creates a new PlaylistsAdapter.
     *
     * @return The newly created PlaylistsAdapter.
     */
    private PlaylistsAdapter createAdapter() {
        PlaylistsAdapter adapter = new PlaylistsAdapter(getActivity());

        UserContentManager manager = Managers.get(UserContentManager.class);
        // These items are unsorted and are replaced by the first needsSort in onViewCreated.
        adapter.addItems(manager.getPlaylists());
        adapter.setOnItemClickListener((int id, int position, Playlist playlist) -> {
            // The id is that of the clicked view: one of the card buttons or, for the card body,
            // the row view, which falls through to open.
            if (id == R.id.playlist_card_restart_button) {
                reset(playlist);
            }
            else if (id == R.id.playlist_card_delete_button) {
                delete(playlist, position);
            }
            else if (id == R.id.playlist_card_share_button) {
                share(playlist);
            }
            else if (id == R.id.playlist_card_edit_button) {
                edit(playlist);
            }
            else if (id == R.id.playlist_card_copy_button) {
                copy(playlist);
            }
            else if (id == R.id.playlist_card_list_button) {
                showSections(playlist);
            }
            else {
                // A tap on the card body resumes from the saved position; restart is false here.
                open(playlist, false);
            }
        });

        return adapter;
    }

    /**
     * Shares the specified playlist.
     *
     * @param playlist - The playlist to be shared.
     */
    private void share(Playlist playlist) {
        UserContentManager manager = Managers.get(UserContentManager.class);
        Context context = BibleApplication.getContext();

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Html.fromHtml(...).toString() reduces the text to plain text; the subject reads as the
        // full app name, " : ", then the playlist name.
        intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(String.format("%s : %s", getString(R.string.app_name_full), playlist.getName())).toString());
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(playlist.getName()).toString());
        // The playlist file in the playlists directory is exposed through a FileProvider whose
        // authority is the package name plus ".fileprovider", so the receiving app gets a content
        // URI.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, String.format("%s.fileprovider", context.getPackageName()), new File(FileUtils.combine(manager.getPlaylistsPath(), playlist.getFilename()))));
        intent.setType("application/vnd.fs-playlist2");
        // The chooser lets the user pick the target app each time.
        requireActivity().startActivity(Intent.createChooser(intent, requireActivity().getString(R.string.share_your_playlist_activity_title)));
    }

    /**
     * Starts the play-list activity.
     *
     * @param playlist - The playlist to be opened.
     * @param restart - A value indicating whether or not to reset the play-list.
     */
    private void open(Playlist playlist, boolean restart) {
        // Progress is saved under keys "<uuid>_section" and "<uuid>_item"; a restart or a missing
        // key starts at section 0, item 0.
        int playlistSection = restart ? 0 : UserSettings.getInt(String.format("%s_section", playlist.getUUID()), 0);
        int playlistSectionItem = restart ? 0 : UserSettings.getInt(String.format("%s_item", playlist.getUUID()), 0);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("newPlaylist");
        intent.putExtra("playlistUUID", playlist.getUUID());
        intent.putExtra("playlistSection", playlistSection);
        intent.putExtra("playlistSectionItem", playlistSectionItem);
        startActivity(intent);
    }

    /**
     * Restarts the play-list from the beginning.
     *
     * @param playlist - The play-list to be reset.
     */
    private void reset(Playlist playlist) {
        new AlertDialog.Builder(getActivity())
            .setTitle(playlist.getName())
            .setMessage(R.string.reset_playlist)
            .setPositiveButton(R.string.yes, (DialogInterface dialogInterface, int which) -> {
                // The playlist's progress and both saved position keys are cleared, then the
                // playlist is stored again through addPlaylist with the flags true and false.
                playlist.resetProgress();
                UserSettings.setInt(String.format("%s_section", playlist.getUUID()), 0);
                UserSettings.setInt(String.format("%s_item", playlist.getUUID()), 0);
                Managers.get(UserContentManager.class).addPlaylist(playlist, true, false);
                // Rebinding all cards refreshes the percentage bar and the restart button of the
                // reset playlist.
                getAdapter().notifyDataSetChanged();
            })
            .setNegativeButton(getString(R.string.no), null)
            .show();
    }

    /**
     * Opens the sections screen for the specified playlist.
     *
     * @param playlist - The playlist to be opened.
     */
    private void showSections(Playlist playlist) {
        Intent intent = new Intent(requireActivity(), PlaylistsActivity.class);
        intent.putExtra("playlist_uuid", playlist.getUUID());
        startActivity(intent);
    }

    /**
     * Performs a delayed delete of the specified playlist.
     *
     * @param playlist - The playlist to be removed.
     * @param position - The position of the playlist in the adapter list.
     */
    private void delete(final Playlist playlist, final int position) {
        UserContentManager manager = Managers.get(UserContentManager.class);
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();
        // The card is removed at once, but the stored playlist is only deleted when the snackbar
        // closes without undo.
        adapter.removeItem(position);
        // Keeps _expandedIndex pointing at the same card. If the deleted card was expanded, the
        // index becomes -1; if the expanded card was after it, the index drops by one, for example
        // from 5 to 4 when position 3 is removed.
        if (adapter._expandedIndex == position) adapter._expandedIndex = -1;
        else if (adapter._expandedIndex > position) adapter._expandedIndex--;

        String message = getString(R.string.playlist_removed_message_format, playlist.getName());
        Snackbar.show(getRecyclerView(), message, getString(R.string.undo), (boolean undo) -> {
            if (undo) {
                // Reverses the shift made on delete: an expanded index of 4 becomes 5 when
                // position 3 is reinserted. A deleted card that was expanded comes back collapsed.
                if (adapter._expandedIndex >= position) adapter._expandedIndex++;
                adapter.insertItem(playlist, position);
            }
            else {
                // Without undo, the playlist is deleted through the manager with false as the
                // second argument.
                manager.removePlaylist(playlist, false);
            }
        });
    }

    /**
     * Starts the play-list editor activity.
     *
     * @param playlist - The playlist to be opened in the editor. If this parameter is null, a new play-list is created and edited.
     */
    private void edit(Playlist playlist) {
        Intent intent = new Intent(getActivity(), PlaylistEditorActivity.class);
        // Without a UUID extra the editor is opened for a new playlist.
        if (playlist != null) {
            intent.putExtra("playlistUUID", playlist.getUUID());
        }
        startActivity(intent);
        closeFabMenu();
    }

    /**
     * Creates a copy of the specified playlist.
     *
     * @param playlist - The playlist to be copied.
     */
    private void copy(Playlist playlist) {
        Playlist newPlaylist = playlist.copy();
        // The copy's name is the original name followed by the copy suffix string.
        newPlaylist.setName(String.format("%s%s", newPlaylist.getName(), getString(R.string.playlist_copy_suffix)));
        Managers.get(UserContentManager.class).addPlaylist(newPlaylist);
    }

    /* ************************************************************************************************ *\
    |**                                 Inner Classes and Interfaces                                   **|
    \* ************************************************************************************************ */
    /**
     * A card view holder for a playlist list item.
     */
    private static class PlaylistCardViewHolder extends RecyclerView.ViewHolder {
        /* ******************************************************** *\
        |**                          Fields                        **|
        \* ******************************************************** */
        /** The primary title text view. */
        public TextView titleTextView;

        /** The percentage view. */
        public PercentageIndicatorView percentageView;

        /** The restart button. */
        public Button restartButton;

        /** The delete button. */
        public Button deleteButton;

        /**
         * The share, edit, copy and list buttons are each handled by an id branch in
         * createAdapter's click callback.
         */
        public Button shareButton;

        public Button editButton;

        public Button copyButton;

        public Button listButton;

        /**
         * expandButton has its own toggle listener in onCreateViewHolder and is not given the
         * shared tag or click listener.
         */
        public View expandButton;

        public View expandedContent;


        /* ******************************************************** *\
        |**                      Constructors                      **|
        \* ******************************************************** */
        public PlaylistCardViewHolder(View itemView) {
            // Every view id here must exist in R.layout.card_playlist, the layout inflated for
            // every card.
            super(itemView);
            titleTextView = itemView.findViewById(R.id.playlist_card_title_text_view);
            percentageView = itemView.findViewById(R.id.playlist_card_percentage_view);
            restartButton = itemView.findViewById(R.id.playlist_card_restart_button);
            editButton = itemView.findViewById(R.id.playlist_card_edit_button);
            deleteButton = itemView.findViewById(R.id.playlist_card_delete_button);
            shareButton = itemView.findViewById(R.id.playlist_card_share_button);
            copyButton = itemView.findViewById(R.id.playlist_card_copy_button);
            listButton = itemView.findViewById(R.id.playlist_card_list_button);
            expandButton = itemView.findViewById(R.id.playlist_card_expand_button);
            expandedContent = itemView.findViewById(R.id.playlist_card_expanded_content);
        }


        /* ******************************************************** *\
        |**                       Methods                          **|
        \* ******************************************************** */
        /**
         * Sets the view and buttons' tags.
         *
         * @param tag - The tag object.
         */
        public void setTag(Object tag) {
            // The tag is the card's position as an Integer, so a click on the row or any of these
            // six buttons can recover the item.
            itemView.setTag(tag);
            restartButton.setTag(tag);
            deleteButton.setTag(tag);
            shareButton.setTag(tag);
            editButton.setTag(tag);
            copyButton.setTag(tag);
            listButton.setTag(tag);
        }

        /**
         * Sets the view and buttons' click listeners.
         *
         * @param listener - The view's click listener.
         */
        public void setOnClickListener(View.OnClickListener listener) {
            // The row and six buttons share one listener; onClick tells them apart by view id.
            itemView.setOnClickListener(listener);
            restartButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            shareButton.setOnClickListener(listener);
            editButton.setOnClickListener(listener);
            copyButton.setOnClickListener(listener);
            listButton.setOnClickListener(listener);
        }
    }

    /**
     * A RecyclerView adapter for a playlist list.
     */
    private static class PlaylistsAdapter extends AnimatedRecyclerViewAdapter<Playlist, PlaylistCardViewHolder> implements View.OnClickListener {

        /* ******************************************************** *\
        |**                        Interfaces                      **|
        \* ******************************************************** */
        /**
         *  The callback interface for receiving item click events.
         */
        public interface OnItemClickListener {
            /**
             * Handle item click.
             *
             * @param id - The identifier of the view that was clicked.
             * @param position - The position in the list of the item that was clicked.
             * @param item - The specific item that was clicked.
             */
            void onItemClick(int id, int position, Playlist item);
        }


        /* ******************************************************** *\
        |**                           Fields                       **|
        \* ******************************************************** */
        /** The adapters item click listener. */
        private OnItemClickListener _itemClickListener;

        /** The layout inflater. */
        private final LayoutInflater _inflater;

        /** The active expanded content index. */
        private int _expandedIndex = -1;


        /* ******************************************************** *\
        |**                        Constructors                    **|
        \* ******************************************************** */
        /**
         * Creates a new adapter.
         *
         * @param context - The Context the adapter is for.
         */
        public PlaylistsAdapter(Context context) {
            super(context);

            // The inflater is built once here and reused for every card.
            _inflater = LayoutInflater.from(context);
        }


        /* ******************************************************** *\
        |**                      Public Methods                    **|
        \* ******************************************************** */
        /**
         * Set the adapters item click listener.
         *
         * @param listener - The OnItemClickListener.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            // A null listener is allowed; notifyClick then does nothing.
            _itemClickListener = listener;
        }


        /* ********************************************************* */
        /* RecyclerView.Adapter Specifics                            */
        /* ********************************************************* */
        /** {@inheritDoc} */
        @Override public PlaylistCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_playlist, parent, false);
            PlaylistCardViewHolder holder = new PlaylistCardViewHolder(view);
            // The adapter handles clicks on every card, passing the view id and tagged position
            // on.
            holder.setOnClickListener(this);

            // New cards start collapsed; onBindViewHolder then sets the real state for the bound
            // position.
            holder.expandedContent.setVisibility(View.GONE);
            holder.expandButton.setOnClickListener((View button) -> {
                if (holder.expandedContent.getVisibility() == View.GONE) {
                    holder.expandedContent.setVisibility(View.VISIBLE);
                    holder.expandButton.setRotation(180);

                    // The previously expanded card is rebound, and because _expandedIndex changes
                    // before that rebind runs, it collapses, so at most one card stays open.
                    if (_expandedIndex >= 0) {
                        notifyItemChanged(_expandedIndex);
                    }

                    // The position comes from the Integer tag set in onBindViewHolder, not from
                    // the holder.
                    _expandedIndex = (Integer) holder.itemView.getTag();
                }
                else {
                    holder.expandedContent.setVisibility(View.GONE);
                    holder.expandButton.setRotation(0);

                    // Collapsing the open card leaves no card expanded.
                    _expandedIndex = -1;
                }
            });

            return holder;
        }

        /** {@inheritDoc} */
        @Override public void onBindViewHolder(PlaylistCardViewHolder holder, int position) {
            Playlist playlist = getItem(position);
            // -1 means no saved section exists for this playlist.
            int sectionIndex = UserSettings.getInt(String.format("%s_section", playlist.getUUID()), -1);
            float progress = getPlaylistProgress(playlist);
            // The restart button is shown only when a saved section exists and that index is still
            // a section of the playlist.
            int resetVisibility = sectionIndex != -1 && playlist.getSection(sectionIndex) != null ? View.VISIBLE : View.GONE;

            holder.editButton.setEnabled(!playlist.isReadOnly());

            // Binding stores the position as the tag on the row and its buttons, for clicks and
            // for the expand toggle.
            holder.setTag(position);
            holder.titleTextView.setText(playlist.getName());
            holder.percentageView.setPercentage(progress);
            holder.restartButton.setVisibility(resetVisibility);

            // Expansion is restored from _expandedIndex on each bind because recycled holders keep
            // whatever state they last showed.
            holder.expandedContent.setVisibility(_expandedIndex != position ? View.GONE : View.VISIBLE);
            holder.expandButton.setRotation(_expandedIndex != position ? 0 : 180);
        }

        /* ********************************************************* */
        /* View.OnClickListener Specifics                            */
        /* ********************************************************* */
        /** {@inheritDoc} */
        @Override public void onClick(View view) {
            // The tag is the Integer position set in onBindViewHolder.
            notifyClick(view.getId(), (Integer) view.getTag());
        }

        /**
         * The playlist is fetched at the tagged position when the click happens and passed to the
         * listener along with that position.
         */
        private void notifyClick(int id, int position) {
            if (_itemClickListener != null) {
                Playlist playlist = getItem(position);
                _itemClickListener.onItemClick(id, position, playlist);
            }
        }

        /**
         * Returns the fraction of completed sections: 3 completed out of 4 gives 0.75. A playlist
         * with no sections gives 0, which avoids dividing by zero; a null section list counts as 0
         * completed.
         */
        private float getPlaylistProgress(Playlist playlist) {
            float progress = 0;

            int sectionCount = playlist.getSectionCount();
            if (sectionCount > 0) {
                int completedCount = 0;
                List<PlaylistSection> sections = playlist.getSections();
                if (sections != null) {
                    for (PlaylistSection section : sections) {
                        if (section.getCompleted()) {
                            ++completedCount;
                        }
                    }
                }

                progress = (float) completedCount / sectionCount;
            }

            return progress;
        }
    }

    /**
     * A local broadcast message receiver.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        /* ******************************************************** *\
        |**                      Constructors                      **|
        \* ******************************************************** */
        public LocalBroadcastReceiver() {
            super();
        }


        /* ********************************************************* */
        /* BroadcastReceiver Specifics                               */
        /* ********************************************************* */
        /** {@inheritDoc} */
        @Override public void onReceive(Context context, Intent intent) {
            // Each broadcast runs needsFilter, which, outside a sort, reloads, sorts and filters
            // the full list.
            needsFilter();
        }
    }
}
