package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Bible extensions that sources register, in a database that outlives the app's runs:
 * a source registers its records once (when its catalogue is new or updated) and deletes them
 * before registering a newer set.
 */
public class BibleExtensionManager implements IManager
{
	public static final String SUBTYPE_EXTERNAL_RESOURCE = "ExternalResource";

	private static final String DATABASE_NAME = "bible_extensions.db";
	private static final String TABLE = "extensions";

	private final Logger _logger = LoggerFactory.getLogger(BibleExtensionManager.class);
	private SQLiteOpenHelper _helper;

	public static BibleExtensionManager manager()
	{
		return Managers.get(BibleExtensionManager.class);
	}

	@Override
	public boolean isInitialized()
	{
		return _helper != null;
	}

	@Override
	public void initialize()
	{
		if (_helper == null)
		{
			_helper = new SQLiteOpenHelper(BibleApplication.getContext(), DATABASE_NAME, null, 1)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT, sub_type TEXT NOT NULL, book INTEGER NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, fields TEXT NOT NULL)");
					db.execSQL("CREATE INDEX extensions_book ON " + TABLE + " (book)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			};
		}
	}

	@Override
	public void postInitialize()
	{
	}

	@Override
	public void doUpdate()
	{
	}

	@Override
	public void shutdown()
	{
		if (_helper != null)
		{
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Attaches the resource (field "itemId" = its id) to each position of its Bible links, under
	 * its source. Registering it again replaces its earlier records.
	 */
	public synchronized void registerExternalResource(ExternalResource resource)
	{
		JSONObject fields = new JSONObject();
		try
		{
			fields.put("itemId", resource.getId());
		}
		catch (JSONException e)
		{
			_logger.error("Failed to register resource " + resource.getId() + ".", e);
			return;
		}

		SQLiteDatabase db = _helper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			db.delete(TABLE, "sub_type = ? AND fields = ? AND " + (resource.getSourceId() == null ? "source IS NULL" : "source = ?"),
					resource.getSourceId() == null
							? new String[] { SUBTYPE_EXTERNAL_RESOURCE, fields.toString() }
							: new String[] { SUBTYPE_EXTERNAL_RESOURCE, fields.toString(), resource.getSourceId() });

			for (BiblePosition position : VerseUtils.getPositions(resource.getBibleLocations()))
			{
				ContentValues values = new ContentValues();
				values.put("source", resource.getSourceId());
				values.put("sub_type", SUBTYPE_EXTERNAL_RESOURCE);
				values.put("book", position.book);
				values.put("chapter", position.chapter);
				values.put("verse", position.verse);
				values.put("fields", fields.toString());
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Removes every record of the source. The source's downloaded packages are its own to remove,
	 * so deleteFSCPackages changes nothing here.
	 */
	public synchronized void deleteSourceRecords(String sourceId, boolean deleteFSCPackages)
	{
		_helper.getWritableDatabase().delete(TABLE, "source = ?", new String[] { sourceId });
	}

	/**
	 * The extensions of the subtype (and of the source, unless it is null) that cover the
	 * position, in the order they were registered.
	 */
	private synchronized List<BibleExtension> getSourceExtensionsForPosition(String source, String subType, BiblePosition position)
	{
		ArrayList<BibleExtension> extensions = new ArrayList<>();
		if (position == null)
		{
			return extensions;
		}

		// A record or a position without a chapter or verse covers the whole book or chapter.
		String selection = "sub_type = ? AND book = ?";
		ArrayList<String> args = new ArrayList<>(Arrays.asList(subType, Integer.toString(position.book)));
		if (position.chapter >= 0)
		{
			selection += " AND (chapter < 0 OR chapter = ?)";
			args.add(Integer.toString(position.chapter));
			if (position.verse >= 0)
			{
				selection += " AND (verse < 0 OR verse = ?)";
				args.add(Integer.toString(position.verse));
			}
		}
		if (source != null)
		{
			selection += " AND source = ?";
			args.add(source);
		}

		try (Cursor cursor = _helper.getReadableDatabase().query(TABLE, new String[] { "sub_type", "fields" },
				selection, args.toArray(new String[0]), null, null, "id"))
		{
			while (cursor.moveToNext())
			{
				try
				{
					extensions.add(new BibleExtension(cursor.getString(0), new JSONObject(cursor.getString(1))));
				}
				catch (JSONException e)
				{
					_logger.error("Invalid extension record.", e);
				}
			}
		}
		return extensions;
	}

	public int getSourceExtensionsCountForPosition(String source, String subType, BiblePosition position)
	{
		return getSourceExtensionsForPosition(source, subType, position).size();
	}

	/** The field's values of those extensions that have it. */
	public String[] getSourceExtensionsStringFieldForPosition(String source, String subType, String field, BiblePosition position)
	{
		ArrayList<String> values = new ArrayList<>();
		for (BibleExtension extension : getSourceExtensionsForPosition(source, subType, position))
		{
			String value = extension.getStringField(field);
			if (value != null)
			{
				values.add(value);
			}
		}
		return values.toArray(new String[0]);
	}
}
