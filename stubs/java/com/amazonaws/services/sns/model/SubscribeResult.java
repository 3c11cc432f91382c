package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS result model (com.amazonaws:aws-android-sdk-sns).
 */
public class SubscribeResult {
    private String _subscriptionArn;

    public String getSubscriptionArn() {
        return _subscriptionArn;
    }

    public SubscribeResult withSubscriptionArn(String subscriptionArn) {
        _subscriptionArn = subscriptionArn;
        return this;
    }
}
