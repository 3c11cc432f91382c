package com.amazonaws;

/**
 * Stand-in for the AWS SDK for Android's AmazonServiceException (com.amazonaws:aws-android-sdk-core):
 * a request the stand-in services in stubs/ refuse, with the service's error code.
 */
public class AmazonServiceException extends RuntimeException {

    public AmazonServiceException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
