/*
 * Gives the package-data entries of the app content list their own item type and leaves all
 * parsing to AppContentItem.
 */
package com.jalrafen.audiobible.login.AppContent;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * A package-data item of the app content list.
 */
public class PackageDataContentItem extends AppContentItem
{
    public PackageDataContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        super(json);
    }

    @Override
    public String getType()
    {
        // Fixed type string returned for every instance.
        return "application/fs.bible.package.data";
    }
}
