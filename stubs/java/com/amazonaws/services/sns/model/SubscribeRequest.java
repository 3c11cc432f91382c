/*
 * Unlike the SDK's request, it has no setters and no no-argument constructor.
 */
package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS request model (com.amazonaws:aws-android-sdk-sns).
 */
public class SubscribeRequest {
    private final String _topicArn;
    private final String _protocol;
    private final String _endpoint;

    public SubscribeRequest(String topicArn, String protocol, String endpoint) {
        _topicArn = topicArn;
        _protocol = protocol;
        _endpoint = endpoint;
    }

    public String getTopicArn() {
        return _topicArn;
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getEndpoint() {
        return _endpoint;
    }
}
