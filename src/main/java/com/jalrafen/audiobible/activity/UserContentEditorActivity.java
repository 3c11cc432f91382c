package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContent;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that edit one piece of user content. Leaving the screen (Done, Up or Back)
 * saves what changed, the content through the subclass and its tags here, and then finishes with
 * RESULT_FIRST_USER, or with no result when nothing changed. The Tags action picks the content's
 * tags while tags are enabled.
 */
public abstract class UserContentEditorActivity extends BaseActivity {
    private UserContent _userContent;
    private boolean _tagsEnabled = true;
    private List<Tag> _originalTags = new ArrayList<>();
    private ArrayList<Tag> _tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);
    }

    protected abstract boolean hasContentChanges();

    /**
     * Returns false when the content could not be saved; the screen then stays open.
     */
    protected abstract boolean saveContentChanges();

    /**
     * The verse in the intent's extra of that name, its title shown in the given view; without
     * one the screen finishes and null is returned.
     */
    protected BiblePosition readPosition(String name, int positionTextViewId) {
        BiblePosition position = getIntent().getParcelableExtra(name);
        if (position == null) {
            finish();
            return null;
        }

        Bible bible = Managers.get(Library.class).getCurrentBible();
        ((TextView) findViewById(positionTextViewId)).setText(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
        return position;
    }

    /**
     * The content whose tags this screen edits.
     */
    public void setUserContent(UserContent userContent) {
        _userContent = userContent;
        _originalTags = Managers.get(UserContentManager.class).getUserContentTags(userContent);
        _tags = new ArrayList<>(_originalTags);
        invalidateOptionsMenu();
    }

    public void setTagsEnabled(boolean enabled) {
        _tagsEnabled = enabled;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_content_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tagsItem = menu.findItem(R.id.action_tags);
        if (tagsItem != null) {
            tagsItem.setVisible(_tagsEnabled && _userContent != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tags) {
            showTags();
            return true;
        }
        else if (item.getItemId() == R.id.action_done) {
            finishEditing();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishEditing();
    }

    private void finishEditing() {
        boolean contentChanged = hasContentChanges();
        if (contentChanged && !saveContentChanges()) {
            return;
        }

        boolean tagsChanged = _tagsEnabled && _userContent != null && !_tags.equals(_originalTags);
        if (tagsChanged) {
            Managers.get(UserContentManager.class).setUserContentTags(_tags, _userContent, false);
        }

        if (contentChanged || tagsChanged) {
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }

    private void showTags() {
        List<Tag> tags = Managers.get(UserContentManager.class).getTags();
        for (Tag tag : _tags) {
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }

        String[] names = new String[tags.size()];
        boolean[] checked = new boolean[tags.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tags.get(i).name;
            checked[i] = _tags.contains(tags.get(i));
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.tags_title)
            .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
            .setPositiveButton(R.string.done, (dialog, which) -> {
                _tags.clear();
                for (int i = 0; i < names.length; i++) {
                    if (checked[i]) {
                        _tags.add(tags.get(i));
                    }
                }
            })
            .setNeutralButton(R.string.new_tag, (dialog, which) -> showNewTag())
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Asks for a tag name and puts that tag on the content.
     */
    private void showNewTag() {
        TagsActivity.showNewTagPrompt(this, name -> {
            Tag tag = new Tag(name);
            if (!_tags.contains(tag)) {
                _tags.add(tag);
            }
        });
    }
}
