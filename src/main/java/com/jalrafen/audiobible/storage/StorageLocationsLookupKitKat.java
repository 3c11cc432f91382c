package com.jalrafen.audiobible.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the app's storage locations through the per-app external folders (API 19 and later). The
 * first is the device's own shared storage (INTERNAL), the others are removable (EXTERNAL). When
 * no shared storage is mounted, the app's private files folder stands in as INTERNAL, so the list
 * is never empty.
 */
class StorageLocationsLookupKitKat
{
    private StorageLocationsLookupKitKat()
    {
    }

    static ArrayList<StorageLocation> getStorageLocations(Context context)
    {
        ArrayList<StorageLocation> locations = new ArrayList<>();

        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                locations.add(new StorageLocation(dir.getAbsolutePath(), i == 0 ? StorageLocation.Type.INTERNAL : StorageLocation.Type.EXTERNAL));
            }
        }

        if (locations.isEmpty() || locations.get(0).getType() != StorageLocation.Type.INTERNAL) {
            locations.add(0, new StorageLocation(context.getFilesDir().getAbsolutePath(), StorageLocation.Type.INTERNAL));
        }

        return locations;
    }
}
