package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * A verse highlighted in one of seven colours. Colour 0 means no highlight.
 */
public class Highlight extends UserContent {
    public BiblePosition position;
    public int color;

    /**
     * The colour resource for a highlight colour code; 0 and unknown codes give a transparent
     * colour.
     */
    public static int getHighlightColorResID(int color) {
        switch (color) {
            case 1:
                return R.color.highlight_yellow;
            case 2:
                return R.color.highlight_orange;
            case 3:
                return R.color.highlight_blue;
            case 4:
                return R.color.highlight_green;
            case 5:
                return R.color.highlight_red;
            case 6:
                return R.color.highlight_purple;
            case 7:
                return R.color.highlight_pink;
            default:
                return R.color.highlight_none;
        }
    }
}
