package com.jalrafen.audiobible.data.resources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;
import com.jalrafen.resourcelib.FileUtils;
import com.jalrafen.resourcelib.NetworkUtils;
import com.jalrafen.resourcelib.StandardResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's resource store: its catalog is an app-content item (ResourceCatalogContentItem) that
 * the login server lists and the file service serves. Items without a SKU are free and come
 * straight from the file service's public files; bought ones through its secure GetFile. Promo
 * codes are checked with the file service, which offers a selection of resources to pick from.
 */
public class CatalogResourceProvider extends StandardResourceProvider {

    static final String FILE_SERVICE_URL = "https://files.example/wop";

    private final Map<String, List<String>> _promoSelections = new HashMap<>();
    private final Map<String, String> _promoCodes = new HashMap<>();

    @Override
    protected void registerAppContent() {
        AppContentItem.AppContentFactory.registerClass(ResourceCatalogContentItem.class, ResourceCatalogContentItem.CONTENT_TYPE);
    }

    @Override
    public String getName() {
        return "Resource store";
    }

    @Override
    protected String getUserAgent() {
        return NetworkHelper.getUserAgent();
    }

    @Override
    public ExternalResource createResource(String externalId, ExternalResourceProvider provider) {
        return new ExternalResource(externalId, provider);
    }

    @Override
    public String getProviderRelativeRootFolderName() {
        return "store";
    }

    @Override
    public String getProviderRelativeMediaFolderName() {
        return "media";
    }

    @Override
    public void updateAppContentList() {
        getAppContentList(ResourceCatalogContentItem.CONTENT_TYPE, ResourceCatalogContentItem.class);
    }

    /**
     * A downloaded catalog replaces the current one when it is well-formed XML.
     */
    @Override
    public <T extends AppContentItem> boolean handleDownloadedAppItem(T item, String localPath) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(localPath));
            FileUtils.copy(new File(localPath), new File(getCatalogFilename()));
            return true;
        } catch (Exception e) {
            getLogger().error("The downloaded catalog is not usable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Before each resource is announced: a resource without a SKU is free, and it is filed under
     * each of its categories.
     */
    @Override
    protected void notifyProviderResourceAvailable(ExternalResource resource, boolean bNewRecord) {
        resource.setFree(!resource.isPurchaseable());
        for (String name : resource.getCategories()) {
            String categoryName = name.trim();
            if (!categoryName.isEmpty()) {
                addCategory(new Category(categoryName, null, null));
                mapResourceToCategory(resource, categoryName);
            }
        }
        super.notifyProviderResourceAvailable(resource, bNewRecord);
    }

    /**
     * Free content is read from the file service's public files, <source id>/<link>; bought
     * content needs the purchase's download token and goes through the secure download.
     */
    @Override
    public BufferedInputStream getResourceContentStream(String contentLink, ExternalResource item, Product product, JSONObject options) throws ResourceProviderException {
        if (item == null || !item.isFree() || item.getContent() == null) {
            return super.getResourceContentStream(contentLink, item, product, options);
        }
        String location = String.format("%s/files/%s/%s", FILE_SERVICE_URL,
                NetworkUtils.urlParameterEncoder(item.getSourceId()), NetworkUtils.urlParameterEncoder(contentLink));
        try {
            HttpURLConnection connection = NetworkUtils.createUrlConnection(location, getUserAgent());
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new ResourceProviderException(message);
            }
            if (connection.getContentLength() > 0) {
                item.getContent().setSize(connection.getContentLength());
            }
            return new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            throw new ResourceProviderException("Invalid Resource Request", e);
        }
    }

    /**
     * A promo code's selection when the filter names one; otherwise every resource.
     */
    @Override
    public ExternalResource[] getResourcesForFilter(String filter) {
        List<String> ids;
        synchronized (_promoSelections) {
            ids = _promoSelections.get(filter);
        }
        if (ids == null) {
            return super.getResourcesForFilter(filter);
        }
        List<ExternalResource> resources = new ArrayList<>();
        for (String id : ids) {
            ExternalResource resource = getResourceFromId(id);
            if (resource != null) {
                resources.add(resource);
            }
        }
        return resources.toArray(new ExternalResource[0]);
    }

    /**
     * Checks the code with the file service; a valid one shows its selection of resources for the
     * user to pick from, an unknown one a message.
     */
    @Override
    public void handlePromoCodeEntry(final String promoCode, final Context context) {
        new Thread(() -> {
            try {
                JSONObject promo = requestJSON(String.format("%s/wopservice.svc/GetPromo?code=%s", FILE_SERVICE_URL, NetworkUtils.urlParameterEncoder(promoCode)));
                final String selection = promo.getString("selection");
                JSONArray resources = promo.getJSONArray("resources");
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < resources.length(); i++) {
                    ids.add(resources.getString(i));
                }
                synchronized (_promoSelections) {
                    _promoSelections.put(selection, ids);
                    _promoCodes.put(selection, promoCode);
                }
                final String title = promo.optString("title");
                final String message = promo.optString("message");
                runOnMainThread(() -> notifyProviderDisplayRequestedResourcesForUserSelection(context, selection, title, message, true));
            } catch (IOException | JSONException e) {
                notifyProviderError("Promo code check failed: " + e.getMessage());
                showMessage(context, context.getString(R.string.promo_code_invalid));
            }
        }, "promo code").start();
    }

    /**
     * Redeems the promo code for the picked resource; the file service answers with the SKU and
     * a receipt, which are reported as a purchase.
     */
    @Override
    public void handleUserSelectedPromoItem(final ExternalResource resource, final Context context) {
        final String promoCode = findPromoCode(resource.getId());
        if (promoCode == null) {
            return;
        }
        new Thread(() -> {
            try {
                JSONObject redeemed = requestJSON(String.format("%s/wopservice.svc/RedeemPromo?code=%s&id=%s", FILE_SERVICE_URL,
                        NetworkUtils.urlParameterEncoder(promoCode), NetworkUtils.urlParameterEncoder(resource.getId())));
                final String sku = redeemed.getString("sku");
                final String receipt = redeemed.optString("receipt");
                runOnMainThread(() -> notifyProviderSetItemPurchased(sku, receipt));
            } catch (IOException | JSONException e) {
                notifyProviderError("Promo redemption failed: " + e.getMessage());
                showMessage(context, context.getString(R.string.promo_code_not_redeemed_format, e.getMessage()));
            }
        }, "promo redeem").start();
    }

    private String findPromoCode(String resourceId) {
        synchronized (_promoSelections) {
            for (Map.Entry<String, List<String>> entry : _promoSelections.entrySet()) {
                if (entry.getValue().contains(resourceId)) {
                    return _promoCodes.get(entry.getKey());
                }
            }
        }
        return null;
    }

    /**
     * A GET whose reply is a JSON object; any other status becomes an IOException with the
     * server's message (its reply text, else the status line).
     */
    private JSONObject requestJSON(String url) throws IOException, JSONException {
        HttpURLConnection connection = NetworkUtils.createUrlConnection(url, getUserAgent());
        try {
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error = connection.getErrorStream() != null ? FileUtils.read(connection.getErrorStream()) : null;
                throw new IOException(error != null && !error.isEmpty() ? error : connection.getResponseMessage());
            }
            return new JSONObject(NetworkUtils.readStringInput(connection));
        } finally {
            connection.disconnect();
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void showMessage(final Context context, final String message) {
        runOnMainThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
