/*
 * Builds one book's metadata from a JSON object read through a streaming JsonReader. The owning
 * testament is set before parsing because the intro path, chapters and related material all reach
 * the bible through it. load reads the known keys, skips the others, then rejects a missing name,
 * short name or chapter list with a MissingPropertyException that names the book, testament and
 * bible; a missing standard name falls back to the name. Chapters, related materials and mappings
 * are read by nested readers, kept as lists and handed out as unmodifiable views. The BookIntro is
 * created only after loading, and only when an intro file was given.
 */
package com.jalrafen.audiobible.data.bible;

import android.graphics.Color;
import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Metadata class for a Book.  A Book is a fairly large chunk of a testament and
 *  contains a number of chapters.
 */
public class Book
{
    private String _name;
    private String _shortName;
    private String _standardName;
    private int _color;
    private String _introFilename;
    private String _introAudioFilename;
    private BookIntro _bookIntro = null;
    private ArrayList<Chapter> _chapters;
    private ArrayList<RelatedMaterial> _relatedMaterials;
    private ArrayList<Mapping> _mappings;

    private final Testament _testament;
    private final Logger _logger = LoggerFactory.getLogger(Book.class);

    Book(JsonReader reader, Testament testament) throws MissingPropertyException, IOException
    {
        // Must come before load: the intro-file case, the Chapter and RelatedMaterial readers and
        // throwMissingException all reach the bible or testament through this field.
        _testament = testament;
        load(reader);

        // Built after load so that both intro file names are known whatever order the JSON keys
        // came in; the audio file name may still be null here.
        if (_introFilename != null)
        {
            _bookIntro = new BookIntro(_introFilename, _introAudioFilename, this);
        }
    }

    public Testament getTestament()
    {
        return _testament;
    }

    public String getName()
    {
        return _name;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public String getStandardName()
    {
        return _standardName;
    }

    public int getColor()
    {
        return _color;
    }

    public boolean hasIntro()
    {
        return _bookIntro != null;
    }

    public BookIntro getBookIntro()
    {
        return _bookIntro;
    }

    /**
     * Never null on a constructed Book, because load throws when chapters are missing or empty.
     */
    public List<Chapter> getChapters() {
        return _chapters != null ? Collections.unmodifiableList(_chapters) : null;
    }

    public List<RelatedMaterial> getRelatedMaterials()
    {
        // Null when the JSON had no relatedMaterial key, so callers must check before use.
        return _relatedMaterials != null ? Collections.unmodifiableList(_relatedMaterials) : null;
    }

    public List<Mapping> getMappings()
    {
        // Null when the JSON had no mappings key; an empty list means the key was present but no
        // entry was complete.
        return _mappings != null ? Collections.unmodifiableList(_mappings) : null;
    }

    /**
     * The reader must be positioned at the start of this book's object, and is left just past its
     * end so the caller can read the next book.
     */
    private void load(JsonReader reader) throws MissingPropertyException, IOException
    {
        reader.beginObject();

        while (reader.hasNext())
        {
            String name = reader.nextName();
            switch (name)
            {
                case "name":
                    _name = reader.nextString();
                    break;
                case "standardname":
                    _standardName = reader.nextString();
                    break;
                case "short":
                    _shortName = reader.nextString();
                    break;
                case "color":
                    _color = stringToColor(reader.nextString());
                    break;
                case "book_intro_file":
                    // The intro text path is resolved against the bible's HTML folder, while the
                    // intro audio name below is stored exactly as read.
                    _introFilename = FileUtils.combine(getTestament().getBible().getHtmlPath(), reader.nextString());
                    break;
                case "book_intro_audio_file":
                    _introAudioFilename = reader.nextString();
                    break;
                case "chapters":
                    _chapters = readChaptersProperty(reader);
                    break;
                case "relatedMaterial":
                    _relatedMaterials = readRelatedMaterialProperties(reader);
                    break;
                case "mappings":
                    _mappings = readMappingsProperty(reader);
                    break;
                default:
                    // Unknown keys are skipped so the reader stays in step with the JSON
                    // structure.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Check for missing info
        if (_name == null || _name.isEmpty())
        {
            throwMissingException("name");
        }

        // Only null falls back to the name; an empty standardname from the JSON is kept.
        if (_standardName == null)
        {
            _standardName = _name;
        }

        if (_shortName == null || _shortName.isEmpty())
        {
            throwMissingException("short");
        }


        // An empty chapters array is rejected just like a missing one.
        if (_chapters == null || _chapters.size() == 0)
        {
            throwMissingException("chapters");
        }
    }

    /**
     * Each Chapter constructor reads one array element, so every element must be a chapter object.
     */
    private ArrayList<Chapter> readChaptersProperty(JsonReader reader) throws MissingPropertyException, IOException
    {
        ArrayList<Chapter> chapters = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            Chapter chapter = new Chapter(reader, this);
            chapters.add(chapter);
        }
        reader.endArray();

        return chapters;
    }

    private ArrayList<RelatedMaterial> readRelatedMaterialProperties(JsonReader reader) throws IOException
    {
        ArrayList<RelatedMaterial> related = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext())
        {
            RelatedMaterial material = new RelatedMaterial(reader, _testament.getBible().getHtmlPath());
            related.add(material);
        }

        reader.endArray();

        return related;
    }

    private ArrayList<Mapping> readMappingsProperty(JsonReader reader) throws IOException
    {
        ArrayList<Mapping> mappings = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext())
        {
            // Reset for each object so that a key missing from one entry does not reuse the
            // previous entry's value.
            String from = null, to = null;

            reader.beginObject();

            while (reader.hasNext())
            {
                String key = reader.nextName();
                switch (key)
                {
                    case "from":
                        from = reader.nextString();
                        break;
                    case "to":
                        to = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Entries missing from or to, or with either one empty, are dropped without warning;
            // the object has already been read, so the reader stays in step.
            if (from != null && !from.isEmpty() && to != null && !to.isEmpty())
            {
                Mapping mapping = new Mapping(from, to);
                mappings.add(mapping);
            }

            reader.endObject();
        }

        reader.endArray();

        return mappings;
    }

    /**
     * Parses "r,g,b" or "r,g,b,a" into a packed ARGB int; "255,128,0" gets alpha 255 and
     * "255,128,0,64" gets alpha 64. A wrong part count or a non-number part, such as " 128" with a
     * space, logs a warning and returns 0.
     */
    private int stringToColor(String colorString)
    {
        String[] parts = colorString.split(",");

        int color = 0;
        if (parts.length == 3 || parts.length == 4)
        {
            try
            {
                int r = Integer.parseInt(parts[0]);
                int g = Integer.parseInt(parts[1]);
                int b = Integer.parseInt(parts[2]);
                int a = parts.length >= 4 ? Integer.parseInt(parts[3]) : 255;

                color = Color.argb(a, r, g, b);
            }
            catch (NumberFormatException e)
            {
                // If the color key comes before the name key in the JSON, _name is still null here
                // and the message shows "null".
                _logger.warn("Invalid color string (" + colorString + ") for book '" + _name + "'. Values should be 0...255");
            }
        }
        else
        {
            _logger.warn("Invalid color string (" + colorString + ") for book '" + _name + "'. Format should be r,g,b or r,g,b,a");
        }

        return color;
    }

    /**
     * Always throws, which is what stops load at the first failed check; a missing name appears as
     * "null" in the message.
     */
    private void throwMissingException(String prop) throws MissingPropertyException
    {
        String msg = "Failed to create book '";

        msg += (_name == null ? "null" : _name);
        msg += "' in testament '";
        msg += _testament.getName();
        msg += "' in bible '";
        msg += _testament.getBible().getName();
        msg += "'.";

        throw new MissingPropertyException(prop, msg);
    }
}
