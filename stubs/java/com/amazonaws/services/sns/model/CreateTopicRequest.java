package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS request model (com.amazonaws:aws-android-sdk-sns).
 */
public class CreateTopicRequest {
    private String _name;

    public CreateTopicRequest withName(String name) {
        _name = name;
        return this;
    }

    public String getName() {
        return _name;
    }
}
