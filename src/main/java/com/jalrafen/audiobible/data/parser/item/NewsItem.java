package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;

/**
 * A news article; its URL is the web page that shows it.
 */
public class NewsItem extends FeedItem {

    public NewsItem() {
    }

    protected NewsItem(Parcel in) {
        super(in);
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
