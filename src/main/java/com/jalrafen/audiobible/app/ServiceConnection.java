package com.jalrafen.audiobible.app;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * A service connection whose users only need to know when the service is bound. Losing the
 * connection needs no handling by default.
 */
public abstract class ServiceConnection implements android.content.ServiceConnection
{
    @Override
    public abstract void onServiceConnected(ComponentName name, IBinder service);

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
}
