/*
 * Tests how StorageManager chooses a storage location, keeps that choice in the user_settings
 * preferences, announces when the current location is unmounted, and copies user data from another
 * directory. Each test initializes the manager itself and shuts it down afterwards, so the
 * remembered-location test can write a choice into settings before initialize runs.
 */
package com.jalrafen.audiobible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest
{
    private final StorageManager _manager = new StorageManager();

    /**
     * The preferences file and key StorageManager is expected to read and write, so tests can
     * preset or inspect the stored location.
     */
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
        // With no stored choice the internal location is chosen; it is the very object first in
        // the available list, and its path is written back to settings.
        assertSame(current, _manager.getAvailableLocations().get(0));
        assertEquals(current.getPath(), userSettings().getString(StorageManager.STORAGE_LOCATION, null));
        // getAbsolutePath joins a relative name onto the current location's path.
        assertEquals(new File(current.getPath(), "audio").getPath(), _manager.getAbsolutePath("audio"));
    }

    @Test
    public void aRememberedLocationIsUsedAndAnUnknownChoiceIgnored()
    {
        // Takes the last location the lookup reports, which differs from the default first one
        // wherever the lookup reports more than one.
        List<StorageLocation> lookup = StorageLocationsLookupKitKat.getStorageLocations(RuntimeEnvironment.getApplication());
        StorageLocation last = lookup.get(lookup.size() - 1);
        userSettings().edit().putString(StorageManager.STORAGE_LOCATION, last.getPath()).commit();

        _manager.initialize();
        assertEquals(last.getPath(), _manager.getCurrentStorageLocation().getPath());

        // Changing the setting after initialize is expected not to move the current location, here
        // with a path no location matches.
        userSettings().edit().putString(StorageManager.STORAGE_LOCATION, "/no/such/place").commit();
        assertEquals(last.getPath(), _manager.getCurrentStorageLocation().getPath());
    }

    @Test
    public void unmountingTheCurrentLocationIsAnnounced()
    {
        _manager.initialize();
        // A one-element array lets the anonymous receiver set a flag the test can read.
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
        // The unmount intent names the location as a file URI, which ties it to the current
        // location; idling the looper delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + path)));
        MainLooper.idle();

        assertTrue(announced[0]);
    }

    @Test
    public void userDataIsCopiedOverTheLocationFromASourceThatStaysOrThatFails() throws Exception
    {
        _manager.initialize();
        String location = _manager.getCurrentStorageLocation().getPath();
        // stale.txt exists only at the destination, so its absence afterwards shows the copy
        // replaces the location's contents rather than merging into them.
        FileUtils.write("old", new File(location, "stale.txt").getPath());
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "previous");
        new File(source, "notes").mkdirs();
        FileUtils.write("kept", new File(source, "notes/1.txt").getPath());

        _manager.copyUserData(source.getPath());

        assertEquals("kept", FileUtils.read(new File(location, "notes/1.txt").getPath()));
        assertFalse(new File(location, "stale.txt").exists());
        // The source keeps its files, so the data is copied, not moved.
        assertTrue(new File(source, "notes/1.txt").exists());
        // A source directory that does not exist makes copyUserData throw IOException.
        assertThrows(IOException.class, () -> _manager.copyUserData(new File(source, "gone").getPath()));
    }
}
