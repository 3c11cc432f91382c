/*
 * Keeps the list of installed Bibles and which one is current. It scans each folder under the
 * library path for an info.def and bible.def pair, installs bundled or downloaded zips, and
 * broadcasts when the list loads or the current Bible changes. Any install, update or removal
 * rebuilds the list through reinitialize, which then points the current Bible at the rebuilt
 * object. License state comes from the login and billing managers through asynchronous callbacks,
 * which are recorded on each Bible.
 */
package com.jalrafen.audiobible.data.bible;

import android.content.Intent;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Library implements IManager
{
	public static final String ACTION_BIBLES_LOADED = "biblesLoaded";
	public static final String ACTION_BIBLE_CHANGED = "bibleChanged";

	private final Logger _logger = LoggerFactory.getLogger(Library.class);
	/**
	 * Maps a Bible identifier to its license ID. It is seeded from the build configuration and
	 * updated as setBibleLicense finds server license IDs.
	 */
	private final HashMap<String, String> _licenses = new HashMap<>();

	public static Library manager() {
		return Managers.get(Library.class);
	}

	private final String _path;
	/**
	 * Blocks overlapping content-list requests; it is cleared in both the success and error
	 * callbacks.
	 */
	private boolean _updatingLicenseInfo = false;
	/**
	 * Null means not initialized; isInitialized and shutdown rely on this.
	 */
	private ArrayList<Bible> _bibles;
	private Bible _currentBible;

	public Library(String path) {
		_path = path;
	}

	@Override
	public boolean isInitialized() {
		return _bibles != null;
	}

	@Override
	public void initialize() {
		initialize(true);
	}

	@Override
	public void postInitialize() {
	}

	@Override
	public void shutdown() {
		_bibles = null;
	}

	private void initialize(boolean checkForUpdates) {
		if (!isInitialized()) {
			_logger.info("Initializing Library.");
			_logger.info("Library path set to '" + _path + "'.");

			try {
				// The build-time license map is copied in before the license request starts, so
				// refreshLicenses can fall back to it.
				_licenses.putAll(BuildConfig.BIBLE_LICENSE_MAP);
				updateLicenseInfo(null);

				String [] dirs = FileUtils.list(_path);

				_bibles = new ArrayList<>();
				if (dirs != null) {
					for (String dir : dirs) {
						// A leftover "_tmp" folder is a partial unzip from installBible, so it is
						// deleted instead of loaded.
						if (!dir.endsWith("_tmp")) {
							String infoPartialPath = FileUtils.combine(dir, "info.def");
							String bibleDir = FileUtils.combine(_path, dir);
							String infoPath = FileUtils.combine(bibleDir, "info.def");
							String bibleDefPath = FileUtils.combine(bibleDir, "bible.def");

							// A folder missing either definition file is skipped silently. A
							// folder whose files fail to parse is logged and skipped, so one bad
							// Bible does not stop the rest from loading.
							if (FileUtils.exists(infoPath) && FileUtils.exists(bibleDefPath)) {
								try {
									_logger.info("Loading definition: '" + infoPartialPath + "'.");

									Bible bible = new Bible(infoPath, bibleDefPath);
									_bibles.add(bible);

									_logger.info("Loaded definition: '" + infoPartialPath + "'.\n" + bible);
								} catch (IOException e) {
									_logger.error("Failed to read definition: '" + infoPartialPath + "'.", e);
								} catch (MissingPropertyException e) {
									_logger.error("Incomplete definition: '" + infoPartialPath + "'.", e);
								} catch (Exception e) {
									_logger.error("Failed to parse definition: '" + infoPartialPath + "'.", e);
								}
							}
						} else {
							FileUtils.delete(FileUtils.combine(_path, dir));
						}
					}
				}

				// reinitialize passes false here, so the install pass runs at most once per
				// initialization and cannot recurse.
				if (checkForUpdates) {
					checkForUpdates();
				}

				Intent updateIntent = new Intent(ACTION_BIBLES_LOADED);
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
				manager.sendBroadcast(updateIntent);

			} catch (IOException ex) {
				_logger.error("Failed to get dir list.", ex);
			}
		}
	}

	private void checkForUpdates() {
		boolean updatesMade = false;
		try {
			String [] bibles = FileUtils.list("/android_asset/bibles");
			for (String zip : bibles) {
				if (zip.endsWith(".zip")) {
					final String sBibleIsInstalledKey = String.format("previous_install:%s", zip);
					boolean bBibleIsInstalled = UserSettings.getBoolean(sBibleIsInstalledKey);
					// A bundled zip is installed when the library is empty or its per-zip settings
					// flag is unset. installBible still skips a zip whose version is not newer
					// than the installed one.
					if ( _bibles.size() == 0 || ! bBibleIsInstalled ) {
						String zipPath = FileUtils.combine("/android_asset/bibles", zip);
						// Reinitialization is deferred so several zips cause one rebuild instead
						// of one each.
						updatesMade |= installBible(zipPath, false);
						UserSettings.setBoolean(sBibleIsInstalledKey, true);
					}
				}
			}
		} catch (IOException ex) {
			_logger.error("Failed to read " + "/android_asset/bibles" + ".", ex);
		}

		if (updatesMade) {
			reinitialize();
		}
	}

	private void reinitialize() {
		_logger.info("1 or more bibles installed, updated or removed. Re-initializing.");

		// Clearing the list makes initialize rescan the folder instead of returning early.
		_bibles = null;
		initialize(false);

		if (_currentBible != null) {
			Bible bible = getBible(_currentBible.getIdentifier());
			// Old Bible objects are replaced by the rescan. Nulling the current Bible stops
			// setCurrentBible from skipping the same identifier, so the new object is loaded. If
			// the identifier is gone, the first Bible is used.
			_currentBible = null;
			if (bible != null) {
				setCurrentBible(bible);
			} else if (_bibles.size() > 0) {
				setCurrentBible(_bibles.get(0));
			}
		}
	}

	public boolean removeBible(Bible toRemove) {
		_logger.info("Removing " + toRemove.getName() + ".");

		getCurrentBible();

		boolean success = FileUtils.delete(toRemove.getBiblePath());

		if (success) {
			reinitialize();
		} else {
			_logger.error("Failed to remove " + toRemove.getName() + ".");
		}

		return success;
	}

	public boolean installBible(String zipPath) {
		return installBible(zipPath, true);
	}

	private boolean installBible(String zipPath, boolean reinitializeOnSuccess) {
		boolean success = false;
		String zip = FileUtils.getFilename(zipPath);
		String nodot = zip.replace(".zip", "");
		// The file name must be "folder.identifier.version". For example, "kjvdir.KJV.3.zip"
		// unzips into _path/kjvdir when KJV is absent or its version is below 3. Any other number
		// of dot-separated parts returns false, and the third part must parse as an integer.
		String[] nameData = nodot.split("\\.");
		if (nameData.length == 3) {
			String bibleDirName = nameData[0];
			String ident = nameData[1];
			int version = Integer.parseInt(nameData[2]);

			Bible existing = getBible(ident);
			if (existing == null || existing.getVersion() < version) {
				String unzipTargetDir = FileUtils.combine(_path, bibleDirName);
				String tmpPath = FileUtils.combine(_path, bibleDirName + "_tmp");
				boolean targetDeleted = false;
				try {
					if (existing == null) {
						_logger.info("Adding new bible " + zipPath + ".");
					} else {
						_logger.info("Applying update for " + existing.getName() + " (" + existing.getVersion() + " -> " + version + ").");
					}

					// Unzipping into a temporary folder first keeps the current copy in place
					// until extraction succeeds. If the copy step fails after the delete, the
					// half-copied target is removed.
					FileUtils.unzip(zipPath, tmpPath);
					FileUtils.delete(unzipTargetDir);
					targetDeleted = true;
					FileUtils.copy(tmpPath, unzipTargetDir, true);

					success = true;
				} catch (IOException ex) {
					_logger.error("Failed to unzip " + zipPath + ".", ex);
					if (targetDeleted) {
						FileUtils.delete(unzipTargetDir);
					}
				} finally {
					// The temporary folder and the source zip are deleted whether or not the
					// install succeeded.
					FileUtils.delete(tmpPath);
					FileUtils.delete(zipPath);
				}
			}
		}

		if (success && reinitializeOnSuccess) {
			reinitialize();
		}

		return success;
	}

	public Bible getCurrentBible() {
		return _currentBible;
	}

	public boolean setCurrentBible(String ident) {
		if (_currentBible == null || !_currentBible.getIdentifier().equals(ident)) {
			Bible bible = getBible(ident);
			if (bible != null) {
				try {

					AnalyticsTracker.Tracker().sendEventWithCategory( "bible", "selected bible", bible.getName(), 0L);

					// The new Bible is loaded before the old one is unloaded. If loading throws,
					// the previous Bible stays current.
					bible.loadBible();

					if (_currentBible != null) {
						_currentBible.unloadBible();
					}

					_currentBible = bible;
					_logger.info("Current bible set to '" + _currentBible.getName() + " (" + ident + ")'.");

					UserSettings.setString("currentBible", ident);

					// Update license info to set the "hasLicense" of the currently selected bible.
					updateLicenseInfo(null);

					registerSelectedBible();

					notifyUpdate();
				} catch (Exception e) {
					_logger.error("Failed to set bible.", e);
				}
			} else {
				_logger.error("Failed to set bible: Invalid bible identifier '" + ident + "'.");
				// Returns false only for an unknown identifier. An exception during the switch is
				// logged, and true is still returned.
				return false;
			}
		}

		return true;
	}

	private void registerSelectedBible() {
		if(LoginManager.manager()!=null&& LoginManager.manager().isLoggedIn()) {
			// The product ID is "Bible_" plus the lowercased Bible type, or the translation when
			// there is no type, plus "_" and the platform. The receipt is
			// "<translation>_<identifier>".
			String bibleType = String.format("Bible_%s_%s", ( _currentBible.getBibleType() == null ? _currentBible.getTranslation(): _currentBible.getBibleType()).toLowerCase(), BibleApplication.getPlatform());
			Product product = new Product();
			product.setName(_currentBible.getName());
			product.setDescription(_currentBible.getDescription());
			product.setId(bibleType);
			product.setReceipt(String.format("%s_%s", _currentBible.getTranslation(), _currentBible.getIdentifier()));
			try {
				LoginManager.manager().registerAppItem(product, bibleType, null);
			} catch (UserNotLoggedInException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean setCurrentBible(Bible bible) {
		return setCurrentBible(bible.getIdentifier());
	}

	public List<Bible> getBibles() {
		return Collections.unmodifiableList(_bibles);
	}

	public Bible getBible(String ident) {
		for (Bible bible : _bibles) {
			if (bible.getIdentifier().equals(ident)) {
				return bible;
			}
		}

		return null;
	}

	private void notifyUpdate() {
		Intent updateIntent = new Intent(ACTION_BIBLE_CHANGED);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
		manager.sendBroadcast(updateIntent);
	}

	@Override
	public void doUpdate() {
	}

	public boolean bibleInstalled( String sBibleID )
	{
		// True when getBible finds a matching identifier.
		return (getBible( sBibleID ) == null ?  false : true );
	}


	public void refreshLicenses(@Nullable final ManagerHelper.Callback callback) {
		if(LoginManager.manager()!=null) {
			// Only Bibles that require a license and lack one are checked. An empty license ID is
			// filled from the license map. The server is asked only when billing knows an
			// authorizing product that is not owned. The callback runs once per server response,
			// so it may run several times or not at all.
			for (final Bible bible : _bibles) {

				if (bible != null && bible.requiresLicense() && !bible.hasLicense()) {
					if (bible.getLicenseID() == null || bible.getLicenseID().isEmpty()) {
						bible.setLicenseID(_licenses.get(bible.getIdentifier()));
					}

					String licenseId = bible.getLicenseID();
					if (licenseId != null && !licenseId.isEmpty()) {
						Product authorizingProduct = BillingManager.manager().getAuthorizingProduct(licenseId);

						if (authorizingProduct != null && !authorizingProduct.isOwned()) {
							LoginManager.manager().checkForAvailableLicense(licenseId, new ManagerHelper.CallbackUIWithResult<Pair<String, Boolean>>() {
								@Override
								public void onSuccess(Pair<String, Boolean> data) {
									bible.setHasLicense(data.second);
									if (callback != null) {
										callback.onSuccess();
									}
								}

								@Override
								public void onError(int statusCode, String status) {
									_logger.error("refreshLicenses error with " + bible.getName() + ": " + status);
									if (callback != null) {
										callback.onError(statusCode, status);
									}
								}
							});
						}
					}
				}
			}
		}
	}

	public void updateLicenseInfo(@Nullable final ManagerHelper.Callback callback) {
		// A call made while a request is pending does nothing, and its callback is never invoked.
		if(!_updatingLicenseInfo) {
			_updatingLicenseInfo = true;
			LoginManager.manager().getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackWithResult<List<BibleAppContentItem>>() {
				@Override
				public void onSuccess(List<BibleAppContentItem> data) {
					// Only content items that match an installed Bible are recorded. License
					// refresh starts after all items are applied.
					for (BibleAppContentItem item : data) {
						Bible bible = getBible(item.getId());
						if (bible != null) {
							setBibleLicense(bible.getIdentifier(), item);
						}
					}

					refreshLicenses(callback);

					_updatingLicenseInfo = false;
				}

				@Override
				public void onError(int statusCode, String status) {
					_updatingLicenseInfo = false;
					if (callback != null) {
						callback.onError(statusCode, status);
					}
				}
			});
		}
	}

	public void clearLicenses()
	{
		for(Bible bible : _bibles)
			bible.setHasLicense(false);
	}

	/**
	 * Records the license ID of an installed Bible, but only when the content item says a license
	 * is required.
	 */
	public void setBibleLicense( String sBibleID, BibleAppContentItem content ) {
		Bible bible = getBible( sBibleID );
		String sAppServerID = LoginManager.getAppLoginServerID();

		if ( bible != null && content.getRequiresLicense() )
		{
			for(String licenseId : content.getLicenseIds()) {
				// An entry must start with the app's login server ID and split on "=" into exactly
				// two parts. For example, "<serverID>=ABC" stores "ABC". The first match wins, and
				// the Bible is marked as requiring a license even when nothing matches.
				if(licenseId.startsWith( sAppServerID ) ) {
					String [] LicenseIdData = licenseId.split( "=" );
					if( LicenseIdData.length == 2 ) {
						bible.setLicenseID(LicenseIdData[1]);
						_licenses.put(sBibleID, bible.getLicenseID());
						break;
					}
				}
			}
			bible.setRequiresLicense( true );
		}
	}
}
