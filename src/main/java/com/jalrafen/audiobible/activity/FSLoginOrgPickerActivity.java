/*
 * Lets a signed-in user choose an organization to join. onCreate binds a two-line list to _orgs
 * and asks LoginManager for the organizations matching the filter extra. The returned array is
 * reduced to its JSON objects, sorted by name and copied into _orgs, and then the adapter is told
 * to refresh; an empty-list view appears when nothing remains. Tapping a row asks for
 * confirmation, then registers the organization by its "id" and finishes with RESULT_OK.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the organizations (churches) that the org server offers for the "orgFilter" extra (e.g.
 * "getsubs:<id>" for those under one organization), sorted by name; picking one registers the
 * signed-in user with it and returns RESULT_OK.
 */
public class FSLoginOrgPickerActivity extends BaseLoginActivity
{
    public static final String EXTRA_ORG_FILTER = "orgFilter";

    /**
     * The adapter is built over this list object, so it is only cleared and refilled, never
     * replaced.
     */
    private final List<JSONObject> _orgs = new ArrayList<>();
    private ArrayAdapter<JSONObject> _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_picker);
        setTitle(R.string.org_picker_title);

        _adapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, _orgs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                JSONObject org = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(org.optString("name"));
                ((TextView) view.findViewById(android.R.id.text2)).setText(org.optString("description"));
                return view;
            }
        };
        ListView listView = findViewById(R.id.org_list);
        listView.setAdapter(_adapter);
        // The click position indexes _orgs directly, which matches the rows because the adapter is
        // backed by the same list.
        listView.setOnItemClickListener((parent, view, position, id) -> confirmOrganization(_orgs.get(position)));

        String filter = getIntent().getStringExtra(EXTRA_ORG_FILTER);
        // A missing extra is sent as an empty filter string.
        loadOrganizations(filter == null ? "" : filter);
    }

    private void loadOrganizations(String filter)
    {
        showWaiting(getString(R.string.loading_msg));
        Managers.get(LoginManager.class).getOrganizationList(filter, new ManagerHelper.CallbackUIWithResult<JSONArray>() {
            @Override
            public void onSuccess(JSONArray orgList) {
                stopWaiting();
                List<JSONObject> orgs = new ArrayList<>();
                // A null array is treated as empty, and entries that aren't JSON objects are
                // skipped.
                for (int i = 0; orgList != null && i < orgList.length(); i++) {
                    JSONObject org = orgList.optJSONObject(i);
                    if (org != null) {
                        orgs.add(org);
                    }
                }
                // Sorting happens in a separate list, so _orgs changes only by one clear and one
                // addAll just before the refresh.
                sort(orgs);
                _orgs.clear();
                _orgs.addAll(orgs);
                _adapter.notifyDataSetChanged();
                // The empty view shows only when no organization is left after filtering.
                findViewById(R.id.org_list_empty).setVisibility(_orgs.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int nErrorCode, String error) {
                // Load failures pass true to displayMessage, while a failed registration passes
                // false.
                displayMessage(getString(R.string.account_error), error, true);
            }
        });
    }

    private void sort(List<JSONObject> orgs)
    {
        Collections.sort(orgs, SortOrganizationsByNameComparator.INSTANCE);
    }

    /**
     * Orders organizations by name, ignoring case.
     */
    static int sortByName(JSONObject org1, JSONObject org2)
    {
        // optString gives "" for a missing name, so nameless organizations sort first; "beta"
        // against "Alpha" compares positive, so Alpha comes first.
        return org1.optString("name").compareToIgnoreCase(org2.optString("name"));
    }

    private void confirmOrganization(final JSONObject org)
    {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.org_picker_confirm, org.optString("name")))
                .setPositiveButton(R.string.yes, (dialog, which) -> registerOrganization(org.optString("id")))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void registerOrganization(String orgID)
    {
        showWaiting(getString(R.string.org_picker_joining_msg));
        try {
            Managers.get(LoginManager.class).registerOrganization(orgID, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean changed) {
                    stopWaiting();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    displayMessage(getString(R.string.account_error), error, false);
                }
            });
        }
        catch (UserNotLoggedInException e) {
            displayMessage(getString(R.string.account_error), getString(R.string.user_not_logged_in), true);
        }
    }
}
