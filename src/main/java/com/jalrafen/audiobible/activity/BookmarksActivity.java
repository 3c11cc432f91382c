/*
 * Shows stored bookmarks in a card list whose sorting, filtering and undo are run by the base
 * class through the onSort and onFilter hooks. Each sort hook reloads the list from
 * UserContentManager and hands it to the adapter. Card clicks reach the activity as a view id, an
 * adapter position and the item, then go to delete, edit or jump. An edit records the adapter
 * position, opens BookmarkEditorActivity, and on the editor's result reloads that one card from
 * storage.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Lists the user's bookmarks as cards that can be deleted with undo, edited in the editor
 * activity, or tapped to jump to the bookmarked verse.
 */
public class BookmarksActivity extends UserContentCardListActivity {
    /**
     * Adapter position of the bookmark open in the editor, or -1 when no edit is pending.
     */
    private int _editedBookmarkIndex = -1;
    /**
     * True only while needsSort runs, so needsFilter can tell whether it was reached from a sort.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setTitle(R.string.bookmarks);
            showFab(false);
            setEmptyListText(getString(R.string.bookmarks_empty_title), getString(R.string.bookmarks_empty_message));

            BookmarksAdapter adapter = new BookmarksAdapter(this);
            // The view id picks the action; a tap anywhere else on the card, which reports the
            // card's own id, jumps to the verse.
            adapter.setOnItemClickListener((int id, int position, Bookmark item) -> {
                if (id == R.id.bookmark_card_delete_button) {
                    delete(item, position);
                }
                else if (id == R.id.bookmark_card_edit_button) {
                    edit(item, position);
                }
                else {
                    jump(item.position);
                }
            });
            setAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The card is reloaded only if an edit is pending and the editor returned
        // RESULT_FIRST_USER; any other result leaves it as it was.
        if ((_editedBookmarkIndex != -1) && (resultCode == Activity.RESULT_FIRST_USER)) {
            refreshBookmark(_editedBookmarkIndex);
        }

        // Cleared on every result, so a later result with no edit pending never refreshes a stale
        // index.
        _editedBookmarkIndex = -1;
    }

    @Override
    protected void needsFilter() {
        // Filtering always runs on the freshly sorted full list, so a filter request outside a
        // sort goes through needsSort.
        if (!_sortFilterProcessStarted) {
            needsSort();
        }
        else {
            super.needsFilter();
        }
    }

    @Override
    protected void needsSort() {
        // Any needsFilter call made while the flag is set, including one from inside
        // super.needsSort, goes straight to the base filter instead of starting another sort.
        _sortFilterProcessStarted = true;

        super.needsSort();
        needsFilter();

        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tagList) {
        filterByTags((BookmarksAdapter)getAdapter(), tagList);
    }

    @Override
    protected void onSortByPosition() {
        List<Bookmark> items = Managers.get(UserContentManager.class).getBookmarks();
        Collections.sort(items, SortBookmarksByPositionComparator.INSTANCE);
        ((BookmarksAdapter)getAdapter()).setItems(items);
    }

    static int sortByPosition(Bookmark bookmark1, Bookmark bookmark2) {
        // Orders by verse position: -1 if the first comes before the second, 1 if after, and 0
        // when neither is true.
        if (bookmark1.position.before(bookmark2.position)) {
            return -1;
        }
        else if (bookmark1.position.after(bookmark2.position)) {
            return 1;
        }
        return 0;
    }

    @Override
    protected void onSortByNewestFirst() {
        ((BookmarksAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getBookmarks());
    }

    @Override
    protected void onSortByOldestFirst() {
        ((BookmarksAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getBookmarks(UserContentManager.SORT_OLDEST_FIRST));
    }

    private void edit(Bookmark item, int position) {
        // Adapter position at the time of the edit, used by onActivityResult to find the card
        // again.
        _editedBookmarkIndex = position;
        Intent intent = new Intent(this, BookmarkEditorActivity.class);
        // The key matches BookmarkEditorActivity.POSITION, which the editor reads its verse from.
        intent.putExtra("position", item.position);
        // Request code 0 is not checked in onActivityResult; only _editedBookmarkIndex marks the
        // pending edit.
        startActivityForResult(intent, 0);
    }

    private void delete(Bookmark item, int position) {
        // Used only to build the snackbar text, such as the full verse title in
        // bookmark_removed_message_format.
        Bible bible = Managers.get(Library.class).getCurrentBible();
        UserContentManager manager = Managers.get(UserContentManager.class);

        // The bookmark stays stored until the snackbar goes away without undo.
        removeWithUndo((BookmarksAdapter)getAdapter(), item, position,
                getString(R.string.bookmark_removed_message_format, bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL)),
                () -> manager.removeBookmark(item.position, false));
    }

    private void refreshBookmark(int position) {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        Bookmark bookmark = adapter.getItem(position);
        // Looks the bookmark up again by its position, so the card shows the label just saved in
        // the editor.
        adapter.replaceItem(bookmark, Managers.get(UserContentManager.class).getBookmark(bookmark.position));
    }

    private static class BookmarksAdapter extends AnimatedRecyclerViewAdapter<Bookmark, BookmarkCardViewHolder> implements View.OnClickListener {
        private final LayoutInflater _inflater;
        private final Bible _bible;
        private OnItemClickListener _itemClickListener;

        public BookmarksAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
            // Read once when the adapter is built, so every card title uses this Bible until a new
            // adapter is made.
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public BookmarkCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_bookmark, parent, false);
            BookmarkCardViewHolder holder = new BookmarkCardViewHolder(view);
            view.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(BookmarkCardViewHolder holder, int position) {
            Bookmark bookmark = getItem(position);

            // The position is stored as the tag of the card and of both buttons, so onClick can
            // recover it from whichever view was tapped.
            holder.setTag(position);
            holder.titleTextView.setText(_bible.getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL));
            holder.descriptionTextView.setText(bookmark.text);
            holder.descriptionTextView.setVisibility(TextUtils.isEmpty(bookmark.text) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (_itemClickListener != null) {
                // Relies on the Integer tag that onBindViewHolder set on this view.
                int position = (Integer)v.getTag();
                _itemClickListener.onItemClick(v.getId(), position, getItem(position));
            }
        }

        public interface OnItemClickListener {
            void onItemClick(int buttonId, int position, Bookmark item);
        }
    }

    private static class BookmarkCardViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button editButton;
        public Button deleteButton;

        public BookmarkCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.bookmark_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.bookmark_card_description_text_view);
            editButton = itemView.findViewById(R.id.bookmark_card_edit_button);
            deleteButton = itemView.findViewById(R.id.bookmark_card_delete_button);
        }

        /**
         * Gives the same tag to the card and both buttons, since a click can come from any of the
         * three.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }
}
