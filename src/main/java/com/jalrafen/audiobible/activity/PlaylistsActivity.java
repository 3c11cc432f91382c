/*
 * Hosts playlist screens in one fragment container and, on first creation only, decides which
 * fragment to push. An intent that the UserContentManager recognizes as a playlist import has its
 * data read through the content resolver and passed to importPlaylist, and that branch pushes no
 * fragment. Otherwise a PLAYLIST_UUID extra that resolves to a playlist opens
 * PlaylistsSectionsFragment titled with the playlist name, and anything else opens
 * PlaylistsFragment with the TAG extra passed along.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsSectionsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class PlaylistsActivity
    extends BaseFragmentActivity
{
    public final static String TAG = "tag";
    public static final String PLAYLIST_UUID = "playlist_uuid";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setGAScreenName("Playlists");
        setContentView(R.layout.activity_generic_fragment);

        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.playlists_title);

        // On recreation savedInstanceState is non-null and the fragment manager restores the
        // pushed fragments, so nothing is pushed again.
        if (!isFinishing() && savedInstanceState == null) {
            Playlist playlist = null;

            if (intent != null) {
                if (Managers.get(UserContentManager.class).isPlaylistImportIntent(intent)) {
                    Uri uri = intent.getData();
                    try {
                        // The data is removed from the intent before the read; the local uri keeps
                        // it for opening the file.
                        intent.setData(null);

                        // Try-with-resources closes the stream and then the descriptor; an
                        // IOException from opening or reading skips the import.
                        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
                            FileDescriptor fd = pfd.getFileDescriptor();
                            try (FileInputStream is = new FileInputStream(fd)) {

                                Managers.get(UserContentManager.class).importPlaylist(this, FileUtils.read(is));
                            }
                        }
                    }
                    catch (IOException exception) {
                        // Import failures are ignored.
                    }
                }
                else {
                    String playlistUUID = intent.getStringExtra(PLAYLIST_UUID);
                    if (!TextUtils.isEmpty(playlistUUID))
                        playlist = Managers.get(UserContentManager.class).getPlaylist(playlistUUID);

                    if (playlist != null) {
                        Fragment fragment = new PlaylistsSectionsFragment();

                        Bundle arguments = new Bundle();
                        // The UUID is passed under the key "playlistUUID", not under the
                        // PLAYLIST_UUID extra name.
                        arguments.putString("playlistUUID", playlistUUID);
                        fragment.setArguments(arguments);

                        push(fragment, playlist.getName(), false);
                    }
                    else {
                        Bundle arguments = new Bundle();
                        // Copies the TAG extra through, which may be null when the intent has
                        // none.
                        arguments.putString(TAG, intent.getStringExtra(TAG));

                        Fragment fragment = new PlaylistsFragment();
                        fragment.setArguments(arguments);
                        push(fragment, "", false);
                    }
                }
            }
            else {
                Fragment fragment = new PlaylistsFragment();
                push(fragment, "", false);
            }
        }
    }
}
