/*
 * Holds a playlist's metadata and its ordered list of sections, and converts it to and from an XML
 * string. The string constructor runs load, a pull-parser loop that fills fields and builds
 * PlaylistSection and PlaylistSectionEntry objects as their end tags arrive; serialize writes the
 * same fields and sections back out, after first stamping version, dates, creation tool and UUID
 * onto this object. Sections keep a reference to their parent playlist, so load, addSection and
 * copy create them with this playlist (or the copy) as parent. Progress is not stored but derived
 * on demand from each section's completed flag.
 */
package com.jalrafen.audiobible.data.usercontent;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

// playlist data, loaded from and serialized to XML
public final class Playlist extends UserContent {
	
	public static final String PLAYLIST_FILE_EXT = "plf";
	public static final String PLAYLIST_FILE_EXT_2 = "pl2";
	/**
	 * Written into the XML by serialize, which also overwrites whatever version was loaded, so a
	 * saved playlist always carries this value.
	 */
	private static final String PLAYLIST_VERSION = "2.1";
	private static final String PLAYLIST_TOOL = "android device";
	/**
	 * Dates are written with this pattern, and load tries it first before falling back to a
	 * month/day/year pattern.
	 */
	private static final String PLAYLIST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	/**
	 * Shared, static formatter used only by getDateValue while loading; serialize builds its own
	 * instance.
	 */
	private static final SimpleDateFormat _dateFormatter = new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US);
	
	/**
	 * The list object is never replaced, only cleared and refilled, so read-only views returned by
	 * getSections reflect later changes.
	 */
	private final ArrayList<PlaylistSection> _sections = new ArrayList<>();

	private String _version;
    private Date _dateCreated;
    private Date _dateModified;
    private String _copyright;
    private String _contactEmail;
    private String _name;
    private String _author;
    private String _description;
    private String _creationTool;
    private String _language;
    private String _language_iso_639_1; // iso 639-1, 2 letter code (english=en)
    private String _language_iso_639_3; // iso 639-3, 3 letter code (english=eng)
    
    /**
     * Random for new playlists and copies, taken from the XML on load, and generated by serialize
     * if still null or empty.
     */
    private String _uuid;
   
    private String _filename;			// filename of this playlist (runtime only, not included in xml)
    
    /**
     * Both flags are written as 0/1 by serialize and read back as true only for the text 1.
     */
    private boolean _hidden;
    private boolean _readOnly;

	/**
	 * A new playlist starts with a random UUID, equal created and modified timestamps, the device
	 * creation tool and hidden off; name, language, description and sections stay null or empty.
	 */
	public Playlist() {
		setUUID(UUID.randomUUID().toString());
		setDateCreated(new Date());
		setDateModified(getDateCreated());
		setCreationTool(PLAYLIST_TOOL);
		setHidden(false);
	}

	/**
	 * Unlike the no-argument constructor, no defaults are set here: any field whose element is
	 * absent from the XML stays null or false until serialize fills UUID, dates and creation tool.
	 * Parser and date errors propagate to the caller.
	 */
	public Playlist(String data) throws ParseException, XmlPullParserException, IOException {
		load(data);
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this._readOnly = readOnly;
	}
	
	public boolean isHidden() {
		return _hidden;
	}

	public void setHidden(boolean hidden) {
		this._hidden = hidden;
	}

	public void setName(String name) {
		this._name = name;
	}
	
	public String getName() {
		return _name;
	}

	public void setUUID(String uuid) {
		this._uuid = uuid;
	}
	
	public String getUUID() {
		return _uuid;
	}

	public void setVersion(String version) {
		this._version = version;
	}

	public String getVersion() {
		return _version;
	}

	public void setDateCreated(Date dateCreated) {
		this._dateCreated = dateCreated;
	}
	
	public Date getDateCreated() {
		return _dateCreated;
	}

	public void setDateModified(Date dateModified) {
		this._dateModified = dateModified;
	}
	
	public Date getDateModified() {
		return _dateModified;
	}

	public void setCopyright(String copyright) {
		this._copyright = copyright;
	}
	
	public String getCopyright() {
		return _copyright;
	}

	public void setDescription(String description) {
		this._description = description;
	}
	
	public String getDescription() {
		return _description;
	}

	public void setCreationTool(String creationTool) {
		this._creationTool = creationTool;
	}
	
	public String getCreationTool() {
		return _creationTool;
	}

	public void setContactEmail(String contactEmail) {
		this._contactEmail = contactEmail;
	}

	public String getContactEmail() {
		return _contactEmail;
	}

	public void setAuthor(String author) {
		this._author = author;
	}
	
	public String getAuthor() {
		return _author;
	}
	
	public void setFilename(String s) {
		_filename = s;
	}
	
	public String getFilename() {
		return _filename;
	}
	
	public String getLanguage() {
		return _language;
	}
	
	public void setLanguage(String language) {
		this._language = language;
	}

	public String getLanguageISO639_1() {
		return _language_iso_639_1;
	}

	public void setLanguageISO639_1(String language_iso_639_1) {
		this._language_iso_639_1 = language_iso_639_1;
	}

	public String getLanguageISO639_3() {
		return _language_iso_639_3;
	}

	public void setLanguageISO639_3(String language_iso_639_3) {
		this._language_iso_639_3 = language_iso_639_3;
	}

	// returns null if no sections
	public List<PlaylistSection> getSections() {
		// Callers get a read-only view, so sections must be changed through this class;
		// getSectionCount is the null-free way to test for emptiness.
		if (_sections.size() > 0) {
			return Collections.unmodifiableList(_sections);
		} else {
			return null;
		}
	}
	
	public int getSectionCount() {
		return _sections.size();
	}

	// creates a copy of this playlist and returns it
	public Playlist copy() {
		// Starting from the no-argument constructor gives the copy its own new UUID and fresh
		// created and modified dates rather than this playlist's; the filename is not carried over
		// either.
		Playlist newPlaylist = new Playlist();
		
	    newPlaylist.setHidden(_hidden);
	    newPlaylist.setReadOnly(_readOnly);
		newPlaylist.setName(_name);
		newPlaylist.setLanguage(_language);
		newPlaylist.setLanguageISO639_1(_language_iso_639_1);
		newPlaylist.setLanguageISO639_3(_language_iso_639_3);
		newPlaylist.setVersion(_version);
		newPlaylist.setCopyright(_copyright);
		newPlaylist.setDescription(_description);
		newPlaylist.setCreationTool(_creationTool);
		newPlaylist.setContactEmail(_contactEmail);
		newPlaylist.setAuthor(_author);
		
		for (PlaylistSection section : _sections) {
			// Each section is copied with the new playlist as parent, so the copy's sections never
			// point back at this playlist.
			newPlaylist._sections.add(section.copy(newPlaylist));
		}
		
		return newPlaylist;
	}
	
	@Override
	public String toString() {
		return "Name: " + _name + "\nSections: " + _sections.size();
	}

	
	// parses playlist xml into the corresponding data structure objects
	@SuppressWarnings({ "IfCanBeSwitch" })
    private void load(String playlistXml) throws IOException, XmlPullParserException, ParseException {
		// inPlaylist marks being inside the playlist element; inPlaylistSection, set at the
		// playlist end tag, stops the loop, so anything after the closing playlist tag is ignored.
		boolean inPlaylistSection = false, inPlaylist = false;
		String curElementName;
		// Whether curSection and curEntry are set tells the start-tag handler which level a tag
		// belongs to: a name tag sets the section's name while a section is open and the
		// playlist's name otherwise.
		PlaylistSection curSection = null;
        PlaylistSectionEntry curEntry = null;
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = xmlPullParserFactory.newPullParser();
        xpp.setInput(new StringReader(playlistXml));
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT && !inPlaylistSection) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    curElementName = xpp.getName();
                    // Element names are matched ignoring case throughout, so Playlist and playlist
                    // are treated alike.
                    if (curElementName.equalsIgnoreCase("playlist")) {
                        inPlaylist = true;
                    } else if (curSection != null) {
                        // reading data for a playlist section or entry
                        if (curElementName.equalsIgnoreCase("name")) {
                        	curSection.setName(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("completed")) {
                            curSection.setCompleted(getBoolValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("sectionDescription")) {
                        	curSection.setDescription(getTextValue(xpp));
                        }

                        // A v start tag opens an entry; text, verseDescription and pause are
                        // applied only while an entry is open, and wrapper tags such as
                        // sectionVerses match nothing and are ignored.
                        if (curElementName.equalsIgnoreCase("v")) {
                        	// start of a new entry
                            curEntry = new PlaylistSectionEntry();
                        } else if (curEntry != null) {
                            if (curElementName.equalsIgnoreCase("text")) {
                            	curEntry.setText(getTextValue(xpp));
                            } else if (curElementName.equalsIgnoreCase("verseDescription")) {
                            	curEntry.setDescription(getTextValue(xpp));
                            } else if (curElementName.equalsIgnoreCase("pause")) {
                            	// Only the text 1 turns pause on; an empty pause element yields
                            	// null and leaves the entry's setting as it was.
                            	String v = getTextValue(xpp);
                            	if (v != null)
                            		curEntry.setPauseAfterPlay(v.equalsIgnoreCase("1"));
                            }
                        }
                    } else if (inPlaylist) {
                        // reading data for this playlist
                        if (curElementName.equalsIgnoreCase("section")) {
                            // The section is created with this playlist as parent but is only
                            // appended to _sections when its end tag is reached.
                            curSection = new PlaylistSection(this);
                        } else if (curElementName.equalsIgnoreCase("version")) {
                        	setVersion(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("name")) {
                        	setName(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("author")) {
                           	setAuthor(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("contactEmail")) {
                           	setContactEmail(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("uuid")) {
                            setUUID(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("copyright")) {
                            setCopyright(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("playlistDescription")) {
                            setDescription(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("dateCreated")) {
                            setDateCreated(getDateValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("dateModified")) {
                            setDateModified(getDateValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("hidden")) {
                            setHidden(getBoolValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("language")) {
                            setLanguage(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("language-iso-639-1")) {
                            setLanguageISO639_1(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("language-iso-639-3")) {
                            setLanguageISO639_3(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("creationTool")) {
                            setCreationTool(getTextValue(xpp));
                        } else if (curElementName.equalsIgnoreCase("readOnly")) {
                            setReadOnly(getBoolValue(xpp));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    curElementName = xpp.getName();
                    // The finished entry is attached to the open section at its end tag; an entry
                    // that appears outside any section is dropped.
                    if (curElementName.equalsIgnoreCase("v")) {
                        if (curEntry != null && curSection != null) {
                            curSection.addEntry(curEntry);
                        }
                        curEntry = null;
                    } else if (curElementName.equalsIgnoreCase("section")) {
                        if (curSection != null) {
                            // Sections are appended in document order, which becomes their index
                            // order.
                            _sections.add(curSection);
                            curSection = null;
                        }
                    } else if (curElementName.equalsIgnoreCase("Playlist")) {
                        inPlaylistSection = true;
                        inPlaylist = false;
                    }
                    break;

                default:
                    break;
            }
            // The value helpers have already advanced the parser past an element's text, and
            // events they consume are not seen by this switch; end tags are acted on only for v,
            // section and playlist, which are never read as values.
            eventType = xpp.next();
        }
	}
	
	/**
	 * Parses with the primary pattern first; any failure retries with the month/day/year pattern,
	 * whose ParseException then propagates out of load.
	 */
	private Date getDateValue(XmlPullParser xpp) throws XmlPullParserException, IOException, ParseException {
		String value = getTextValue(xpp);
		Date date;
		try {
			date = _dateFormatter.parse(value);
		} catch (Exception e) {
			// fall back to the alternate date format
			SimpleDateFormat format2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
			date = format2.parse(value);
		}
		return date;
	}
	
	private String getTextValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Moves the parser exactly one event forward: text content is returned, while an empty
		// element, whose next event is its end tag, gives null.
		int t = xpp.next();
		
		if (t == XmlPullParser.TEXT)
			return xpp.getText();
		else
			return null;
	}
	
	/**
	 * Same one-step read as getTextValue: only the text 1, ignoring case, is true; 0, any other
	 * text or an empty element gives false.
	 */
	private boolean getBoolValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int t = xpp.next();
		
		if (t == XmlPullParser.TEXT)
			return xpp.getText().equalsIgnoreCase("1");
		else
			return false;
	}
	
	// converts playlist into its XML representation
	// free text is written as cdata sections, boolean values as 0/1
	@SuppressWarnings({ "CheckResult" })
    public String serialize() throws IOException, XmlPullParserException {
        // update version and dates
        setVersion(PLAYLIST_VERSION);
        
        if (getCreationTool() == null || getCreationTool().length() == 0)
        	setCreationTool(PLAYLIST_TOOL);

        // A playlist loaded without dateCreated gets the current time for both dates; otherwise
        // each call moves dateModified to now, so serializing an unchanged playlist still changes
        // its output.
        if (getDateCreated() == null) {
            setDateCreated(new Date());
            setDateModified(getDateCreated());
        } else {
            setDateModified(new Date());
        }

        // Generated only when missing, then kept, so later saves keep the same identity.
        if (getUUID() == null || getUUID().length() == 0)
        	setUUID(UUID.randomUUID().toString());

		
		// Initial capacity of one million characters; the writer grows past it if the playlist is
		// larger.
		StringWriter writer = new StringWriter(1024*1024);
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();

        XmlSerializer xml = pullParserFactory.newSerializer();
        XmlSerializer playlistChild, sectionChild, entryChild;

        xml.setOutput(writer);
        // Declares UTF-8 encoding and standalone="yes" in the XML header.
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "playlist");
        // startTag returns the same serializer, so playlistChild, sectionChild and entryChild all
        // refer to one writer; nesting comes only from the order of startTag and endTag calls,
        // which must stay balanced.
        playlistChild = xml;
        // addElement skips null values, so absent fields produce no element and stay null when the
        // XML is loaded again.
        addElement(playlistChild, "version", getVersion());
        addElement(playlistChild, "name", getName());
        addElement(playlistChild, "author", getAuthor());
        addElement(playlistChild, "copyright", getCopyright());
        addElement(playlistChild, "uuid", getUUID());
        addElement(playlistChild, "playlistDescription", getDescription(), true);
        addElement(playlistChild, "contactEmail", getContactEmail());
        addElement(playlistChild, "creationTool", getCreationTool());
        addElement(playlistChild, "hidden", isHidden());
        addElement(playlistChild, "readOnly", isReadOnly());
        addElement(playlistChild, "language", getLanguage());
        addElement(playlistChild, "language-iso-639-1", getLanguageISO639_1());
        addElement(playlistChild, "language-iso-639-3", getLanguageISO639_3());
        SimpleDateFormat sdf = new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US);
        // Both dates are non-null here because the date step above always sets dateModified and
        // sets dateCreated when missing.
        addElement(playlistChild, "dateCreated", sdf.format(getDateCreated()));
        addElement(playlistChild, "dateModified", sdf.format(getDateModified()));

        // The playlistSections and sectionVerses wrappers are written for structure only; load
        // ignores them and looks for section and v.
        playlistChild = playlistChild.startTag(null, "playlistSections");
        for (PlaylistSection pls : _sections) {
            sectionChild = playlistChild.startTag(null, "section");
            addElement(sectionChild, "name", pls.getName(), true);
            addElement(sectionChild, "completed", pls.getCompleted());
            addElement(sectionChild, "sectionDescription", pls.getDescription(), true);

            sectionChild = sectionChild.startTag(null, "sectionVerses");
            List<PlaylistSectionEntry> entries = pls.getEntries();
            // getEntries returns null for a section with no entries, which then gets an empty
            // sectionVerses element.
            if (entries != null) {
                for (PlaylistSectionEntry entry : entries) {
                    entryChild = sectionChild.startTag(null, "v");
                    addElement(entryChild, "text", entry.getText());
                    addElement(entryChild, "verseDescription", entry.getDescription(), true);
                    // The pause element is written only when set, as 1, so a saved playlist
                    // contains no pause elements for entries that don't pause.
                    if (entry.isPauseAfterPlay())
                        addElement(entryChild, "pause", "1");
                    sectionChild.endTag(null, "v");
                }
            }
            sectionChild.endTag(null, "sectionVerses");
            playlistChild.endTag(null, "section");
        }
        playlistChild.endTag(null, "playlistSections");
        xml.endTag(null, "playlist");

        xml.endDocument();
        xml.flush();

        return writer.toString();
	}
	
    private void addElement(XmlSerializer xml, String name, boolean val) throws IllegalArgumentException, IllegalStateException, IOException {
        // Booleans are stored as 1 or 0, matching getBoolValue, which reads only 1 as true.
        addElement(xml, name, val ? "1" : "0");
    }

    private void addElement(XmlSerializer xml, String name, String val) throws IllegalArgumentException, IllegalStateException, IOException{
        addElement(xml, name, val, false);
    }

    private void addElement(XmlSerializer xml, String name, String val, boolean addCdata) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null value writes no element at all; CDATA keeps free text such as descriptions
        // unescaped, while plain text is escaped by the serializer.
        if (val == null)
            return;

        xml.startTag(null, name);
        if (addCdata)
            xml.cdsect(val);
        else
            xml.text(val);
        xml.endTag(null, name);
        
    }

	// sections are linked to their parent playlist so if you use this method you will have to reset those links
	public void setSections(List<PlaylistSection> sections) {
		// Element references are copied into the existing list, so later changes to the argument
		// list do not affect this playlist; null or an empty list leaves no sections.
		_sections.clear();
		if (sections != null) {
			_sections.addAll(sections);
		}
	}
	
	// creates a new section with this playlist as the parent and appends it
	public PlaylistSection addSection(String sectionText) {
		// The section is appended last and returned so the caller can fill in its entries.
		PlaylistSection newSection = new PlaylistSection(this);
		newSection.setName(sectionText);
		_sections.add(newSection);
		return newSection;
	}
	
	public void removeSection(int i) {
		// An out-of-range index is silently ignored rather than throwing.
		if (i > -1 && i < _sections.size())
			_sections.remove(i);
	}

	public void removeSection(PlaylistSection section) {
		// Removes the first occurrence; PlaylistSection does not override equals, so only the same
		// object matches.
		_sections.remove(section);
	}

	// return null if index invalid
    public PlaylistSection getSection(int i) {
    	// Indices from 0 to getSectionCount() - 1 are valid.
    	if (i > -1 && i < _sections.size())
    		return _sections.get(i);
    	else
    		return null;
    }

    // sets completed to false for all sections in this playlist
	public void resetProgress() {
		List<PlaylistSection> sections = getSections();
		// getSections returns null for an empty playlist, so this check avoids iterating null.
		if (sections == null)
			return;
		for (PlaylistSection ps : sections) {
			ps.setCompleted(false);
		}
	}
    
    // returns the fraction (0 to 1) of sections that are marked as completed
	public float getProgress() {
		float progress;
		
		int count = getSectionCount();
		// The count check avoids dividing 0 by 0, which would give NaN for an empty playlist.
		if (count > 0) {
			progress = 0;
			for (PlaylistSection ps : getSections()) {
				if (ps.getCompleted()) 
					progress++;
			}
			
			// Example: with 3 of 4 sections completed, progress is 3 / 4 = 0.75.
			progress /= (float)count;
		
		} else {
			progress = 0;
		}

		return progress;
	}
	
	// returns the completed state of each section in the playlist
	public Boolean[] getProgressBySection() {
		ArrayList<Boolean> out = new ArrayList<Boolean>();
		if (getSectionCount() > 0) {
			for (PlaylistSection ps : getSections()) {
				out.add(ps.getCompleted());
			}
		}
		
		// Entries follow section order; a playlist without sections yields an empty array, not
		// null.
		return out.toArray(new Boolean[0]);
	}
}
