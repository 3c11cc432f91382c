package com.amazonaws.services.sns;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AWS SNS client (com.amazonaws:aws-android-sdk-sns), which calls Amazon's
 * servers. This one is the service itself, in memory for the process: platform endpoints and
 * subscriptions, with ARNs made from the requests as SNS makes them. Creating an endpoint for the
 * same application and token, a topic of the same name, or a subscription of the same endpoint to
 * the same topic gives back the same ARN. The account in topic ARNs is made from the credentials'
 * identity pool; endpoints take the account of their platform application. Unsubscribing from a
 * subscription this process doesn't hold (one from an earlier run) succeeds, as nothing is left.
 */
public class AmazonSNSClient {

    private static final String ARN_PREFIX = "arn:aws:sns:";

    private static final Map<String, String> ENDPOINTS = new HashMap<>();
    private static final Map<String, String> SUBSCRIPTIONS = new HashMap<>();

    private final String _account;
    private String _region = "us-east-1";

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
        long hash = credentialsProvider.getIdentityPoolId().hashCode() & 0xffffffffL;
        _account = String.format("%012d", hash * 97 % 1000000000000L);
    }

    public void setRegion(Region region) {
        _region = region.getName();
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String applicationArn = request.getPlatformApplicationArn();
        String[] parts = applicationArn != null ? applicationArn.split(":", 6) : new String[0];
        if (parts.length != 6 || !applicationArn.startsWith(ARN_PREFIX) || !parts[5].matches("app/[^/]+/[^/]+")) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: PlatformApplicationArn");
        }
        if (!parts[3].equals(_region)) {
            throw new AmazonServiceException("InvalidParameter", "PlatformApplicationArn is in " + parts[3] + ", not in " + _region);
        }
        if (request.getToken() == null || request.getToken().isEmpty()) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: Token");
        }

        synchronized (ENDPOINTS) {
            String key = applicationArn + "\n" + request.getToken();
            String endpointArn = ENDPOINTS.get(key);
            if (endpointArn == null) {
                endpointArn = ARN_PREFIX + parts[3] + ":" + parts[4] + ":endpoint/"
                        + parts[5].substring("app/".length()) + "/" + UUID.randomUUID();
                ENDPOINTS.put(key, endpointArn);
            }
            return new CreatePlatformEndpointResult().withEndpointArn(endpointArn);
        }
    }

    public CreateTopicResult createTopic(CreateTopicRequest request) {
        String name = request.getName();
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,256}")) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: Topic Name");
        }

        return new CreateTopicResult().withTopicArn(ARN_PREFIX + _region + ":" + _account + ":" + name);
    }

    public SubscribeResult subscribe(SubscribeRequest request) {
        String topicArn = request.getTopicArn();
        if (topicArn == null || !topicArn.startsWith(ARN_PREFIX) || topicArn.split(":").length != 6) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: TopicArn");
        }
        if (!"application".equals(request.getProtocol())) {
            throw new AmazonServiceException("InvalidParameter", "Unsupported protocol: " + request.getProtocol());
        }
        String endpoint = request.getEndpoint();
        if (endpoint == null || !endpoint.startsWith(ARN_PREFIX) || !endpoint.contains(":endpoint/")) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: Endpoint");
        }

        synchronized (SUBSCRIPTIONS) {
            for (Map.Entry<String, String> subscription : SUBSCRIPTIONS.entrySet()) {
                if (subscription.getValue().equals(topicArn + "\n" + endpoint)) {
                    return new SubscribeResult().withSubscriptionArn(subscription.getKey());
                }
            }
            String subscriptionArn = topicArn + ":" + UUID.randomUUID();
            SUBSCRIPTIONS.put(subscriptionArn, topicArn + "\n" + endpoint);
            return new SubscribeResult().withSubscriptionArn(subscriptionArn);
        }
    }

    public void unsubscribe(String subscriptionArn) {
        if (subscriptionArn == null || !subscriptionArn.startsWith(ARN_PREFIX) || subscriptionArn.split(":").length != 7) {
            throw new AmazonServiceException("InvalidParameter", "Invalid parameter: SubscriptionArn");
        }

        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(subscriptionArn);
        }
    }
}
