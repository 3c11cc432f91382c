/*
 * Checks the organization picker for a signed-in user: the order of the list, joining an
 * organization through a confirm dialog, and a filter extra that narrows the list request. names
 * reads each adapter item as a JSONObject and collects its "name" field, and both tests compare
 * those lists. A join is verified in three places: the activity result, OrganizationSettings, and
 * the RegisterOrganization request body.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FSLoginOrgPickerActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        LoginTestSupport.signInNewAccount();
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    /**
     * Walks the adapter rather than the child views, so rows that are not laid out still count.
     */
    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
        }
        return names;
    }

    @Test
    public void listsTheOrganizationsByNameAndJoinsThePickedOne() throws Exception
    {
        FSLoginOrgPickerActivity activity = AppStart.open(FSLoginOrgPickerActivity.class, null).get();
        ListView list = activity.findViewById(R.id.org_list);
        // Waits until more than two organizations have loaded, so the sort check below compares a
        // real list.
        waitFor(() -> list.getAdapter().getCount() > 2);

        List<String> names = names(list);
        List<String> sorted = new ArrayList<>(names);
        // The expected order is a case-insensitive sort of the displayed names. Matching it proves
        // the screen already sorts that way.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);

        int hillside = names.indexOf("Hillside Fellowship");
        // The adapter index is also used as the child index, which holds only while every row is
        // laid out as a child.
        list.performItemClick(list.getChildAt(hillside), hillside, hillside);
        MainLooper.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join Hillside Fellowship?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming must finish the picker with RESULT_OK and store both the organization id and
        // its name.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("hillside-fellowship", OrganizationSettings.getOrganizationID());
        assertEquals("Hillside Fellowship", OrganizationSettings.getOrganizationName());
        assertEquals("hillside-fellowship", new JSONObject(StubServerRule.lastRequest("/RegisterOrganization").get("body")).getString("OrganizationID"));
    }

    @Test
    public void theFilterExtraAsksForThatOrganizationsMembers() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FSLoginOrgPickerActivity.class).putExtra("orgFilter", "getsubs:grace-chapel");
        FSLoginOrgPickerActivity activity = AppStart.open(FSLoginOrgPickerActivity.class, intent).get();
        ListView list = activity.findViewById(R.id.org_list);
        // Waits until no progress dialog is showing, which marks the end of loading the filtered
        // list.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));

        assertEquals(List.of("Grace Chapel Youth"), names(list));
        // The filter is URL-encoded, so the colon is sent as %3A, and it must be the first query
        // parameter.
        assertTrue(StubServerRule.lastRequest("/GetOrgList").get("query").startsWith("f=getsubs%3Agrace-chapel&"));
    }
}
