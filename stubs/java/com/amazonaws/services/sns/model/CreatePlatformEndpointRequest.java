/*
 * Holds only the application ARN and token, without the SDK request's custom user data and
 * attributes.
 */
package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS request model (com.amazonaws:aws-android-sdk-sns).
 */
public class CreatePlatformEndpointRequest {
    private String _platformApplicationArn;
    private String _token;

    public void setPlatformApplicationArn(String platformApplicationArn) {
        _platformApplicationArn = platformApplicationArn;
    }

    public String getPlatformApplicationArn() {
        return _platformApplicationArn;
    }

    public void setToken(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
