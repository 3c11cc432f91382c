/*
 * Keeps sermon packages in memory, keyed by package id: each package's header info, its list of
 * sermons, and a map from category to the sermons tagged with it. After initialization, every file
 * ending in _sermon.xml in the sermons storage folder is parsed by loadFromFile. That method runs
 * again when updateSermonList fetches a new package through SermonUpdateCallback. checkForUpdate
 * compares the stored version with the server's content list, and downloadSermon fetches one
 * sermon's link and stores it as a hidden playlist. Network work runs through doWork, and results
 * reach callers through the handleCallback helpers.
 */
package com.jalrafen.audiobible.data.sermon;

import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class SermonsManager extends ManagerHelper<SermonsManagerNotifier> implements IManager {
	public static class SermonsPackageInfo {
		public String id;
		public String version;
		public String name;
		public String description;
		public String copyright;
	}

	public static class Sermon {
		public String uuid;
		public String title;
		public String description;
		public String date;
		public String link;
		public String imageUrl;
	}

	public static abstract class SermonsManagerEventSync extends EventSync {
		public static final String SERMONS_UPDATED = "sermonsUpdated";

		public void onSermonsUpdated() {}
	}

	/**
	 * Allows only one checkForUpdate at a time. It is set under the lock in beginCheckingForUpdate
	 * and cleared from worker callbacks, which is why it is volatile.
	 */
	private volatile boolean _bCheckingFromNewContent;
	private Logger _logger;
	private boolean _bIsInitialized;
	private final Map<String, SermonsPackageInfo> _sermonInfo = new HashMap<>();
	/**
	 * Sermon lists keyed by package id; each load replaces a package's whole list.
	 */
	Map<String, List<Sermon>> _sermons = new HashMap<>();
	/**
	 * For each package, maps a category to its sermons; a sermon tagged with several categories
	 * appears in each of their lists.
	 */
	private final Map<String, Map<Category, List<Sermon>>> _categories = new HashMap<>();

	static {
		// Registers SermonAppContentItem with the content type that checkForUpdate queries, once,
		// when this class is first loaded.
		AppContentItem.AppContentFactory.registerClass(SermonAppContentItem.class, "application/fs.sermons");
	}

	public static SermonsManager manager()
	{
		return Managers.get(SermonsManager.class);
	}

	@Override
	protected SermonsManagerNotifier createNotifier() {
		return new SermonsManagerNotifier();
	}

	@Override
	public Logger getLogger() {
		if (_logger == null) {
			_logger = LoggerFactory.getLogger(getClass());
		}

		return _logger;
	}

	@Override
	public void initialize() {
		if (_bIsInitialized) {
			return;
		}
		_bIsInitialized = true;
	}

	@Override
	public boolean isInitialized() {
		return _bIsInitialized;
	}

	@Override
	public void postInitialize() {
		// Loading happens here rather than in initialize, which only sets the flag.
		load();
	}

	public synchronized SermonsPackageInfo getSermonPackageInfo(String packageId) {
		return _sermonInfo.get(packageId);
	}

	private synchronized void setSermonPackageInfo(String packageId, SermonsPackageInfo sermonInfo) {
		_sermonInfo.put(packageId, sermonInfo);
	}

	public synchronized List<Sermon> getSermons(String packageId) {
		return _sermons.get(packageId);
	}

	/**
	 * The lookup key is built from the name alone, as the stored keys are, so a match relies on
	 * Category equality between such objects.
	 */
	public synchronized List<Sermon> getSermons(String category, String packageId) {
		Category temp = new Category(category, null, null);
		return getSermons(temp, packageId);
	}

	public synchronized List<Sermon> getSermons(Category category, String packageId) {
		// Returns null, not an empty list, when the package or the category is unknown.
		List<Sermon> sermons = null;
		if (_categories.get(packageId) != null) {
			sermons = _categories.get(packageId).get(category);
		}
		return sermons;
	}

	public synchronized Category[] getCategories(String packageId) {
		Category[] categoryList = null;
		if (_categories.get(packageId) != null) {

			// Keys come out in hash order, so they are sorted to give callers a stable order based
			// on Category's natural ordering.
			categoryList = _categories.get(packageId).keySet().toArray(new Category[0]);

			if (categoryList.length > 1) {
				Arrays.sort(categoryList);
			}
		}
		return categoryList;
	}

	private synchronized void setSermons(String packageId, List<Sermon> sermons) {
		_sermons.put(packageId, sermons);
	}

	final String getSermonFileFolderPath() {
		return StorageManager.manager().getAbsolutePath("sermons");
	}

	private String[] getSermonFiles() {
		return FileUtils.listWithPath(getSermonFileFolderPath());

	}

	public void load() {
		// Each file with the suffix is loaded in turn; loadFromFile logs its own failures, so one
		// bad file does not stop the rest.
		for (String file : getSermonFiles()) {
			if (file.endsWith("_sermon.xml")) {
				loadFromFile(file);
			}
		}
	}

	/**
	 * Returns the parsed package info, or null when the file is missing or any exception is
	 * caught; on success the package's info and sermon list are replaced.
	 */
	final synchronized SermonsPackageInfo loadFromFile(String filename) {
		File sermonFile = new File(filename);
		SermonsPackageInfo packageInfo = null;

		if (sermonFile.exists()) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setIgnoringElementContentWhitespace(true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// Parsing happens before any map is touched, so an unreadable file leaves the
				// stored data unchanged.
				Document doc = dBuilder.parse(sermonFile);
				doc.getDocumentElement().normalize();

				Element root = doc.getDocumentElement();
				// Sermon elements are gathered from the whole document, while each package field
				// below takes the first element of that name anywhere under the root, in document
				// order.
				NodeList nList = doc.getElementsByTagName("Sermon");

				if (nList != null) {
					packageInfo = new SermonsPackageInfo();
					packageInfo.id = getTagValue("Id", root);
					packageInfo.version = getTagValue("Version", root);
					packageInfo.name = getTagValue("Name", root);
					packageInfo.description = getTagValue("Description", root);
					packageInfo.copyright = getTagValue("Copyright", root);

					List<Sermon> sermons = new ArrayList<>();

					// The package's previous category map is emptied before refilling, so
					// categories missing from the new file disappear.
					if (_categories.containsKey(packageInfo.id)) {
						_categories.get(packageInfo.id).clear();
					}

					for (int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {

							Sermon sermon = new Sermon();
							sermon.uuid = getTagValue("UUID", (Element) nNode);
							sermon.title = getTagValue("Title", (Element) nNode);
							sermon.description = getTagValue("Description", (Element) nNode);
							sermon.date = getTagValue("Date", (Element) nNode);
							sermon.link = getTagValue("Link", (Element) nNode);
							sermon.imageUrl = getTagValue("ImageUrl", (Element) nNode);
							sermons.add(sermon);

							// Example: the text "Faith; Hope" gives the categories "Faith" and
							// "Hope", and the sermon is added to both lists.
							String value = getTagValue("Categories", (Element) nNode);
							if (!TextUtils.isEmpty(value)) {
								// split on semicolon then trim any white space
								String[] categories = value.split(";");
								for (String category : categories) {
									addCategory(category.trim(), packageInfo.id);
									mapToCategory(category.trim(), sermon, packageInfo.id);
								}
							}
						}
					}
					// Info and sermons are stored under the id read from the file, not under any
					// id the caller asked for.
					setSermonPackageInfo(packageInfo.id, packageInfo);
					setSermons(packageInfo.id, sermons);
				}
			} catch (Exception e) {
				getLogger().error("Error processing sermons file: " + sermonFile, e);
			}
		}
		return packageInfo;
	}

	private void addCategory(String categoryName, String packageId) {
		Category category = new Category(categoryName, null, null);
		addCategory(category, packageId);
	}

	/**
	 * Creates the package's category map and an empty list for the category only when they are
	 * missing, so a repeated name keeps its existing list.
	 */
	private void addCategory(Category category, String packageId) {
		if (!_categories.containsKey(packageId)) {
			_categories.put(packageId, new HashMap<Category, List<Sermon>>());
		}

		if (!_categories.get(packageId).containsKey(category)) {
			_categories.get(packageId).put(category, new ArrayList<Sermon>());
		}
	}

	private void mapToCategory(String categoryName, Sermon sermon, String packageId) {
		Category category = new Category(categoryName, null, null);
		mapToCategory(category, sermon, packageId);
	}

	/**
	 * Adds the sermon only if addCategory already created the list; loadFromFile always calls it
	 * just before this.
	 */
	private void mapToCategory(Category category, Sermon sermon, String packageId) {
		if (_categories.containsKey(packageId) && _categories.get(packageId).containsKey(category)) {
			_categories.get(packageId).get(category).add(sermon);
		}
	}

	/**
	 * Concatenates the trimmed values of the children of the first element with this tag, searched
	 * in document order; a missing tag gives an empty string. Example: the text "  Grace  "
	 * becomes "Grace".
	 */
	private static String getTagValue(String sTag, Element eElement) {
		StringBuilder sb = new StringBuilder();
		NodeList nlList = eElement.getElementsByTagName(sTag);

		if (nlList != null) {
			Node nValue = nlList.item(0);

			if (nValue != null) {
				NodeList listNodes = nValue.getChildNodes();

				if (listNodes != null && listNodes.getLength() > 0) {
					for (int index = 0; index < listNodes.getLength(); index++) {
						Node node = listNodes.item(index);
						sb.append(node.getNodeValue().trim());
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * On a worker thread, reads the whole document at sermon.link, wraps it in a hidden Playlist,
	 * adds it through UserContentManager and returns the sermon to the callback. Read errors and
	 * parse errors both give code 10; with no network, code 1000 is sent at once.
	 */
	public void downloadSermon(final Sermon sermon, final CallbackUIWithResult<Sermon> callback) {
		if (NetworkUtils.isConnected()) {
			doWork(() -> {
				try {
					URL m = new URL(sermon.link);
					String rawXml;
					try (DataInputStream istream = new DataInputStream(m.openStream())) {
						rawXml = IOUtils.toString(istream);
					}

					UserContentManager manager = Managers.get(UserContentManager.class);
					Playlist playlist = new Playlist(rawXml);
					playlist.setHidden(true);
					manager.addPlaylist(playlist);
					handleCallbackWithResult(callback, sermon);

					AnalyticsTracker.Tracker().sendEventWithCategory(
							"sermon", "download",
							playlist.getName(),
							0L);

				} catch (IOException ex) {
					getLogger().error("Error downloading sermon", ex);
					handleCallbackError(callback, 10, ex.getLocalizedMessage());
				} catch (XmlPullParserException | ParseException ex) {
					getLogger().error("Error parsing downloaded sermon", ex);
					handleCallbackError(callback, 10, ex.getLocalizedMessage());
				}
			}, "downloadSermon");
		} else {
			handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
		}
	}

	/**
	 * Asks LoginManager for the package's content item. SermonUpdateCallback then installs the
	 * file and answers this callback with the reloaded package info, or with an error.
	 */
	public void updateSermonList(final String packageId, final CallbackUIWithResult<SermonsPackageInfo> callback) {
		if (NetworkUtils.isConnected()) {
			getLogger().info("getting new sermon package");

			doWork(() -> {

				SermonAppContentItem item = new SermonAppContentItem(packageId);

				LoginManager.manager().getAppContentItem(item, new SermonUpdateCallback(this, callback, packageId));
			});
		} else {
			handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
		}
	}

	@Override
	public void doUpdate() {
		// nothing to do here
	}

	/**
	 * The test and the set happen together under the lock, so two callers cannot both start a
	 * check.
	 */
	private synchronized boolean beginCheckingForUpdate() {
		if (_bCheckingFromNewContent) {
			return false;
		}
		_bCheckingFromNewContent = true;
		return true;
	}

	public void checkForUpdate(final String packageId, final CallbackUIWithResult<Boolean> callback) {
		if (NetworkUtils.isConnected()) {
			if (beginCheckingForUpdate()) {
				getLogger().info("checking for new sermons");

				doWork(() -> LoginManager.manager().getAppContentList("application/fs.sermons", null, new CallbackWithResult<List<SermonAppContentItem>>() {
					@Override
					public void onSuccess(List<SermonAppContentItem> items) {
						try {
							boolean hasUpdate = false;

							for (SermonAppContentItem item : items) {
								if (item.getId().equalsIgnoreCase(packageId)) {
									SermonsPackageInfo info = getSermonPackageInfo(packageId);
									String localVersion = null;
									if (info != null) {
										localVersion = info.version;
									}

									// An update is reported when nothing is stored for the id or
									// the versions differ, ignoring case. For example, local "1.2"
									// against server "1.3" gives true; a package missing from the
									// server list gives false.
									if (localVersion == null || !localVersion.equalsIgnoreCase(item.getVersionString())) {
										hasUpdate = true;
									}
									break;
								}
							}

							handleCallbackWithResult(callback, hasUpdate);

						} catch (Exception ex) {
							getLogger().error("Error processing sermons", ex);
							handleCallbackError(callback, -1, ex.getMessage());
						} finally {
							// Runs whether processing succeeded or threw, so listeners are
							// notified and the guard is cleared for every completed check.
							getNotifier().notifySermonsUpdated();

							_bCheckingFromNewContent = false;
						}
					}

					@Override
					public void onError(int nErrorCode, String sError) {
						// The error path must also clear the guard; otherwise every later check
						// would be refused as already in progress.
						_bCheckingFromNewContent = false;
						handleCallbackError(callback, nErrorCode, sError);
					}

				}), "sermons:checkForUpdate");
			} else {
				// A concurrent request is refused with code -1 and does not wait for the running
				// check.
				handleCallbackError(callback, -1, "Sermon update check already in progress");
			}
		} else {
			handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
		}
	}

	@Override
	public void shutdown() {
		// nothing to do here
	}
}
