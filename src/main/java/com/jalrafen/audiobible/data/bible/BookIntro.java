package com.jalrafen.audiobible.data.bible;

/**
 * A book's introduction: an HTML page (already resolved against the Bible's HTML path) and the
 * name of its audio file, as the book definition gives it.
 */
public class BookIntro
{
	private final String _introTextFilename;
	private final String _introAudioFilename;
	private final Book _book;

	public BookIntro(String introFile, String introAudioFile, Book book)
	{
		_introTextFilename = introFile;
		_introAudioFilename = introAudioFile;
		_book = book;
	}

	public Book getBook()
	{
		return _book;
	}

	public String getIntroTextFilename()
	{
		return _introTextFilename;
	}

	public String getIntroAudioFilename()
	{
		return _introAudioFilename;
	}
}
