package com.jalrafen.audiobible.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the preferred storage location for app-level data.
 */
public class StorageManager implements IManager
{
	private final Logger _logger = LoggerFactory.getLogger(StorageManager.class);

	private ArrayList<StorageLocation> _storageLocations;
	private StorageLocation _currentStorageLocation;
	
	public static final String STORAGE_LOCATION = "storageLocation";
	public static final String ACTION_STORAGE_UNAVAILABLE = "storageUnavailable";

	// Lifecycle.

	/**
	 * Get a reference to the singleton storage manager.
	 * @return the singleton storage manager.
	 */
	public static StorageManager manager()
	{
		return Managers.get(StorageManager.class);
	}

	@Override
	public void initialize()
	{
		_logger.info("Initializing StorageManager");
		// Storage is chosen before listeners are registered, so persisting a fallback location
		// during startup does not reach _prefListener.
		initializeStorage();
		registerListeners();
	}

	@Override
	public void postInitialize() {

	}

	@Override
	public void shutdown()
	{
		if (isInitialized())
		{
			unregisterListeners();
			_storageLocations = null;
			_currentStorageLocation = null;
		}
	}

	@Override
	public void doUpdate() {

	}

	@Override
	public boolean isInitialized()
	{
		// Initialized means a non-empty location list. shutdown nulls the list, so this is false
		// afterwards.
		return ((_storageLocations != null) && (_storageLocations.size() != 0));
	}

	// Properties.

	public List<StorageLocation> getAvailableLocations()
	{
		// Null before initialization or after shutdown. Otherwise it is a read-only view of the
		// live list.
		List<StorageLocation> locations = null;
		if (_storageLocations != null)
		{
			locations = Collections.unmodifiableList(_storageLocations);
		}
		return locations;
	}

	public StorageLocation getCurrentStorageLocation()
	{
		return _currentStorageLocation;
	}

	/**
	 * Resolve a path against the legacy storage folder under the previously selected mount point.
	 * @param pathPart the relative path to resolve.
	 * @return the complete path, or null if no mount point was selected.
	 */
	public String getLegacyAbsolutePath(final String pathPart)
	{
		// Reads the default preferences file, not the "user_settings" file that holds
		// STORAGE_LOCATION.
		String lastStorage = PreferenceManager.getDefaultSharedPreferences(BibleApplication.getContext())
				.getString("selectedMountPoint", null);

		if(lastStorage != null)
		{
			String temp = FileUtils.combine(lastStorage, BibleApplication.getContext().getPackageName());
			return FileUtils.combine(temp, pathPart);
		}
		return null;
	}

	/**
	 * Resolve a path against the current storage location.
	 * @param relativePath the relative path to resolve.
	 * @return a complete path string.
	 */
	public String getAbsolutePath(final String relativePath)
	{
		// Selects a location on demand when called before initialize or after shutdown. This also
		// replaces the location list.
		if(_currentStorageLocation == null)
		{
			initializeStorage();
		}
		return FileUtils.combine(_currentStorageLocation.getPath(), relativePath);
	}

	/**
	 * @see Context#getCacheDir
	 */
	public String getCachePath()
	{
		return BibleApplication.getContext().getCacheDir().getAbsolutePath();
	}

	public long getAvailableSpace()
	{
		// File.getFreeSpace gives unallocated bytes on that partition, or 0 if the path does not
		// exist.
		return new File(getAbsolutePath("/")).getFreeSpace();
	}

	/**
	 * Replaces the contents of the current location with a copy of src. Top-level entries are
	 * deleted first, then src is copied in. A failure partway can leave the location emptied or
	 * partly copied; its IOException is logged and passed on to the caller.
	 */
	public void copyUserData(String src) throws IOException {
		_logger.info("Copying user data from '" + src + "'.");
		try {
			if(FileUtils.exists(_currentStorageLocation.getPath())) {
				// Clear existing data.
				String[] existingFileNamesOnly = FileUtils.list(_currentStorageLocation.getPath());
				for (String s : existingFileNamesOnly) {
					FileUtils.delete(FileUtils.combine(_currentStorageLocation.getPath(), s));
				}
			}
			FileUtils.copy(src, _currentStorageLocation.getPath());
		} catch (IOException e)
		{
			_logger.error("Failed to copy user data.", e);
			throw e;
		}
	}

	// Implementation.

	private final SharedPreferences.OnSharedPreferenceChangeListener _prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if (key.equals(STORAGE_LOCATION))
			{
				// Defaults to the current path, so a removed key selects nothing new.
				String newKey = sharedPreferences.getString(key, _currentStorageLocation.getPath());
				StorageLocation newStorageLocation = null;
				for (StorageLocation storageLocation : _storageLocations)
				{
					if (storageLocation.getPath().equals(newKey))
					{
						newStorageLocation = storageLocation;
						break;
					}
				}
				// A value that matches no known location is ignored, and the current location
				// stays unchanged.
				if (newStorageLocation != null && newStorageLocation != _currentStorageLocation)
				{
					_currentStorageLocation = newStorageLocation;
					_logger.info("Current storage location changed to " + _currentStorageLocation + ".");
				}
			}
		}
	};

	private final BroadcastReceiver _storageNotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				String path = uri.toString();
				// Stripping the scheme leaves the mount path. A prefix match means any location
				// under the affected mount triggers the alert.
				path = path.replace("file://", "");
				if (_currentStorageLocation.getPath().startsWith(path))
				{
					_logger.warn("Received notification (" + intent.getAction() + ") for " + _currentStorageLocation + ".");

					// Notify anyone who is interested.
					onStorageUnavailable();
				}
			}
		}
	};

	// Helpers.

	private void registerListeners()
	{
		getSharedPreferences().registerOnSharedPreferenceChangeListener(_prefListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: data URI. Without this data scheme the filter would match
		// none of them.
		filter.addDataScheme("file");
		BibleApplication.getContext().registerReceiver(_storageNotificationReceiver, filter);
	}

	private void unregisterListeners()
	{
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(_prefListener);
		BibleApplication.getContext().unregisterReceiver(_storageNotificationReceiver);
	}

	/**
	 * Sends a local broadcast to alert the application that it is no longer able to write to
	 * the current storage location.
	 */
	private void onStorageUnavailable()
	{
		// A local broadcast is delivered only inside this app process.
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(new Intent(ACTION_STORAGE_UNAVAILABLE));
	}

	private SharedPreferences getSharedPreferences()
	{
		return BibleApplication.getContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
	}

	private void initializeStorage()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Null when no choice was persisted. It then matches no location, and the fallback
		// applies.
		String preferredStorage = prefs.getString(STORAGE_LOCATION, null);
		
		// Get a list of possible storage locations.
		_storageLocations = StorageLocationsLookupKitKat.getStorageLocations(BibleApplication.getContext());
		
		// For debugging.
		StringBuilder builder = new StringBuilder();
		builder.append("Available storage locations:");
		if (_storageLocations != null)
		{
			for (StorageLocation location : _storageLocations)
			{
				builder.append("\n");
				builder.append(location);
				
				// Use the preferred location if it is available.
				if (location.getPath().equals(preferredStorage))
				{
					_currentStorageLocation = location;
				}
			}
		}
		_logger.info(builder.toString());
		
		if (_currentStorageLocation != null)
		{
			_logger.info("Current storage location set to " + _currentStorageLocation + ".");
		}
		else
		{
			_logger.warn("Current storage location not set or not available, setting to " + StorageLocation.Type.INTERNAL + ".");
			// The first lookup entry becomes the fallback and is persisted, so the next start
			// selects it directly.
			_currentStorageLocation = _storageLocations.get(0);

			// Persist the fallback location as the preferred one.
			prefs.edit().putString(STORAGE_LOCATION, _currentStorageLocation.getPath()).apply();
		}
	}
}
