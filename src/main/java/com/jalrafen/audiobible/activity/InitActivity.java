/*
 * Shows a startup screen while the app's managers are built on a background loader, then sends the
 * user to the TV, login or main screen. When Managers reports no initialization, initManagers
 * starts InitTask, whose loadInBackground builds and registers each manager in a fixed order and
 * posts status text back through the static _theActivity. onLoadFinished then calls
 * startMainActivity with post-initialization enabled. When managers already exist, as on a later
 * launch or after the login screen returns, startMainActivity runs directly and skips the update
 * and post-initialization steps.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitActivity extends LanguageAwareActivity implements LoaderManager.LoaderCallbacks<Boolean>
{
    /**
     * Latest constructed instance, read by the static InitTask from its background thread to post
     * status text; once that instance is destroyed it is null, and the task's messages are
     * dropped.
     */
    private static InitActivity _theActivity;
    private Logger _logger;

    private Logger getLogger() { if (_logger == null) _logger = LoggerFactory.getLogger(InitActivity.class); return _logger; }

    /**
     * Registering here, ahead of onCreate, makes the newest instance the status target for
     * InitTask.
     */
    public InitActivity()
    {
        _theActivity = this;

        if (UserSettings.getString("preferredLanguage") == null) {
            // Set default locale initially to Spanish
            UserSettings.setPreferredLocale(Locale.forLanguageTag("es"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getLogger().info("onCreate");

        if (savedInstanceState != null) {
            getLogger().info("onCreate - called with saved instance state.");
        }

        // With managers already built, no loader starts and the startup layout is never set;
        // startMainActivity(false) goes straight to routing without rerunning updates.
        if (!Managers.areInitialized()) {

            initManagers();
        }
        else {

            startMainActivity(false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    // Called from onCreate() or onActivityResult()
    private void initManagers()
    {
        // Checked again because onActivityResult also calls this method.
        if (!Managers.areInitialized()) {

            getLogger().info("Starting up app, managers not initialized.");

            // The layout must be set before updateStatusMessage, which does nothing when the
            // status view is absent.
            setContentView(R.layout.activity_init);

            updateStatusMessage(getString(R.string.init_msg));

            // Never sleep while loading, initializing managers etc...
            if (getWindow() != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            getLogger().info("initializing loader");
            // Loader id 0 is the only loader here; initLoader reuses an existing loader with that
            // id, so a recreated activity reattaches to the running or finished task instead of
            // starting a second initialization.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static reference only while it still points at this instance, so destroying
        // an older instance does not cut a newer one off from status updates.
        if (_theActivity == this) {
            _theActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Sets both the text and the accessibility description; it touches views, so it must run on
     * the main thread, which is why InitTask posts to it.
     */
    private void updateStatusMessage(final String msg)
    {
        TextView txtView = (TextView) findViewById(R.id.status_msg);
        if (txtView != null) {

            txtView.setText(msg);
            txtView.setContentDescription(msg);
        }
    }

    private boolean isImportPlaylistRequest(Intent intent)
    {
        UserContentManager contentManager = Managers.get(UserContentManager.class);
        return (contentManager != null && contentManager.isPlaylistImportIntent(intent));
    }

    /**
     * bDoPostManagerInit is true only from onLoadFinished, so updates and post-initialization run
     * after a fresh manager load, not when managers already existed or when the login screen
     * returns. The isFinishing guard turns a call made after either finishing branch into a no-op.
     */
    private void startMainActivity(boolean bDoPostManagerInit)
    {
        if (!isFinishing()) {

            updateStatusMessage(getString(R.string.preparing_ui));

            getLogger().info("startMainActivity");

            LoginManager loginManager = LoginManager.manager();
            boolean needsUpdate = false;

            if (bDoPostManagerInit) {

                // The appUpdated setting triggers Managers.doUpdates; needsUpdate then both flags
                // MainActivity through the doUpdates extra and queues GuideActivity.
                if (Managers.areInitialized() && AppSettings.getBoolean("appUpdated")) {

                    updateStatusMessage(getString(R.string.updating_msg));
                    Managers.doUpdates();
                    needsUpdate = true;
                }
                Managers.doPostInitialize();
            }

            // Access is refreshed only for a user who is already logged in, whichever route
            // follows.
            if (loginManager != null && loginManager.isLoggedIn()) {

                loginManager.updateAppAccess();
            }

            // TV devices go to TvMainActivity before the login requirement is checked, so that
            // requirement, the doUpdates extra and GuideActivity never apply to them.
            if (DeviceUtils.isTv()) {

                Intent intentTvMain = new Intent(this, TvMainActivity.class);
                startActivity(intentTvMain);
                finish();
            }
            else if (AppSettings.getBoolean("loginrequiretouseapp") && loginManager != null && !loginManager.isLoggedIn()) {

                // This activity stays open here; onActivityResult resumes routing once
                // LoginActivity returns.
                startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.LOGIN_ACTIVITY_RESULT_REQUEST);
            }
            else {

                List<Intent> startIntents = new ArrayList<>();
                Intent intent = getIntent();

                // Notification and app-link launches are only logged; they take the same path as
                // any other launch, carrying their data through the reused intent.
                if (FSMessageProvider.isRemoteNotification(intent) || isAppLinkIntent(intent)) {

                    getLogger().info("starting app due to remote notification.");
                }
                // The launching intent itself is retargeted, so its action, data and extras reach
                // MainActivity unchanged.
                intent.setClass(this, MainActivity.class);
                intent.putExtra("doUpdates", needsUpdate);
                startIntents.add(intent);

                isImportPlaylistRequest(getIntent());

                // startActivities puts the last intent on top, so GuideActivity shows first with
                // MainActivity beneath it on the back stack.
                if (needsUpdate) {

                    startIntents.add(new Intent(this, GuideActivity.class));
                }

                startActivities(startIntents.toArray(new Intent[0]));
                finish();
            }
        }
    }

    /**
     * Treats any VIEW intent with an https scheme as an app link; the null check keeps equals from
     * being called on a missing scheme.
     */
    private boolean isAppLinkIntent(Intent intent)
    {
        return ("android.intent.action.VIEW".equals(intent.getAction()) &&
                intent.getScheme() != null &&
                intent.getScheme().equals("https"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes are handled the same way; results for any other request are ignored.
        if (requestCode == LoginActivity.LOGIN_ACTIVITY_RESULT_REQUEST || requestCode == 123) {

            if (data != null && data.hasExtra("selectedLanguage")) {

                // The language chosen on the returning screen is applied before managers are built
                // or the main screen starts.
                UserSettings.setPreferredLocale((Locale) data.getSerializableExtra("selectedLanguage"));
            }

            // Same branching as onCreate: build managers if absent, otherwise resume routing
            // without rerunning updates or post-initialization.
            if (!Managers.areInitialized()) {

                initManagers();
            }
            else {

                startMainActivity(false);
            }
        }
    }

    private void processIntent(Intent intent)
    {
        getLogger().info("Processing intent");
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args)
    {
        getLogger().info("onCreateLoader");
        return new InitTask(this);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data)
    {
        getLogger().info("onLoadFinished");
        // The Boolean result is not inspected; routing always continues with post-initialization.
        startMainActivity(true);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader)
    {
        getLogger().info("onLoaderReset");
    }

    /** Loader that initializes the managers on a background thread */
    private static class InitTask extends AsyncTaskLoader<Boolean>
    {
        private final Logger _logger = LoggerFactory.getLogger(InitTask.class);
        /**
         * Set by deliverResult; once true, onStartLoading hands back the result instead of running
         * initialization again when the loader is started anew.
         */
        private boolean _loaded;
        /**
         * Main-looper handler, created lazily on the first status message.
         */
        private Handler _callbackHandler;

        public InitTask(Context context) { super(context); }

        private Handler getCallbackHandler()
        {
            if (_callbackHandler == null) {

                _callbackHandler = new Handler(Looper.getMainLooper());
            }
            return _callbackHandler;
        }

        /**
         * Called from the worker thread; the message is posted to the main looper because views
         * can only be changed there.
         */
        private void updateStatusMessage(final int msg)
        {
            if (_theActivity != null) {

                getCallbackHandler().post(() -> {
                    // Read again on the main thread because the activity may have been destroyed
                    // between posting and running.
                    InitActivity activity = _theActivity;
                    if (activity != null) {
                        activity.updateStatusMessage(activity.getString(msg));
                    }
                });
            }
        }

        @Override
        protected void onStartLoading()
        {
            if (_loaded) {

                _logger.info("onStartLoading called : already loaded.");
                deliverResult(true);
            }
            else {

                _logger.info("onStartLoading called : forceLoad.");
                updateStatusMessage(R.string.loading_msg);
                // forceLoad runs loadInBackground on a worker thread; the loading message is
                // posted first so it shows while that work runs.
                forceLoad();
            }
        }

        @Override
        public Boolean loadInBackground()
        {
            // Now on its own thread
            _logger.info("*** loadInBackground started ***");

            // Clears any managers left from an earlier run in this process before new ones are
            // registered.
            Managers.shutdownManagers();

            // Network and storage come first: both install steps and several later init methods
            // fetch StorageManager through Managers.get.
            initNetworkManager();
            initStorageManager();

            // Install any assets from assets folder
            installAudio();
            installTimingMarks();

            initLogin();

            initBilling();

            initLibrary();

            initUserContentManager();

            initHistory();

            initSync();

            initBibleExtensions();

            initResourceManager();

            initSermonsManager();

            initCastManager();

            initMessagingManager();

            // The TV media session manager is created only on TV devices, matching the TV route in
            // startMainActivity.
            if (DeviceUtils.isTv()) {

                initTvMediaSessionManager();
            }

            startServices();

            _logger.info("*** loadInBackground finished ***");

            // Always true; install and service-start failures are caught and logged inside their
            // own methods, so they do not change this result.
            return true;
        }

        @Override
        public void deliverResult(Boolean data)
        {
            // Remembers delivery so a later onStartLoading can hand back the result without
            // rerunning the load.
            _loaded = data;
            _logger.info(String.format("deliverResult(%s)", data));
            super.deliverResult(_loaded);
        }

        /**
         * Three cases: a legacy audio folder exists and is copied into the current audio path;
         * otherwise, if the current path is missing, each bundled asset file is copied into it one
         * by one; if the current path exists and there is no legacy folder, nothing happens. An
         * IOException stops the copying and is logged, and startup continues.
         */
        private synchronized void installAudio()
        {
            try {

                StorageManager storageManager = Managers.get(StorageManager.class);
                String audioPath = storageManager.getAbsolutePath("audio");
                String altAudioPath = storageManager.getLegacyAbsolutePath("audio");

                if (altAudioPath != null && FileUtils.exists(altAudioPath)) {

                    updateStatusMessage(R.string.importing_existing_audio_msg);
                    FileUtils.copy(altAudioPath, audioPath, true);
                    _logger.info("Imported legacy audio.");
                }
                else if (!FileUtils.exists(audioPath)) {

                    String[] assetFiles = FileUtils.list("/android_asset/audio");

                    // An empty asset folder installs nothing and shows no status.
                    if (assetFiles.length > 0) {

                        updateStatusMessage(R.string.installing_base_audio_msg);

                        for (String assetFile : assetFiles) {

                            FileUtils.copy(FileUtils.combine("/android_asset/audio", assetFile), FileUtils.combine(audioPath, assetFile));
                        }
                        _logger.info("Installed audio.");
                    }
                }
            }
            catch (IOException e) {

                _logger.error("Failed to install audio.", e);
            }
        }

        /**
         * The .installed marker records a finished install: timing marks are reinstalled when it
         * is missing or appUpdated is set, and only if the asset folder holds any file.
         */
        private synchronized void installTimingMarks()
        {
            try {

                StorageManager storageManager = Managers.get(StorageManager.class);
                String tmPath = storageManager.getAbsolutePath("tm");

                String installFile = FileUtils.combine(tmPath, ".installed");
                String[] assetFiles = FileUtils.list("/android_asset/tm");

                if (assetFiles.length > 0 && (!FileUtils.exists(installFile) || AppSettings.getBoolean("appUpdated"))) {

                    updateStatusMessage(R.string.installing_timing_marks);
                    // The old folder is removed before unzipping so no stale files remain; the
                    // empty marker is written last, so an unzip that throws leaves no marker and
                    // the install is retried on the next launch.
                    FileUtils.delete(tmPath);
                    FileUtils.unzip("/android_asset/tm/tm.zip", tmPath);
                    FileUtils.write("", installFile);
                    _logger.info("Installed timing marks.");
                }
            }
            catch (IOException e) {

                _logger.error("Failed to install timing marks.", e);
            }
        }

        /**
         * Like the other init methods, it constructs, calls initialize, and registers in Managers
         * only after initialize returns.
         */
        private synchronized void initNetworkManager()
        {
            NetworkManager manager = new NetworkManager();
            manager.initialize();
            Managers.set(NetworkManager.class, manager);
        }

        private synchronized void initStorageManager()
        {
            StorageManager manager = new StorageManager();
            manager.initialize();
            Managers.set(StorageManager.class, manager);
        }

        /**
         * The library reads bibles from the storage path and must be registered before setBible,
         * which looks it up through Managers.
         */
        private synchronized void initLibrary()
        {
            updateStatusMessage(R.string.configuring_bible_msg);

            StorageManager storageManager = Managers.get(StorageManager.class);
            Library library = new Library(storageManager.getAbsolutePath("bibles"));
            library.initialize();
            Managers.set(Library.class, library);

            setBible();
        }

        private synchronized void initUserContentManager()
        {
            StorageManager storageManager = Managers.get(StorageManager.class);
            UserContentManager manager = new UserContentManager(
                    storageManager.getAbsolutePath("user_content"),
                    storageManager.getAbsolutePath("playlists"));
            manager.initialize();
            Managers.set(UserContentManager.class, manager);
        }

        private synchronized void initHistory()
        {
            StorageManager storageManager = Managers.get(StorageManager.class);
            HistoryManager manager = new HistoryManager(storageManager.getAbsolutePath("history"));
            manager.initialize();
            Managers.set(HistoryManager.class, manager);
        }

        private synchronized void initBilling()
        {
            BillingManager manager = new BillingManager();
            manager.initialize();
            Managers.set(BillingManager.class, manager);
        }

        private synchronized void initSync()
        {
            // Uses the shared INSTANCE rather than building a new object on each load.
            SyncManager syncManager = SyncManager.INSTANCE;
            syncManager.initialize();
            Managers.set(SyncManager.class, syncManager);
        }

        private synchronized void initLogin()
        {
            LoginManager manager = new LoginManager();
            manager.initialize();
            Managers.set(LoginManager.class, manager);
        }

        private synchronized void initBibleExtensions()
        {
            BibleExtensionManager extensionManager = new BibleExtensionManager();
            extensionManager.initialize();
            Managers.set(BibleExtensionManager.class, extensionManager);
        }

        /**
         * With useOnDemandCatalog set, the catalog is loaded and no ResourceManager is registered
         * for this run.
         */
        private void initResourceManager()
        {
            if (AppSettings.getBoolean("useOnDemandCatalog")) {

                OnDemandCatalog.INSTANCE.load();
            }
            else {

                ResourceManager manager = new ResourceManager();
                manager.initialize();
                Managers.set(ResourceManager.class, manager);
            }
        }

        private void initSermonsManager()
        {
            SermonsManager manager = new SermonsManager();
            manager.initialize();
            Managers.set(SermonsManager.class, manager);
        }

        private void initCastManager()
        {
            CastManager manager = new CastManager(getContext().getApplicationContext());
            manager.initialize();
            Managers.set(CastManager.class, manager);
        }

        private void initMessagingManager()
        {
            MessagingManager manager = new MessagingManager();
            manager.initialize();

            // A messaging manager that failed to initialize is not registered; the failure is only
            // logged.
            if (manager.isInitialized()) {
                Managers.set(MessagingManager.class, manager);
            }
            else {
                _logger.error("Remote message platform not available.");
            }
        }

        private void initTvMediaSessionManager()
        {
            TvMediaSessionManager manager = new TvMediaSessionManager(BibleApplication.getContext());
            manager.initialize();
            Managers.set(TvMediaSessionManager.class, manager);
        }

        /**
         * Takes the user's saved bible, falls back to the app default when none is saved or the
         * value is empty, and if the library rejects that id uses the first listed bible; with no
         * bibles at all, no current bible is set here.
         */
        private synchronized void setBible()
        {
            String currentBible = UserSettings.getString("currentBible");

            if (currentBible == null || currentBible.isEmpty()) {

                currentBible = AppSettings.getString("defaultBible");
            }
            boolean set = Managers.get(Library.class).setCurrentBible(currentBible);

            if (!set) {

                List<Bible> bibles = Managers.get(Library.class).getBibles();

                if (bibles != null && bibles.size() > 0) {

                    Managers.get(Library.class).setCurrentBible(bibles.get(0));
                }
            }
        }

        /**
         * Starts SleepTimerService from the worker thread; any exception, such as the platform
         * refusing a service start, is logged and startup carries on.
         */
        private synchronized void startServices()
        {
            try {
                Context context = getContext();
                Intent sleepTimerService = new Intent(context, SleepTimerService.class);
                context.startService(sleepTimerService);
            }
            catch (Exception e) {

                _logger.error("startServices() :" + e.getMessage());
            }
        }
    }
}
