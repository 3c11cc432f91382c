package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS result model (com.amazonaws:aws-android-sdk-sns).
 */
public class CreatePlatformEndpointResult {
    private String _endpointArn;

    public String getEndpointArn() {
        return _endpointArn;
    }

    public CreatePlatformEndpointResult withEndpointArn(String endpointArn) {
        _endpointArn = endpointArn;
        return this;
    }
}
