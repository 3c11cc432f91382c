/*
 * Adds stream details to FeedItem and appends them to the parcel after the base fields, reading
 * them back in the same order.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;

/**
 * An audio or video stream; its URL is the media itself. A preroll plays before it, and a
 * subtitle file (WebVTT) may go with a video.
 */
public class MediaItem extends FeedItem {

    public enum MediaType {
        AUDIO, VIDEO
    }

    /**
     * Defaults to AUDIO; RssParser sets it from the enclosure type or, without one, from the feed
     * type.
     */
    private MediaType _type = MediaType.AUDIO;
    /**
     * RssParser stores null here rather than an empty string, and does the same for the
     * placeholder image.
     */
    private String _prerollUrl;
    private String _subtitleFileUrl;
    private String _videoPlaceholderImageUrl;

    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        super(in);
        // The type travels as its ordinal, so both sides need the same MediaType order.
        _type = MediaType.values()[in.readInt()];
        _prerollUrl = in.readString();
        _subtitleFileUrl = in.readString();
        _videoPlaceholderImageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(_type.ordinal());
        dest.writeString(_prerollUrl);
        dest.writeString(_subtitleFileUrl);
        dest.writeString(_videoPlaceholderImageUrl);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public MediaType getType() {
        return _type;
    }

    public void setType(MediaType type) {
        _type = type;
    }

    public String getPrerollURL() {
        return _prerollUrl;
    }

    public void setPrerollURL(String prerollUrl) {
        _prerollUrl = prerollUrl;
    }

    public String getSubtitleFileUrl() {
        return _subtitleFileUrl;
    }

    public void setSubtitleFileUrl(String subtitleFileUrl) {
        _subtitleFileUrl = subtitleFileUrl;
    }

    public String getVideoPlaceholderImageURL() {
        return _videoPlaceholderImageUrl;
    }

    public void setVideoPlaceholderImageURL(String url) {
        _videoPlaceholderImageUrl = url;
    }
}
