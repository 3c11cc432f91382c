/*
 * Shows the user's notes as a list of expandable cards and turns card taps into actions. The
 * delete button removes the card at once, but the note is deleted from storage only after the undo
 * snackbar closes without undo. The edit button opens the note editor and reloads that card when
 * it returns. Any other tap opens the main screen at the note's position. Sorting reloads the full
 * note list from UserContentManager, and tag filtering then narrows whatever the adapter holds, so
 * each filter runs after a fresh sort.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserNotesActivity extends UserContentCardListActivity {
    /**
     * Adapter position of the card sent to the editor, kept until onActivityResult; -1 when no
     * edit is pending.
     */
    private int _editedNoteIndex = -1;
    /**
     * True while a needsSort pass is running, so the needsFilter call inside it filters instead of
     * starting another sort.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; all setup is skipped then.
        if (!isFinishing()) {
            setTitle(R.string.user_notes_title);
            showFab(false);
            setEmptyListText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message));

            UserNotesAdapter adapter = new UserNotesAdapter(this);
            // The id is that of the clicked view: the two buttons are matched by id, and the card
            // itself or any other view falls through to jump.
            adapter.setOnItemClickListener((int id, int position, UserNote item) -> {
                if (id == R.id.user_note_card_delete_button) {
                    delete(item, position);
                }
                else if (id == R.id.user_note_card_edit_button) {
                    edit(item, position);
                }
                else {
                    jump(item);
                }
            });
            setAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_FIRST_USER result from the editor leads to a refresh. The index is cleared
        // whatever the result, so a later, unrelated result cannot refresh a stale card.
        if ((_editedNoteIndex != -1) && (resultCode == Activity.RESULT_FIRST_USER)) {
            refreshNote(_editedNoteIndex);
        }

        _editedNoteIndex = -1;
    }

    @Override
    protected void needsFilter() {
        // Filtering works on the adapter's current items, which an earlier filter may have
        // narrowed. Outside a sort pass the request is therefore turned into a full sort followed
        // by a filter.
        if (!_sortFilterProcessStarted) {
            needsSort();
        }
        else {
            super.needsFilter();
        }
    }

    @Override
    protected void needsSort() {
        // needsFilter is called by needsSort so we only want to start the process if needsSort call wasn't called from needsFilter.
        if (!_sortFilterProcessStarted) _sortFilterProcessStarted = true;

        super.needsSort();
        needsFilter();

        // Cleared after the nested filter so the next needsFilter from outside starts a new sort.
        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tagList) {
        // An empty tag list leaves the adapter's items as they are.
        if (tagList.size() > 0) {
            UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
            ArrayList<UserNote> items = new ArrayList<>();
            UserContentManager manager = Managers.get(UserContentManager.class);

            // A note is kept if it has at least one of the chosen tags; e.g. choosing tags A and B
            // keeps a note tagged only with B.
            for (UserNote note : adapter.getItems()) {
                boolean addItem = false;
                List<Tag> tags = manager.getUserContentTags(note);

                for (Tag tag : tagList) {
                    if (tags.contains(tag)) {
                        addItem = true;
                        break;
                    }
                }

                if (addItem) {
                    items.add(note);
                }
            }

            adapter.setItems(items);
        }
    }

    @Override
    protected void onSortByPosition() {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        List<UserNote> items = Managers.get(UserContentManager.class).getUserNotes();

        Collections.sort(items, SortUserNotesByPositionComparator.INSTANCE);

        // Sorting reorders the cards, so no index would still point at the card that was expanded.
        adapter._expandedIndex = -1;
        adapter.setItems(items);
    }

    /**
     * Orders notes by their Bible position: -1 when note1 comes before note2, 1 when after, 0 when
     * neither.
     */
    static int sortByPosition(UserNote note1, UserNote note2) {
        int comparison;

        if (note1.position.before(note2.position)) {
            comparison = -1;
        }
        else if (note1.position.after(note2.position)) {
            comparison = 1;
        }
        else {
            comparison = 0;
        }

        return comparison;
    }

    /**
     * Items come from UserContentManager in the order it returns them; nothing is sorted here.
     */
    @Override
    protected void onSortByNewestFirst() {
        ((UserNotesAdapter)getAdapter())._expandedIndex = -1;
        ((UserNotesAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getUserNotes());
    }

    /**
     * Differs from onSortByNewestFirst only in passing 0 to getUserNotes; the order again comes
     * from UserContentManager.
     */
    @Override
    protected void onSortByOldestFirst() {
        ((UserNotesAdapter)getAdapter())._expandedIndex = -1;
        ((UserNotesAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getUserNotes(0));
    }

    private void edit(UserNote item, int position) {
        _editedNoteIndex = position;
        Intent intent = new Intent(this, UserNoteEditorActivity.class);
        // The editor gets the note's Bible position, not the note; refreshNote later reloads the
        // note by that same position.
        intent.putExtra("position", item.position);
        startActivityForResult(intent, 0);
    }

    private void jump(UserNote item) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("newPosition");
        intent.putExtra("positionStart", item.position);
        startActivity(intent);
    }

    private void delete(UserNote item, int position) {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        UserContentManager manager = Managers.get(UserContentManager.class);
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();

        // The card leaves the list at once, while the note stays in storage until the snackbar
        // closes. The expanded index is shifted so it keeps following the same card: e.g. with
        // card 3 expanded, deleting card 1 moves it to 2.
        adapter.removeItem(position);
        if (adapter._expandedIndex == position) adapter._expandedIndex = -1;
        else if (adapter._expandedIndex > position) adapter._expandedIndex--;

        Snackbar.show(getRecyclerView(),
                getString(R.string.user_note_removed_message_format, bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL)),
                getString(R.string.undo),
                undo -> {
                    if (undo) {
                        // Mirrors the earlier shift before reinsertion: expanded index 2 goes back
                        // to 3 when card 1 returns.
                        if (adapter._expandedIndex >= position) adapter._expandedIndex++;
                        adapter.insertItem(item, position);
                    }
                    else {
                        // Snackbar closed without undo: only now is the note deleted from storage.
                        manager.removeUserNote(item);
                    }
                }
        );
    }

    private void refreshNote(int position) {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserNote note = adapter.getItem(position);
        // Reloads the note from storage by its position so the card shows the editor's changes.
        adapter.replaceItem(note, Managers.get(UserContentManager.class).getUserNote(note.position));
    }

    /**
     * Tracks which single card is expanded and routes clicks from each card's root view and its
     * edit and delete buttons through one OnClickListener to the activity's listener.
     */
    private static class UserNotesAdapter extends AnimatedRecyclerViewAdapter<UserNote, UserNoteCardViewHolder> implements View.OnClickListener {
        private final LayoutInflater _inflater;
        private final Bible _bible;

        /**
         * Adapter position of the one expanded card, -1 for none; the activity shifts or resets it
         * when items move.
         */
        private int _expandedIndex = -1;
        private OnItemClickListener _itemClickListener;

        public UserNotesAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
            Library library = Managers.get(Library.class);
            // The Bible is read once here, so card titles use the Bible that was current when the
            // adapter was built.
            _bible = library.getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public UserNoteCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_user_note, parent, false);
            UserNoteCardViewHolder holder = new UserNoteCardViewHolder(view);
            // Card, delete and edit share this adapter as listener; onClick tells them apart by
            // view id and finds the item by the position stored in the view's tag.
            view.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            holder.expandedContent.setVisibility(View.GONE);
            holder.expandButton.setOnClickListener((View v) -> {
                if (holder.expandedContent.getVisibility() == View.GONE) {
                    holder.expandedContent.setVisibility(View.VISIBLE);
                    holder.expandButton.setRotation(180.0f);
                    // notifyItemChanged only schedules a rebind, which runs after _expandedIndex
                    // holds the new value. The previously expanded card therefore rebinds
                    // collapsed, and at most one card stays open.
                    if (_expandedIndex >= 0) notifyItemChanged(_expandedIndex);
                    // The expand button's own tag is never set, so the position is read from the
                    // card's root view.
                    _expandedIndex = (Integer)holder.itemView.getTag();
                }
                else {
                    holder.expandedContent.setVisibility(View.GONE);
                    holder.expandButton.setRotation(0.0f);
                    _expandedIndex = -1;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(UserNoteCardViewHolder holder, int position) {
            UserNote note = getItem(position);

            // Holders are recycled, so the position tag and the expanded state are set again on
            // every bind rather than kept from the view's last item.
            holder.setTag(position);
            holder.titleTextView.setText(_bible.getPositionTitle(note.position, Bible.PositionTitleFormat.FULL));
            holder.descriptionTextView.setText(note.text);
            holder.expandedContent.setVisibility(_expandedIndex == position ? View.VISIBLE : View.GONE);
            holder.expandButton.setRotation(_expandedIndex == position ? 180.0f : 0.0f);
        }

        @Override
        public void onClick(View v) {
            // The tag is the adapter position written by onBindViewHolder.
            notifyClick(v.getId(), (Integer)v.getTag());
        }

        private void notifyClick(int id, int position) {
            // Clicks are dropped when no listener has been set.
            if (_itemClickListener != null) {
                UserNote item = getItem(position);
                _itemClickListener.onItemClick(id, position, item);
            }
        }

        public interface OnItemClickListener {
            void onItemClick(int buttonId, int position, UserNote item);
        }
    }

    private static class UserNoteCardViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button editButton;
        public Button deleteButton;
        public View expandButton;
        public View expandedContent;

        public UserNoteCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView)itemView.findViewById(R.id.user_note_card_title_text_view);
            descriptionTextView = (TextView)itemView.findViewById(R.id.user_note_card_description_text_view);
            editButton = (Button)itemView.findViewById(R.id.user_note_card_edit_button);
            deleteButton = (Button)itemView.findViewById(R.id.user_note_card_delete_button);
            expandButton = itemView.findViewById(R.id.user_note_card_expand_button);
            expandedContent = itemView.findViewById(R.id.user_note_card_expanded_content);
        }

        /**
         * Writes the same position to the root view and to each child that may be tapped, so
         * onClick can read it from whichever view was clicked.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }
}
