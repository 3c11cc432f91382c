/*
 * Represents one section of a playlist: a name, description, completed flag and an ordered list of
 * entries, with a fixed link to its parent Playlist. Two flattening helpers turn the entries into
 * one list of bible positions and the matching pause offsets, so both can be indexed the same way
 * during playback. getHTML renders the section for display, looking up each verse in the library's
 * current bible and hiding verses the billing manager does not unlock. It reads the parent
 * playlist to find this section's place there, which decides whether the playlist description and
 * the end-of-playlist footer appear.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistSection {

	private String _name;
	private boolean _completed;
    private String _description;

    /**
     * Final, so a section cannot be moved; copy(Playlist) is how a section is made for another
     * playlist, and getHTML relies on this parent to find its own index.
     */
    private final Playlist _playlist;
	/**
	 * Created once in the constructor and only cleared and refilled, so it is never null.
	 */
	private final ArrayList<PlaylistSectionEntry> _entries;

    public PlaylistSection(Playlist playlist) {
    	_playlist = playlist;
        _entries = new ArrayList<PlaylistSectionEntry>();
    }
    
    // creates a copy of this section and returns it
    public PlaylistSection copy() {
    	return copy(_playlist);
    }
    
    // creates a copy of this section and returns it
    // the returned section is associated with the given playlist
    public PlaylistSection copy(Playlist playlist) {
    	// The completed flag is not copied, so the copy starts uncompleted, and the new section is
    	// not added to the given playlist; the caller must do that.
    	PlaylistSection newSection = new PlaylistSection(playlist);
    	newSection.setName(_name);
    	newSection.setDescription(_description);
    	if (_entries != null) {
    		for (PlaylistSectionEntry entry : _entries) {
    			newSection.addEntry(entry.copy());
    		}
    	}
    	
    	return newSection;
    }

    public void setName(String n) {
        _name = n;
    }

    public String getName() {
        return _name;
    }
    
    public void setCompleted(boolean completed) {
        _completed = completed;
    }

    public boolean getCompleted() {
        return _completed;
    }

    public void setDescription(String description) {
        _description = description;
    }
    
    public String getDescription() {
        return _description;
    }

    public void addEntry(PlaylistSectionEntry entry) {
    	addEntry(entry, _entries.size());
    }

    public void addEntry(PlaylistSectionEntry entry, int pos) {
        // pos must be between 0 and getEntryCount() inclusive, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        _entries.add(pos, entry);
    }
    
	public void setEntries(List<PlaylistSectionEntry> entries) {
		// Clears first, then copies the references from the argument; null leaves the section
		// empty.
		_entries.clear();
		if (entries != null) {
			_entries.addAll(entries);
		}
	}

    
	// returns null if no entries
	public List<PlaylistSectionEntry> getEntries() {
		// Callers get a read-only view and must test for null rather than for an empty list.
		if (_entries.size() > 0) {
			return Collections.unmodifiableList(_entries);
		} else {
			return null;
		}
	}

    public PlaylistSectionEntry getEntry(int i) {
    	// Returns null instead of throwing for an index outside 0 to getEntryCount() - 1.
    	if (i > -1 && i < _entries.size())
    		return _entries.get(i);
    	else
    		return null;
    }
    
    public int getEntryCount() {
    	return _entries.size();
    }

    // returns the bible positions of all entries, in order
    public ArrayList<BiblePosition> getBiblePositions() {
        ArrayList<BiblePosition> verseArray = new ArrayList<BiblePosition>();
        
    	// Positions keep entry order; entries whose getBiblePositions returns null contribute
    	// nothing.
    	for (PlaylistSectionEntry entry : _entries) {
    		List<BiblePosition> pos = entry.getBiblePositions();
    		if (pos != null)
    			verseArray.addAll(pos);
    	}
    		
        return verseArray;
    }

    // for each entry marked pause-after-play, returns the index in getBiblePositions() just after its last position
    public ArrayList<Integer> getPauseIndexes() {
        ArrayList<Integer> pauseLocs = new ArrayList<Integer>();

        int index = 0;
        for (PlaylistSectionEntry entry : _entries) {
	        List<BiblePosition> pos = entry.getBiblePositions();
    		if (pos != null) {
    			// Example: for entries with 3 and 2 positions where only the first pauses, the
    			// result is [3], the index in getBiblePositions of the second entry's first verse;
    			// an entry without positions neither advances the index nor adds a pause.
    			index += pos.size();
        		if (entry.isPauseAfterPlay())
	            	pauseLocs.add(index);
    		}
        }
        return pauseLocs;
    }

    // includes title and all entries
    public String getHTML() {
    	BillingManager billingManager = Managers.get(BillingManager.class);
    	StringBuilder html = new StringBuilder();
        Library library = Managers.get(Library.class);
        Bible bible = library.getCurrentBible();
        // indexOf compares by identity because equals is not overridden; 0 means first section and
        // size - 1 means last, which controls the description and footer below.
        int sectionIndex = _playlist.getSections().indexOf(this);

        html.append("<center><p class=\"header\">");
    	html.append(escapeHtml(_playlist.getName()));
    	html.append("</p></center>");

    	if (sectionIndex == 0) {
        	// first section, print out playlist description
        	String description = _playlist.getDescription();
        	if (description != null && description.length() > 0) {
	        	html.append("<p class=\"description\">");
	        	html.append(escapeHtml(description));
	        	html.append("</p>");
        	}
    	}
    	
        if (_name != null && _name.length() > 0) {
            html.append("<center><p class=\"subheader\">");
            // Escaping runs before newlines become <br/>, so the inserted tags are not escaped
            // themselves.
            html.append(escapeHtml(_name).replace("\n", "<br/>"));
            html.append("</p></center>");
        }

    	if (_description != null && _description.length() > 0) {
        	html.append("<p class=\"description\">");
        	html.append(escapeHtml(_description));
        	html.append("</p>");
    	}
        
        // prevPosition carries across entries, so when the next entry continues the same book and
        // chapter no new heading is printed.
        BiblePosition prevPosition = null;
        boolean showLicenseRequiredText = true;

    	for (PlaylistSectionEntry entry : _entries) {
            String description = entry.getDescription();
            if (description != null && description.length() > 0) {
            	html.append("<i>");
            	html.append(escapeHtml(description));
            	html.append("</i><br/>");
            }
            String verseTitle;
            Verse v;

            List<BiblePosition> biblePositions = entry.getBiblePositions();
            if (biblePositions != null) {
	            for (BiblePosition position : biblePositions) {
	            	// map the display position to the position in the current bible's files
	            	BiblePosition sourcePosition = bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE);
	            	v = bible.getVerse(sourcePosition);
	            	
	            	// prints out book title/chapter number (if we are on another verse in the same book/chapter, only shows one title)
		            if (prevPosition == null || prevPosition.book != position.book || prevPosition.chapter != position.chapter) {
	            		html.append("<b>");
	            		if (v != null) {
	            			verseTitle = v.getChapter().getBook().getName();
	            		} else {
	            			verseTitle = "";
	            		}
	            		html.append(verseTitle);
		            	html.append(" ");
		            	// Chapters are stored zero-based, so chapter 0 is shown as 1.
		            	html.append(position.chapter + 1);
		            	html.append("</b><br/>");

		            	// Resetting here lets the license notice appear at most once per heading,
		            	// before the first locked verse under it.
		            	showLicenseRequiredText = true;
		            }
		            
		            prevPosition = position;
		            
		            // output the verse
		            if (v != null) {
		            	// Unlocked verses are output as they are; locked verses are still emitted,
		            	// but with display: none inserted into their verse tag so they stay
		            	// hidden.
		            	if (billingManager.canJumpToBiblePosition(position)) {
		            		html.append(v.getHTML());
		            	} else {
		            		// show the licence required message once per chapter before the hidden verses
			            	if (showLicenseRequiredText) {
		            			html.append("<purchase_alert>");
		            			html.append(LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.license_required_to_view_content, UserSettings.getPreferredLocale()));
		            			html.append("</purchase_alert>");
			            		showLicenseRequiredText = false;
		            		}
		            		html.append(v.getHTML().replaceAll("<verse ", "<verse style=\"display: none;\""));
		            	}
		            }
	            }
            }
        }
        
        String endOfPlaylistMarkerTitle = LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.end_of_playlist_marker, UserSettings.getPreferredLocale());
        // The end-of-playlist footer is added only when this is the last section of the parent
        // playlist.
        if (sectionIndex == _playlist.getSections().size() - 1) {
        	html.append("<fieldset class=\"footer\"><legend>");
        	html.append(endOfPlaylistMarkerTitle);
        	html.append("</legend></fieldset>");
        }

        return html.toString();
    }

    // encodes plain text for inclusion in html
    private static String escapeHtml(String s) {
        // Null passes through as null. For example, Tom & "Jerry" becomes Tom &amp;
        // &quot;Jerry&quot;.
        if (s == null)
            return null;
        // Sized to the input length; the builder grows when characters expand into entities.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
