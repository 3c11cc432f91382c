package com.amazonaws.regions;

/**
 * Stand-in for the AWS SDK for Android's Regions (com.amazonaws:aws-android-sdk-core): the regions
 * the app names.
 */
public enum Regions {
    US_EAST_1("us-east-1"),
    US_WEST_2("us-west-2");

    private final String _name;

    Regions(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
