package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContent;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A card list of one kind of user content that the user can sort (by position, newest or oldest
 * first) and filter by tags from the action bar. The subclass fills its adapter in the onSortBy*
 * methods and narrows it in onFilterByTags; the list is first sorted once the subclass has set
 * its adapter.
 */
public abstract class UserContentCardListActivity extends CardListActivity {
    protected static final int SORT_OPTION_POSITION = 0;
    protected static final int SORT_OPTION_NEWEST = 1;
    protected static final int SORT_OPTION_OLDEST = 2;

    private int _sortOption = SORT_OPTION_POSITION;
    private Tag[] _tags;
    private boolean[] _selectedTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!isFinishing() && getAdapter() != null) {
            needsSort();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            showSortOptions();
        }
        else if (id == R.id.action_filter) {
            showFilterOptions();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Reloads the adapter in the chosen order.
     */
    protected void needsSort() {
        switch (_sortOption) {
            case SORT_OPTION_NEWEST:
                onSortByNewestFirst();
                break;
            case SORT_OPTION_OLDEST:
                onSortByOldestFirst();
                break;
            default:
                onSortByPosition();
                break;
        }
    }

    /**
     * Narrows the adapter's items to the selected tags.
     */
    protected void needsFilter() {
        ArrayList<Tag> tags = new ArrayList<>();
        if (_tags != null) {
            for (int i = 0; i < _tags.length; i++) {
                if (_selectedTags[i]) {
                    tags.add(_tags[i]);
                }
            }
        }

        onFilterByTags(tags);
    }

    protected abstract void onFilterByTags(List<Tag> tagList);

    /**
     * Narrows the adapter's items to those that carry any one of the tags; an empty tag list
     * leaves them as they are.
     */
    protected <T extends UserContent> void filterByTags(AnimatedRecyclerViewAdapter<T, ?> adapter, List<Tag> tagList) {
        if (tagList.size() > 0) {
            ArrayList<T> items = new ArrayList<>();
            UserContentManager manager = Managers.get(UserContentManager.class);

            for (T item : adapter.getItems()) {
                List<Tag> tags = manager.getUserContentTags(item);
                for (Tag tag : tagList) {
                    if (tags.contains(tag)) {
                        items.add(item);
                        break;
                    }
                }
            }

            adapter.setItems(items);
        }
    }

    protected abstract void onSortByPosition();

    protected abstract void onSortByNewestFirst();

    protected abstract void onSortByOldestFirst();

    /**
     * Opens the reader at the item's verse.
     */
    protected void jump(BiblePosition position) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("newPosition");
        intent.putExtra("positionStart", position);
        startActivity(intent);
    }

    private void showSortOptions() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.sort)
            .setSingleChoiceItems(getResources().getStringArray(R.array.sort_options_user_content), _sortOption, (dialog, which) -> {
                // The order of R.array.sort_options_user_content matches the SORT_OPTION values.
                _sortOption = which;
                needsSort();
                dialog.dismiss();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showFilterOptions() {
        if (_tags == null) {
            List<Tag> tags = Managers.get(UserContentManager.class).getTags();
            _tags = tags.toArray(new Tag[0]);
            _selectedTags = new boolean[_tags.length];
        }

        String[] names = new String[_tags.length];
        for (int i = 0; i < _tags.length; i++) {
            names[i] = _tags[i].name;
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.tag_prompt_title)
            .setMultiChoiceItems(names, _selectedTags, (dialog, which, isChecked) -> _selectedTags[which] = isChecked)
            .setPositiveButton(R.string.done, (dialog, which) -> needsFilter())
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
}
