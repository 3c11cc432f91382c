/*
 * Adds a category entry's own state on top of FeedItem and carries it through a Parcel after the
 * base fields. Sub-categories are further CategoryItems, written and read recursively with the
 * same CREATOR, so a whole tree crosses in one parcel.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;

import com.jalrafen.audiobible.data.parser.FeedType;

import java.util.ArrayList;

/**
 * An entry of a category feed: its URL is another feed. The entry may name the type of that feed
 * (else the category feed's own item type applies) and may hold sub-categories, which are then
 * shown as a section under its name.
 */
public class CategoryItem extends FeedItem {
    /**
     * Never null, because the setter maps null to UNKNOWN; writeToParcel relies on this when it
     * takes the ordinal.
     */
    private FeedType _subCategoryItemsType = FeedType.UNKNOWN;
    /**
     * Null means no section; the parcel keeps null apart from an empty list with a 1/0 flag.
     */
    private ArrayList<CategoryItem> _subCategories;
    /**
     * Entries start enabled unless set otherwise.
     */
    private boolean _enabled = true;
    private boolean _alwaysShowTitle;

    public CategoryItem() {
    }

    protected CategoryItem(Parcel in) {
        super(in);
        // The type travels as its ordinal, so both sides need the same FeedType order. The reads
        // follow writeToParcel's order exactly.
        _subCategoryItemsType = FeedType.values()[in.readInt()];
        if (in.readInt() == 1) {
            _subCategories = in.createTypedArrayList(CREATOR);
        }
        _enabled = in.readInt() == 1;
        _alwaysShowTitle = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(_subCategoryItemsType.ordinal());
        dest.writeInt(_subCategories != null ? 1 : 0);
        if (_subCategories != null) {
            dest.writeTypedList(_subCategories);
        }
        dest.writeInt(_enabled ? 1 : 0);
        dest.writeInt(_alwaysShowTitle ? 1 : 0);
    }

    public static final Creator<CategoryItem> CREATOR = new Creator<CategoryItem>() {
        @Override
        public CategoryItem createFromParcel(Parcel in) {
            return new CategoryItem(in);
        }

        @Override
        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };

    public FeedType getSubCategoryItemsType() {
        return _subCategoryItemsType;
    }

    public void setSubCategoryItemsType(FeedType type) {
        _subCategoryItemsType = type != null ? type : FeedType.UNKNOWN;
    }

    public ArrayList<CategoryItem> getSubCategories() {
        return _subCategories;
    }

    public void setSubCategories(ArrayList<CategoryItem> subCategories) {
        _subCategories = subCategories;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean getAlwaysShowTitle() {
        return _alwaysShowTitle;
    }

    public void setAlwaysShowTitle(boolean alwaysShowTitle) {
        _alwaysShowTitle = alwaysShowTitle;
    }
}
