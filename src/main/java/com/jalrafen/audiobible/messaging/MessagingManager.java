/*
 * Manages push messaging by lazily creating a message provider named in app settings, registering
 * its device token as an AWS SNS platform endpoint, and subscribing or unsubscribing that endpoint
 * to SNS topics kept in the inherited MessageTopics model. The endpoint ARN and the last seen
 * token are stored in the helper's SharedPreferences, so they carry over between runs. initialize
 * must come first: it obtains the provider, which sets the availability flag every other path
 * checks, creates the endpoint and listens for foreground, background and language broadcasts.
 * postInitialize then forces a topic refresh, and each topics update lets localMessagingSync
 * auto-subscribe default topics matching the current locale.
 */
package com.jalrafen.audiobible.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessagingManager extends MessagingManagerHelper implements IManager
{
    public static MessagingManager manager()
    {
        // Returns the instance held by the Managers registry rather than constructing one.
        return Managers.get(MessagingManager.class);
    }

    private MessagingManagerHelper.MessagingManagerEventSync _messageSync;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Tri-state cache: null means the platform has not been probed yet. False is also written when
     * provider creation throws, which stops getMessagingProvider from trying again.
     */
    private Boolean _bMessagingSupportedByPlatform = null;
    private boolean _bInitialized;
    /**
     * Only getMessagingProvider sets this, so it reads false until that method has built a
     * provider.
     */
    private boolean _bProviderAvailable;
    private FSMessageProvider _messageProvider;

    public boolean isProviderAvailable()
    {
        // Logs on every call that finds no provider, so frequent callers repeat the warning.
        if(!_bProviderAvailable)
        {
            getLogger().warn("Messaging provider not available.");
        }

        return _bProviderAvailable;
    }

    @Override
    public void initialize()
    {
        // If no provider can be obtained (unsupported platform, or an empty provider class
        // setting), nothing is registered and _bInitialized stays false. A later call then tries
        // again.
        if(!isInitialized() && getMessagingProvider() != null)
        {
            addEventSync(new MessagingManager.localMessagingSync());

            // Runs after getMessagingProvider in the condition above, so isProviderAvailable
            // inside createSNSEndpoint already sees the flag set.
            createSNSEndpoint(false);
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(BibleApplication.getContext());

            // One receiver is registered under three separate filters. The single
            // unregisterReceiver call in shutdown removes all of them.
            lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
            lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
            lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("app_language_changed"));
            
            _bInitialized = true;
            getLogger().info("Message manager initialized.");
        }
    }
    
    public ArrayList<MessageTopics.Topic> getMessageTopics()
    {
        // Hands out a new list, so callers can add or remove entries without changing the topics
        // manager's own list; the Topic objects themselves are shared.
        return new ArrayList<>(super.getMessageTopicsManager().getTopics());
    }

    @Override
    public boolean isInitialized()
    {
        return _bInitialized;
    }

    @Override
    public void postInitialize()
    {
        // Forced, so it skips both the two-minute throttle and the version comparison in
        // checkForNewTopics.
        checkForNewTopics(true);
    }

    @Override
    public void doUpdate()
    {

    }

    @Override
    public void shutdown()
    {
        // The null check lets shutdown run before initialize, or twice, without unregistering a
        // receiver that is not registered.
        if(_localBroadcastReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(BibleApplication.getContext());
            lbm.unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }

        if(isProviderAvailable())
        {
            // The provider object is kept after shutdown. A later initialize reuses it through
            // getMessagingProvider without calling its initialize again.
            getMessagingProvider().shutdown();
        }

        // Cleared so that a later initialize call can run its setup again.
        _bInitialized = false;
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only the three actions registered in initialize reach this receiver.
            switch(action)
            {
                case "app_language_changed":
                    intent.getStringExtra("new_app_language");

                    if(isProviderAvailable())
                    {
                        // Forced so the topic list is fetched again right away for the new
                        // language. A successful load notifies topic listeners, and
                        // localMessagingSync then re-checks default subscriptions against the
                        // locale.
                        checkForNewTopics(true);
                    }

                    break;

                case "enteredBackground":
                    if(isProviderAvailable())
                    {
                        getMessagingProvider().applicationEnteredBackground();
                    }

                    break;

                case "enteredForeground":
                    if(isProviderAvailable())
                    {
                        getMessagingProvider().applicationEnteredForeground();
                        // Unforced, so repeated foreground switches trigger at most one topic
                        // check every two minutes.
                        MessagingManager.this.checkForNewTopics(false);
                    }

                    break;
            }
        }
    }

    private FSMessageProvider getMessagingProvider()
    {
        // The provider is built on first use and only when the platform probe passes. With an
        // empty or missing class setting it stays null, and each call reads the setting again.
        if(_messageProvider == null && platformSupportsMessaging())
        {
            try
            {
                String messageProviderClass = AppSettings.getString("messaging_provider_class");
                if(messageProviderClass != null && messageProviderClass.length() > 0)
                {
                    _messageProvider = FSMessageProvider.createProvider(messageProviderClass);
                    _bProviderAvailable = true;
                    // The event sync is attached before initialize so that callbacks raised while
                    // the provider starts can reach ProviderEvents.
                    _messageProvider.setEventSync(new ProviderEvents());
                    _messageProvider.initialize(BibleApplication.getContext());
                }
            }
            catch(Exception ex)
            {
                getLogger().error("getResourceProvider(): " + ex.getLocalizedMessage());
                _bMessagingSupportedByPlatform = false;
            }
        }

        return _messageProvider;
    }

    /**
     * Receives provider callbacks; only a token refresh leads to further work here.
     */
    private class ProviderEvents extends FSMessageProvider.MessageProviderEvents
    {
        @Override
        public void onProviderInitialized(FSMessageProvider provider)
        {
            MessagingManager.this.getLogger().info("provider initialized");
        }

        @Override
        public void onProviderDeviceTokenRefreshed(FSMessageProvider provider, String refreshToken, boolean bTokenChanged)
        {
            MessagingManager.this.getLogger().info("provider token refresh: " + refreshToken);
            // The old ARN is read before createSNSEndpoint can overwrite it, so the server
            // receives both values. When no new endpoint is created, old and new are the same
            // string.
            String oldSNSArn = MessagingManager.this.getSNSEndpointARN();

            createSNSEndpoint(bTokenChanged);

            String newSNSArn = MessagingManager.this.getSNSEndpointARN();
            LoginManager.manager().updateRemoteMessagingEndpoint(refreshToken, newSNSArn, oldSNSArn, new ManagerHelper.Callback()
            {
                @Override
                public void onSuccess()
                {
                    MessagingManager.this.getLogger().info("Server updated with token.");
                }

                @Override
                public void onError(int nErrorCode, String message)
                {
                    MessagingManager.this.getLogger().error("Error updating server with token: " + message);
                }
            });

        }

        @Override
        public void onProviderError(FSMessageProvider provider, String message)
        {
            MessagingManager.this.getLogger().info("provider error: " + message);
        }

        @Override
        public void onProviderMessageReceived(FSMessageProvider provider, Map<String, String> data)
        {

        }
    }

    // region AWS SimpleNotificationService stuff

    AmazonSNSClient _snsClient = null;

    /**
     * Probes once and caches the result. Google Play services are checked first, and the ADM class
     * is looked for only when they are unavailable.
     */
    private boolean platformSupportsMessaging()
    {
        if(_bMessagingSupportedByPlatform == null)
        {
            boolean g = false, a = false;
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BibleApplication.getContext());

            g = (result == ConnectionResult.SUCCESS);

            if(g)
            {
                getLogger().info("Firebase messaging supported.");
            }
            else
            {
                getLogger().info("Firebase messaging not available, checking for ADM support.");
                try
                {
                    // Used only to test whether the class can be loaded; the class object is
                    // discarded.
                    Class.forName("com.amazon.device.messaging.ADM");
                    a = true;
                    getLogger().info("ADM messaging supported.");
                }
                catch (ClassNotFoundException cnfe)
                {
                    // expected if not amazon device
                }
            }

            _bMessagingSupportedByPlatform = g || a;

            if(!_bMessagingSupportedByPlatform)
            {
                getLogger().error("No messaging support for this platform.");
            }
        }

        return _bMessagingSupportedByPlatform;
    }

    /**
     * Synchronized lazy creation. If construction throws, null is returned and the next call tries
     * again. The SNS callers in this class wrap their calls in catch blocks, so a null client ends
     * up as a logged error.
     */
    private synchronized AmazonSNSClient getSNSClient()
    {
        if(_snsClient == null)
        {
            try
            {
                String identityPoolId = BibleApplication.getContext().getString(R.string.sns_identity_pool_id);

                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(BibleApplication.getContext(), identityPoolId, Regions.US_EAST_1);
                _snsClient = new AmazonSNSClient(credentialsProvider);
                // Cognito credentials come from the identity pool in US_EAST_1, while SNS requests
                // from this client go to US_WEST_2.
                _snsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
            }
            catch(Exception ex)
            {
                getLogger().error("getSNSClient", ex);
            }

        }

        return _snsClient;
    }

    /**
     * Creates an endpoint only when no ARN is stored or the token changed. For example, with an
     * ARN stored, an unchanged token and bTokenChanged false, no request is sent. On a first run
     * with a token, the endpoint is created and its ARN saved.
     */
    private synchronized void createSNSEndpoint(boolean bTokenChanged)
    {
        getLogger().info("createSNSEndpoint called");

        if(!isProviderAvailable())
        {
            return;
        }

        String token = getMessagingProvider().getToken();
        if(token == null)
        {
            getLogger().info("createSNSEndpoint : token not available");
        }

        String prevToken = getSetting(SNS_DEVICE_TOKEN_KEY, null);

        // The comparison ignores case. Any different non-null token forces a new endpoint even
        // when the caller passed false.
        if(token != null && !token.equalsIgnoreCase(prevToken))
        {
            bTokenChanged = true;
            // The token is saved before the endpoint request. If that request fails, a later call
            // with the same token retries only when no endpoint ARN is stored yet.
            putSetting(SNS_DEVICE_TOKEN_KEY, token);
        }

        String endpointArn = getSetting(SNS_ENDPOINT_ARN_KEY, null);

        if(endpointArn == null || bTokenChanged)
        {
            if(token != null && !token.isEmpty())
            {
                try
                {
                    CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
                    platformEndpointRequest.setToken(token);
                    platformEndpointRequest.setPlatformApplicationArn(BibleApplication.getContext().getString(R.string.sns_application_arn));

                    CreatePlatformEndpointResult endpointResult = getSNSClient().createPlatformEndpoint(platformEndpointRequest);
                    endpointArn = endpointResult.getEndpointArn();

                    // An empty or null ARN is not saved, so any previously stored ARN stays in
                    // place.
                    if(endpointArn != null && !endpointArn.isEmpty())
                    {
                        putSetting(SNS_ENDPOINT_ARN_KEY, endpointArn);
                        getLogger().info("SNS endpoint ARN: " + endpointArn);
                    }
                }
                catch(Exception ex)
                {
                    getLogger().error("createSNSEndpoint", ex);
                }
            }
            else
            {
                getLogger().error("unable to create endpoint arn because there isn't a client token (id).");
            }
        }

        isSNSEndpointCreated();
    }

    private boolean isSNSEndpointCreated()
    {
        return getSNSEndpointARN() != null && !getSNSEndpointARN().isEmpty();
    }

    public String getSNSEndpointARN()
    {
        // Null until a createPlatformEndpoint call has returned a non-empty ARN.
        return getSetting(SNS_ENDPOINT_ARN_KEY, null);
    }

    public String getDeviceToken()
    {
        // May trigger lazy provider creation as a side effect.
        FSMessageProvider provider = getMessagingProvider();
        return provider != null ? provider.getToken() : null;
    }
    public void subscribeToTopicByNameAsync(final String topicName)
    {
        // Hands the blocking SNS work to the helper's doWork.
        doWork(() -> subscribeToTopicByName(topicName), "subscribeToTopicByNameAsync", true);
    }

    /**
     * Resolves a topic name to an ARN, creating the SNS topic and a local entry when none is
     * known, then subscribes. addTopic must run before subscribeToTopic, because that method looks
     * the topic up by ARN and ignores unknown ones.
     */
    public void subscribeToTopicByName(String topicName)
    {
        getLogger().info("Subscribing to topic by name: " + topicName);
        String topicArn = null;

        try
        {
            MessageTopics.Topic topicInfo = getMessageTopicsManager().getTopicByName(topicName);
            if(topicInfo != null)
            {
                topicArn = topicInfo.getTopicARN();
            }

            if(topicArn == null || topicArn.isEmpty())
            {
                CreateTopicRequest createTopicRequest = new CreateTopicRequest().withName(topicName);
                CreateTopicResult topic = getSNSClient().createTopic(createTopicRequest);
                topicArn = topic.getTopicArn();

                getLogger().info("Topic " + topicName + " mapped to ARN: " + topicArn);

                if(topicInfo == null)
                {
                    // An existing entry that lacks an ARN is reused; a new entry is made only when
                    // the name is unknown.
                    topicInfo = getMessageTopicsManager().createTopic();
                }

                topicInfo.setTopicName(topicName);
                topicInfo.setTopicARN(topicArn);
                getMessageTopicsManager().addTopic(topicInfo);
            }

            subscribeToTopic(topicArn);
        }
        catch(Exception ex)
        {
            getLogger().error("subscribeToTopicByName", ex);
        }
    }

    public void subscribeToTopicAsync(final String topicArn)
    {
        doWork(() -> subscribeToTopic(topicArn), "subscribeToTopicAsync", true);
    }

    public void subscribeToTopic(String topicArn)
    {
        // A null ARN is ignored without logging.
        if(topicArn != null)
        {
            getLogger().info("Subscribing to topic: " + topicArn);
            MessageTopics.Topic topicInfo = getMessageTopicsManager().getTopicByARN(topicArn);

            if(topicInfo != null)
            {
                try
                {
                    // Subscribes the stored platform endpoint through the "application" protocol,
                    // so this requires createSNSEndpoint to have saved an ARN.
                    SubscribeRequest subscribeRequest = new SubscribeRequest(topicArn, "application", getSNSEndpointARN());
                    SubscribeResult result = getSNSClient().subscribe(subscribeRequest);
                    String subscriptionId = result.getSubscriptionArn();
                    getLogger().info("Subscribed to topic: " + subscriptionId);

                    // The subscription ARN is saved before listeners are notified, so listeners
                    // see the topic as subscribed.
                    topicInfo.setSubscriptionARN(subscriptionId);
                    getMessageTopicsManager().saveTopic(topicInfo);
                    getNotifier().notifyTopicSubscribed(topicArn);
                }
                catch(Exception ex)
                {
                    getLogger().error("subscribeToTopic", ex);
                }

            }
            else
            {
                getLogger().warn("Not able to subscribe to topic, topic not found: " + topicArn);
            }
        }
    }

    public void unsubscribeFromTopicAsync(final String topicArn)
    {
        doWork(() -> unsubscribeFromTopic(topicArn), "subsribeToTopicAsync", true);
    }

    public void unsubscribeFromTopic(String topicArn)
    {
        getLogger().info("unsubscribeFromTopic: " + topicArn);
        // Maps the topic ARN to its saved subscription ARN. unsubscribe then looks the topic up
        // again by that subscription ARN.
        MessageTopics.Topic topicInfo = getMessageTopicsManager().getTopicByARN(topicArn);
        if(topicInfo != null)
        {
            unsubscribe(topicInfo.getSubscriptionARN());
        }
        else
        {
            getLogger().error("unsubscribeFromTopic: Unknown topic arn: " + topicArn);
        }
    }

    public void unsubscribe(String subscriptionARN)
    {
        getLogger().info("unsubscribe: " + subscriptionARN);
        MessageTopics.Topic topicInfo = getMessageTopicsManager().getTopicBySubscriptionARN(subscriptionARN);

        if(topicInfo != null)
        {
            try
            {
                getSNSClient().unsubscribe(subscriptionARN);
                // Set to an empty string, not null. onMessagingTopicsUpdated auto-subscribes only
                // topics whose subscription ARN is null, and an empty string fails that test.
                topicInfo.setSubscriptionARN("");
                getLogger().info(String.format("unsubscribed from topic: %s : %s", topicInfo.getTopicARN(), subscriptionARN));
                getMessageTopicsManager().saveTopic(topicInfo);
                getNotifier().notifyTopicUnsubscribed(topicInfo.getTopicARN());
            }
            catch(Exception ex)
            {
                getLogger().error("unSubscribe", ex);
            }
        }
        else
        {
            getLogger().warn("Can't unsubscribe from topic, topic not found: " + subscriptionARN);
        }
    }

    // endregion

    class localMessagingSync extends MessagingManagerHelper.MessagingManagerEventSync
    {
        @Override
        public void onMessagingTopicsUpdated()
        {
            // Each topic has its own try block, so one failing topic does not stop subscriptions
            // to the rest.
            for(MessageTopics.Topic topic : MessagingManager.this.getMessageTopicsManager().getTopics())
            {
                try
                {
                    // Compares the full locale tag, ignoring case. "en-US" matches a topic code of
                    // "en-us" but not "en", and a null topic code never matches.
                    boolean languageOk = Locale.getDefault().toLanguageTag().equalsIgnoreCase(topic.getTopicLanguageCode());
                    if(topic.getSubscriptionARN() == null && topic.isSubscribeToByDefault() && languageOk)
                    {
                        MessagingManager.this.getLogger().info("Subscribing to new topic: " + topic.getTopicARN());
                        MessagingManager.this.subscribeToTopicAsync(topic.getTopicARN());
                    }
                }
                catch(Exception ex)
                {
                    MessagingManager.this.getLogger().error("onMessagingTopicsUpdated: Error subscribing to a topic by default", ex);
                }
            }
        }

        @Override
        public void onMessagingTopicsSubscribed(String topicArn)
        {
            MessagingManager.this.getLogger().info("Notified of topic subscription: " + topicArn);
        }

        @Override
        public void onMessagingTopicsUnsubscribed(String topicArn)
        {
            MessagingManager.this.getLogger().info("Notified of topic unsubscribe " + topicArn);
        }
    }
}
