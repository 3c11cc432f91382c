package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One testament of a Bible, read from an entry of bible.def's "testaments":
 * {"id": "ot"|"nt", "name", "audio_id", "audio_exclusive", "books": [...]}. "audio_id" names the
 * product that owns and downloads the testament's audio; a testament without one has no audio.
 * "audio_exclusive" must come before "books", because the chapters resolve their audio paths
 * while they are read.
 */
public class Testament
{
	private final Bible _bible;
	private String _id;
	private String _name;
	private String _audioID;
	private boolean _audioIsExclusive;
	private ArrayList<Book> _books;

	Testament(JsonReader reader, Bible bible) throws MissingPropertyException, IOException
	{
		_bible = bible;

		reader.beginObject();
		while (reader.hasNext())
		{
			switch (reader.nextName())
			{
				case "id":
					_id = reader.nextString();
					break;
				case "name":
					_name = reader.nextString();
					break;
				case "audio_id":
					_audioID = reader.nextString();
					break;
				case "audio_exclusive":
					_audioIsExclusive = reader.nextBoolean();
					break;
				case "books":
					_books = new ArrayList<>();
					reader.beginArray();
					while (reader.hasNext())
					{
						_books.add(new Book(reader, this));
					}
					reader.endArray();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();

		if (_name == null || _name.isEmpty())
		{
			throw new MissingPropertyException("name", "Failed to create testament in bible '" + bible.getName() + "'.");
		}
		if (_books == null)
		{
			throw new MissingPropertyException("books", "Failed to create testament '" + _name + "' in bible '" + bible.getName() + "'.");
		}
	}

	public Bible getBible()
	{
		return _bible;
	}

	String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public String getAudioID()
	{
		return _audioID;
	}

	public boolean hasAudio()
	{
		return _audioID != null && !_audioID.isEmpty();
	}

	public boolean audioIsExclusive()
	{
		return _audioIsExclusive;
	}

	public List<Book> getBooks()
	{
		return Collections.unmodifiableList(_books);
	}
}
