/*
 * Shows the sections of one playlist in the shared card list, with a divider between rows. The
 * playlist is looked up through the user-content manager by the UUID taken from the fragment's
 * arguments. The adapter is filled once, when the view is created, from the playlist's section
 * list in its stored order. A tap hands the row's adapter position to open, which starts the main
 * activity with a playlist intent for that section.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

/**
 * The sections of the playlist whose UUID is in the "playlistUUID" argument, each marked when
 * completed. A tap plays the playlist from that section.
 */
public class PlaylistsSectionsFragment extends CardListFragment {
    public static final String ARG_PLAYLIST_UUID = "playlistUUID";

    /**
     * Set in onViewCreated and read again by open; it may be null, and then the adapter is left
     * without items.
     */
    private Playlist _playlist;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class builds its card-list views here, and setEmptyListText, setAdapter and
        // getRecyclerView all go through those views, so this call has to come first.
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // With no arguments bundle, a null UUID is passed to getPlaylist.
        _playlist = Managers.get(UserContentManager.class).getPlaylist(args != null ? args.getString(ARG_PLAYLIST_UUID) : null);

        setEmptyListText(getString(R.string.playlist_sections_empty_title), "");
        SectionsAdapter adapter = new SectionsAdapter(requireContext());
        // Items are set only when both the playlist and its section list exist, so a missing
        // playlist leaves the list empty and shows the empty-list title.
        if (_playlist != null && _playlist.getSections() != null) {
            adapter.setItems(_playlist.getSections());
        }
        setAdapter(adapter);
        getRecyclerView().addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
    }

    private void open(int sectionIndex) {
        // The adapter position is used as the section index, so it points into getSections() in
        // the same order the adapter shows.
        startActivity(MainActivity.playlistIntent(requireContext(), _playlist.getUUID(), sectionIndex, 0));
    }

    private class SectionsAdapter extends AnimatedRecyclerViewAdapter<PlaylistSection, SectionViewHolder> {
        private final LayoutInflater _inflater;

        SectionsAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SectionViewHolder holder = new SectionViewHolder(_inflater.inflate(R.layout.list_item_playlist_section, parent, false));
            // The position is read when the row is tapped rather than when the holder is made,
            // because the holder is reused for other rows.
            holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            PlaylistSection section = getItem(position);
            holder.nameTextView.setText(section.getName());
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout is the same
            // for completed and unfinished sections.
            holder.completedView.setVisibility(section.getCompleted() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final View completedView;

        SectionViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.playlist_section_name_text_view);
            completedView = itemView.findViewById(R.id.playlist_section_completed_view);
        }
    }
}
