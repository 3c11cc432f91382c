/*
 * Base for manager classes that run work on background threads and report outcomes through
 * callback interfaces. Subclasses call doWork to start a new thread for each task, then use the
 * handle* methods to deliver start, progress, success or error to a caller's callback. A callback
 * whose type includes the private marker BaseUICallback is posted to the main looper. Callers get
 * that marker by implementing CallbackUI, CallbackUIWithResult or CallbackUIWithProgressAndResult.
 * Any other callback runs on the calling thread. The notifier, the logger and the main-thread
 * handler are each created lazily on first use.
 */
package com.jalrafen.audiobible.manager;

import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManagerHelper<N extends EventNotifier> {
    private Logger _logger;
    private N _notifier;
    private Handler _callbackHandler;

    public interface CallbackWithProgressAndResult<T> extends CallbackWithResult<T> {
        void onStart(T result);
        void onProgress(T result, float percent);
    }
    public interface CallbackWithResult<T> extends BaseCallback {
        void onSuccess(T result);
    }
    public interface Callback extends BaseCallback {
        void onSuccess();
    }
    /**
     * Private, so outside code reaches onError only through Callback, CallbackWithResult and
     * CallbackWithProgressAndResult, and handleCallbackError accepts any of them.
     */
    private interface BaseCallback {
        void onError(int nErrorCode, String error);
    }

    /**
     * Empty marker: the handle* methods test for it with instanceof to decide whether to switch to
     * the main thread.
     */
    private interface BaseUICallback {};

    public interface CallbackUI extends BaseUICallback, Callback {};
    public interface CallbackUIWithResult<T> extends BaseUICallback, CallbackWithResult<T> {};
    public interface CallbackUIWithProgressAndResult<T> extends BaseUICallback, CallbackWithProgressAndResult<T> {};

    public interface Worker {
        public void run();
    }


    protected abstract N createNotifier();

    /**
     * Created on the first call from createNotifier. If that throws, the stack trace is printed,
     * null is returned and the next call tries again.
     */
    public N getNotifier() {
        if ( _notifier == null ) {
            try {
                _notifier = createNotifier();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _notifier;
    }

    /**
     * Both go through getNotifier, so the first registration may be what creates the notifier.
     */
    public void addEventSync( EventSync sync ) {
        getNotifier().addSync( sync );
    }
    public void removeEventSync( EventSync sync ) {
        getNotifier().removeSync( sync );
    }

    /**
     * Keyed on the runtime subclass rather than ManagerHelper, so log lines name the concrete
     * manager.
     */
    public Logger getLogger() {
        if ( _logger == null ) {
            _logger = LoggerFactory.getLogger(this.getClass());
        }

        return _logger;
    }

    /**
     * The tag defaults to the runtime class name, and the priority defaults to background.
     */
    protected void doWork( final Worker worker ) {
        doWork( worker, this.getClass().getName() );
    }

    protected void doWork( final Worker worker, String tag ) {
        doWork( worker, tag, false );
    }

    /**
     * Starts a new thread on every call, with no pool or queue, so tasks may run in parallel and
     * finish in any order; a null worker is ignored. The tag ends up in the thread name, e.g. tag
     * "Sync" gives "doWork(Sync) thread.".
     */
    protected void doWork( final Worker worker, String tag, final boolean bHigherPriority ) {
        if ( worker != null ) {
            new Thread( () -> {
                // Runs inside the new thread, so the priority set here applies to the worker's
                // thread and not to the caller's.
                if (bHigherPriority) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                } else {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                }
                worker.run();
            }, String.format( "doWork(%s) thread.", tag)).start();
        }
    }

    /**
     * Bound to the main looper, so every post from the handle* methods runs on the UI thread in
     * posting order.
     */
    private Handler getCallbackHandler() {
        if (_callbackHandler == null) {
            _callbackHandler = new Handler(Looper.getMainLooper());
        }
        return _callbackHandler;
    }

    /**
     * Exceptions thrown by a UI callback are logged and swallowed. Other callbacks run
     * synchronously on the calling thread, and their exceptions propagate to the caller.
     */
    protected void handleCallback( final Callback callback ) {
        if ( callback != null ) {
            if (callback instanceof BaseUICallback) {
                getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess();
                    } catch (Exception e) {
                        getLogger().error("handleCallback", e);
                    }
                });
            } else {
                callback.onSuccess();
            }
        }
    }

    public void handleCallbackProgressStart( final CallbackWithProgressAndResult callback, final Object object ) {
        if ( callback != null ) {
            if (callback instanceof BaseUICallback) {
                getCallbackHandler().post(() -> {
                    try {
                        callback.onStart(object);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackProgressStart", e);
                    }
                });
            } else {
                callback.onStart(object);
            }
        }
    }

    /**
     * Called once per progress update. For UI callbacks each call is a separate post, so updates
     * arrive in order but only after this method has returned.
     */
    public void handleCallbackWithProgress( final CallbackWithProgressAndResult callback, final Object object, final float progress ) {
        if ( callback != null ) {
            if (callback instanceof BaseUICallback) {
                getCallbackHandler().post(() -> {
                    try {
                        callback.onProgress(object, progress);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackWithProgress", e);
                    }
                });
            } else {
                callback.onProgress(object, progress);
            }
        }
    }

    public void handleCallbackWithResult( final CallbackWithResult callback, final Object result ) {
        if ( callback != null ) {
            if ( callback instanceof BaseUICallback ) {
                getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackWithResult", e);
                    }
                });
            } else {
                callback.onSuccess( result );
            }
        }
    }


    /**
     * The message comes from LoginManagerHelper.getMessageFromServerCode, built from the code and
     * the raw text on the calling thread before any posting. The callback receives the original
     * code together with that message.
     */
    public void handleCallbackError( final BaseCallback callback, final int nErrorCode, final String error ) {
        if ( callback != null ) {
            String errorMessage = LoginManagerHelper.getMessageFromServerCode( nErrorCode, error );

            if ( callback instanceof BaseUICallback ) {
                getCallbackHandler().post(() -> {
                    try {
                        callback.onError(nErrorCode, errorMessage);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackError", e);
                    }
                });
            } else {
                callback.onError( nErrorCode, errorMessage );
            }
        }
    }


}
