package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

/**
 * A study item of a Bible or a book: {"title": ..., "file": ...}, the file relative to the Bible's
 * HTML path. A ".list" file is a JSON list, ".jpg"/".png" an image, anything else a note.
 */
public class RelatedMaterial
{
	private String _title;
	private String _file;

	RelatedMaterial(JsonReader reader, String htmlPath) throws IOException
	{
		reader.beginObject();
		while (reader.hasNext())
		{
			switch (reader.nextName())
			{
				case "title":
					_title = reader.nextString();
					break;
				case "file":
					_file = FileUtils.combine(htmlPath, reader.nextString());
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
	}

	public String getTitle()
	{
		return _title;
	}

	public String getFile()
	{
		return _file;
	}
}
