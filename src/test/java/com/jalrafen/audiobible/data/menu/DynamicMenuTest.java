/*
 * Checks how DynamicMenu parses a JSON menu and fills an organization menu from a base menu, how
 * the recommended Bible follows the preferred locale, and how DynamicMenuAction resolves
 * purchase-gated actions and actions whose link is exchanged. BASE supplies every field that an
 * organization menu may leave out.
 */
package com.jalrafen.audiobible.data.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.data.settings.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DynamicMenuTest
{
    private static final String BASE = "{\"layout\": \"large\", \"colors\": [\"#102030\"], \"backgroundLight\": true,"
            + " \"recommendedBibles\": {\"es\": \"RVR\", \"default\": \"KJV\"},"
            + " \"banners\": [{\"action\": \"web\", \"value\": \"https://a.example/\"}],"
            + " \"sections\": [{\"title\": \"Base\", \"buttons\": [{\"action\": \"player\", \"title\": \"Bible\"}]}]}";

    @Test
    public void anOrganizationMenuTakesWhatItLeavesOutFromTheBaseMenu() throws Exception
    {
        DynamicMenu base = new DynamicMenu(BASE);
        // The organization menu sets only its layout and sections. Banners come back as the base's
        // own list object, and the colours and background are those given in BASE.
        DynamicMenu org = new DynamicMenu("{\"layout\": \"wide\", \"sections\": [{\"title\": \"Org\", \"buttons\": []}]}", base);

        assertEquals(DynamicMenu.LayoutStyle.WIDE, org.getLayoutStyle());
        assertEquals("Org", org.getSections().get(0).getTitle());
        assertSame(base.getBanners(), org.getBanners());
        // The six-digit colour #102030 is expected back as 0xFF102030, that is, fully opaque.
        assertArrayEquals(new int[]{0xFF102030}, org.getColors());
        assertTrue(org.isBackgroundLight());

        // Without a base menu, fields that are absent give empty lists, no colours and no
        // recommended Bible, rather than an error.
        DynamicMenu alone = new DynamicMenu("{\"layout\": \"wide\"}");
        assertTrue(alone.getBanners().isEmpty());
        assertTrue(alone.getSections().isEmpty());
        assertEquals(0, alone.getColors().length);
        assertNull(alone.getRecommendedBibleId());
    }

    @Test(expected = JSONException.class)
    public void noMenuIsAJsonError() throws Exception
    {
        // A null menu string raises JSONException.
        new DynamicMenu(null);
    }

    @Test
    public void theRecommendedBibleFollowsTheAppLanguage() throws Exception
    {
        DynamicMenu menu = new DynamicMenu(BASE);

        // es-MX matches the es key by its language; fr has no key of its own and falls back to
        // default.
        UserSettings.setPreferredLocale(Locale.forLanguageTag("es-MX"));
        assertEquals("RVR", menu.getRecommendedBibleId());
        UserSettings.setPreferredLocale(Locale.forLanguageTag("fr-FR"));
        assertEquals("KJV", menu.getRecommendedBibleId());
    }

    @Test
    public void aGatedActionRunsItselfWhenOwnedAndOnlyANamedActionWhenNot() throws Exception
    {
        // requiredSku is set but authSuccessAction is not, so success runs the action's own action
        // and value. authFailAction is absent, so failure has no action even though an
        // authFailValue is given.
        DynamicMenuAction action = new DynamicMenuAction(new JSONObject("{\"action\": \"video\", \"value\": \"https://v.example/a\","
                + " \"requiredSku\": \"sku1\", \"authFailValue\": \"https://v.example/a\"}"));

        assertTrue(action.isPurchaseRequired());
        assertEquals("video", action.getAuthSuccessAction());
        assertEquals("https://v.example/a", action.getAuthSuccessValue());
        assertNull(action.getAuthFailAction());
    }

    @Test
    public void anExchangedCopyCarriesTheNewLinkAndNeedsNoFurtherExchange() throws Exception
    {
        DynamicMenuAction action = new DynamicMenuAction(new JSONObject("{\"action\": \"web\", \"value\": \"https://p.example/x\","
                + " \"urlExchangeType\": \"media\", \"authFailAction\": \"web\", \"authFailValue\": \"https://p.example/x\","
                + " \"authSuccessValue\": \"https://p.example/other\"}"));

        // The copy uses the new link for value and for authFailValue, keeps its own
        // authSuccessValue, and no longer asks for an exchange.
        DynamicMenuAction exchanged = new DynamicMenuAction(action, "https://p.example/x?sig=1");

        assertTrue(action.isUrlExchangeRequired());
        assertFalse(exchanged.isUrlExchangeRequired());
        assertEquals("https://p.example/x?sig=1", exchanged.getValue());
        assertEquals("https://p.example/x?sig=1", exchanged.getAuthFailValue());
        assertEquals("https://p.example/other", exchanged.getAuthSuccessValue());
    }
}
