/*
 * Fills a HistoryAdapter once from HistoryManager and shows each entry as a verse title taken from
 * the current Bible. Entries that carry a reading plan still stored in UserContentManager also
 * show the plan name and, where it has one, the section name. A tap calls open, which builds a
 * playlist intent for MainActivity when the plan still exists and otherwise a plain jump to the
 * entry's verse.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

/**
 * Lists what was read, newest first. A tap goes back to the verse, or to the place in the reading
 * plan it was read in.
 */
public class HistoryActivity extends CardListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is set up when the base class has already finished the activity.
        if (isFinishing()) {
            return;
        }

        setTitle(R.string.history_activity_title);
        setDisplayHomeAsUpEnabled(true);
        setEmptyListText(getString(R.string.history_empty_title), getString(R.string.history_empty_message));

        HistoryAdapter adapter = new HistoryAdapter(this);
        // The entries are read only here; nothing in this class reloads them while the activity is
        // open.
        adapter.setItems(Managers.get(HistoryManager.class).getEntries());
        setAdapter(adapter);
    }

    private void open(HistoryEntry entry) {
        Intent intent;
        // Both checks are needed: an entry may have no plan, or its plan may have been deleted
        // since, in which case the plain verse jump is used.
        if (entry.playlist != null && Managers.get(UserContentManager.class).getPlaylist(entry.playlist) != null) {
            intent = MainActivity.playlistIntent(this, entry.playlist, entry.playlistSection, entry.playlistVerse);
        }
        else {
            intent = new Intent(this, MainActivity.class);
            // A plain jump passes only the start position under "positionStart"; no end position
            // is given.
            intent.setAction("newPosition");
            intent.putExtra("positionStart", entry.position);
        }
        startActivity(intent);
    }

    private class HistoryAdapter extends AnimatedRecyclerViewAdapter<HistoryEntry, HistoryViewHolder> {
        private final LayoutInflater _inflater;
        private final Bible _bible;

        HistoryAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
            // Read once, so all titles use the Bible that was current when the adapter was built.
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            HistoryViewHolder holder = new HistoryViewHolder(_inflater.inflate(R.layout.list_item_history, parent, false));
            // The position is read at click time, so a recycled holder opens the entry it shows
            // now, not the one it was built for.
            holder.itemView.setOnClickListener(v -> open(getItem(holder.getAdapterPosition())));
            return holder;
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            HistoryEntry entry = getItem(position);
            holder.titleTextView.setText(_bible.getPositionTitle(entry.position, Bible.PositionTitleFormat.FULL));

            // An entry read in a reading plan names the plan and its section below the verse.
            Playlist playlist = entry.playlist != null ? Managers.get(UserContentManager.class).getPlaylist(entry.playlist) : null;
            PlaylistSection section = playlist != null ? playlist.getSection(entry.playlistSection) : null;
            // Visibility is set on every bind, both ways, so a recycled holder never keeps the
            // detail line of an earlier entry.
            holder.detailTextView.setVisibility(playlist != null ? View.VISIBLE : View.GONE);
            if (playlist != null) {
                // The formatted text needs both a found section and a section name; otherwise only
                // the plan name is shown.
                holder.detailTextView.setText(section != null && section.getName() != null
                        ? getString(R.string.history_playlist_format, playlist.getName(), section.getName())
                        : playlist.getName());
            }
        }
    }

    private static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTextView;
        final TextView detailTextView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.history_title_text_view);
            detailTextView = itemView.findViewById(R.id.history_detail_text_view);
        }
    }
}
