/*
 * Holds one verse's HTML and its chapter. getPlainText strips superscript and ver elements, then
 * renders the remaining HTML to text.
 */
package com.jalrafen.audiobible.data.bible;

import android.text.Html;

public class Verse
{
	private final Chapter _chapter;
	private final String _html;

	public Verse(Chapter chapter, String html) {
		_chapter = chapter;
		_html = html;
	}

	public Chapter getChapter() {
		return _chapter;
	}

	public String getHTML() {
		return _html;
	}

	public String getPlainText() {
		String html = _html.replaceAll("(<sup.+?</sup>)|(<ver(\\s[^>]+)?>.+?</ver>)", "");
		return Html.fromHtml(html).toString();
	}
}
