package com.jalrafen.audiobible.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the study material pages. The argument ARGS_CONTENT_FILE is the file to show. A ".list"
 * file is JSON: {"type": "text_list" | "image_grid", "items": [{"title": ..., "file": ...}]}, each
 * file relative to the list's folder.
 */
public abstract class RelatedMaterialFragment extends Fragment
{
    public static final String ARGS_CONTENT_FILE = "contentFile";

    private final Logger _logger = LoggerFactory.getLogger(getClass());

    /** One entry of a list file. */
    protected static class ListItem
    {
        public final String title;
        public final String file;

        ListItem(String title, String file)
        {
            this.title = title;
            this.file = file;
        }
    }

    protected String getContentFile()
    {
        Bundle args = getArguments();
        return args != null ? args.getString(ARGS_CONTENT_FILE) : null;
    }

    /** The entries of the list file; none when it cannot be read. */
    protected List<ListItem> readListItems()
    {
        try {
            return parseListFile();
        }
        catch (Exception e) {
            _logger.error("Failed to read '" + getContentFile() + "'.", e);
            return new ArrayList<>();
        }
    }

    private List<ListItem> parseListFile() throws IOException, JSONException
    {
        String listFile = getContentFile();
        String folder = new File(listFile).getParent();
        JSONArray items = new JSONObject(FileUtils.read(listFile)).optJSONArray("items");

        List<ListItem> result = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String file = item.getString("file");
                result.add(new ListItem(item.optString("title", file), folder != null ? FileUtils.combine(folder, file) : file));
            }
        }
        return result;
    }

    /** Opens an entry on top of this page in the study container. */
    protected void open(ListItem item)
    {
        if (getParentFragment() instanceof StudyOptionsContainerFragment) {
            ((StudyOptionsContainerFragment) getParentFragment()).push(item.file, item.title, true);
        }
    }
}
