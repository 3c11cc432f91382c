/*
 * Turns an RSS pull-parser stream into FeedItems whose class depends on the feed type the parser
 * was built with. parseItems scans every start tag, notes any rss or channel element and hands
 * each item element to readItem. readItem consumes up to the item's end tag, collects its child
 * values and builds the item through createItem. Because the base parser turns on namespace
 * processing, prefixed elements match by local name, so media:content, media:thumbnail,
 * itunes:image, itunes:summary and media:subTitle reach the content, thumbnail, image, summary and
 * subTitle cases.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.Html;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;

import org.xmlpull.v1.XmlPullParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS 2.0 feed. News feeds give news items (the link is the article), audio and video
 * feeds give media items (the enclosure or media:content is the stream), schedule feeds give plain
 * items whose pubDate is the start time. Media RSS thumbnails, iTunes images and summaries,
 * media:subTitle (WebVTT) and the elements preroll and placeholderImage are read where present.
 */
public class RssParser extends Parser {

    /**
     * Tried in this order with the US locale, which fixes English day and month names; the first
     * pattern that parses wins. The last, with XXX, takes ISO 8601 zones written as Z or as an
     * offset like +02:00.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
    };

    public RssParser(FeedType type) {
        super(type);
    }

    @Override
    protected ArrayList<FeedItem> parseItems(XmlPullParser xml) throws Exception {
        ArrayList<FeedItem> items = new ArrayList<>();
        // A document without an rss or channel element is rejected even if it has items; one that
        // has the element but no item gives an empty list.
        boolean sawRss = false;
        int event = xml.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = xml.getName();
                if (name.equals("rss") || name.equals("channel")) {
                    sawRss = true;
                } else if (name.equals("item")) {
                    // readItem leaves the parser on the item's end tag, so the next() below moves
                    // past it.
                    items.add(readItem(xml));
                }
            }
            event = xml.next();
        }
        if (!sawRss) {
            throw new ParseException("Not an RSS feed", 0);
        }
        return items;
    }

    private FeedItem createItem(String enclosureType) {
        switch (_type) {
            case NEWS:
                return new NewsItem();
            case MEDIA_AUDIO:
            case MEDIA_VIDEO:
                MediaItem media = new MediaItem();
                // The enclosure's MIME type overrides the feed: a video/mp4 enclosure in an audio
                // feed gives a VIDEO item, and audio/mpeg in a video feed gives an AUDIO one. With
                // no type, the feed type decides.
                boolean video = enclosureType != null ? enclosureType.startsWith("video") : _type == FeedType.MEDIA_VIDEO;
                media.setType(video ? MediaItem.MediaType.VIDEO : MediaItem.MediaType.AUDIO);
                return media;
            default:
                return new FeedItem();
        }
    }

    private FeedItem readItem(XmlPullParser xml) throws Exception {
        String title = null, link = null, summary = null, image = null, enclosure = null, enclosureType = null;
        String subtitles = null, preroll = null, placeholder = null;
        Date date = null;
        // This is the depth of the item's start tag. The loop ends at the END_TAG of this same
        // depth, so the end tags of nested elements don't stop it; the end of the document also
        // ends it.
        int depth = xml.getDepth();
        int event = xml.next();
        while (!(event == XmlPullParser.END_TAG && xml.getDepth() == depth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                switch (xml.getName()) {
                    case "title":
                        title = readText(xml);
                        break;
                    case "link":
                        link = readText(xml);
                        break;
                    case "description":
                    case "summary":
                        String text = readText(xml);
                        // The first non-empty text wins: an empty description followed by a
                        // summary takes the summary.
                        if (summary == null || summary.isEmpty()) {
                            summary = text;
                        }
                        break;
                    case "pubDate":
                        date = parseDate(readText(xml));
                        break;
                    // Read from attributes only and always overwritten; content fills in only
                    // while no enclosure has been seen, so an enclosure wins in either order.
                    case "enclosure":
                        enclosure = xml.getAttributeValue(null, "url");
                        enclosureType = xml.getAttributeValue(null, "type");
                        break;
                    case "content":
                        if (enclosure == null && xml.getAttributeValue(null, "url") != null) {
                            enclosure = xml.getAttributeValue(null, "url");
                            enclosureType = xml.getAttributeValue(null, "type");
                        }
                        break;
                    // A thumbnail always replaces the image, while image only fills an empty one,
                    // so a media thumbnail beats an iTunes image.
                    case "thumbnail":
                        image = xml.getAttributeValue(null, "url");
                        break;
                    case "image":
                        if (image == null) {
                            image = xml.getAttributeValue(null, "href");
                        }
                        break;
                    case "subTitle":
                        subtitles = xml.getAttributeValue(null, "href");
                        break;
                    case "preroll":
                        preroll = readText(xml);
                        break;
                    case "placeholderImage":
                        placeholder = readText(xml);
                        break;
                    default:
                        break;
                }
            }
            event = xml.next();
        }

        FeedItem item = createItem(enclosureType);
        item.setName(title);
        item.setImageURL(image);
        item.setPubDate(date);
        // Html.fromHtml drops markup and decodes entities, so <p>A &amp; B</p> becomes "A & B".
        item.setSummary(summary != null && !summary.isEmpty() ? Html.fromHtml(summary).toString().trim() : null);
        if (item instanceof MediaItem) {
            MediaItem media = (MediaItem) item;
            // Media items play the enclosure, or the link when there is none.
            media.setURL(enclosure != null ? enclosure : link);
            media.setSubtitleFileUrl(subtitles);
            media.setPrerollURL(preroll != null && !preroll.isEmpty() ? preroll : null);
            media.setVideoPlaceholderImageURL(placeholder != null && !placeholder.isEmpty() ? placeholder : null);
        } else {
            item.setURL(link);
        }
        return item;
    }

    /**
     * Returns null for empty or unparsable input instead of throwing, so a bad pubDate only leaves
     * the date unset. parse(String) accepts a value whose start matches a pattern, so trailing
     * text is ignored.
     */
    static Date parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
