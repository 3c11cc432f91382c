/*
 * Model of a sellable item: display text, purchase and rental prices and SKUs, ownership and
 * source flags, visibility lists based on what is owned, a subscription expiry and rental
 * timestamps. It is Parcelable, so writeToParcel and CREATOR flatten and rebuild every field in
 * one fixed order, which lets it travel in intent extras. Rentals have two windows. After the
 * rental date the user has rentalPeriodDays to start watching, and once started has
 * rentalWatchPeriodHours to finish. isRentalExpired and the date-string helpers derive from these
 * values and the current clock. Date strings use the default locale and time zone, and are empty
 * when the state they describe does not apply.
 */
package com.jalrafen.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Product implements Parcelable {
    private String _name = "";
    private String _description = "";
    private String _Id = "";
    private String _purchasePrice = "";
    private String _rentalPrice = "";
    private String _receipt = "";
    private String _downloadToken = "";
    /**
     * These lists start empty and non-null. CREATOR fills these same instances when unparcelling,
     * but the setters can replace them with any list.
     */
    private List<String> _includedItems = new ArrayList<>();
    private List<String> _hideIfAnyOwnedList = new ArrayList<>();
    private List<String> _showIfAnyOwnedList = new ArrayList<>();
    private String _rentalSku = "";
    private String _purchaseSku = "";
    private boolean _bSubscription;
    private boolean _bFree;
    private boolean _bOwned;
    private boolean _bBoughtFromAppStore;
    /**
     * The rental methods test only _bRented; _bRentable is carried along but not consulted by
     * them.
     */
    private boolean _bRentable;
    private boolean _bRented;
    private boolean _bIncludedWithApp;
    private boolean _bExternalResource;
    private boolean _bShowInBiblePurchaseActivity;
    private boolean _bIsDeviceAppProduct;
    /**
     * Subscription end in ms since 1970. The default of 0 makes isExpired report true.
     */
    private long _expirationMS;
    private int _rentalPeriodDays;
    private int _rentalWatchPeriodHours;
    private long _rentedDateMS; // number of ms since 1970 (UTC)
    private long _rentalStartedMS; // number of ms since 1970 (UTC)

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public boolean isFree() {
        return _bFree;
    }

    public void setFree(boolean bFree) {
        this._bFree = bFree;
    }

    public boolean isOwned() {
        return _bOwned;
    }

    public void setOwned(boolean owned) {
        this._bOwned = owned;
    }

    public boolean isRentable() {
        return _bRentable;
    }

    public void setRentable(boolean rentable) {
        this._bRentable = rentable;
    }

    public boolean isRented() {
        return _bRented;
    }

    public void setRented(boolean rented) {
        this._bRented = rented;
    }

    public String getRentalSku() {
        return _rentalSku;
    }

    public void setRentalSku(String rentalSku) { this._rentalSku = rentalSku; }

    public String getPurchaseSku() {
        return _purchaseSku;
    }

    public void setPurchaseSku(String purchaseSku) { this._purchaseSku = purchaseSku; }

    public void setRentalPeriodDays(int days) {
        _rentalPeriodDays = days;
    }

    public int getRentalPeriodDays() {
        return _rentalPeriodDays;
    }

    public void setRentalWatchPeriodHours(int hours) {
        _rentalWatchPeriodHours = hours;
    }

    public int getRentalWatchPeriodHours() {
        return _rentalWatchPeriodHours;
    }

    public boolean isSubscription() { return _bSubscription; }

    public void setSubscription(boolean bFlag) { _bSubscription = bFlag; }

    public long getExpirationMS() { return _expirationMS; }

    public void setExpirationMS(long ms) { _expirationMS = ms; }

    public boolean wasBoughtFromAppStore() {
        return _bBoughtFromAppStore;
    }

    public void setBoughtFromAppStore(boolean bought) {
        this._bBoughtFromAppStore = bought;
    }

    public boolean isDeviceAppProduct() {
        return _bIsDeviceAppProduct; }

    public void setDeviceAppProduct(boolean bIsDeviceProduct) {
        this._bIsDeviceAppProduct = bIsDeviceProduct;
    }

    public boolean isIncludedWithApp() {
        return _bIncludedWithApp;
    }

    public void setIncludedWithApp(boolean bIncluded) {
        this._bIncludedWithApp = bIncluded;
    }

    public String getId() {
        return _Id;
    }

    public void setId(String id) {
        this._Id = id;
    }

    /**
     * True when either price is non-empty, and a null price counts as no price. For example, an
     * empty purchase price with a rental price of "1.99" gives true.
     */
    public boolean hasPrice() {
        if ((_rentalPrice == null || _rentalPrice.isEmpty()) &&
            (_purchasePrice == null || _purchasePrice.isEmpty()))
            return false;
        return true;
    }

    public String getRentalPrice() {
        return _rentalPrice;
    }

    public void setRentalPrice(String rentalPrice) {
        this._rentalPrice = rentalPrice;
    }

    public String getPurchasePrice() {
        return _purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice) {
        this._purchasePrice = purchasePrice;
    }

    public String getReceipt() { return _receipt; }

    public void setReceipt(String receipt) {
        this._receipt = receipt;
    }

    public String getDownloadToken() { return _downloadToken; }

    public void setDownloadToken(String token) {
        this._downloadToken = token;
    }

    public List<String> getIncludedItems() {
        return _includedItems;
    }

    public void setIncludedItems(List<String> items) { this._includedItems = items; }

    public List<String> getHideIfAnyOwnedList() {
        return _hideIfAnyOwnedList;
    }

    public void setHideIfAnyOwnedList(List<String> items) { this._hideIfAnyOwnedList = items; }

    public List<String> getShowIfAnyOwnedList() { return _showIfAnyOwnedList; }

    public void setShowIfAnyOwnedList(List<String> showIfAnyOwnedList) { this._showIfAnyOwnedList = showIfAnyOwnedList; }

    public boolean isExternalResource() {
        return _bExternalResource;
    }

    public void setIsExternalResource(boolean bFlag) { _bExternalResource = bFlag; }

    public boolean isShowInBiblePurchaseActivity() {
        return _bShowInBiblePurchaseActivity;
    }

    public void setShowInBiblePurchaseActivity(boolean bFlag) { _bShowInBiblePurchaseActivity = bFlag; }

    // Parcelable
    @Override
    public int describeContents() {
        // None of the fields are file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. CREATOR reads in exactly this order, so adding
        // or moving a field means changing both places together. Each boolean is written as one
        // byte, 1 or 0.
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getId());
        dest.writeString(getRentalPrice());
        dest.writeString(getPurchasePrice());
        dest.writeByte((byte)(isFree() ? 1 : 0));
        dest.writeByte((byte)(isOwned() ? 1 : 0));
        dest.writeByte((byte)(wasBoughtFromAppStore() ? 1 : 0));
        dest.writeByte((byte)(isIncludedWithApp() ? 1 : 0));
        dest.writeString(getReceipt());
        dest.writeString(getDownloadToken());
        dest.writeStringList(getIncludedItems());
        dest.writeStringList(getHideIfAnyOwnedList());
        dest.writeStringList(getShowIfAnyOwnedList());
        dest.writeByte((byte)(isExternalResource() ? 1 : 0));
        dest.writeByte((byte)(isShowInBiblePurchaseActivity() ? 1 : 0));
        dest.writeByte((byte)(isSubscription() ? 1 : 0));
        dest.writeLong(getExpirationMS());
        dest.writeByte((byte)(isRentable() ? 1 : 0));
        dest.writeByte((byte)(isRented() ? 1 : 0));
        dest.writeInt(getRentalPeriodDays());
        dest.writeInt(getRentalWatchPeriodHours());
        dest.writeLong(getRentalDateMS());
        dest.writeLong(getRentalStartedMS());
        dest.writeString(getRentalSku());
        dest.writeString(getPurchaseSku());
        dest.writeByte((byte)(isDeviceAppProduct() ? 1 : 0));
    }

    public boolean isExpired() {
        // Inclusive at the boundary: the product counts as expired from the exact expiration
        // instant onward.
        return System.currentTimeMillis() >= _expirationMS;
    }

    public void setRentalDateMS(long msSinceEpoch) {
        _rentedDateMS = msSinceEpoch;
    }

    public long getRentalDateMS() {
        return _rentedDateMS;
    }

    /**
     * Formats the rental date only when the product is rented; otherwise returns an empty string.
     * A rented product whose date is 0 formats as the 1970 epoch in local time.
     */
    public String getRentedDate() {
        if (isRented()) {
            Date date = new java.util.Date(getRentalDateMS());
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        return "";
    }

    public long getRentalStartedMS() {
        return _rentalStartedMS;
    }

    public void setRentalStartedMS(long ms) {
        // A nonzero start earlier than the rental date is raised to the rental date; for example,
        // rented at 5000 and started at 3000 stores 5000. A value of 0 stays 0 and means not
        // started. The check uses whatever rental date is set at the time, so set the rental date
        // first.
        if (ms != 0 && ms < _rentedDateMS)
            ms = _rentedDateMS;
        _rentalStartedMS = ms;
    }

    /**
     * Requires a nonzero start time, because 0 means the rental has not been started.
     */
    public String getRentalStartedDate() {
        if (isRented() && getRentalStartedMS() > 0) {
            Date date = new Date(getRentalStartedMS());
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        return "";
    }

    /**
     * Seconds until the start-by deadline, which is the rental date plus rentalPeriodDays, floored
     * at 0. For example, a 2-day period gives 172800 s, and a rental made 100000 s ago has 72800 s
     * left. With no rental date the deadline falls in 1970, so this returns 0.
     */
    public long timeLeftToStartRentalSec() {
        long rentedSec = getRentalDateMS() / 1000;
        long NowSec = System.currentTimeMillis() / 1000;
        long startByThisTimeSec = rentedSec + (getRentalPeriodDays() * 24 * 60 * 60);
        long secondsLeft = startByThisTimeSec - NowSec;
        if (secondsLeft > 0)
            return secondsLeft;
        return 0;
    }

    public String getRentalWatchByDate() {
        if (isRented() && timeLeftToStartRentalSec() > 0) {
            // Now plus the time left lands on the start-by deadline, to the second.
            Date date = new Date(System.currentTimeMillis() + timeLeftToStartRentalSec() * 1000);
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        return "";
    }

    public String getRentalStartedFinishDate() {
        if (isRented() && getRentalStartedMS() > 0) {
            // Only a started rental that is still inside its watch window gets a finish date. One
            // whose window has passed gives an empty string, just like one that never started.
            int milliSecsWatchPeriod = getRentalWatchPeriodHours() * 60 * 60 * 1000;
            long finishMS = getRentalStartedMS() + milliSecsWatchPeriod;
            if (System.currentTimeMillis() < finishMS) {
                Date finishDate = new Date(finishMS);
                return SimpleDateFormat.getDateTimeInstance().format(finishDate);
            }
            return "";
        }
        return "";
    }

    /**
     * Builds a four-line summary; each date is empty when its condition does not hold.
     */
    public String getRentalDates() {
        String rentedDate = getRentedDate();
        String rentalStartedDate = getRentalStartedDate();
        String rentalStartByDate = getRentalWatchByDate();
        String rentalStartedFinishDate = getRentalStartedFinishDate();
        return "Rental info for " + getName() + "\n" +
            "\trented: " + rentedDate + "\n" +
            "\tstart by: " + rentalStartByDate + "\n" +
            "\tstarted: " + rentalStartedDate + "\n" +
            "\tfinish if started by: " + rentalStartedFinishDate + "\n";
    }

    private String toDateString(long ms) {
        Date date = new java.util.Date(ms);
        return SimpleDateFormat.getDateTimeInstance().format(date);
    }

    /**
     * The checks run in order of rental stage: not rented, then started, then rented but not
     * started, and finally rented with no known date.
     */
    public boolean isRentalExpired() {
        if (!isRented())
            return true;   // Not rented at all; so it is expired (cannot be checked out)

        // A started rental is still cut off at the start-by deadline, even when its watch window
        // has time left.
        if (getRentalStartedMS() > 0) {
            // Once started it is good for n hours of watching then it expires.
           if (timeLeftToStartRentalSec() <= 0)
                // Too late to start watching it
                return true;
            // The watch window in seconds; for example, 48 hours is 172800 s.
            long watchPeriodHours = getRentalWatchPeriodHours() * 60 * 60;
            long startedSec = getRentalStartedMS() / 1000;
            long nowSec = System.currentTimeMillis() / 1000;

            String sStartedUTC = toDateString(getRentalStartedMS());
            String sNowUTC = toDateString(System.currentTimeMillis());
            String sFinishUTC = toDateString(getRentalStartedMS() + watchPeriodHours * 1000);

            // Strictly greater than, so at exactly the finish second the rental is still valid.
            return (nowSec > startedSec + watchPeriodHours);
        }

        if (getRentalDateMS() > 0) {
            // Not yet started, need to start within n days or it expires
            if (timeLeftToStartRentalSec() <= 0)
                return true;
            return false;   // Still valid, because within the N days allotted
        }

        return true;   // No rental date known
    }

    /**
     * Rebuilds a Product from a parcel written by writeToParcel, reading the fields in the same
     * order.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        @Override
        public Product createFromParcel(Parcel source) {
            Product product = new Product();
            product.setName(source.readString());
            product.setDescription(source.readString());
            product.setId(source.readString());
            product.setRentalPrice(source.readString());
            product.setPurchasePrice(source.readString());
            // Any nonzero byte reads as true.
            product.setFree(source.readByte() != 0);
            product.setOwned(source.readByte() != 0);
            product.setBoughtFromAppStore(source.readByte() != 0);
            product.setIncludedWithApp(source.readByte() != 0);
            product.setReceipt(source.readString());
            product.setDownloadToken(source.readString());
            // readStringList fills, in place, the empty lists made by the field initializers.
            source.readStringList(product.getIncludedItems());
            source.readStringList(product.getHideIfAnyOwnedList());
            source.readStringList(product.getShowIfAnyOwnedList());
            product.setIsExternalResource(source.readByte() != 0);
            product.setShowInBiblePurchaseActivity(source.readByte() != 0);
            product.setSubscription(source.readByte() != 0);
            product.setExpirationMS(source.readLong());
            product.setRentable(source.readByte() != 0);
            product.setRented(source.readByte() != 0);
            product.setRentalPeriodDays(source.readInt());
            product.setRentalWatchPeriodHours(source.readInt());
            product.setRentalDateMS(source.readLong());
            // Must come after setRentalDateMS, because the clamp in setRentalStartedMS compares
            // against the rental date already restored, not the default of 0.
            product.setRentalStartedMS(source.readLong());
            product.setRentalSku(source.readString());
            product.setPurchaseSku(source.readString());
            product.setDeviceAppProduct(source.readByte() != 0);
            return product;
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };


}
