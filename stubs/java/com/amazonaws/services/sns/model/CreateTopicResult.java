package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS result model (com.amazonaws:aws-android-sdk-sns).
 */
public class CreateTopicResult {
    private String _topicArn;

    public String getTopicArn() {
        return _topicArn;
    }

    public CreateTopicResult withTopicArn(String topicArn) {
        _topicArn = topicArn;
        return this;
    }
}
