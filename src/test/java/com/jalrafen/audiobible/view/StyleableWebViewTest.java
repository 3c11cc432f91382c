/*
 * Checks how StyleableWebView builds the page it loads: the chapter body is taken out of its html
 * and body tags and set into a template carrying the chosen font, size, text color and column
 * layout, with the given stylesheets linked and a file base URL.
 */
package com.jalrafen.audiobible.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StyleableWebViewTest
{
    @Test
    public void chapterHtmlIsWrappedInThePageTemplateWithTheChosenStyle()
    {
        StyleableWebView view = new StyleableWebView(RuntimeEnvironment.getApplication());
        view.setFont("serif", 20);
        view.setTextColor(Color.rgb(16, 32, 48));
        view.setMulticolumn(true);

        view.setHTML("<html><body><p id=\"v1\">In the beginning</p></body></html>",
                Collections.singletonList("/android_asset/css/bible.css"), "/data/bibles/kjv");

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        // The base directory becomes a file URL with a trailing slash, so relative links in the
        // chapter resolve inside it.
        assertEquals("file:///data/bibles/kjv/", page.baseUrl);
        assertTrue(page.data.contains("<p id=\"v1\">In the beginning</p>"));
        assertFalse(page.data.contains("<html><body><p"));
        assertTrue(page.data.contains("font-family: serif"));
        assertTrue(page.data.contains("font-size: 20px"));
        // The text color is written with alpha on a 0 to 255 scale, here 255 from Color.rgb.
        assertTrue(page.data.contains("color: rgba(16,32,48,255)"));
        assertTrue(page.data.contains("class=\"columns\""));
        // A stylesheet path given without a scheme is linked as a file URL.
        assertTrue(page.data.contains("href=\"file:///android_asset/css/bible.css\""));
        assertFalse(page.data.contains("$"));
    }
}
