/*
 * Shows a web page named by the intent's url extra inside the app, or hands it to the external
 * default browser when the url contains the marker fswt=external in any letter case. For in-app
 * pages, optional extras hide the navigation buttons, turn on readability mode and set the title.
 * With no url extra nothing is loaded.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class WebActivity extends HtmlViewerActivity {
    public static final String URL = "url";
    public static final String USE_READABILITY = "useReadability";
    public static final String TITLE = "title";
    public static final String HIDE_NAV_BAR = "hideNavBar";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String url = intent.getStringExtra(URL);

        if (url != null) {
            if (shouldLaunchExternalBrowser(url)) {
                // Open url in external default browser.
                Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(externalBrowserIntent);
                // Closed so the empty in-app viewer does not stay behind the external browser.
                this.finish();
            } else {
                if (intent.getBooleanExtra(HIDE_NAV_BAR, false)) {
                    showNavigationButtons(false);
                }
                loadUrl(url, intent.getBooleanExtra(USE_READABILITY, false));
                setTitle(intent.getStringExtra(TITLE));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Boolean shouldLaunchExternalBrowser(String url) {
        // Lower-casing first makes the match case-insensitive, e.g. FSWT=External also matches.
        return (url.toLowerCase().contains("fswt=external"));
    }
}
