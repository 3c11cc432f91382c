package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for Amazon Cognito's caching credentials provider (com.amazonaws:aws-android-sdk-core),
 * which gets credentials for an identity pool from Amazon's servers. This one only checks the pool
 * id ("region:guid") and names it to the stand-in services that use it.
 */
public class CognitoCachingCredentialsProvider {

    private final String _identityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        if (context == null || region == null) {
            throw new IllegalArgumentException("context and region are required");
        }
        if (identityPoolId == null || !identityPoolId.matches("[a-z]+-[a-z]+-\\d+:[0-9a-fA-F-]+")) {
            throw new IllegalArgumentException("Invalid identity pool id: " + identityPoolId);
        }
        _identityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return _identityPoolId;
    }
}
