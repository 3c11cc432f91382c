/*
 * Lists and plays the sermons of one package, keyed by the PACKAGE_ID extra. onCreate picks a path
 * from the manager's stored list: with none it calls updateSermons, and with one it calls
 * showSermons and then checkForUpdate, which calls updateSermons only when a newer version exists.
 * updateSermons shows the progress view, and both of its callbacks end in showSermons, which hides
 * that view and rebuilds the adapter. Tapping a row goes to openSermon, which either plays the
 * stored playlist at once or downloads it behind a spinner dialog before playSermon.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

/**
 * The sermons of one sermon package. A package not on the device yet is fetched; one already
 * there is checked for a newer version. Choosing a sermon fetches it as a playlist (once) and
 * plays it in the Bible player.
 */
public class SermonsActivity extends BaseActivity {
    public static final String PACKAGE_ID = "PACKAGE_ID";
    public static final String TITLE = "TITLE";

    private String _packageId;
    private View _progressView;
    private TextView _emptyView;
    private ListView _listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sermons);
        setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra(TITLE));
        setGAScreenName("Sermons");

        _packageId = getIntent().getStringExtra(PACKAGE_ID);
        _progressView = findViewById(R.id.sermons_progress_bar);
        _emptyView = findViewById(R.id.sermons_empty_text_view);
        _listView = findViewById(R.id.sermons_list_view);
        // Rows come from the adapter that showSermons builds, so each item is a
        // SermonsManager.Sermon and the cast holds.
        _listView.setOnItemClickListener((parent, view, position, id) -> openSermon((SermonsManager.Sermon) parent.getItemAtPosition(position)));

        // Null means no list is stored for this package yet. A stored list, even an empty one, is
        // shown at once and then checked in the background.
        if (SermonsManager.manager().getSermons(_packageId) == null) {
            updateSermons();
        } else {
            showSermons();
            checkForUpdate();
        }
    }

    private void checkForUpdate() {
        SermonsManager.manager().checkForUpdate(_packageId, new ManagerHelper.CallbackUIWithResult<Boolean>() {
            @Override
            public void onSuccess(Boolean hasUpdate) {
                // The result is a boxed Boolean, so null is tested before unboxing. Without that
                // test a null result would throw instead of meaning no update.
                if (hasUpdate != null && hasUpdate && !isFinishing()) {
                    updateSermons();
                }
            }

            // A failed check is ignored, and the list already on screen stays as it is.
            @Override
            public void onError(int nErrorCode, String error) {
            }
        });
    }

    private void updateSermons() {
        // The progress view stays up until showSermons hides it, which both callbacks reach unless
        // the screen is finishing.
        _progressView.setVisibility(View.VISIBLE);
        SermonsManager.manager().updateSermonList(_packageId, new ManagerHelper.CallbackUIWithResult<SermonsManager.SermonsPackageInfo>() {
            @Override
            public void onSuccess(SermonsManager.SermonsPackageInfo info) {
                if (!isFinishing()) {
                    showSermons();
                }
            }

            @Override
            public void onError(int nErrorCode, String error) {
                if (!isFinishing()) {
                    // Whatever list the manager still holds is shown even after a failed fetch.
                    // The unavailable text replaces the none text only when that list gives no
                    // rows, for example on a first fetch that failed.
                    showSermons();
                    if (_listView.getCount() == 0) {
                        _emptyView.setText(R.string.sermons_unavailable);
                    }
                }
            }
        });
    }

    private void showSermons() {
        _progressView.setVisibility(View.GONE);
        List<SermonsManager.Sermon> sermons = SermonsManager.manager().getSermons(_packageId);
        boolean empty = sermons == null || sermons.isEmpty();
        // The text is reset on every call, so an unavailable message from an earlier failure
        // doesn't stay after a later successful fetch.
        _emptyView.setText(R.string.sermons_none);
        _emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // With no list, any adapter set earlier is kept.
        if (sermons != null) {
            _listView.setAdapter(new ArrayAdapter<SermonsManager.Sermon>(this, android.R.layout.simple_list_item_2, android.R.id.text1, sermons) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The base adapter puts the item's toString into text1. The next two lines
                    // overwrite it with the title and fill text2 with the date.
                    View view = super.getView(position, convertView, parent);
                    SermonsManager.Sermon sermon = getItem(position);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(sermon.title);
                    ((TextView) view.findViewById(android.R.id.text2)).setText(sermon.date);
                    return view;
                }
            });
        }
    }

    private void openSermon(final SermonsManager.Sermon sermon) {
        // A playlist stored under the sermon's uuid means it was downloaded before, so it plays
        // with no download and no dialog.
        if (Managers.get(UserContentManager.class).getPlaylist(sermon.uuid) != null) {
            playSermon(sermon);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        SermonsManager.manager().downloadSermon(sermon, new ManagerHelper.CallbackUIWithResult<SermonsManager.Sermon>() {
            @Override
            public void onSuccess(SermonsManager.Sermon result) {
                // A screen that was left while the sermon downloaded has lost its dialog's window.
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                if (!isFinishing()) {
                    // The sermon passed in is played, not the callback's result. Both carry the
                    // uuid that playSermon needs.
                    playSermon(sermon);
                }
            }

            @Override
            public void onError(int nErrorCode, String error) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                if (!isFinishing()) {
                    // The manager's error text becomes the dialog message, and the sermon is not
                    // played.
                    new AlertDialog.Builder(SermonsActivity.this)
                            .setTitle(R.string.sermon_download_failed_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    private void playSermon(SermonsManager.Sermon sermon) {
        // MainActivity finds the playlist by the same uuid that openSermon checks in
        // UserContentManager.
        startActivity(MainActivity.playlistIntent(this, sermon.uuid, 0, 0));
    }
}
