/*
 * Checks OrganizationSettings against the organization embedded in the app. After reverting and
 * resetting, the ID, name, timestamp and menu all come from the embedded default, and a menu
 * stored for another organization is not loaded while no user is signed in.
 */
package com.jalrafen.audiobible.data.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalrafen.audiobible.data.menu.DynamicMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationSettingsTest
{
    @Test
    public void theEmbeddedMenuIsTheDefaultOrganization()
    {
        // The revert comes first, so the reset starts from the embedded organization and not from
        // one left by an earlier test.
        OrganizationSettings.revertToEmbeddedDefaultOrg();
        OrganizationSettings.resetToDefaultOrg();

        assertEquals("default", OrganizationSettings.getOrganizationID());
        assertEquals("Audio Bible Reading", OrganizationSettings.getOrganizationName());
        assertEquals("00000000", OrganizationSettings.getOrganizationTimestamp());
        // The embedded organization has no description, so the getter returns null rather than an
        // empty string.
        assertNull(OrganizationSettings.getOrganizationDescription());

        DynamicMenu menu = OrganizationSettings.getDynamicMenu();
        assertNotNull(menu);
        assertEquals(3, menu.getColors().length);
    }

    @Test
    public void anOrganizationMenuIsIgnoredWhileSignedOut()
    {
        OrganizationSettings.revertToEmbeddedDefaultOrg();
        // An organization ID and its menu JSON are stored, but no login happens.
        OrganizationSettings.setOrganizationID("church-42");
        OrganizationSettings.setOrganizationDynamicMenu("{\"layout\": \"wide\", \"colors\": [\"#FFFFFF\"], \"sections\": []}");

        OrganizationSettings.loadMenu();

        // loadMenu keeps the embedded menu, so the layout stays DEFAULT and there are three
        // colours rather than the stored single white one.
        assertEquals(DynamicMenu.LayoutStyle.DEFAULT, OrganizationSettings.getDynamicMenu().getLayoutStyle());
        assertEquals(3, OrganizationSettings.getDynamicMenu().getColors().length);
    }
}
