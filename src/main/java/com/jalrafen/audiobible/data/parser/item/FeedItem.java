/*
 * Holds the base data of every feed entry and starts its Parcel layout. Subclasses call this
 * class's Parcel constructor and writeToParcel first, then append their own fields in the same
 * order on both sides.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One entry of a feed: a name, the URL it leads to, an image, a date and a summary. Schedule
 * entries are plain feed items whose date is their start time.
 */
public class FeedItem implements Parcelable {
    private String _name;
    private String _url;
    private String _imageUrl;
    private Date _pubDate;
    private String _summary;

    public FeedItem() {
    }

    protected FeedItem(Parcel in) {
        _name = in.readString();
        _url = in.readString();
        _imageUrl = in.readString();
        long date = in.readLong();
        // Long.MIN_VALUE marks a missing date, so a null date comes back null; a date at exactly
        // that instant would also read back as null.
        _pubDate = date != Long.MIN_VALUE ? new Date(date) : null;
        _summary = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_url);
        dest.writeString(_imageUrl);
        dest.writeLong(_pubDate != null ? _pubDate.getTime() : Long.MIN_VALUE);
        dest.writeString(_summary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getURL() {
        return _url;
    }

    public void setURL(String url) {
        _url = url;
    }

    public String getImageURL() {
        return _imageUrl;
    }

    public void setImageURL(String imageUrl) {
        _imageUrl = imageUrl;
    }

    public Date getPubDate() {
        return _pubDate;
    }

    public void setPubDate(Date pubDate) {
        _pubDate = pubDate;
    }

    public String getSummary() {
        return _summary;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

    @Override
    public String toString() {
        // Never returns null; an unnamed item shows as an empty string.
        return _name != null ? _name : "";
    }
}
