package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One installed Bible: a folder holding info.def and bible.def, both JSON.
 *
 * info.def describes the Bible and is read when the library loads: "identifier", "name" and
 * "version" (an int) are required; "description", "translation", "translation_abbreviation",
 * "type", "language" (a language tag), "banner", "logo", "html_path" (default "html"),
 * "search_index" (an SQLite FTS database), "stylesheets" (all paths relative to the folder),
 * "audio_formats" (e.g. [".mp3", ".ogg"]), "audio_quality" (e.g. ["EQ", "STD"]),
 * "allow_multicolumn", "allow_audio_speed_playback_changes" (both default true), "study" and
 * "requires_license" (both default false).
 *
 * bible.def holds the content, read by loadBible: {"testaments": [...], "relatedMaterial": [...]}.
 * A BiblePosition counts books across all testaments in order, then chapters within the book and
 * verses within the chapter, all zero-based.
 */
public class Bible
{
	public enum PositionTitleFormat { FULL, FULL_STANDARD, SHORT }

	public enum MapDirection { FILE_TO_DISPLAY, DISPLAY_TO_FILE }

	private final String _biblePath;
	private final String _bibleDefPath;

	private String _identifier;
	private String _name;
	private int _version = -1;
	private String _description;
	private String _translation;
	private String _translationAbbreviation;
	private String _bibleType;
	private String _language;
	private String _banner;
	private String _logo;
	private String _htmlPath;
	private String _searchIndex;
	private final ArrayList<String> _styleSheets = new ArrayList<>();
	private final ArrayList<String> _audioFormats = new ArrayList<>();
	private final ArrayList<String> _audioQuality = new ArrayList<>();
	private boolean _allowMulticolumn = true;
	private boolean _allowAudioSpeedPlaybackChanges = true;
	private boolean _study;

	private boolean _requiresLicense;
	private boolean _hasLicense;
	private String _licenseID;

	private ArrayList<Testament> _testaments;
	private ArrayList<Book> _books;
	private ArrayList<RelatedMaterial> _relatedMaterials;

	public Bible(String infoDefPath, String bibleDefPath) throws IOException, MissingPropertyException
	{
		_biblePath = FileUtils.getParentDir(infoDefPath);
		_bibleDefPath = bibleDefPath;
		_htmlPath = FileUtils.combine(_biblePath, "html");

		try (JsonReader reader = open(infoDefPath))
		{
			readInfo(reader);
		}

		if (_identifier == null || _identifier.isEmpty())
		{
			throw new MissingPropertyException("identifier", "Failed to create bible from '" + infoDefPath + "'.");
		}
		if (_name == null || _name.isEmpty())
		{
			throw new MissingPropertyException("name", "Failed to create bible '" + _identifier + "'.");
		}
		if (_version < 0)
		{
			throw new MissingPropertyException("version", "Failed to create bible '" + _name + "'.");
		}
		if (_translation == null)
		{
			_translation = _identifier.toUpperCase(Locale.US);
		}
		if (_translationAbbreviation == null)
		{
			_translationAbbreviation = _translation;
		}
	}

	private static JsonReader open(String path) throws IOException
	{
		return new JsonReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
	}

	private void readInfo(JsonReader reader) throws IOException
	{
		reader.beginObject();
		while (reader.hasNext())
		{
			switch (reader.nextName())
			{
				case "identifier":
					_identifier = reader.nextString();
					break;
				case "name":
					_name = reader.nextString();
					break;
				case "version":
					_version = reader.nextInt();
					break;
				case "description":
					_description = reader.nextString();
					break;
				case "translation":
					_translation = reader.nextString();
					break;
				case "translation_abbreviation":
					_translationAbbreviation = reader.nextString();
					break;
				case "type":
					_bibleType = reader.nextString();
					break;
				case "language":
					_language = reader.nextString();
					break;
				case "banner":
					_banner = FileUtils.combine(_biblePath, reader.nextString());
					break;
				case "logo":
					_logo = FileUtils.combine(_biblePath, reader.nextString());
					break;
				case "html_path":
					_htmlPath = FileUtils.combine(_biblePath, reader.nextString());
					break;
				case "search_index":
					_searchIndex = FileUtils.combine(_biblePath, reader.nextString());
					break;
				case "stylesheets":
					readStrings(reader, _styleSheets, true);
					break;
				case "audio_formats":
					readStrings(reader, _audioFormats, false);
					break;
				case "audio_quality":
					readStrings(reader, _audioQuality, false);
					break;
				case "allow_multicolumn":
					_allowMulticolumn = reader.nextBoolean();
					break;
				case "allow_audio_speed_playback_changes":
					_allowAudioSpeedPlaybackChanges = reader.nextBoolean();
					break;
				case "study":
					_study = reader.nextBoolean();
					break;
				case "requires_license":
					_requiresLicense = reader.nextBoolean();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
	}

	private void readStrings(JsonReader reader, List<String> into, boolean paths) throws IOException
	{
		reader.beginArray();
		while (reader.hasNext())
		{
			String value = reader.nextString();
			into.add(paths ? FileUtils.combine(_biblePath, value) : value);
		}
		reader.endArray();
	}

	/**
	 * Reads bible.def. Until this succeeds getTestaments() is null and no book, chapter or verse
	 * can be found.
	 */
	public void loadBible() throws IOException, MissingPropertyException
	{
		ArrayList<Testament> testaments = null;
		ArrayList<RelatedMaterial> relatedMaterials = null;

		try (JsonReader reader = open(_bibleDefPath))
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				switch (reader.nextName())
				{
					case "testaments":
						testaments = new ArrayList<>();
						reader.beginArray();
						while (reader.hasNext())
						{
							testaments.add(new Testament(reader, this));
						}
						reader.endArray();
						break;
					case "relatedMaterial":
						relatedMaterials = new ArrayList<>();
						reader.beginArray();
						while (reader.hasNext())
						{
							relatedMaterials.add(new RelatedMaterial(reader, _htmlPath));
						}
						reader.endArray();
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
		}

		if (testaments == null || testaments.isEmpty())
		{
			throw new MissingPropertyException("testaments", "Failed to load bible '" + _name + "'.");
		}

		ArrayList<Book> books = new ArrayList<>();
		for (Testament testament : testaments)
		{
			books.addAll(testament.getBooks());
		}

		_testaments = testaments;
		_books = books;
		_relatedMaterials = relatedMaterials;
	}

	public void unloadBible()
	{
		_testaments = null;
		_books = null;
		_relatedMaterials = null;
	}

	// Identity

	public String getIdentifier()
	{
		return _identifier;
	}

	public int getVersion()
	{
		return _version;
	}

	public String getName()
	{
		return _name;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getTranslation()
	{
		return _translation;
	}

	public String getTranslationDisplayAbbreviation()
	{
		return _translationAbbreviation;
	}

	public String getBibleType()
	{
		return _bibleType;
	}

	public String getLanguage()
	{
		return _language;
	}

	public String getBanner()
	{
		return _banner;
	}

	public String getLogo()
	{
		return _logo;
	}

	// Paths and options

	/** The Bible's folder, removed as a whole when the Bible is removed. */
	public String getBiblePath()
	{
		return _biblePath;
	}

	/** The folder that relative paths of the definition (such as tm/) start from. */
	public String getPath()
	{
		return _biblePath;
	}

	public String getHtmlPath()
	{
		return _htmlPath;
	}

	public String getSearchIndex()
	{
		return _searchIndex;
	}

	public List<String> getStyleSheets()
	{
		return Collections.unmodifiableList(_styleSheets);
	}

	public List<String> getAvailableAudioFormats()
	{
		return Collections.unmodifiableList(_audioFormats);
	}

	public List<String> getAvailableAudioQuality()
	{
		return Collections.unmodifiableList(_audioQuality);
	}

	public boolean getAllowMulticolumn()
	{
		return _allowMulticolumn;
	}

	public boolean getAllowAudioSpeedPlaybackChanges()
	{
		return _allowAudioSpeedPlaybackChanges;
	}

	public boolean isStudy()
	{
		return _study;
	}

	public List<RelatedMaterial> getRelatedMaterials()
	{
		return _relatedMaterials != null ? Collections.unmodifiableList(_relatedMaterials) : null;
	}

	// Licence

	public boolean requiresLicense()
	{
		return _requiresLicense;
	}

	public void setRequiresLicense(boolean requiresLicense)
	{
		_requiresLicense = requiresLicense;
	}

	public boolean hasLicense()
	{
		return _hasLicense;
	}

	public void setHasLicense(boolean hasLicense)
	{
		_hasLicense = hasLicense;
	}

	public String getLicenseID()
	{
		return _licenseID;
	}

	public void setLicenseID(String licenseID)
	{
		_licenseID = licenseID;
	}

	// Content

	public List<Testament> getTestaments()
	{
		return _testaments != null ? Collections.unmodifiableList(_testaments) : null;
	}

	public Testament getOldTestament()
	{
		return getTestament("ot");
	}

	public Testament getNewTestament()
	{
		return getTestament("nt");
	}

	private Testament getTestament(String id)
	{
		if (_testaments != null)
		{
			for (Testament testament : _testaments)
			{
				if (id.equalsIgnoreCase(testament.getId()))
				{
					return testament;
				}
			}
		}
		return null;
	}

	public List<Book> getBooks()
	{
		return _books != null ? Collections.unmodifiableList(_books) : Collections.<Book>emptyList();
	}

	/** Null when the position's book is outside the Bible. */
	public Book getBook(BiblePosition position)
	{
		if (_books != null && position != null && position.book >= 0 && position.book < _books.size())
		{
			return _books.get(position.book);
		}
		return null;
	}

	/** Null when the position's book or chapter is outside the Bible. */
	public Chapter getChapter(BiblePosition position)
	{
		Book book = getBook(position);
		if (book != null && position.chapter >= 0 && position.chapter < book.getChapters().size())
		{
			return book.getChapters().get(position.chapter);
		}
		return null;
	}

	/** The verse of the chapter's text, or null when there is none at that position. */
	public Verse getVerse(BiblePosition position)
	{
		Chapter chapter = getChapter(position);
		if (chapter != null && position.verse >= 0)
		{
			List<Verse> verses = chapter.getVerses();
			if (position.verse < verses.size())
			{
				return verses.get(position.verse);
			}
		}
		return null;
	}

	/** True when the position names a verse of the Bible's text. */
	public boolean validate(BiblePosition position)
	{
		Chapter chapter = getChapter(position);
		return chapter != null && position.verse >= 0 && position.verse < chapter.getTextVerseCount();
	}

	/** The position of the book's first chapter and verse, or null for a book of another Bible. */
	public BiblePosition getPosition(Book book)
	{
		int index = _books != null ? _books.indexOf(book) : -1;
		return index >= 0 ? new BiblePosition(index, 0, 0) : null;
	}

	/** The position of the chapter's first verse, or null for a chapter of another Bible. */
	public BiblePosition getPosition(Chapter chapter)
	{
		BiblePosition position = getPosition(chapter.getBook());
		if (position != null)
		{
			position.chapter = chapter.getBook().getChapters().indexOf(chapter);
		}
		return position;
	}

	/** The chapter after this one, across books; null after the last. */
	public Chapter getNextChapter(Chapter chapter)
	{
		BiblePosition position = chapter != null ? getPosition(chapter) : null;
		if (position == null)
		{
			return null;
		}
		position.chapter++;
		if (getChapter(position) == null)
		{
			position.book++;
			position.chapter = 0;
		}
		return getChapter(position);
	}

	/** The chapter before this one, across books; null before the first. */
	public Chapter getPreviousChapter(Chapter chapter)
	{
		BiblePosition position = chapter != null ? getPosition(chapter) : null;
		if (position == null)
		{
			return null;
		}
		if (position.chapter > 0)
		{
			position.chapter--;
		}
		else
		{
			position.book--;
			Book book = getBook(position);
			if (book == null)
			{
				return null;
			}
			position.chapter = book.getChapters().size() - 1;
		}
		return getChapter(position);
	}

	/**
	 * Converts a position between the numbering of the files (text and audio) and the numbering
	 * shown, by the book's mappings: the last mapping of the same chapter at or before the verse
	 * decides, and the verse keeps its distance from it. Without one the position is unchanged.
	 * Always returns a new position.
	 */
	public BiblePosition map(BiblePosition position, MapDirection direction)
	{
		BiblePosition mapped = position.copy();
		Book book = getBook(position);
		if (book == null || book.getMappings() == null || position.verse < 0)
		{
			return mapped;
		}

		boolean fromFile = direction == MapDirection.FILE_TO_DISPLAY;
		int[] best = null;
		int[] target = null;
		for (Mapping mapping : book.getMappings())
		{
			int[] key = mapping.getPosition(fromFile);
			int[] value = mapping.getPosition(!fromFile);
			if (key != null && value != null && key[0] == position.chapter && key[1] <= position.verse && (best == null || key[1] > best[1]))
			{
				best = key;
				target = value;
			}
		}

		if (best != null)
		{
			mapped.chapter = target[0];
			mapped.verse = target[1] + (position.verse - best[1]);
		}
		return mapped;
	}

	/**
	 * "John 3:16" (FULL, the book's name), "John 3:16" with the standard name (FULL_STANDARD) or
	 * "Jn 3:16" (SHORT). A position without a verse (-1) gives "John 3". Empty for a position
	 * outside the Bible.
	 */
	public String getPositionTitle(BiblePosition position, PositionTitleFormat format)
	{
		Book book = getBook(position);
		if (book == null)
		{
			return "";
		}
		Chapter chapter = getChapter(position);
		int chapterNumber = chapter != null ? chapter.getChapterNumber() : position.chapter + 1;
		String title = String.format(Locale.US, "%s %d", getBookName(book, format), chapterNumber);
		if (position.verse >= 0)
		{
			title += String.format(Locale.US, ":%d", position.verse + 1);
		}
		return title;
	}

	/** "John 3", with the book's name chosen as for positions. */
	public String getPositionTitle(Chapter chapter, PositionTitleFormat format)
	{
		return String.format(Locale.US, "%s %d", getBookName(chapter.getBook(), format), chapter.getChapterNumber());
	}

	private static String getBookName(Book book, PositionTitleFormat format)
	{
		switch (format)
		{
			case FULL_STANDARD:
				return book.getStandardName();
			case SHORT:
				return book.getShortName();
			default:
				return book.getName();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "%s (%s, %s, version %d) at %s", _name, _identifier, _language, _version, _biblePath);
	}
}
