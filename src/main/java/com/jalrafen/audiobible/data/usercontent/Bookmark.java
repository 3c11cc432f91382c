package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * A bookmarked verse with an optional label.
 */
public class Bookmark extends UserContent {
    public BiblePosition position;
    public String text = "";
}
