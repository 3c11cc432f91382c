package com.jalrafen.audiobible.util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a chapter's timing marks: a text file of whole milliseconds from the start of the audio,
 * separated by white space or commas. Mark i is where the verse of index i starts (mark 0 is where
 * the first verse starts, after the chapter's heading), and the last mark is where the last verse
 * ends, so a chapter of n verses has n + 1 marks.
 */
public final class TimingMarkUtils
{
	private TimingMarkUtils()
	{
	}

	/**
	 * Throws IOException when the file is missing or unreadable, or holds anything but marks that
	 * never go back in time.
	 */
	public static int[] load(String tmFilePath) throws IOException
	{
		if (tmFilePath == null || !FileUtils.exists(tmFilePath))
		{
			throw new IOException("No timing marks at '" + tmFilePath + "'.");
		}

		String text = FileUtils.read(tmFilePath);
		ArrayList<Integer> marks = new ArrayList<>();
		if (text != null)
		{
			for (String part : text.trim().split("[\\s,]+"))
			{
				if (part.isEmpty())
				{
					continue;
				}
				int mark;
				try
				{
					mark = Integer.parseInt(part);
				}
				catch (NumberFormatException e)
				{
					throw new IOException("Invalid timing mark '" + part + "' in '" + tmFilePath + "'.", e);
				}
				if (mark < 0 || (!marks.isEmpty() && mark < marks.get(marks.size() - 1)))
				{
					throw new IOException("Timing mark " + mark + " out of order in '" + tmFilePath + "'.");
				}
				marks.add(mark);
			}
		}

		int[] result = new int[marks.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = marks.get(i);
		}
		return result;
	}
}
