package com.jalrafen.audiobible.data.parser;

import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Reads a category feed, an OPML outline list. Each top-level outline is a category: text (or
 * title) is its name, xmlUrl (or url) the feed it opens, imageUrl its picture, type the kind of
 * that feed (see FeedType.fromName), enabled="false" shows it disabled, alwaysShowTitle="true"
 * gives it the large card. Outlines nested in one are its sub-categories.
 */
public class CategoryParser extends Parser {

    public CategoryParser(FeedType type) {
        super(type);
    }

    @Override
    protected ArrayList<FeedItem> parseItems(XmlPullParser xml) throws Exception {
        ArrayList<FeedItem> items = new ArrayList<>();
        boolean sawOpml = false;
        int event = xml.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (xml.getName().equals("opml")) {
                    sawOpml = true;
                } else if (xml.getName().equals("outline")) {
                    items.add(readOutline(xml));
                }
            }
            event = xml.next();
        }
        if (!sawOpml) {
            throw new ParseException("Not an OPML category feed", 0);
        }
        return items;
    }

    private CategoryItem readOutline(XmlPullParser xml) throws Exception {
        CategoryItem item = new CategoryItem();
        String name = xml.getAttributeValue(null, "text");
        item.setName(name != null ? name : xml.getAttributeValue(null, "title"));
        String url = xml.getAttributeValue(null, "xmlUrl");
        item.setURL(url != null ? url : xml.getAttributeValue(null, "url"));
        item.setImageURL(xml.getAttributeValue(null, "imageUrl"));
        item.setSummary(xml.getAttributeValue(null, "description"));
        item.setSubCategoryItemsType(FeedType.fromName(xml.getAttributeValue(null, "type")));
        item.setEnabled(!"false".equalsIgnoreCase(xml.getAttributeValue(null, "enabled")));
        item.setAlwaysShowTitle("true".equalsIgnoreCase(xml.getAttributeValue(null, "alwaysShowTitle")));

        ArrayList<CategoryItem> children = null;
        int depth = xml.getDepth();
        int event = xml.next();
        while (!(event == XmlPullParser.END_TAG && xml.getDepth() == depth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("outline")) {
                if (children == null) {
                    children = new ArrayList<>();
                }
                children.add(readOutline(xml));
            }
            event = xml.next();
        }
        item.setSubCategories(children);
        return item;
    }
}
