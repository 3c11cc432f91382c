package com.jalrafen.audiobible.data.bible;

/**
 * One verse mapping inside a book: "from" is a "chapter:verse" of the files (text and audio),
 * "to" the same verse as it is numbered for display, both 1-based. Verses after it in the same
 * chapter keep the same offset until the next mapping.
 */
public class Mapping
{
	private final int[] _fromPosition;
	private final int[] _toPosition;

	public Mapping(String from, String to)
	{
		_fromPosition = parse(from);
		_toPosition = parse(to);
	}

	/**
	 * The zero-based {chapter, verse} of "from" (file side) or "to" (display side), or null when
	 * the text is not "chapter:verse".
	 */
	int[] getPosition(boolean fileSide)
	{
		return fileSide ? _fromPosition : _toPosition;
	}

	private static int[] parse(String value)
	{
		String[] parts = value.trim().split(":");
		if (parts.length == 2)
		{
			try
			{
				return new int[] { Integer.parseInt(parts[0].trim()) - 1, Integer.parseInt(parts[1].trim()) - 1 };
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return null;
	}
}
