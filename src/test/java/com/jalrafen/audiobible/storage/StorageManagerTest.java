package com.jalrafen.audiobible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest
{
    private final StorageManager _manager = new StorageManager();

    private SharedPreferences userSettings()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    @After
    public void shutdown()
    {
        _manager.shutdown();
    }

    @Test
    public void firstStartUsesTheInternalLocationAndRemembersIt()
    {
        _manager.initialize();

        StorageLocation current = _manager.getCurrentStorageLocation();
        assertEquals(StorageLocation.Type.INTERNAL, current.getType());
        assertSame(current, _manager.getAvailableLocations().get(0));
        assertEquals(current.getPath(), userSettings().getString(StorageManager.STORAGE_LOCATION, null));
        assertEquals(new File(current.getPath(), "audio").getPath(), _manager.getAbsolutePath("audio"));
    }

    @Test
    public void aRememberedLocationIsUsedAndAnUnknownChoiceIgnored()
    {
        List<StorageLocation> lookup = StorageLocationsLookupKitKat.getStorageLocations(RuntimeEnvironment.getApplication());
        StorageLocation last = lookup.get(lookup.size() - 1);
        userSettings().edit().putString(StorageManager.STORAGE_LOCATION, last.getPath()).commit();

        _manager.initialize();
        assertEquals(last.getPath(), _manager.getCurrentStorageLocation().getPath());

        userSettings().edit().putString(StorageManager.STORAGE_LOCATION, "/no/such/place").commit();
        assertEquals(last.getPath(), _manager.getCurrentStorageLocation().getPath());
    }

    @Test
    public void unmountingTheCurrentLocationIsAnnounced()
    {
        _manager.initialize();
        final boolean[] announced = { false };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                announced[0] = true;
            }
        }, new IntentFilter(StorageManager.ACTION_STORAGE_UNAVAILABLE));

        String path = _manager.getCurrentStorageLocation().getPath();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + path)));
        MainLooper.idle();

        assertTrue(announced[0]);
    }
}
