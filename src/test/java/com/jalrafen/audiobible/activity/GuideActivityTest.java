/*
 * Walks the guide screen's pager: the action button that reads Next and then Done, the Skip
 * button, swiping back, and the picture on the last page. Each test opens a fresh GuideActivity,
 * and tearDown closes it. press clicks and then idles the main looper, so page changes and button
 * updates are finished before the asserts run.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest
{
    private GuideActivity _activity;

    private ViewPager pager()        { return _activity.findViewById(R.id.guide_view_pager); }
    private Button skipButton()      { return _activity.findViewById(R.id.guide_skip_button); }
    private Button actionButton()    { return _activity.findViewById(R.id.guide_action_button); }

    private void press(Button button)
    {
        button.performClick();
        MainLooper.idle();
    }

    /**
     * Finds the current page's fragment by the "android:switcher:" tag pattern that
     * FragmentPagerAdapter uses, built from the pager id and the item index. requireView throws if
     * the page has no view yet.
     */
    private View currentPage()
    {
        Fragment page = _activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.guide_view_pager + ":" + pager().getCurrentItem());
        return page.requireView();
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    @Test
    public void guideFromGuideJsonGoesNextSkipsAndFinishes()
    {
        _activity = AppStart.open(GuideActivity.class, null).get();

        // The guide has three pages, and the first is titled Welcome.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        assertEquals("Welcome", ((TextView) currentPage().findViewById(R.id.guide_page_title_text_view)).getText().toString());
        assertEquals("Next", actionButton().getText().toString());

        press(actionButton());
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Listen anywhere", ((TextView) currentPage().findViewById(R.id.guide_page_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, skipButton().getVisibility());

        // From page 1, Skip jumps to the last page (2), where the action button reads Done and
        // Skip is hidden.
        press(skipButton());
        assertEquals(2, pager().getCurrentItem());
        assertEquals("Done", actionButton().getText().toString());
        assertEquals(View.GONE, skipButton().getVisibility());
        assertFalse(_activity.isFinishing());

        // Only Done on the last page finishes the guide.
        press(actionButton());
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void swipingBackFromTheLastPageRestoresSkipAndNext()
    {
        _activity = AppStart.open(GuideActivity.class, null).get();

        // Skip lands on the last page. Moving back to page 1 must bring back both the Skip button
        // and the Next label.
        press(skipButton());
        pager().setCurrentItem(1);
        MainLooper.idle();

        assertEquals(View.VISIBLE, skipButton().getVisibility());
        assertEquals("Skip", skipButton().getText().toString());
        assertEquals("Next", actionButton().getText().toString());
    }

    @Test
    public void tappingTheSignInPagePictureOpensTheLoginScreen()
    {
        _activity = AppStart.open(GuideActivity.class, null).get();
        // Skip lands on the last page, whose picture must start LoginActivity when tapped.
        press(skipButton());

        currentPage().findViewById(R.id.guide_page_image_view).performClick();

        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
