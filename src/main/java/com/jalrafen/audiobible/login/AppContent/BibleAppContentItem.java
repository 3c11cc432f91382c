/*
 * Wraps one Bible entry of the app content list. The JSON constructor lets AppContentItem parse
 * the entry first, then reads the translation name and an integer version number from it. The item
 * can also be passed between Android components as a Parcel. For that, the Parcel constructor and
 * writeToParcel move every field by hand in one fixed order, and CREATOR ties reading back to that
 * order.
 */
package com.jalrafen.audiobible.login.AppContent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bible of the app content list. Its "id" is the Bible's identifier and its "version" the
 * Bible's version number; "content_specific_data" is a JSON object whose "translation" names the
 * translation. The download is the Bible's zip, "filename" being "<dir>.<identifier>.<version>.zip"
 * as Library installs it. Parcelable, so screens can hand it on in an Intent.
 */
public class BibleAppContentItem extends AppContentItem implements Parcelable
{
    /**
     * getType returns this for every instance.
     */
    public static final String TYPE = "application/fs.bible";

    private String _translation;
    private int _versionNumber;

    public BibleAppContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        super(json);
        // Defaults to empty, so getTranslation never returns null, even when content_specific_data
        // is missing, empty or not a JSON object. In that last case the JSONException is swallowed
        // and the empty value stays.
        _translation = "";
        if (_content_specific_data != null && !_content_specific_data.isEmpty())
        {
            try
            {
                _translation = new JSONObject(_content_specific_data).optString("translation");
            }
            catch (JSONException ignored)
            {
            }
        }
        try
        {
            // The version is trimmed before parsing, so " 3" gives 3. A non-integer such as "1.2",
            // or a null version, falls through to 0 below.
            _versionNumber = Integer.parseInt(_version.trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            _versionNumber = 0;
        }
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    public String getTranslation()
    {
        return _translation;
    }

    public int getVersionNumber()
    {
        return _versionNumber;
    }

    /**
     * Rebuilds an item from a Parcel written by writeToParcel. A Parcel holds no field names, so
     * each read must match its write in position and type. Adding, removing or reordering one
     * field shifts every later value.
     */
    private BibleAppContentItem(Parcel in)
    {
        _id = in.readString();
        _name = in.readString();
        _version = in.readString();
        _description = in.readString();
        _copyright = in.readString();
        _display_date = in.readString();
        _author = in.readString();
        _small_image_url = in.readString();
        _large_image_url = in.readString();
        _banner_url = in.readString();
        _size_bytes = in.readInt();
        _expanded_size_bytes = in.readInt();
        _categories = in.createStringArrayList();
        _size_description = in.readString();
        _language = in.readString();
        _purchasable = in.readInt() != 0;
        _requires_purchase_to_download = in.readInt() != 0;
        _content_specific_data = in.readString();
        _discontinued = in.readInt() != 0;
        _localFilename = in.readString();
        _licenseIds = in.createStringArrayList();
        // The nullable Boolean travels as an int: -1 for null, 1 for true, 0 for false. A negative
        // value therefore restores null rather than false.
        int requiresLicense = in.readInt();
        _requiresLicense = requiresLicense < 0 ? null : requiresLicense != 0;
        _url = in.readString();
        _serverFilename = in.readString();
        _translation = in.readString();
        _versionNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_version);
        dest.writeString(_description);
        dest.writeString(_copyright);
        dest.writeString(_display_date);
        dest.writeString(_author);
        dest.writeString(_small_image_url);
        dest.writeString(_large_image_url);
        dest.writeString(_banner_url);
        dest.writeInt(_size_bytes);
        dest.writeInt(_expanded_size_bytes);
        dest.writeStringList(_categories);
        dest.writeString(_size_description);
        dest.writeString(_language);
        dest.writeInt(_purchasable ? 1 : 0);
        dest.writeInt(_requires_purchase_to_download ? 1 : 0);
        dest.writeString(_content_specific_data);
        dest.writeInt(_discontinued ? 1 : 0);
        dest.writeString(_localFilename);
        dest.writeStringList(_licenseIds);
        dest.writeInt(_requiresLicense == null ? -1 : (_requiresLicense ? 1 : 0));
        dest.writeString(_url);
        dest.writeString(_serverFilename);
        // The derived fields are parcelled too, so the receiving side gets them without reparsing
        // content_specific_data or the version string.
        dest.writeString(_translation);
        dest.writeInt(_versionNumber);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, as from Intent extras, so it
     * must stay public and static.
     */
    public static final Creator<BibleAppContentItem> CREATOR = new Creator<BibleAppContentItem>()
    {
        @Override
        public BibleAppContentItem createFromParcel(Parcel in)
        {
            return new BibleAppContentItem(in);
        }

        @Override
        public BibleAppContentItem[] newArray(int size)
        {
            return new BibleAppContentItem[size];
        }
    };
}
