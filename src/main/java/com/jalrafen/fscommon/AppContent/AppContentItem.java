/*
 * Holds the descriptive fields of a downloadable content item, filled from a JSON object, and
 * builds items of registered subclasses from JSON by type. A subclass supplies getType and a
 * public constructor taking a JSONObject, and is registered with AppContentFactory under a type
 * string. createItem looks that string up and calls the constructor, which runs initFromJSON; that
 * method checks the JSON "type" against getType before copying the other fields.
 * JSONArrayToAppContentList runs createItem on each array element and keeps only the items that
 * were built.
 */
package com.jalrafen.fscommon.AppContent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppContentItem {

    public AppContentItem() {
    }

    /**
     * Runs initFromJSON during construction, so a subclass's getType is called before the
     * subclass's own field initializers run and must not depend on them.
     */
    public AppContentItem(JSONObject json) throws InvalidAppContentItemException {
        initFromJSON(json);
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getVersionString() {
        return _version;
    }

    public String getDescription() {
        return _description;
    }

    public String getCopyright() {
        return _copyright;
    }

    public String getDisplayDate() {
        return _display_date;
    }

    public String getAuthor() {
        return _author;
    }

    public String getSmallImageUrl() {
        return _small_image_url;
    }

    public String getLargeImageUrl() {
        return _large_image_url;
    }

    public String getBannerUrl() {
        return _banner_url;
    }

    public int getExpadedSizeSize() {
        return _expanded_size_bytes;
    }
    
    public int getSize() {
        return _size_bytes;
    }

    /**
     * Plain int addition: 1000 packed bytes plus 4000 expanded bytes gives 5000; totals above
     * Integer.MAX_VALUE wrap to a negative number.
     */
    public int getRequiredDownloadAndWorkSize() {
        return  _size_bytes + _expanded_size_bytes;
    }

    public String getSizeDescription() {
        return _size_description;
    }

    public List<String> getCategories() {
        return _categories;
    }

    public String getLanguage() {
        return _language;
    }

    public boolean isPurchasable() {
        return _purchasable;
    }

    public boolean requiresPurchaseToDownload() {
        return _requires_purchase_to_download;
    }

    public boolean isDiscontinued() {
        return _discontinued;
    }

    public List<String> getLicenseIds() {
        return _licenseIds;
    }

    /**
     * Null only when initFromJSON never ran with a non-null object; from JSON, a missing key reads
     * as false.
     */
    public Boolean getRequiresLicense() {
        return _requiresLicense;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Uses String.split, so the delimiter is a regular expression and trailing empty pieces are
     * dropped: "a;b;" gives [a, b]. Returns null only for null input.
     */
    protected List<String> listFromDelimitedString(String delimitedString, String delimiter) {
        ArrayList<String> list = null;
        if (delimitedString!=null) {
            list = new ArrayList<>();
            Collections.addAll(list, delimitedString.split(delimiter));
        }
        return list;
    }

    /**
     * A null json leaves every field at its default. The type check runs right after _id is read,
     * so a mismatch throws with only _id assigned.
     */
    protected void initFromJSON(final JSONObject json) throws InvalidAppContentItemException {
        if (json!=null) {
            _id = json.optString("id");
            String type = json.optString("type");
            // The comparison ignores case, so "Book" in the JSON matches a getType of "book".
            if (!getType().equalsIgnoreCase(type)) {
                throw new InvalidAppContentItemException(String.format("Type mismatch %s != %s", getType(), type));
            }
            _name = json.optString("name");
            _version = json.optString("version");
            _description = json.optString("description");
            _copyright = json.optString("copyright");
            _display_date = json.optString("display_date");
            _author = json.optString("author");
            _small_image_url = json.optString("small_image_url");
            _large_image_url = json.optString("large_image_url");
            _banner_url = json.optString("banner_url");
            _size_bytes = json.optInt("size_bytes", 0);
            _expanded_size_bytes = json.optInt("expanded_size_bytes", 0);
            _size_description = json.optString("size_description");
            // optString yields an empty string for a missing key, so this list is non-null after
            // any non-null json.
            _categories = listFromDelimitedString(json.optString("categories"), ";");
            _language = json.optString("language");
            _purchasable = json.optBoolean("purchasable", false);
            _requires_purchase_to_download = json.optBoolean("requires_purchase_to_download", false);
            _content_specific_data = json.optString("content_specific_data");
            _discontinued = json.optBoolean("discontinued", false);
            _serverFilename = json.optString("filename");
            // optBoolean without a default gives false for a missing or unparsable value, so this
            // boxed field is non-null after initialization.
            _requiresLicense = json.optBoolean("requires_license");
            _licenseIds = listFromDelimitedString(json.optString("license_ids"), ";");
            _url = json.optString("url");
        }
    }

    public void setLocalFile(String downloadedFile) {
        _localFilename = downloadedFile;
    }

    public String getLocalFile() {
        return _localFilename;
    }

    public String getServerFilename() {
        return _serverFilename;
    }

    public abstract String getType();

    /**
     * Keeps a static registry from type string to item class; registerClass must run for a type
     * before createItem can build it.
     */
    public static class AppContentFactory {

        static Map<String, Class> contentTypes = new HashMap<>();

        /**
         * The json must be non-null, because its type is read outside the try. The lookup is
         * case-sensitive, unlike the later check in initFromJSON. An unregistered type, a class
         * without a public JSONObject constructor, a constructor that throws (a type mismatch
         * included) or a class that is not an AppContentItem all land in the catch and give null.
         */
        public static AppContentItem createItem(final JSONObject json) throws InvalidAppContentItemException {

            String type = json.optString("type");
            Class AppContentClass = contentTypes.get(type);
            AppContentItem retVal =null;

            // instantiate the class registered for this type through its JSON constructor
            try {
                Constructor constructor = AppContentClass.getConstructor(JSONObject.class);
                Object theObject = constructor.newInstance(json);
                retVal = (AppContentItem) theObject;
           }
            catch(Exception ex) {
                String exmess=ex.getMessage();
                }

            return retVal;
        }

        /**
         * A null array gives an empty list; elements for which createItem returns null are left
         * out, so the result can be shorter than the array.
         */
        public static ArrayList<AppContentItem> JSONArrayToAppContentList(JSONArray batchItems) throws InvalidAppContentItemException {

            ArrayList<AppContentItem> list = new ArrayList<>();

            if(batchItems != null){
                int batchCount = batchItems.length();
                for (int j=0; j<batchCount; j++) {
                    JSONObject item = batchItems.optJSONObject(j);
                    AppContentItem contentItem = AppContentFactory.createItem(item);
                    if (contentItem != null) {
                        list.add(contentItem);
                    }
                }
            }

            return list;
        }

        /**
         * A later registration for the same contentType replaces the earlier class.
         */
        public static void registerClass(final Class<?> Class, final String contentType){
            contentTypes.put(contentType, Class);
        }

        public static Class<?> getClassForType(String type) {
            return contentTypes.get(type);
        }
    }

    protected String _id;
    protected String _name;
    protected String _version;
    protected String _description;
    protected String _copyright;
    protected String _display_date;
    protected String _author;
    protected String _small_image_url;
    protected String _large_image_url;
    protected String _banner_url;
    protected int _size_bytes;
    protected int _expanded_size_bytes;
    protected List<String> _categories;
    protected String _size_description;
    protected String _language;
    protected boolean _purchasable;
    protected boolean _requires_purchase_to_download;
    protected String _content_specific_data;
    protected boolean _discontinued;
    protected String _localFilename;
    /**
     * Starts as an empty list, so it is non-null even without JSON; initFromJSON replaces it.
     */
    protected List<String> _licenseIds = new ArrayList<>();
    protected Boolean _requiresLicense;
    protected String _url;
    protected String _serverFilename;
 }
