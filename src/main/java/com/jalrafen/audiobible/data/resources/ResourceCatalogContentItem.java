package com.jalrafen.audiobible.data.resources;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * The resource store's catalog as an item of the app content list; its url is the catalog file.
 */
public class ResourceCatalogContentItem extends AppContentItem {

    public static final String CONTENT_TYPE = "application/fs.resources.catalog";

    public ResourceCatalogContentItem(JSONObject json) throws InvalidAppContentItemException {
        super(json);
    }

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }
}
