package com.jalrafen.audiobible.data.parser;

/**
 * The kinds of feed the app reads. A category feed lists other feeds; its entries open feeds of
 * its category item type.
 */
public enum FeedType {
    UNKNOWN,
    STORE,
    NEWS,
    NEWS_CATEGORY,
    MEDIA_AUDIO,
    MEDIA_AUDIO_CATEGORY,
    MEDIA_VIDEO,
    MEDIA_VIDEO_CATEGORY,
    SCHEDULE,
    SCHEDULE_CATEGORY,
    SUB_CATEGORIES;

    public boolean isCategoryType() {
        switch (this) {
            case NEWS_CATEGORY:
            case MEDIA_AUDIO_CATEGORY:
            case MEDIA_VIDEO_CATEGORY:
            case SCHEDULE_CATEGORY:
            case SUB_CATEGORIES:
                return true;
            default:
                return false;
        }
    }

    public boolean isScheduleType() {
        return this == SCHEDULE;
    }

    /** The type of the feeds that the entries of a category feed of this type open. */
    public FeedType getCategoryItemType() {
        switch (this) {
            case NEWS_CATEGORY:
                return NEWS;
            case MEDIA_AUDIO_CATEGORY:
                return MEDIA_AUDIO;
            case MEDIA_VIDEO_CATEGORY:
                return MEDIA_VIDEO;
            case SCHEDULE_CATEGORY:
                return SCHEDULE;
            default:
                return this;
        }
    }

    /**
     * The type that a feed or a menu's feed action (less its "feed-" prefix) names: "news",
     * "audio-category", "subcategories"..., or "store".
     */
    public static FeedType fromName(String name) {
        if (name != null) {
            switch (name.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "store": return STORE;
                case "news": return NEWS;
                case "news-category": return NEWS_CATEGORY;
                case "audio": return MEDIA_AUDIO;
                case "audio-category": return MEDIA_AUDIO_CATEGORY;
                case "video": return MEDIA_VIDEO;
                case "video-category": return MEDIA_VIDEO_CATEGORY;
                case "schedule": return SCHEDULE;
                case "schedule-category": return SCHEDULE_CATEGORY;
                case "subcategories": return SUB_CATEGORIES;
                default: break;
            }
        }
        return UNKNOWN;
    }
}
