package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiblesActivityTest
{
	/**
	 * Library manager, taken after the launch; the tests check installed Bibles and the current
	 * Bible through it.
	 */
	private Library _library;

	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each test starts from a freshly launched app.
		AppStart.launch(AppStart.launcherIntent());
		_library = Library.manager();
	}

	@After
	public void tearDown()
	{
		// JUnit runs this even when the test fails, so a failed test does not leave the app
		// running for the next one.
		AppStart.stop();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// Opens the activity through AppStart.open and returns the instance that its get() yields.
		return AppStart.open(type, intent).get();
	}

	/** Each row's visible texts, joined with " | ". */
	private static List<String> rows(RecyclerView list)
	{
		// Measuring and laying out at 1080 by 4000 pixels makes RecyclerView bind holders for the
		// rows that fit. Without this step findViewHolderForAdapterPosition would find no holders.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			// A position with no bound holder yields "", so the result always has one entry per
			// adapter item.
			rows.add(holder != null ? texts(holder.itemView) : "");
		}
		return rows;
	}

	private static String texts(View view)
	{
		// Hidden and gone views add nothing. For example, once ASV is installed its hidden
		// Download button drops out, and "ASV | American Standard Version | English | Download"
		// becomes "ASV | American Standard Version | English".
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		// Buttons extend TextView, so a visible button is reported by its label, for example
		// "Download".
		if (view instanceof TextView)
		{
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		// A visible view that is neither a TextView nor a ViewGroup yields "".
		if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				String child = texts(group.getChildAt(i));
				if (!child.isEmpty())
				{
					// Empty children are skipped and " | " goes only between non-empty parts, so
					// no leading or doubled separator appears.
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}

	private static boolean shown(Activity activity, int id)
	{
		// INVISIBLE and GONE both count as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private RecyclerView listWithRemoteBibles(BiblesActivity activity, int rows)
	{
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		// Polls until the adapter holds exactly this many items. In the first test the 5 rows are
		// the "Selected" and "Available" headers, one installed Bible and two Bibles from the
		// server.
		MainLooper.waitFor(() -> list.getAdapter().getItemCount() == rows);
		return list;
	}

	private Intent started(Activity activity)
	{
		// Robolectric hands out each started intent once, so successive calls return the intents
		// of successive clicks.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void theListShowsTheSelectedBibleThenTheInstalledAndDownloadableOnes()
	{
		BiblesActivity activity = open(BiblesActivity.class, null);
		RecyclerView list = listWithRemoteBibles(activity, 5);

		// Rows 0 and 2 are section headers. The installed KJV row has no Download label, while
		// both server rows do.
		assertEquals(List.of("Selected", "KJV | King James Version | English", "Available",
				"ASV | American Standard Version | English | Download", "KJV Study | KJV Study Edition | English | Download"), rows(list));

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// An installed Bible opens its details by identifier, while a server Bible is passed whole
		// as a parcelable, with its id and version number.
		assertEquals("kjv", started(activity).getStringExtra(BibleDetailsActivity.BIBLE_IDENTIFIER));
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		BibleAppContentItem remote = started(activity).getParcelableExtra(BibleDetailsActivity.REMOTE_BIBLE);
		assertEquals("asv", remote.getId());
		assertEquals(1, remote.getVersionNumber());
	}

	@Test
	public void aBibleFromTheServerIsDownloadedInstalledSelectedAndRemoved()
	{
		BiblesActivity bibles = open(BiblesActivity.class, null);
		// Row 3 is ASV; the details screen is opened with the very intent that this click started.
		listWithRemoteBibles(bibles, 5).findViewHolderForAdapterPosition(3).itemView.performClick();
		BibleDetailsActivity details = open(BibleDetailsActivity.class, started(bibles));
		assertEquals("American Standard Version", ((TextView) details.findViewById(R.id.bible_details_title_text_view)).getText().toString());
		assertEquals("ASV", ((TextView) details.findViewById(R.id.bible_details_translation_text_view)).getText().toString());
		assertFalse(shown(details, R.id.bible_details_select_button));

		details.findViewById(R.id.bible_details_download_button).performClick();
		// The download finishes asynchronously; the Select button appearing marks the Bible as
		// installed.
		MainLooper.waitFor(() -> shown(details, R.id.bible_details_select_button));

		Bible asv = _library.getBible("asv");
		assertNotNull(asv);
		assertTrue(asv.requiresLicense());
		assertEquals("audio_bible", asv.getLicenseID());
		assertFalse(shown(details, R.id.bible_details_download_button));
		assertTrue(shown(details, R.id.bible_details_remove_button));
		RecyclerView list = bibles.findViewById(R.id.recycler_view);
		// The Bibles screen updates on its own: ASV now sits under Available without its Download
		// label. Only the first four rows are compared.
		MainLooper.waitFor(() -> rows(list).subList(0, 4).equals(List.of("Selected", "KJV | King James Version | English", "Available", "ASV | American Standard Version | English")));

		details.findViewById(R.id.bible_details_select_button).performClick();
		MainLooper.waitFor(() -> licenceAsked());
		assertEquals("asv", _library.getCurrentBible().getIdentifier());
		assertEquals("asv", UserSettings.getString("currentBible"));
		assertFalse("the licence server grants no licence", _library.getCurrentBible().hasLicense());
		assertFalse(shown(details, R.id.bible_details_select_button));
		assertTrue(shown(details, R.id.bible_details_manage_button));
		// After selection ASV moves under Selected and KJV moves to Available.
		MainLooper.waitFor(() -> rows(list).subList(0, 4).equals(List.of("Selected", "ASV | American Standard Version | English", "Available", "KJV | King James Version | English")));

		details.findViewById(R.id.bible_details_remove_button).performClick();
		// Removal closes the details screen; ASV is then gone and the current Bible falls back to
		// KJV.
		MainLooper.waitFor(details::isFinishing);
		assertNull(_library.getBible("asv"));
		assertEquals("kjv", _library.getCurrentBible().getIdentifier());
	}

	/**
	 * True once any request received so far has "checkforavailablelicense" in its path, in any
	 * letter case, and the licence id "audio_bible" in its query string.
	 */
	private static boolean licenceAsked()
	{
		for (Map<String, String> request : StubServerRule.requests())
		{
			if (request.get("path").toLowerCase().contains("checkforavailablelicense") && request.get("query").contains("audio_bible"))
			{
				return true;
			}
		}
		return false;
	}
}
