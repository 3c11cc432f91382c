package com.jalrafen.audiobible.data.parser;

/**
 * Picks the parser for a feed type: category feeds are OPML outlines, all others RSS.
 */
public class ParserFactory {

    public static Parser create(FeedType type) {
        if (type.isCategoryType()) {
            return new CategoryParser(type);
        }
        return new RssParser(type);
    }
}
