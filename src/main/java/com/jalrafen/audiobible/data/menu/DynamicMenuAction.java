package com.jalrafen.audiobible.data.menu;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One button or banner of the dynamic menu: what it shows, the action it runs and the gates in
 * front of it. Built from a menu JSON object or from a push notification's data map; both use
 * the same keys.
 */
public class DynamicMenuAction {
    private final Map<String, String> _fields;

    public DynamicMenuAction(HashMap<String, String> fields) {
        _fields = new HashMap<>(fields);
    }

    public DynamicMenuAction(JSONObject json) {
        _fields = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!json.isNull(key)) {
                _fields.put(key, json.opt(key).toString());
            }
        }
    }

    /**
     * A copy whose value is the given URL and which needs no further URL exchange. Variant values
     * that were the original value follow it.
     */
    public DynamicMenuAction(DynamicMenuAction source, String exchangedValue) {
        _fields = new HashMap<>(source._fields);
        String original = source.getValue();
        _fields.put("value", exchangedValue);
        _fields.remove("urlExchangeType");
        for (String key : new String[] { "authSuccessValue", "authFailValue" }) {
            String variant = _fields.get(key);
            if (variant != null && variant.equals(original)) {
                _fields.put(key, exchangedValue);
            }
        }
    }

    private String get(String key) {
        String value = _fields.get(key);
        return value == null || value.isEmpty() ? null : value;
    }

    private boolean getFlag(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim()) || value.trim().equals("1");
    }

    public String getAction() {
        return get("action");
    }

    public String getValue() {
        return get("value");
    }

    public String getTitle() {
        String title = get("title");
        return title != null ? title : "";
    }

    public String getDescription() {
        return get("description");
    }

    public String getStyle() {
        String style = get("style");
        return style != null ? style : "";
    }

    public String getImageURL() {
        return get("image");
    }

    public String getImageDarkURL() {
        String dark = get("imageDark");
        return dark != null ? dark : getImageURL();
    }

    public boolean getEnabled() {
        return getFlag("enabled", true);
    }

    public boolean getCompact() {
        return getFlag("compact", false);
    }

    public boolean getUseReadability() {
        return getFlag("useReadability", false);
    }

    public boolean isAnimate() {
        return getFlag("animate", false);
    }

    public boolean isAnimateRepeat() {
        return getFlag("animateRepeat", false);
    }

    public boolean isRequiresLogin() {
        return getFlag("requiresLogin", false);
    }

    public String getRequiredSku() {
        return get("requiredSku");
    }

    public boolean isPurchaseRequired() {
        return getRequiredSku() != null;
    }

    public String getUrlExchangeType() {
        return get("urlExchangeType");
    }

    public boolean isUrlExchangeRequired() {
        return getUrlExchangeType() != null;
    }

    /** Runs when the required SKU is owned; the plain action unless the menu names another. */
    public String getAuthSuccessAction() {
        String action = get("authSuccessAction");
        return action != null ? action : getAction();
    }

    public String getAuthSuccessValue() {
        String value = get("authSuccessValue");
        return value != null ? value : getValue();
    }

    /** Runs when the required SKU is not owned; nothing unless the menu names an action. */
    public String getAuthFailAction() {
        return get("authFailAction");
    }

    public String getAuthFailValue() {
        return get("authFailValue");
    }

    public String getFallback() {
        return get("fallback");
    }

    public String getTackerTag() {
        return get("tracker-tag");
    }

    public String getHideIfOwnedSku() {
        return get("hideIfOwnedSku");
    }

    /** The playlist section to open; -1 opens today's entry. */
    public int getJumpToSection() {
        String value = get("jumpToSection");
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the first section
            }
        }
        return 0;
    }

    public String getPlaceHolderURL() {
        return get("placeHolderURL");
    }

    public String getPlaceHolderImageURL() {
        return get("placeHolderImageURL");
    }
}
