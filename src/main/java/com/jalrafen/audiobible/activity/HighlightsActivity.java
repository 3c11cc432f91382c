/*
 * Shows the stored highlights in a HighlightsAdapter whose card, edit and delete clicks all reach
 * one listener, which picks the action by the clicked view's id. Editing opens
 * HighlightPickerActivity for that one verse and remembers the card's adapter position; when the
 * picker returns RESULT_FIRST_USER, the highlight is read again from UserContentManager and its
 * card is replaced or removed. Sorting and filtering are tied together through
 * _sortFilterProcessStarted: needsSort sorts and then filters, and a filter request made outside a
 * sort starts a full sort first. Each sort mode reloads the highlights from UserContentManager
 * before handing them to the adapter.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the user's highlighted verses as cards that can be deleted with undo, given another
 * colour in the highlight picker, or tapped to jump to the verse.
 */
public class HighlightsActivity extends UserContentCardListActivity {
    /**
     * Adapter position of the highlight open in the editor, or -1 when no edit is pending.
     */
    private int _editedHighlightIndex = -1;
    /**
     * True only while needsSort runs, so needsFilter can tell whether it is called from inside a
     * sort.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already finished the activity, no title, empty text or adapter is
        // set up.
        if (!isFinishing()) {
            setTitle(R.string.highlights);
            showFab(false);
            setEmptyListText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message));

            HighlightsAdapter adapter = new HighlightsAdapter(this);
            // id is the id of the clicked view; anything other than the two buttons is the card
            // itself, which jumps to the verse.
            adapter.setOnItemClickListener((int id, int position, Highlight item) -> {
                if (id == R.id.highlight_card_delete_button) {
                    delete(item, position);
                }
                else if (id == R.id.highlight_card_edit_button) {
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

        // Only RESULT_FIRST_USER refreshes the card; any other result leaves it as it was. The
        // index is reset in both cases so a later result can't refresh a stale card.
        if ((_editedHighlightIndex != -1) && (resultCode == Activity.RESULT_FIRST_USER)) {
            refreshHighlight(_editedHighlightIndex);
        }

        _editedHighlightIndex = -1;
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
        // Set before super.needsSort so that any needsFilter call made during the sort, including
        // the one on the next lines, goes to super.needsFilter instead of starting another sort.
        // Trace: needsFilter outside a sort, flag false, calls needsSort; flag true, sort,
        // needsFilter, super.needsFilter; flag false.
        _sortFilterProcessStarted = true;

        super.needsSort();
        needsFilter();

        // Cleared so the next standalone filter request again triggers a full sort.
        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tagList) {
        filterByTags((HighlightsAdapter)getAdapter(), tagList);
    }

    @Override
    protected void onSortByPosition() {
        List<Highlight> items = Managers.get(UserContentManager.class).getHighlights();
        // The fresh list from the manager is ordered in place by verse position, then handed to
        // the adapter.
        Collections.sort(items, SortHighlightsByPositionComparator.INSTANCE);
        ((HighlightsAdapter)getAdapter()).setItems(items);
    }

    /**
     * Orders two highlights by verse: -1 when the first comes before the second, 1 when it comes
     * after, and 0 when neither holds, as for two highlights on the same verse.
     */
    static int sortByPosition(Highlight highlight1, Highlight highlight2) {
        if (highlight1.position.before(highlight2.position)) {
            return -1;
        }
        else if (highlight1.position.after(highlight2.position)) {
            return 1;
        }
        return 0;
    }

    /**
     * Newest first calls getHighlights() with no sort argument, while oldest first asks explicitly
     * for SORT_OLDEST_FIRST.
     */
    @Override
    protected void onSortByNewestFirst() {
        ((HighlightsAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights());
    }

    @Override
    protected void onSortByOldestFirst() {
        ((HighlightsAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights(UserContentManager.SORT_OLDEST_FIRST));
    }

    private void edit(Highlight item, int position) {
        // Remembered so onActivityResult knows which card to refresh; the picker result carries no
        // index.
        _editedHighlightIndex = position;
        ArrayList<BiblePosition> positions = new ArrayList<>();
        positions.add(item.position);
        Intent intent = new Intent(this, HighlightPickerActivity.class);
        // The picker gets a one-element list holding this highlight's verse.
        intent.putParcelableArrayListExtra(HighlightPickerActivity.POSITIONS, positions);
        // onActivityResult does not check the request code; it relies on _editedHighlightIndex
        // instead.
        startActivityForResult(intent, 0);
    }

    private void delete(Highlight item, int position) {
        // The Bible is used only to build the verse title shown in the undo message.
        Bible bible = Managers.get(Library.class).getCurrentBible();
        UserContentManager manager = Managers.get(UserContentManager.class);

        // The highlight stays stored until the snackbar goes away without undo.
        removeWithUndo((HighlightsAdapter)getAdapter(), item, position,
                getString(R.string.highlight_removed_message_format, bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL)),
                () -> manager.removeHighlight(item.position, false));
    }

    private void refreshHighlight(int position) {
        HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
        Highlight highlight = adapter.getItem(position);
        // Looked up again by verse, since the picker may have changed or removed the stored
        // highlight.
        Highlight saved = Managers.get(UserContentManager.class).getHighlight(highlight.position);
        // Picking no colour removes the highlight.
        if (saved != null) {
            adapter.replaceItem(highlight, saved);
        }
        else {
            adapter.removeItem(position);
        }
    }

    /**
     * The adapter is the click listener for the card and both buttons; each view carries the
     * card's adapter position as its tag, which onClick turns back into the item.
     */
    private static class HighlightsAdapter extends AnimatedRecyclerViewAdapter<Highlight, HighlightCardViewHolder> implements View.OnClickListener {
        private final LayoutInflater _inflater;
        private final Bible _bible;
        private OnItemClickListener _itemClickListener;

        public HighlightsAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
            // The current Bible is read once here; titles and verse text come from it for the
            // adapter's whole life.
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public HighlightCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_highlight, parent, false);
            HighlightCardViewHolder holder = new HighlightCardViewHolder(view);
            view.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(HighlightCardViewHolder holder, int position) {
            Highlight highlight = getItem(position);

            // Set on every bind because holders are recycled; the tag must always match the
            // position being shown.
            holder.setTag(position);
            holder.titleTextView.setText(_bible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL));
            Verse verse = _bible.getVerse(highlight.position);
            // A verse that can't be found gives empty text, so the card shows only its title.
            SpannableString text = new SpannableString(verse != null ? verse.getPlainText() : "");
            int color = getContext().getResources().getColor(Highlight.getHighlightColorResID(highlight.color));
            // The colour spans the whole text, from 0 to its length; for empty text the span is 0
            // to 0.
            text.setSpan(new BackgroundColorSpan(color), 0, text.length(), 0);
            holder.descriptionTextView.setText(text);
        }

        @Override
        public void onClick(View v) {
            if (_itemClickListener != null) {
                // The tag is the adapter position set in onBindViewHolder.
                int position = (Integer)v.getTag();
                _itemClickListener.onItemClick(v.getId(), position, getItem(position));
            }
        }

        public interface OnItemClickListener {
            void onItemClick(int buttonId, int position, Highlight item);
        }
    }

    private static class HighlightCardViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button editButton;
        public Button deleteButton;

        public HighlightCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.highlight_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.highlight_card_description_text_view);
            editButton = itemView.findViewById(R.id.highlight_card_edit_button);
            deleteButton = itemView.findViewById(R.id.highlight_card_delete_button);
        }

        /**
         * The same tag goes on the card and both buttons, so a click on any of them maps to the
         * same item.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }
}
