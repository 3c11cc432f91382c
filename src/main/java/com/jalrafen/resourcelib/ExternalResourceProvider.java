/*
 * Defines a base for pluggable content sources: a subclass is built by class name through
 * createProvider, given the Android context and storage path by initialize, and then fills shared
 * indexes with resources. Each resource goes into up to four in-memory collections: a flat list, a
 * SKU map, an id map, and a category map keyed by Category. Each collection is guarded by its own
 * monitor, so readers get array or map copies taken under that lock. Host code receives progress,
 * errors, purchases and app-content requests through one ExternalResourceProviderEvents sink, and
 * every notify wrapper does nothing until setEventSync has supplied it.
 */
package com.jalrafen.resourcelib;

import android.content.Context;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public abstract class ExternalResourceProvider
{

	/**
	 * One logger is shared by every provider instance and subclass through getLogger.
	 */
	private final static org.slf4j.Logger _logger = LoggerFactory.getLogger("ExternalResourceProvider");

	protected static org.slf4j.Logger getLogger()
	{
		return _logger;
	}

	/**
	 * The named class needs an accessible no-argument constructor, because it is created
	 * reflectively. registerAppContent runs right after construction and before initialize, so it
	 * cannot rely on getContext. Any failure, including a bad class name or a class that is not a
	 * provider, is logged and null is returned, so callers must check for null.
	 */
	public static ExternalResourceProvider createProvider(String providerClass)
	{
		ExternalResourceProvider provider = null;

		try
		{
			provider = (ExternalResourceProvider)(Class.forName(providerClass).newInstance());

			provider.registerAppContent();
		}
		catch(Exception e)
		{
			getLogger().error("createProvider: {}", e.getLocalizedMessage());
		}

		return provider;
	}

	/***********************************************************************************************************/
	// INSTANCE
	/***********************************************************************************************************/

	private final ArrayList<ExternalResource> _allResources = new ArrayList<ExternalResource>();
	/**
	 * A later mapResourceToSku call with the same SKU replaces the earlier resource.
	 */
	private final Map<String, ExternalResource> _resourcesBySku = new HashMap<String, ExternalResource>();
	private final Map<String, ExternalResource> _resourcesById = new HashMap<String, ExternalResource>();
	/**
	 * A TreeMap built without a comparator orders and matches keys by Category's natural ordering.
	 * addCategory and containsKey therefore treat two categories as the same key when that
	 * ordering compares them equal.
	 */
	private final TreeMap<Category, ArrayList<ExternalResource>> _categories = new TreeMap<Category, ArrayList<ExternalResource>>();

	/**
	 * Event sink for the notify wrappers below; while it is null, every notification is dropped.
	 */
	private ExternalResourceProviderEvents _eventSync;

	private boolean _bShowUnpublishedContent;
	protected boolean _bAddFreeContentCateogry;

	/***********************************************************************************************************/
	// CONTEXT
	/***********************************************************************************************************/

	private static Context _context;

	public static Context getContext()
	{
		return _context;
	}

	/***********************************************************************************************************/
	// LIFE CYCLE
	/***********************************************************************************************************/

	protected abstract void registerAppContent();

	public void initialize(Context context, String storagePath, boolean bDebugMode)
	{
		// The context is static, so it is shared by all providers, and the last initialize call
		// wins. It and the debug flag are set before _initialize so the subclass can already read
		// them there.
		_context = context;
		_isDebugMode = bDebugMode;
		_initialize(storagePath);
	}

	protected abstract void _initialize(String storageLocation);

	public abstract void shutdown();

	public abstract void applicationEnteredForeground();

	public abstract void applicationEnteredBackground();

	/***********************************************************************************************************/
	// CONFIGURATION
	/***********************************************************************************************************/

	public abstract String getName();

	public void setShowUnpublishedContent(boolean b)
	{
		_bShowUnpublishedContent = b;
	}

	protected boolean isShowUnpublishedContent()
	{
		return _bShowUnpublishedContent;
	}

	private boolean _isDebugMode;

	protected boolean isDebugMode()
	{
		return _isDebugMode;
	}

	protected abstract String getStorageRoot();

	public boolean addFreeContentCategory()
	{
		return _bAddFreeContentCateogry;
	}

	/***********************************************************************************************************/
	// RESOURCES
	/***********************************************************************************************************/

	protected abstract String getUserAgent();

	/**
	 * The provider passed in lets the new resource refer back to its owner.
	 */
	public abstract ExternalResource createResource(String externalId, ExternalResourceProvider provider);

	public abstract void itemPurchased(Product p, String s3Key);

	/**
	 * Duplicates are not checked, so adding the same resource twice lists it twice.
	 */
	protected void addResource(ExternalResource resource)
	{
		synchronized(_allResources)
		{
			_allResources.add(resource);
		}
	}

	public ExternalResource[] getAllResources()
	{
		synchronized(_allResources)
		{
			return _allResources.toArray(new ExternalResource[_allResources.size()]);
		}
	}

	/**
	 * Reads the size without taking the list's lock.
	 */
	public long getResourceCount()
	{
		return _allResources.size();
	}

	protected void mapResourceToSku(ExternalResource external, String itemNumber)
	{
		synchronized(_resourcesBySku)
		{
			_resourcesBySku.put(itemNumber, external);
		}
	}

	public ExternalResource getResourceFromSku(String sku)
	{
		synchronized(_resourcesBySku)
		{
			return _resourcesBySku.get(sku);
		}
	}

	protected void mapResourceToId(ExternalResource external, String id)
	{
		synchronized(_resourcesById)
		{
			_resourcesById.put(id, external);
		}
	}

	public ExternalResource getResourceFromId(String id)
	{
		synchronized(_resourcesById)
		{
			return _resourcesById.get(id);
		}
	}

	/**
	 * Registers an empty category so it appears in getCategories even before any resource is
	 * mapped to it; an existing key keeps its list.
	 */
	protected void addCategory(Category c)
	{
		synchronized(_categories)
		{
			if(! _categories.containsKey(c))
			{
				_categories.put(c, new ArrayList<ExternalResource>());
			}
		}
	}

	/**
	 * The name is matched case-insensitively against categories already added. If none matches,
	 * the resource is not mapped.
	 */
	protected void mapResourceToCategory(ExternalResource external, String catName)
	{
		Category cat = getCategory(catName);
		if(cat != null)
		{
			mapResourceToCategory(external, cat);
		}
	}

	/**
	 * A category missing from the map is added on the fly. For a series alias, the category's type
	 * becomes the type of the resource just mapped, so the last resource mapped decides it. For
	 * example, mapping a resource of type "audio" after one of type "text" leaves the alias typed
	 * "audio".
	 */
	protected void mapResourceToCategory(ExternalResource external, Category cat)
	{
		synchronized(_categories)
		{
			ArrayList<ExternalResource> externals;

			if(! _categories.containsKey(cat))
			{
				externals = new ArrayList<ExternalResource>();
				_categories.put(cat, externals);
			}
			else
			{
				externals = _categories.get(cat);
			}

			externals.add(external);

			if(cat.isSeriesAlias())
			{
				cat.setType(external.getResourceType());
			}
		}
	}

	/**
	 * Linear scan in map order; categories with a null name are skipped, and the first
	 * case-insensitive match wins. For example, "psalms" finds a category named "Psalms". Returns
	 * null when nothing matches.
	 */
	private Category getCategory(String catName)
	{
		synchronized(_categories)
		{
			for(Category c : _categories.keySet())
			{
				if(c.getName() != null && c.getName().equalsIgnoreCase(catName))
				{
					return c;
				}
			}
		}

		return null;
	}

	/**
	 * Checked error raised by getResourceUrl and getResourceContentStream; the inner exception may
	 * be null.
	 */
	public static class ResourceProviderException extends Exception
	{
		public ResourceProviderException(String msg)
		{
			this(msg, null);
		}

		public ResourceProviderException(String msg, Exception innerException)
		{
			super(msg, innerException);
		}
	}

	/**
	 *
	 * @return A list of all categories for this resource provider.
	 *
	 * The app will see the categories sorted alphabetically.  There's currently no category-specific
	 * display order option.
	 */
	public Category[] getCategories()
	{
		synchronized(_categories)
		{
			// The keys are copied under the lock, and only that copy is re-sorted by name, so the
			// map's own order is left unchanged.
			final Category[] categories = _categories.keySet().toArray(new Category[_categories.keySet().size()]);

			class CategoryNameComparator implements Comparator<Category>
			{
				@Override
				public int compare(Category lhs, Category rhs)
				{
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}

			Arrays.sort(categories, new CategoryNameComparator());

			return categories;
		}
	}

	/**
	 * @return Mapping of category types to categories as defined by a resource provider.  Categories will be grouped by type, and will
	 * be sorted alphabetically.
	 */
	public Map<String, List<Category>> getCategoriesGroupedByType()
	{
		// Every category with a null type is grouped under the empty-string key. Each list keeps
		// the alphabetical order of the array. For example, "Atlas" (type "maps") and "bible" (no
		// type) give {"maps": [Atlas], "": [bible]}.
		final Category[] categories = getCategories(); // Already alphabetically sorted

		final Map<String, List<Category>> typeMappings = new HashMap<String, List<Category>>();

		for(Category category : categories)
		{
			String type = ((category.getType() != null) ? category.getType() : "");

			if(! typeMappings.containsKey(type))
			{
				typeMappings.put(type, new ArrayList<Category>());
			}

			typeMappings.get(type).add(category);
		}

		return typeMappings;
	}

	/**
	 *
	 * @return A recommended order to display these types in the interface.  Currently returns a display
	 * order for types by blindly sorting the types alphabetically.
	 */
	public String[] getCategoryTypeDisplayOrder(Map<String, List<Category>> categoryTypeMappings)
	{
		// Only the map's keys are used, sorted case-insensitively, so an empty-string type sorts
		// first. For example, the keys "maps", "" and "Audio" come out as "", "Audio", "maps".
		final String[] categoryTypes = categoryTypeMappings.keySet().toArray(new String[categoryTypeMappings.keySet().size()]);

		class TypeNameComparator implements Comparator<String>
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				return lhs.compareToIgnoreCase(rhs);
			}
		}

		Arrays.sort(categoryTypes, new TypeNameComparator());

		return categoryTypes;
	}

	/**
	 * The base version returns an empty array.
	 */
	public ExternalResource[] getResourcesForType(String type)
	{
		return new ExternalResource[0];
	}

	public ExternalResource[] getResourcesForAuthor(String author)
	{
		return new ExternalResource[0];
	}

	/**
	 * An unknown name resolves to a null category, which yields an empty array.
	 */
	public ExternalResource[] getResourcesForCategory(String catName)
	{
		return getResourcesForCategory(getCategory(catName));
	}

	public ExternalResource[] getResourcesForCategory(Category cat)
	{
		synchronized(_categories)
		{
			if(cat != null)
			{
				if(_categories.containsKey(cat))
				{
					ArrayList<ExternalResource> externals = _categories.get(cat);

					return externals.toArray(new ExternalResource[externals.size()]);
				}
			}
		}

		return new ExternalResource[0];
	}

	/**
	 * Returns a new TreeMap holding the same list objects as the provider. Callers therefore see
	 * later additions to a category, but not categories added after the call.
	 */
	public Map<Category, ArrayList<ExternalResource>> getResourcesByCategory()
	{
		TreeMap<Category, ArrayList<ExternalResource>> mappings = new TreeMap<Category, ArrayList<ExternalResource>>();

		synchronized(_categories)
		{
			mappings.putAll(_categories);
		}

		return mappings;
	}

	public abstract ExternalResource[] getResourcesForFilter(String filter);

	/**
	 * Each collection is cleared under its own lock in turn, not all at once. A reader between the
	 * steps can see categories gone while resources are still indexed.
	 */
	protected void resetResources()
	{
		synchronized(_categories)
		{
			_categories.clear();
		}

		synchronized(_allResources)
		{
			_allResources.clear();
		}

		synchronized(_resourcesBySku)
		{
			_resourcesBySku.clear();
		}

		synchronized(_resourcesById)
		{
			_resourcesById.clear();
		}
	}

	public abstract void load();

	/**
	 * The base version returns the link unchanged.
	 */
	public String getResourceUrl(Product product, ExternalResource resource, String link) throws ResourceProviderException
	{
		return link;
	}

	public abstract BufferedInputStream getResourceContentStream(String contentKey, ExternalResource resource, Product product, JSONObject options) throws ResourceProviderException;

	/***********************************************************************************************************/
	// EVENT WRAPPERS
	/***********************************************************************************************************/

	public static abstract class ExternalResourceProviderEvents
	{
		/**
		 * Each callback is invoked by the matching protected wrapper on the provider, with the
		 * provider passed as the source where the signature includes one.
		 */
		public abstract void onProviderInitialized(ExternalResourceProvider externalResourceProvider);
		public abstract void onProviderResourceAvailable(ExternalResourceProvider source, ExternalResource resource, boolean bNewRecord);
		public abstract void onProviderError(ExternalResourceProvider source, String error);
		public abstract void onProviderLoadingContent(ExternalResourceProvider source);
		public abstract void onProviderContentLoaded(ExternalResourceProvider source);
		public abstract void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider source, Context context, String filter, String title, String msg, boolean bHidePrices);
		public abstract void onProviderSetItemPurchased(ExternalResourceProvider source, String sku, String receipt);
		public abstract boolean onProviderDiscontinuedResource(ExternalResourceProvider source, ExternalResource resource);
		public abstract void onProviderDeleteSourceRecords(ExternalResourceProvider source, String id, boolean deleteRecord);
		public abstract void onProviderRegisterPurchasableProduct(String name, String description, String sku, String imageUrl, boolean bShowInBiblePurchaseActivity);
		public abstract <T extends AppContentItem> void onProviderGetAppContentItemList(ExternalResourceProvider source, String contentType, Class<T> classType);
		public abstract <T extends AppContentItem> void onProviderGetAppContentItem(ExternalResourceProvider source, T appContentItem);
	}

	public void setEventSync(ExternalResourceProviderEvents eventSync)
	{
		_eventSync = eventSync;
	}

	protected void notifyProviderInitialized()
	{
		if(_eventSync != null)
		{
			_eventSync.onProviderInitialized(this);
		}
	}

	protected void notifyProviderResourceAvailable(final ExternalResource external, final boolean bNewRecord)
	{
		if(_eventSync != null) _eventSync.onProviderResourceAvailable(this, external, bNewRecord);
	}

	protected void notifyProviderError(final String msg)
	{
		if(_eventSync != null) _eventSync.onProviderError(this, msg);
	}

	protected void notifyProviderLoadingContent()
	{
		if(_eventSync != null) _eventSync.onProviderLoadingContent(this);
	}

	protected void notifyProviderLoadedContent()
	{
		if(_eventSync != null) _eventSync.onProviderContentLoaded(this);
	}

	protected void notifyProviderDisplayRequestedResourcesForUserSelection(Context context, String filter, String title, String msg, boolean bHidePrices)
	{
		if(_eventSync != null) _eventSync.onProviderDisplayRequestedResourcesForUserSelection(this, context, filter, title, msg, bHidePrices);
	}

	protected void notifyProviderSetItemPurchased(String sku, String receipt)
	{
		if(_eventSync != null) _eventSync.onProviderSetItemPurchased(this, sku, receipt);
	}

	/**
	 * With no sink set, this reports false.
	 */
	protected boolean notifyProviderDiscontinuedResource(ExternalResource external)
	{
		if(_eventSync != null)
		{
			return _eventSync.onProviderDiscontinuedResource(this, external);
		}

		return false;
	}

	protected void notifyProviderDeleteSourceRecords(String id, boolean deleteRecord)
	{
		if(_eventSync != null) _eventSync.onProviderDeleteSourceRecords(this, id, deleteRecord);
	}

	/**
	 * The product is only registered when a sink is present; with no sink the call has no effect.
	 */
	protected void registerPurchasbleProduct(String name, String description, String sku, String imageUrl, boolean bShowInBiblePurchaseActivity)
	{
		if(_eventSync != null) _eventSync.onProviderRegisterPurchasableProduct(name, description, sku, imageUrl, bShowInBiblePurchaseActivity);
	}

	protected <T extends AppContentItem> void getAppContentList(String contentType, Class<T> classType)
	{
		if(_eventSync != null) _eventSync.onProviderGetAppContentItemList(this, contentType, classType);
	}

	protected <T extends AppContentItem> void getAppContentItem(final T appContentItem)
	{
		if(_eventSync != null) _eventSync.onProviderGetAppContentItem(this, appContentItem);
	}

	/**
	 * This is necessary to add custom data for a resource to a purchase notification.
	 */
	public JSONObject addCustomDataToPurchaseNotification(String itemNumber, JSONObject options)
	{
		return options;
	}

	public abstract  <T extends AppContentItem> void availableAppContentItems(List<T> availableItems);

	public abstract <T extends AppContentItem> void appContentDownloaded(T appContentItem, String contentPath);

	/**
	 * The base versions of both promo handlers do nothing.
	 */
	public void handlePromoCodeEntry(String userEntry, Context context)
	{

	}

	public void handleUserSelectedPromoItem(ExternalResource promoItem, Context context)
	{

	}

}
