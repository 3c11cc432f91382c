/*
 * Loads the bookmark at the given verse, or starts a new one, and keeps the label in sync with the
 * text field. The base class calls hasContentChanges and saveContentChanges, which write the label
 * back through UserContentManager.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Adds or edits the bookmark at the verse passed in the "position" extra, with an optional
 * label. A verse without a bookmark gets one when the screen is left.
 */
public class BookmarkEditorActivity extends UserContentEditorActivity {
    public final static String POSITION = "position";

    private Bookmark _bookmark;
    private boolean _isNew;
    private EditText _textEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the screen; then no layout is set.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_bookmark_editor);
        setTitle(R.string.bookmark);

        BiblePosition position = readPosition(POSITION, R.id.bookmark_editor_position_text_view);
        // With no position, _bookmark and _textEditText stay null.
        if (position == null) {
            return;
        }

        _bookmark = Managers.get(UserContentManager.class).getBookmark(position);
        _isNew = _bookmark == null;
        if (_isNew) {
            _bookmark = new Bookmark();
            _bookmark.position = position.copy();
        }
        setUserContent(_bookmark);

        _textEditText = findViewById(R.id.bookmark_editor_text_edit_text);
        _textEditText.setText(_bookmark.text);
    }

    @Override
    protected boolean hasContentChanges() {
        // A new bookmark always counts as changed, even with an empty label, so it is stored on
        // leaving.
        return _isNew || !_textEditText.getText().toString().equals(_bookmark.text);
    }

    @Override
    protected boolean saveContentChanges() {
        _bookmark.text = _textEditText.getText().toString();
        // After the first save only a label change counts as a change.
        _isNew = false;
        return Managers.get(UserContentManager.class).setBookmark(_bookmark, false);
    }
}
