/*
 * Keeps the reading history in memory, newest first, and rewrites the whole JSON file after every
 * addition. initialize must run before addEntry has any effect. Until then, and after shutdown,
 * the list is null, so additions are dropped and getEntries returns an empty list.
 */
package com.jalrafen.audiobible.data.history;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reading history: the places the player showed, newest first, at most MAX_ENTRIES of them,
 * kept in history.json in the folder given. Showing the newest place again does not add a second
 * entry.
 */
public class HistoryManager implements IManager
{
	public static final int MAX_ENTRIES = 100;

	private final Logger _logger = LoggerFactory.getLogger(HistoryManager.class);
	private final String _file;
	private ArrayList<HistoryEntry> _entries;

	public HistoryManager(String dirPath)
	{
		_file = FileUtils.combine(dirPath, "history.json");
	}

	@Override
	public boolean isInitialized()
	{
		return _entries != null;
	}

	@Override
	public void initialize()
	{
		ArrayList<HistoryEntry> entries = new ArrayList<>();
		if (FileUtils.exists(_file))
		{
			try
			{
				HistoryEntry[] saved = new Gson().fromJson(FileUtils.read(_file), HistoryEntry[].class);
				if (saved != null)
				{
					for (HistoryEntry entry : saved)
					{
						// Entries without a position are dropped, since samePlace needs one to
						// match.
						if (entry != null && entry.position != null)
						{
							entries.add(entry);
						}
					}
				}
			}
			catch (IOException | JsonParseException e)
			{
				// A bad or unreadable file leaves the history empty, and the next save overwrites
				// it.
				_logger.error("Failed to read the history.", e);
			}
		}
		_entries = entries;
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
		_entries = null;
	}

	public synchronized void addEntry(HistoryEntry entry)
	{
		if (entry == null || entry.position == null || _entries == null)
		{
			return;
		}
		// Only the newest entry is compared, so returning to an older place still adds a new
		// entry.
		if (!_entries.isEmpty() && _entries.get(0).samePlace(entry))
		{
			_entries.set(0, entry);
		}
		else
		{
			_entries.add(0, entry);
			// Drops the oldest entries: with MAX_ENTRIES at 100, adding a 101st entry removes the
			// last one.
			while (_entries.size() > MAX_ENTRIES)
			{
				_entries.remove(_entries.size() - 1);
			}
		}
		save();
	}

	/** Newest first. */
	public synchronized List<HistoryEntry> getEntries()
	{
		// Returns a copy, so later additions do not change a list already handed out.
		return _entries != null ? Collections.unmodifiableList(new ArrayList<>(_entries)) : Collections.<HistoryEntry>emptyList();
	}

	private void save()
	{
		try
		{
			FileUtils.write(new Gson().toJson(_entries.toArray(new HistoryEntry[0])), _file);
		}
		catch (IOException e)
		{
			_logger.error("Failed to save the history.", e);
		}
	}
}
