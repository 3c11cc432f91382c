/*
 * Edits the note on one verse on top of the shared editor base. onCreate reads the verse, loads
 * the stored note or makes a new one for it, and hands it to setUserContent so the base can edit
 * its tags; when the screen is left, the base calls hasContentChanges and then saveContentChanges.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Writes or edits the note on the verse passed in the "position" extra. The note is saved when
 * the screen is left with changed, non-empty text.
 */
public class UserNoteEditorActivity extends UserContentEditorActivity {
    public final static String POSITION = "position";

    private UserNote _note;
    private EditText _textEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_user_note_editor);
        setTitle(R.string.user_note);

        BiblePosition position = readPosition(POSITION, R.id.user_note_editor_position_text_view);
        if (position == null) {
            return;
        }

        // With no stored note for the verse, a new note is made that carries the verse's position.
        _note = Managers.get(UserContentManager.class).getUserNote(position);
        if (_note == null) {
            _note = new UserNote();
            _note.position = position.copy();
        }
        setUserContent(_note);

        _textEditText = findViewById(R.id.user_note_editor_text_edit_text);
        _textEditText.setText(_note.text);
    }

    @Override
    protected boolean hasContentChanges() {
        String text = _textEditText.getText().toString();
        // Blank text never counts as a change, so clearing a note never saves it: "  " gives
        // false. A new note compares against its unset text, so any non-blank text gives true.
        return !text.trim().isEmpty() && !text.equals(_note.text);
    }

    @Override
    protected boolean saveContentChanges() {
        // The text is stored untrimmed; the result of setUserNote decides whether the screen
        // closes or stays open.
        _note.text = _textEditText.getText().toString();
        return Managers.get(UserContentManager.class).setUserNote(_note, false);
    }
}
