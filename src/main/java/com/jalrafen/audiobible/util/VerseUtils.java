package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Bible positions written as text. Two forms are understood:
 * - indices "book.chapter.verse" or "book:chapter:verse", zero-based as in BiblePosition
 *   ("0.1.0" is the second chapter of the first book); chapter and verse may be left out;
 * - references "Book chapter[:verse]" as printed ("John 3:16", "Psalms 23"): the book named as in
 *   the current Bible (full, standard or short name, or the start of one name), the chapter by its
 *   number, the verse counted from 1.
 */
public final class VerseUtils
{
	private static final Pattern INDICES = Pattern.compile("^(\\d+)(?:[.:](\\d+))?(?:[.:](\\d+))?$");
	private static final Pattern REFERENCE = Pattern.compile("^(.*\\S)\\s+(\\d+)(?::(\\d+))?$");

	private VerseUtils()
	{
	}

	/**
	 * The position that the text names, or null when it names none. A missing chapter or verse is
	 * the first one.
	 */
	public static BiblePosition getPosition(String text)
	{
		BiblePosition position = parse(text);
		if (position != null)
		{
			position.chapter = Math.max(position.chapter, 0);
			position.verse = Math.max(position.verse, 0);
		}
		return position;
	}

	/**
	 * The positions of a list separated by ';' (as a resource's Bible links are written). A missing
	 * chapter or verse stays -1, meaning the whole book or chapter. Entries that name nothing are
	 * left out.
	 */
	public static List<BiblePosition> getPositions(String list)
	{
		ArrayList<BiblePosition> positions = new ArrayList<>();
		if (list != null)
		{
			for (String part : list.split(";"))
			{
				BiblePosition position = parse(part);
				if (position != null)
				{
					positions.add(position);
				}
			}
		}
		return positions;
	}

	private static BiblePosition parse(String text)
	{
		if (text == null || text.trim().isEmpty())
		{
			return null;
		}
		try
		{
			return parseTrimmed(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static BiblePosition parseTrimmed(String text)
	{

		Matcher indices = INDICES.matcher(text);
		if (indices.matches())
		{
			return new BiblePosition(Integer.parseInt(indices.group(1)), toInt(indices.group(2), -1), toInt(indices.group(3), -1));
		}

		Matcher reference = REFERENCE.matcher(text);
		Bible bible = Library.manager() != null ? Library.manager().getCurrentBible() : null;
		if (reference.matches() && bible != null)
		{
			int book = findBook(bible, reference.group(1));
			int chapter = book >= 0 ? findChapter(bible.getBooks().get(book), Integer.parseInt(reference.group(2))) : -1;
			if (chapter >= 0)
			{
				return new BiblePosition(book, chapter, toInt(reference.group(3), 0) - 1);
			}
		}
		return null;
	}

	private static int toInt(String digits, int absent)
	{
		return digits != null ? Integer.parseInt(digits) : absent;
	}

	/** The index of the named book in the Bible, or -1. */
	private static int findBook(Bible bible, String name)
	{
		String wanted = name.toLowerCase(Locale.ROOT);
		List<Book> books = bible.getBooks();
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			if (wanted.equalsIgnoreCase(book.getName()) || wanted.equalsIgnoreCase(book.getStandardName()) || wanted.equalsIgnoreCase(book.getShortName()))
			{
				return i;
			}
		}
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			if (book.getName().toLowerCase(Locale.ROOT).startsWith(wanted) || book.getStandardName().toLowerCase(Locale.ROOT).startsWith(wanted))
			{
				return i;
			}
		}
		return -1;
	}

	/** The index of the chapter that bears this number in the book, or -1. */
	private static int findChapter(Book book, int number)
	{
		List<Chapter> chapters = book.getChapters();
		for (int i = 0; i < chapters.size(); i++)
		{
			if (chapters.get(i).getChapterNumber() == number)
			{
				return i;
			}
		}
		return -1;
	}
}
