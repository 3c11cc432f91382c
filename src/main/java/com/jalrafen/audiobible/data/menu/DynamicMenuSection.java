/*
 * Builds a menu section from its JSON object: an optional title and the buttons in order.
 */
package com.jalrafen.audiobible.data.menu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of menu buttons.
 */
public class DynamicMenuSection {
    private final String _title;
    private final List<DynamicMenuAction> _buttons = new ArrayList<>();

    public DynamicMenuSection(JSONObject json) throws JSONException {
        // The title is null, not empty, when the key is missing.
        _title = json.optString("title", null);
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                // A button entry that is not an object throws, failing this section and the menu
                // built from it.
                _buttons.add(new DynamicMenuAction(buttons.getJSONObject(i)));
            }
        }
    }

    public String getTitle() {
        return _title;
    }

    public List<DynamicMenuAction> getButtons() {
        return _buttons;
    }
}
