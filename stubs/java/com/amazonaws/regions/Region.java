package com.amazonaws.regions;

/**
 * Stand-in for the AWS SDK for Android's Region (com.amazonaws:aws-android-sdk-core).
 */
public final class Region {

    private final Regions _region;

    private Region(Regions region) {
        _region = region;
    }

    public static Region getRegion(Regions region) {
        return new Region(region);
    }

    public String getName() {
        return _region.getName();
    }
}
