/*
 * Keeps a downloaded XML catalog on local storage, turns each Resource element in it into an
 * ExternalResource, and serves purchased content over HTTP. _initialize lays out the root folder,
 * media folder and catalog path, which every later load relies on. load then parses the catalog on
 * a background thread when the file exists and asks the subclass to refresh its app content list.
 * When a newer catalog arrives through availableAppContentItems and appContentDownloaded, the
 * subclass stores it and the catalog is parsed again as an update. Subclasses supply the folder
 * names and the handling of downloaded content.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.os.Process;

import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource.ContentLink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class StandardResourceProvider extends ExternalResourceProvider {
	
	/** Default absolute storage root */
	private String _storageLocation;
	/**
	 * These paths are set by setupStorage and stay null until _initialize has run.
	 */
	private String _mediaFolder;
	private String _catalogFilename;
	/**
	 * Non-null only while a load runs; it is the guard that keeps a second load from starting.
	 */
	private Thread _loadThread;
	
	protected String getCatalogFilename() {
		return _catalogFilename;
	}

	protected void setCatalogFilename(String catalogFilename) {
		_catalogFilename = catalogFilename;
	}

	protected String getMediaFolder() {
		return _mediaFolder;
	}

	protected void setMediaFolder(String mediaFolder) {
		_mediaFolder = mediaFolder;
	}
	
	/**
	 * Version and id read from the catalog root; both start as empty strings and are reset to them
	 * before each parse.
	 */
	public class CatalogInfo {
		String _version;
		String _id;
		
		CatalogInfo() {
			clear();
		}
		void clear() {
			_version = "";
			_id = "";
		}
	}
	
	private CatalogInfo _catalogInfo = new CatalogInfo();
	protected CatalogInfo getCatalogInfo() { return _catalogInfo; }

	/**
	 * Storage is set up before listeners hear the provider is ready, because loads read the
	 * catalog path it sets.
	 */
	@Override
	protected void _initialize(String location) {
		setupStorage(location);
		notifyProviderInitialized();
	}
	
	protected String getStorageLocation() {
		return _storageLocation;
	}
	protected void setStorageLocation(String path) {
		_storageLocation = path;
	}
	
	/**
	 * With location "/sdcard", root "Foo" and media "media", this yields "/sdcard/Foo",
	 * "/sdcard/Foo/media" and the catalog file "/sdcard/Foo/catalog". Folders that already exist
	 * are reused; mkdirs reports only a fresh creation, which is logged.
	 */
	public void setupStorage(String location) {
	    File baseFolder = new File(location, String.format("/%s/", getProviderRelativeRootFolderName()));
	    if (baseFolder.mkdirs())
			getLogger().info("folder created: " + baseFolder.getAbsolutePath());
	    setStorageLocation(baseFolder.getAbsolutePath());
	    
	    File mediaFolder = new File(getStorageLocation(), String.format("/%s/", getProviderRelativeMediaFolderName()));
	    if (mediaFolder.mkdirs())
			getLogger().info("folder created: " + mediaFolder.getAbsolutePath());
	    setMediaFolder(mediaFolder.getAbsolutePath());
	    FileUtils.createNoMediaFile(getMediaFolder());
	    
	    File catalogFilename = new File(getStorageLocation(), "catalog");
	    setCatalogFilename(catalogFilename.getAbsolutePath());
	}

	public abstract String getProviderRelativeRootFolderName();
	public abstract String getProviderRelativeMediaFolderName();
	
	@Override
	public void load() {
		getLogger().info("loading");
		_load();
	}
	
	/**
	 * A call while a load is running is ignored rather than queued; the thread clears _loadThread
	 * when done so a later call can load again.
	 */
	private void _load() {
		if (_loadThread == null) {
			_loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// A load from disk is not an update, so records for the catalog id are not
					// deleted first.
					boolean bNewCatalog = false;
					File fileTest = new File(getCatalogFilename());
					if (fileTest.exists()) {
						_loadCatalog(bNewCatalog);
					}
					// Runs even when no catalog file exists yet, so the subclass can fetch a first
					// catalog.
					updateAppContentList();
					_loadThread = null;
				}
			}, "load thread");
			_loadThread.start();
		}
	}
	
	/**
	 * Rebuilds the resource set from the catalog file. With bUpdate true, listeners are first told
	 * to drop records for the catalog id and each resource is reported as an update. Parse and I/O
	 * failures occur before resetResources is reached, so they are only printed and no resource
	 * notifications are sent.
	 */
	private void _loadCatalog(boolean bUpdate) {
		File inputFile = new File(getCatalogFilename());
		if (inputFile.exists()) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// the catalog is downloaded, so do not resolve external entities where the parser allows it
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				Document doc = dBuilder.parse(inputFile);
				// Merging adjacent text nodes lets getTagValue read a tag's whole text from its
				// first child.
				doc.getDocumentElement().normalize();

				Element nlsXml = doc.getDocumentElement();
				
				resetResources();

				getCatalogInfo().clear();
				// getTagValue takes the first matching descendant in document order, so the
				// catalog's own Version and Id must come before any Resource that carries those
				// tags.
				getCatalogInfo()._version = XMLUtils.getTagValue("Version", nlsXml);
				getCatalogInfo()._id = XMLUtils.getTagValue("Id", nlsXml);
				
				if (bUpdate) {
					// if this is an update, first remove any current content for catalog ID
					notifyProviderDeleteSourceRecords(getCatalogInfo()._id, false);
				}
				
				String nlsName = XMLUtils.getTagValue("Name", nlsXml);  // this is a name of the source.  Useful for attribution to source.
				
				// Matches Resource elements at any depth, in document order.
				NodeList captionNodes = doc.getElementsByTagName("Resource");
				for (int i = 0; i < captionNodes.getLength(); i++) {
					Node node = captionNodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) node;
						String resourceTitle = XMLUtils.getTagValue("SectionTitle", eElement);
						// A resource without a SectionTitle takes the catalog Name as its title.
						if (resourceTitle.length() <= 0) {
							resourceTitle = nlsName;
						}
						ExternalResource nextResource = createResource(resourceTitle, this);
						nextResource.setLocalFolder(_mediaFolder);
						nextResource.setSourceId(getCatalogInfo()._id);	
						String id = XMLUtils.getTagValue("Id", eElement);
						nextResource.setId(id);
						nextResource.setAuthor(XMLUtils.getTagValue("Author", eElement));
						String imageUrl = XMLUtils.getTagValue("ImageUrl", eElement);
						ContentLink artwork = nextResource.createContentLink();
						artwork.setDownloadLink(imageUrl);
						nextResource.setArtwork(artwork);
						//
						// This assumes there is only ONE Link per resource
						//
						NodeList linkNodes = eElement.getElementsByTagName("Link");
						// Content is set only when exactly one Link element exists; with none or
						// several, the resource gets no content link and no resource type here.
						if (linkNodes != null && linkNodes.getLength() == 1) {
							// should only be one...
							Element linkNode = (Element)linkNodes.item(0);
							ContentLink resourceLink = nextResource.createContentLink();
							String type = linkNode.getAttribute("type");
							String sizeText = linkNode.getAttribute("size");
							String length = linkNode.getAttribute("length");
							String downloadLink = linkNode.getAttribute("url");
							resourceLink.setMimeType(type);
							resourceLink.setLength(length);
							// A missing or non-numeric size attribute leaves the size unset.
							try {
								resourceLink.setSize(Integer.parseInt(sizeText));
							} catch (NumberFormatException e) {
								getLogger().info("invalid link size: " + sizeText);
							}
							resourceLink.setDownloadLink(downloadLink);
							// audio/mpeg maps to Audio, EPUB and Mobipocket to eBook, anything
							// else, including a missing type attribute, to unknown; case is
							// ignored.
							if (resourceLink.getMimeType().equalsIgnoreCase("audio/mpeg")) {
								nextResource.setResourceType("Audio");	
							} else if (resourceLink.getMimeType().equalsIgnoreCase("application/epub+zip") ||
									   resourceLink.getMimeType().equalsIgnoreCase("application/x-mobipocket-ebook")) {
								nextResource.setResourceType("eBook");
								String link = resourceLink.getDownloadLink();
								// On Kindle devices the link is switched to Mobipocket, e.g.
								// ".../book.epub" becomes ".../book.prc"; replace changes every
								// ".epub" in the URL.
								if (DeviceUtils.isKindleDevice()) {
									resourceLink.setMimeType("application/x-mobipocket-ebook");
									link = link.replace(".epub", ".prc");
									resourceLink.setDownloadLink(link);
								}
							} else {
								nextResource.setResourceType("unknown");
							}
							nextResource.setContent(resourceLink);
						}
						String previewUrl = XMLUtils.getTagValue("Preview", eElement);
						// A preview link is added only when the Preview tag has text.
						if (previewUrl.length() > 0) {
							ContentLink preview = nextResource.createContentLink();
							preview.setDownloadLink(previewUrl);
							// Copies the MIME type of the main content link when a single Link
							// was set above.
							if (nextResource.getContent() != null) {
								preview.setMimeType( nextResource.getContent().getMimeType() );
							}
							nextResource.setPreview(preview);
						}
						// Categories is split on commas or semicolons for the category list and
						// also kept whole as the tag string, e.g. "Prayer;Psalms" gives [Prayer,
						// Psalms]. An empty value gives one empty category.
						String categories = XMLUtils.getTagValue("Categories", eElement);
						nextResource.addCategories(XMLUtils.getStringArrayFromList(categories));
						nextResource.setTags(XMLUtils.getTagValue("Categories", eElement));
						nextResource.setName(XMLUtils.getTagValue("Title", eElement));
						nextResource.setDescription(XMLUtils.getTagValue("Description", eElement));
						String sku = XMLUtils.getTagValue("Sku", eElement);
				        nextResource.setPurchaseSku(sku);
						// True only for the text "true" in any case; a missing tag gives false.
						boolean bBuyReaderOnly = XMLUtils.getTagValue("ShowOnBuyPage", eElement).equalsIgnoreCase("true");
						
						mapResourceToId(nextResource, id);
						// Only a non-empty Sku makes a resource purchasable and registers it as a
						// product.
						if (sku.length() > 0) {
							nextResource.setPurchasable(true);
							mapResourceToSku(nextResource, sku);
							registerPurchasbleProduct(nextResource.getName(), nextResource.getDescription(), 
									nextResource.getPurchaseSku(), imageUrl, bBuyReaderOnly);
						}
						nextResource.setBibleLocations(XMLUtils.getTagValue("BibleLinks", eElement));
						
						addResource(nextResource);
						notifyProviderResourceAvailable(nextResource, bUpdate);
					}
				}
				// Sent once, after every Resource element has been processed.
				notifyProviderLoadedContent();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	public void shutdown() {
		getLogger().info("shutting down");
		if (_loadThread != null) {
			_loadThread.interrupt();
		}
		return;    
	}

	@Override
	protected String getStorageRoot() {
		return _storageLocation;
	}
	
	@Override
	public ExternalResource[] getResourcesForFilter(String filter) {
		return getAllResources();
	}

	@Override
	public BufferedInputStream getResourceContentStream(String outputFilename, ExternalResource item, Product productHook, JSONObject appInfo) throws ResourceProviderException {
		if (item == null || productHook == null)
			throw new ResourceProviderException("Invalid Resource");

	  // A missing or empty token means there is no verified purchase, so no request is made.
	  String downloadToken = productHook.getDownloadToken();
	  if (downloadToken == null || downloadToken.isEmpty())
		  throw new ResourceProviderException("Error verifying purchase.");
	  
	  String downloadTokenGuid = productHook.getDownloadToken();
	  String sourceId = item.getSourceId();
	  String sku = item.getPurchaseSku();
	  final String secureDownloadLinkUri = "https://files.example/wop/wopservice.svc/GetFile";
	  // The token's first three characters are dropped to form the path segment, e.g. "xyz1234"
	  // gives ".../GetFile/1234"; the query values are URL-encoded.
	  String location = 
	      String.format("%s/%s?sid=%s&iid=%s&f=%s", 
	      		secureDownloadLinkUri,
		  		downloadTokenGuid.substring(3),
		        NetworkUtils.urlParameterEncoder(sourceId),
		        NetworkUtils.urlParameterEncoder(sku),
	  	      NetworkUtils.urlParameterEncoder( item.getContent().getDownloadLink() ) );

	  BufferedInputStream b = null;
	  try {
		  HttpURLConnection urlConnection = NetworkUtils.createUrlConnection(location, getUserAgent());
		  urlConnection.setRequestMethod("GET");
		  urlConnection.connect();
		  int httpResponse = urlConnection.getResponseCode();
		  if (httpResponse != HttpURLConnection.HTTP_OK) {
			  String error = urlConnection.getResponseMessage();
			  throw new ResourceProviderException(urlConnection.getResponseMessage());
		  } else {
			  int size = urlConnection.getContentLength();
			  // getContentLength returns -1 when the header is absent, so the File-Size header is
			  // tried, and the size becomes 0 if that is missing too.
			  if (size <= 0) {		// this is an alternative place to get size.
				  size = urlConnection.getHeaderFieldInt("File-Size", 0);
			  }
			  item.getContent().setSize(size);
			  b = new BufferedInputStream(urlConnection.getInputStream());
		  }
	  } catch (IOException e) {
		  throw new ResourceProviderException("Invalid Resource Request", e);
	  }
	  return b;
	}
	
	@Override
	public void itemPurchased(Product productHook, String downloadToken) {
	}
	
	@Override
	public void handlePromoCodeEntry(String promoCode, Context context) {
		// do nothing by default...
	}
	
	@Override
	public void handleUserSelectedPromoItem(ExternalResource resource, Context context) {
		// do nothing by default...
	}

	/* return : true indicates that supplied content appears to be
	 * formatted properly, and the catalog should be reloaded
	 */
	public abstract <T extends AppContentItem> boolean handleDownloadedAppItem(T item, String localPath);
	public abstract void updateAppContentList();

	@Override
	public <T extends AppContentItem> void availableAppContentItems(List<T> items) {
		// Only the first item is considered; it is fetched when its version differs from the
		// loaded catalog's, ignoring case, or always in debug mode. A null or empty list does
		// nothing.
		if (items != null) {
			if (items.size() > 0) {
				AppContentItem appItem = items.get(0);
				if (isDebugMode() || !this.getCatalogInfo()._version.equalsIgnoreCase(appItem.getVersionString())) {
					this.getAppContentItem(appItem);
				}
			}
		}
	}

	@Override
	public <T extends AppContentItem> void appContentDownloaded(T item, String localPath) {
		if (localPath != null) {
	    	if (handleDownloadedAppItem(item, localPath)) {
	    		this._loadCatalog(true);
	    	}
		}
	}

	@Override
	public void applicationEnteredBackground() {
	}

	@Override
	public void applicationEnteredForeground() {
		if (this._loadThread == null) {
			updateAppContentList();
		}
	}
}
