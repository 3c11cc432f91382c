/*
 * Lets the user create a playlist or edit a stored one. onCreate loads the playlist from
 * UserContentManager using the UUID extra, or starts a new Playlist, and passes that same instance
 * to the base editor through setUserContent. Each section is an inflated row in _sectionsLayout,
 * tagged with the PlaylistSection it shows; rows added with the button are tagged null.
 * getEditState snapshots every field into one string once the views are filled, and
 * hasContentChanges compares against that snapshot. saveContentChanges rebuilds the section list
 * from the rows in screen order and stores the playlist with addPlaylist.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a playlist, or edits the one whose UUID is passed in the "playlistUUID" extra: its name,
 * description and sections. Each section has a name and its entries, one a line, each line the
 * verses of one entry as PlaylistSectionEntry writes them (for example "42.2.15-42.2.17").
 */
public class PlaylistEditorActivity extends UserContentEditorActivity {
    public static final String PLAYLIST_UUID = "playlistUUID";

    /**
     * Never null once onCreate has run, because a fresh Playlist replaces a missing one;
     * saveContentChanges mutates this instance in place.
     */
    private Playlist _playlist;
    /**
     * True when the UUID extra is absent or matched no stored playlist; it switches
     * hasContentChanges from comparing with _originalState to checking for any non-blank state.
     */
    private boolean _isNew;
    private EditText _nameEditText;
    private EditText _descriptionEditText;
    private LinearLayout _sectionsLayout;
    /**
     * Snapshot of getEditState, taken only after the stored sections are shown, so loading them
     * never counts as an edit.
     */
    private String _originalState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; returning here skips inflating
        // a layout that will not be shown.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_playlist_editor);
        setTitle(R.string.playlist_editor_title);

        String uuid = getIntent().getStringExtra(PLAYLIST_UUID);
        // When getPlaylist yields null, the editor falls back to a new playlist rather than
        // failing.
        _playlist = uuid != null ? Managers.get(UserContentManager.class).getPlaylist(uuid) : null;
        _isNew = _playlist == null;
        if (_isNew) {
            _playlist = new Playlist();
        }
        setUserContent(_playlist);

        _nameEditText = findViewById(R.id.playlist_editor_name_edit_text);
        _descriptionEditText = findViewById(R.id.playlist_editor_description_edit_text);
        _sectionsLayout = findViewById(R.id.playlist_editor_sections_layout);

        _nameEditText.setText(_playlist.getName());
        _descriptionEditText.setText(_playlist.getDescription());
        List<PlaylistSection> sections = _playlist.getSections();
        // A playlist without a section list simply starts with no rows.
        if (sections != null) {
            for (PlaylistSection section : sections) {
                addSectionView(section);
            }
        }
        // A blank row has a null tag, so saving creates a new PlaylistSection for it.
        findViewById(R.id.playlist_editor_add_section_button).setOnClickListener(v -> addSectionView(null));

        _originalState = getEditState();
    }

    @Override
    protected boolean hasContentChanges() {
        // For a new playlist, empty name and description give the state "\n", which trims to
        // nothing, so there is no change. Adding one blank section appends "\n0\n\n" (the identity
        // hash of a null tag is 0), which trims to "0" and counts as a change.
        return _isNew ? getEditState().trim().length() > 0 : !getEditState().equals(_originalState);
    }

    @Override
    protected boolean saveContentChanges() {
        // The name is trimmed before the check, so a name of only spaces is refused and false is
        // returned with the playlist untouched.
        String name = _nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.playlist_name_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        _playlist.setName(name);
        // Unlike the name, the description is stored untrimmed.
        _playlist.setDescription(_descriptionEditText.getText().toString());

        // The list is rebuilt from the rows still on screen, so removed rows drop out and the
        // order follows the layout.
        ArrayList<PlaylistSection> sections = new ArrayList<>();
        for (int i = 0; i < _sectionsLayout.getChildCount(); i++) {
            View view = _sectionsLayout.getChildAt(i);
            // Reusing the tagged section keeps the existing object and anything it holds besides
            // its name and entries.
            PlaylistSection section = (PlaylistSection) view.getTag();
            if (section == null) {
                section = new PlaylistSection(_playlist);
            }
            section.setName(((EditText) view.findViewById(R.id.playlist_editor_section_name_edit_text)).getText().toString());
            // getEntries gets the section before its entries are replaced, so unchanged lines keep
            // their old entry objects.
            section.setEntries(getEntries(section, ((EditText) view.findViewById(R.id.playlist_editor_section_verses_edit_text)).getText().toString()));
            sections.add(section);
        }
        _playlist.setSections(sections);

        return Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false);
    }

    private void addSectionView(PlaylistSection section) {
        // With attachToRoot false the row is only inflated; addView at the end places it last in
        // the layout.
        View view = getLayoutInflater().inflate(R.layout.playlist_editor_section, _sectionsLayout, false);
        view.setTag(section);
        // Every section repeats the same field ids, so their view state is not saved or restored.
        view.setSaveFromParentEnabled(false);
        if (section != null) {
            ((EditText) view.findViewById(R.id.playlist_editor_section_name_edit_text)).setText(section.getName());
            ((EditText) view.findViewById(R.id.playlist_editor_section_verses_edit_text)).setText(getEntriesText(section));
        }
        // Removing the row only drops the view; the section leaves the playlist at the next save,
        // when sections are rebuilt from the remaining rows.
        view.findViewById(R.id.playlist_editor_section_remove_button).setOnClickListener(v -> _sectionsLayout.removeView(view));
        _sectionsLayout.addView(view);
    }

    /**
     * Writes one line per entry text joined by "\n", the same form getEntries parses back. A
     * section with no entries gives an empty string.
     */
    private static String getEntriesText(PlaylistSection section) {
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < section.getEntryCount(); i++) {
            lines.add(section.getEntry(i).getText());
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * One entry a non-empty line. A line that matches an entry of the section keeps that entry,
     * with its description and pause.
     */
    private static List<PlaylistSectionEntry> getEntries(PlaylistSection section, String text) {
        ArrayList<PlaylistSectionEntry> entries = new ArrayList<>();
        // Trimming also strips a trailing "\r", and blank lines are skipped, so "a\n\n b " yields
        // the two entries "a" and "b".
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            PlaylistSectionEntry entry = null;
            // The first entry with the same text wins. Two identical lines therefore both resolve
            // to that one entry object, and the list holds it twice.
            for (int i = 0; i < section.getEntryCount() && entry == null; i++) {
                if (line.equals(section.getEntry(i).getText())) {
                    entry = section.getEntry(i);
                }
            }
            // A line with no matching entry becomes a new entry that carries only its text.
            if (entry == null) {
                entry = new PlaylistSectionEntry();
                entry.setText(line);
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Used only for equality checks, never parsed back. The tag's identity hash tells rows apart,
     * so removing a section and adding a blank row with the same text still reads as a change.
     */
    private String getEditState() {
        StringBuilder state = new StringBuilder();
        state.append(_nameEditText.getText()).append('\n').append(_descriptionEditText.getText());
        for (int i = 0; i < _sectionsLayout.getChildCount(); i++) {
            View view = _sectionsLayout.getChildAt(i);
            state.append('\n').append(System.identityHashCode(view.getTag()))
                .append('\n').append(((EditText) view.findViewById(R.id.playlist_editor_section_name_edit_text)).getText())
                .append('\n').append(((EditText) view.findViewById(R.id.playlist_editor_section_verses_edit_text)).getText());
        }
        return state.toString();
    }
}
