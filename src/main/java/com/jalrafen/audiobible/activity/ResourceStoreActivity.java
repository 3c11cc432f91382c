/*
 * Reuses ResourceListActivity's list, receiver and tap handling, and changes only the title, the
 * categories button and which resources loadResources returns. Related mode needs both a Bible
 * position extra and showRelatedContentOnly set to true. Otherwise every resource is listed, and
 * the base class's filter extras are ignored.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * The resource store: every resource, or with showRelatedContentOnly those related to the given
 * Bible position, and a way to the categories.
 */
public class ResourceStoreActivity extends ResourceListActivity {

    public static final String BIBLE_POSITION = "biblePosition";
    public static final String SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate already calls reload, which runs the override below. The override reads
        // only intent extras, so it works before the rest of this method runs.
        super.onCreate(savedInstanceState);
        setGAScreenName("Resource Store");

        final BiblePosition position = getIntent().getParcelableExtra(BIBLE_POSITION);
        if (isRelatedContentOnly(position)) {
            // Replaces the title the base class set from its title extra.
            setTitle(getString(R.string.resource_store_related_title_format, position.toFormalName()));
        } else {
            setTitle(R.string.resource_store_title);
        }

        // The base class never changes this button's visibility; this screen makes it visible and
        // wires it.
        final View categoriesButton = findViewById(R.id.resource_list_categories_button);
        categoriesButton.setVisibility(View.VISIBLE);
        categoriesButton.setOnClickListener(v -> startActivity(new Intent(this, ResourceStoreCategoriesActivity.class)));
    }

    private boolean isRelatedContentOnly(BiblePosition position) {
        // A position alone is not enough; without the flag the full store is shown.
        return position != null && getIntent().getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false);
    }

    @Override
    protected ExternalResource[] loadResources(ResourceManager resourceManager) {
        final BiblePosition position = getIntent().getParcelableExtra(BIBLE_POSITION);
        if (isRelatedContentOnly(position)) {
            return resourceManager.getResourcesForPosition(position);
        }
        return resourceManager.getAllResources();
    }
}
