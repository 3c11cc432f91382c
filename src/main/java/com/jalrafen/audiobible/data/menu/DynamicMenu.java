/*
 * Parses a menu JSON into final fields. Each field is read from the JSON or, when its key is
 * absent, taken from the base menu or a default. Parsing fails as a whole with a JSONException on
 * a null string, malformed JSON, a bad colour, or a banner or button entry that is not an object.
 * Fields taken from the base refer to the base's own array and lists, not to copies.
 */
package com.jalrafen.audiobible.data.menu;

import android.graphics.Color;

import com.jalrafen.audiobible.data.settings.UserSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The organization's home menu, read from its JSON: layout, colours, banners and button sections,
 * and the Bible it recommends per app language. A menu built over a base menu takes each part that
 * its own JSON leaves out from the base.
 */
public class DynamicMenu {

    public enum LayoutStyle {
        DEFAULT, LARGE, WIDE
    }

    private final LayoutStyle _layoutStyle;
    private final int[] _colors;
    private final boolean _backgroundLight;
    /**
     * Maps a language tag, a language code or "default" to a Bible id; null when neither this menu
     * nor its base has one.
     */
    private final JSONObject _recommendedBibles;
    private final List<DynamicMenuAction> _banners;
    private final List<DynamicMenuSection> _sections;

    public DynamicMenu(String json) throws JSONException {
        this(json, null);
    }

    public DynamicMenu(String json, DynamicMenu base) throws JSONException {
        // A null string fails the same way as malformed JSON, with a JSONException.
        if (json == null) {
            throw new JSONException("No menu");
        }
        JSONObject root = new JSONObject(json);

        if (root.has("layout")) {
            // Unrecognised layout names become DEFAULT rather than failing.
            _layoutStyle = parseLayoutStyle(root.getString("layout"));
        } else {
            _layoutStyle = base != null ? base._layoutStyle : LayoutStyle.DEFAULT;
        }

        JSONArray colors = root.optJSONArray("colors");
        if (colors != null) {
            _colors = new int[colors.length()];
            for (int i = 0; i < colors.length(); i++) {
                try {
                    _colors[i] = Color.parseColor(colors.getString(i));
                } catch (IllegalArgumentException e) {
                    // A single unparseable colour string rejects the whole menu.
                    throw new JSONException("Invalid colour " + colors.getString(i));
                }
            }
        } else {
            _colors = base != null ? base._colors : new int[0];
        }

        if (root.has("backgroundLight")) {
            _backgroundLight = root.getBoolean("backgroundLight");
        } else {
            // Without the key in either menu, the background counts as dark (false).
            _backgroundLight = base != null && base._backgroundLight;
        }

        JSONObject recommended = root.optJSONObject("recommendedBibles");
        _recommendedBibles = recommended != null ? recommended : base != null ? base._recommendedBibles : null;

        JSONArray banners = root.optJSONArray("banners");
        if (banners != null) {
            _banners = new ArrayList<>();
            for (int i = 0; i < banners.length(); i++) {
                _banners.add(new DynamicMenuAction(banners.getJSONObject(i)));
            }
        } else {
            // An absent "banners" key inherits the base's banners, while an empty array gives no
            // banners even over a base.
            _banners = base != null ? base._banners : new ArrayList<>();
        }

        JSONArray sections = root.optJSONArray("sections");
        if (sections != null) {
            _sections = new ArrayList<>();
            for (int i = 0; i < sections.length(); i++) {
                _sections.add(new DynamicMenuSection(sections.getJSONObject(i)));
            }
        } else {
            _sections = base != null ? base._sections : new ArrayList<>();
        }
    }

    private static LayoutStyle parseLayoutStyle(String value) {
        for (LayoutStyle style : LayoutStyle.values()) {
            // Matches ignoring case, so "wide" and "WIDE" both give WIDE.
            if (style.name().equalsIgnoreCase(value)) {
                return style;
            }
        }
        return LayoutStyle.DEFAULT;
    }

    public LayoutStyle getLayoutStyle() {
        return _layoutStyle;
    }

    /** The menu's colours (ARGB), which screens blur into their background. */
    public int[] getColors() {
        return _colors;
    }

    public boolean isBackgroundLight() {
        return _backgroundLight;
    }

    public List<DynamicMenuAction> getBanners() {
        return _banners;
    }

    public List<DynamicMenuSection> getSections() {
        return _sections;
    }

    /**
     * The Bible recommended for the app language: the full language tag, then the language, then
     * "default"; null when the menu recommends none.
     */
    public String getRecommendedBibleId() {
        if (_recommendedBibles == null) {
            return null;
        }
        Locale locale = UserSettings.getPreferredLocale();
        // For a preferred locale of pt-BR, the keys tried are "pt-BR", then "pt", then "default";
        // the first non-empty value wins.
        for (String key : new String[] { locale.toLanguageTag(), locale.getLanguage(), "default" }) {
            // A missing key gives null and an empty value is skipped; both fall through to the
            // next key.
            String id = _recommendedBibles.optString(key, null);
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return null;
    }
}
