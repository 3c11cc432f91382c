package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * The user's note on a verse.
 */
public class UserNote extends UserContent {
    public BiblePosition position;
    public String text = "";
}
