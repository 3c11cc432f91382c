package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so pending messages don't keep a finished
 * activity alive. getOwner() returns null once the owner has been collected.
 */
public abstract class WeakHandler<T> extends Handler
{
    private final WeakReference<T> _owner;

    public WeakHandler(T owner)
    {
        super(Looper.getMainLooper());
        _owner = new WeakReference<>(owner);
    }

    public T getOwner()
    {
        return _owner.get();
    }

    @Override
    public final void handleMessage(Message message)
    {
        onHandleMessage(message);
    }

    public abstract void onHandleMessage(Message message);
}
