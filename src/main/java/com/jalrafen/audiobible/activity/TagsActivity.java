/*
 * Shows the tags that UserContentManager returns in a card list, with TagsAdapter turning each Tag
 * into a TagViewHolder row. Adding goes through showNewTagPrompt, and its callback saves a new Tag
 * in the manager and then reloads the adapter from the manager. A row's delete button hands the
 * tag and its position to removeWithUndo. A tap on the row starts PlaylistsActivity with the tag's
 * name.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

/**
 * Lists the user's tags. A tag can be added from the action bar or deleted with undo, and a tap
 * shows the reading plans that carry it.
 */
public class TagsActivity extends CardListActivity {
    private TagsAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the screen is already finishing after super.onCreate, the title, empty-list text and
        // adapter are never set up.
        if (isFinishing()) {
            return;
        }

        setTitle(R.string.tags_title);
        setDisplayHomeAsUpEnabled(true);
        setEmptyListText(getString(R.string.tags_empty_title), getString(R.string.tags_empty_message));

        _adapter = new TagsAdapter(this);
        // The adapter is filled from the manager's list as it stands when the screen is created.
        _adapter.setItems(Managers.get(UserContentManager.class).getTags());
        setAdapter(_adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tags, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is handled here; every other item, such as home, falls through to
        // the base class.
        if (item.getItemId() == R.id.action_add) {
            add();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void add() {
        showNewTagPrompt(this, name -> {
            UserContentManager manager = Managers.get(UserContentManager.class);
            // A duplicate name is dropped silently. Entering " Psalms " is trimmed to "Psalms",
            // and if getTag("Psalms") is non-null the dialog just closes with nothing added.
            if (manager.getTag(name) == null) {
                manager.setTag(new Tag(name));
                // The whole list is reloaded from the manager, so the new tag shows up wherever
                // the manager's list places it.
                _adapter.setItems(manager.getTags());
            }
        });
    }

    /**
     * Asks for a tag name and hands it on, trimmed, unless it is empty.
     */
    static void showNewTagPrompt(Context context, OnTagNameListener listener) {
        EditText editText = new EditText(context);
        // A single line, so Enter cannot put a line break into the tag name.
        editText.setSingleLine();

        new AlertDialog.Builder(context)
            .setTitle(R.string.new_tag)
            .setView(editText)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                String name = editText.getText().toString().trim();
                // Input of only spaces trims to "" and never reaches the listener.
                if (!TextUtils.isEmpty(name)) {
                    listener.onTagName(name);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    interface OnTagNameListener {
        void onTagName(String name);
    }

    /**
     * Takes the adapter position read at tap time together with the tag, so the undo can put the
     * row back where it was.
     */
    private void delete(Tag tag, int position) {
        // The tag stays until the snackbar goes away without undo.
        removeWithUndo(_adapter, tag, position, getString(R.string.tag_removed_message_format, tag.name),
                () -> Managers.get(UserContentManager.class).removeTag(tag));
    }

    private void show(Tag tag) {
        Intent intent = new Intent(this, PlaylistsActivity.class);
        // Only the tag's name is passed, under PlaylistsActivity.TAG, not the Tag object.
        intent.putExtra(PlaylistsActivity.TAG, tag.name);
        startActivity(intent);
    }

    /**
     * Not static, so its click handlers can call the activity's show and delete.
     */
    private class TagsAdapter extends AnimatedRecyclerViewAdapter<Tag, TagViewHolder> {
        private final LayoutInflater _inflater;

        TagsAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TagViewHolder holder = new TagViewHolder(_inflater.inflate(R.layout.list_item_tag, parent, false));
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time instead of being captured at bind, so a row
                // that shifted after another deletion still maps to its current item.
                int position = holder.getAdapterPosition();
                // NO_POSITION (-1) means the holder no longer stands for an item, for example
                // while its removal is animating. The tap is then ignored instead of calling
                // getItem(-1).
                if (position != RecyclerView.NO_POSITION) {
                    show(getItem(position));
                }
            });
            holder.deleteButton.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    delete(getItem(position), position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            holder.nameTextView.setText(getItem(position).name);
        }
    }

    private static class TagViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final View deleteButton;

        TagViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.tag_name_text_view);
            deleteButton = itemView.findViewById(R.id.tag_delete_button);
        }
    }
}
