package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a playlist section: the verses to play, an optional description and whether
 * playback pauses after them.
 * <p>
 * The text lists the verses in display positions, separated by commas. Each item is one verse as
 * "book.chapter.verse" (zero-based, as BiblePosition.toDotString writes it) or a run of verses in
 * one chapter as "book.chapter.first-book.chapter.last".
 */
public class PlaylistSectionEntry {
    private String _text;
    private String _description;
    private boolean _pauseAfterPlay;

    public PlaylistSectionEntry copy() {
        PlaylistSectionEntry entry = new PlaylistSectionEntry();
        entry.setText(_text);
        entry.setDescription(_description);
        entry.setPauseAfterPlay(_pauseAfterPlay);
        return entry;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public boolean isPauseAfterPlay() {
        return _pauseAfterPlay;
    }

    public void setPauseAfterPlay(boolean pauseAfterPlay) {
        _pauseAfterPlay = pauseAfterPlay;
    }

    /**
     * The verses of the text in order, or null when it names none. Items that don't parse are
     * skipped, and a run whose ends lie in different chapters gives just its two ends.
     */
    public List<BiblePosition> getBiblePositions() {
        if (_text == null) {
            return null;
        }

        ArrayList<BiblePosition> positions = new ArrayList<>();
        for (String item : _text.split(",")) {
            String[] ends = item.trim().split("-");
            BiblePosition first = BiblePosition.fromDotString(ends[0].trim());
            if (first.isEmpty() || first.verse < 0) {
                continue;
            }

            positions.add(first);
            if (ends.length == 2) {
                BiblePosition last = BiblePosition.fromDotString(ends[1].trim());
                if (last.isEmpty() || last.verse < 0) {
                    continue;
                }
                if (first.inSameChapter(last)) {
                    for (int verse = first.verse + 1; verse <= last.verse; verse++) {
                        positions.add(new BiblePosition(first.book, first.chapter, verse));
                    }
                } else {
                    positions.add(last);
                }
            }
        }

        return positions.isEmpty() ? null : positions;
    }
}
