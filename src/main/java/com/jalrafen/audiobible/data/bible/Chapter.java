/*
 * Reads one chapter's JSON entry into verse counts, resolved paths to the text, audio and
 * timing-mark files, and a list of omitted verse numbers, then serves the chapter HTML, parsed
 * Verse objects and BiblePosition lists from them. Paths are resolved as they are read, through
 * getPath, which uses the StorageManager and the owning bible, so the Book must be set before load
 * runs. Once parsing ends, the audio extension is set to .ogg or .mp3 from the bible's available
 * formats and the user's quality setting. Each getAudioFile call checks the setting again and
 * rewrites the stored name to match. A missing text verse count takes the value of versecount.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Metadata describing a single chapter in the Bible database.  Key elements like the number of verses are here,
 *  along with links to the audio and timing mark files.
 */
public class Chapter
{
    private int _chapterNumber;
    private int _verseCount;
    private int _textVerseCount;
    private String _textFile;
    private String _audioFile;
    private String _tmFile;
    private ArrayList<Integer> _omitted;
    /**
     * Set in load from the bible's available audio formats, and read by supportsOggAudio.
     */
    boolean _hasOggAudio;

    private final Book _book;
    private final Logger _logger = LoggerFactory.getLogger(Chapter.class);

    Chapter(JsonReader reader, Book book) throws MissingPropertyException, IOException
    {
        _book = book;
        load(reader);
    }

    public Book getBook()
    {
        return _book;
    }

    public int getVerseCount()
    {
        return _verseCount;
    }

    public int getChapterNumber()
    {
        return _chapterNumber;
    }

    public int getTextVerseCount()
    {
        return _textVerseCount;
    }

    public String getTextFile()
    {
        return _textFile;
    }

    public String getTMFile()
    {
        return _tmFile;
    }

    private enum ResourceType { TEXT, TIMING_MARK, AUDIO };

    /**
     * Reads the user setting on every call, so the answer can change between calls.
     */
    public boolean isHighQualityAudioSelected()
    {
        return UserSettings.getBoolean("useHighQualityAudio");
    }

    public boolean isStandardQualityAudioSelected()
    {
        return !isHighQualityAudioSelected();
    }

    public boolean supportsOggAudio()
    {
        return _hasOggAudio;
    }

    public String getAudioFile()
    {
        // High quality always gives an .mp3 name; standard quality switches to .ogg only when the
        // bible offers ogg, and otherwise keeps whatever extension is stored. Example: "x.ogg"
        // becomes "x.mp3" under high quality, and goes back to "x.ogg" once standard is chosen
        // again with ogg available.
        if (isHighQualityAudioSelected())
        {
            return getHighQualityAudioFileName();
        }

        return getStandardQualityAudioFileName();
    }

    private String getHighQualityAudioFileName()
    {
        if (_audioFile != null)
        {
            if (_audioFile.length() > 0 && !_audioFile.endsWith("mp3"))
            {
                // Overwrites the stored field, so a later standard-quality call without ogg
                // support still returns this .mp3 name.
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
            }
        }

        return _audioFile;
    }

    private String getStandardQualityAudioFileName()
    {
        if (_audioFile != null)
        {
            if (_audioFile.length() > 0 && supportsOggAudio() && !_audioFile.endsWith("ogg"))
            {
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
            }
        }

        return _audioFile;
    }

    public List<Integer> getOmitted()
    {
        return _omitted != null ? Collections.unmodifiableList(_omitted) : null;
    }

    /**
     * Returns null when the file cannot be read, after logging the error.
     */
    public String getHTML()
    {
        if (_textFile != null)
        {
            try
            {
                return FileUtils.read(_textFile);
            }
            catch (IOException e)
            {
                String msg = "Failed to read '" + _textFile + "',";
                _logger.error(msg, e);

                return null;
            }
        }

        return null;
    }

    public List<Verse> getVerses()
    {
        final ArrayList<Verse> verses = new ArrayList<>();

        String html = getHTML();

        if (html != null)
        {
            // The lazy match with DOTALL lets each match cover one verse element across line
            // breaks and stop at the first closing tag, and CASE_INSENSITIVE also accepts
            // upper-case tags.
            final Pattern p = Pattern.compile("<verse id=.+?</verse>", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
            final Matcher m = p.matcher(html);

            while (m.find())
            {
                Verse verse = new Verse(this, m.group());
                verses.add(verse);
            }
        }

        // Returns an empty list, not null, when the HTML could not be read.
        return Collections.unmodifiableList(verses);
    }

    /**
     * Will create a list of BiblePosition items representing this chapter
     * @param mapVersesAndChapters If true, use coordinates that factor in the text mapping - which can skip verses.  The
     *                             display coordinate for the verse.
     * @return An ordered list of BiblePosition items for the verses
     */
    public List<BiblePosition> getVerseBiblePositions(boolean mapVersesAndChapters)
    {
        final Bible bible = getBook().getTestament().getBible();
        final ArrayList<BiblePosition> positions = new ArrayList<>();
        // Mapped positions count from _textVerseCount, unmapped ones from _verseCount; load makes
        // the two equal when textversecount is absent.
        final int numVerses = mapVersesAndChapters ? _textVerseCount : _verseCount;

        BiblePosition position = bible.getPosition(this);

        for (int i = 0; i < numVerses; i++)
        {
            // Each verse starts from its own copy, because BiblePosition is mutable and the
            // chapter position is shared across the loop.
            BiblePosition verse = position.copy();
            verse.verse = i;

            if (mapVersesAndChapters)
            {
                // map returns the display coordinate, which can skip verses, so the list need not
                // hold consecutive verse numbers.
                verse = bible.map(verse, Bible.MapDirection.FILE_TO_DISPLAY);
            }

            positions.add(verse);
        }

        // Returns null rather than an empty list when the count is zero, so callers must check.
        return positions.size() > 0 ? Collections.unmodifiableList(positions) : null;
    }

    private void load(JsonReader reader) throws MissingPropertyException, IOException
    {
        reader.beginObject();

        // -1 marks a count as not yet read: a missing versecount throws, and a missing
        // textversecount takes the versecount value.
        _verseCount = -1;
        _textVerseCount = -1;

        while (reader.hasNext())
        {
            String name = reader.nextName();
            switch (name)
            {
                case "index":
                    // If index is absent, the chapter number stays at the int default of 0.
                    _chapterNumber = reader.nextInt();
                    break;
                case "versecount":
                    _verseCount = reader.nextInt();
                    break;
                case "textversecount":
                    _textVerseCount = reader.nextInt();
                    break;
                case "textfile":
                    // Paths are resolved as they are read; getPath depends on _book, which the
                    // constructor sets before calling load.
                    _textFile = getPath(reader.nextString(), ResourceType.TEXT);
                    break;
                case "audiofile":
                    // Note: THis may be overwritten in later code to choose hi vs lo audio
                    _audioFile = getPath(reader.nextString(), ResourceType.AUDIO);
                    break;
                case "tmfile":
                    _tmFile = getPath(reader.nextString(), ResourceType.TIMING_MARK);
                    break;
                case "omitted":
                    _omitted = readOmittedProperty(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Validate
        if (_verseCount == -1)
        {
            throwMissingException("versecount");
        }

        if (_textVerseCount == -1)
        {
            _textVerseCount = _verseCount;
        }

        if (_textFile == null || _textFile.isEmpty())
        {
            throwMissingException("textfile");
        }

        // Check for .ogg availability and determine which audio file to use
        _hasOggAudio = _book.getTestament().getBible().getAvailableAudioFormats().contains(".ogg");

        // Example: "gen1.mp3" under standard quality with ogg available becomes "gen1.ogg"; in
        // every other case a non-null name ends in .mp3, even if it was .ogg in the JSON.
        if (_audioFile != null && isStandardQualityAudioSelected() && supportsOggAudio())
        {
            _audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
        }
        else if (_audioFile != null)
        {
            _audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
        }
    }

    /**
     * The verse numbers are stored as given, with no check for range or duplicates.
     */
    private ArrayList<Integer> readOmittedProperty(JsonReader reader) throws IOException
    {
        final ArrayList<Integer> omitted = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            omitted.add(reader.nextInt());
        }
        reader.endArray();

        return omitted;
    }

    /**
     * Text is resolved under the bible's HTML folder. Timing marks go under the bible's own tm
     * folder, or under the shared storage tm folder when that folder does not exist and the
     * testament's audio is not exclusive. Audio goes under the shared audio folder, or
     * audio/<bible identifier> when the audio is exclusive.
     */
    private String getPath(String in, ResourceType type)
    {
        String basePath;

        final StorageManager storageManager = Managers.get(StorageManager.class);

        switch (type)
        {
            case TEXT:
                basePath = _book.getTestament().getBible().getHtmlPath();
                break;
            case TIMING_MARK:
                basePath = FileUtils.combine(_book.getTestament().getBible().getPath(), "tm");
                if (!_book.getTestament().audioIsExclusive() && !FileUtils.exists(basePath))
                {
                    // Bible doesn't have one so use the shared tm folder instead.
                    basePath = storageManager.getAbsolutePath("tm");
                }
                break;
            case AUDIO:
                basePath = storageManager.getAbsolutePath("audio");
                if (_book.getTestament().audioIsExclusive())
                {
                    // Exclusive audio lives in audio/<bible identifier> instead of the shared audio folder.
                    basePath = FileUtils.combine(basePath, _book.getTestament().getBible().getIdentifier());
                }
                break;
            default:
                basePath = null;
                break;
        }

        return FileUtils.combine(basePath, in);
    }

    /**
     * Always throws, which stops load at the first failed check; the message names the book,
     * testament and bible.
     */
    private void throwMissingException(String prop) throws MissingPropertyException
    {
        String msg = "Failed to create chapter in book '";

        msg += _book.getName();
        msg += "' in testament '";
        msg += _book.getTestament().getName();
        msg += "' in bible '";
        msg += _book.getTestament().getBible().getName();
        msg += "'.";

        throw new MissingPropertyException(prop, msg);
    }
}
