package com.jalrafen.audiobible.data.bibleextensions;

import org.json.JSONObject;

/**
 * Something a source attaches to a Bible position, such as an external resource: the kind of
 * extension (its subtype, e.g. "ExternalResource") and named string fields.
 */
public class BibleExtension
{
	private final String _subType;
	private final JSONObject _fields;

	BibleExtension(String subType, JSONObject fields)
	{
		_subType = subType;
		_fields = fields;
	}

	public String get_subType()
	{
		return _subType;
	}

	/** The field's value, or null when the extension has no such field. */
	public String getStringField(String name)
	{
		return _fields.has(name) ? _fields.optString(name) : null;
	}
}
