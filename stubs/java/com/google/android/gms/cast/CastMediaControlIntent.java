package com.google.android.gms.cast;

/**
 * Stand-in for the Cast SDK's CastMediaControlIntent (com.google.android.gms:play-services-cast):
 * the MediaRouter control category of the Cast devices that can run a given receiver application.
 */
public final class CastMediaControlIntent {

    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null || !applicationId.matches("[A-Za-z0-9]+")) {
            throw new IllegalArgumentException("Invalid application ID: " + applicationId);
        }
        return CATEGORY_CAST + "/" + applicationId.toUpperCase(java.util.Locale.ROOT);
    }
}
