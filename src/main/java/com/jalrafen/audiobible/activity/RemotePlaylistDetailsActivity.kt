/*
 * Shows the details of one RemotePlaylist passed in the launching intent and lets the user
 * download it. onCreate reads the parcelable stored under PLAYLIST, keeps it in _playlist and
 * calls loadPlaylist, which fills the banner, title, section count and description views and wires
 * the download button. Pressing that button runs downloadPlaylist, which fetches the file at
 * fileURL on a worker thread and hands the text to UserContentManager on the main thread.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

class RemotePlaylistDetailsActivity : BaseActivity()  {

    private val _logger = LoggerFactory.getLogger(RemotePlaylistDetailsActivity::class.java)

    companion object {
        const val PLAYLIST = "playlist"

    }

    private lateinit var _playlist: RemotePlaylist

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_remote_playlist_details)
        setDisplayHomeAsUpEnabled(true)

        // When the extra is missing, _playlist stays uninitialised and loadPlaylist is skipped, so
        // the views keep their layout defaults and the download button gets no listener.
        val playlist = intent.getParcelableExtra<RemotePlaylist>(PLAYLIST)
        if (playlist != null) {
            _playlist = playlist
            setTitle(playlist.title)
            loadPlaylist()
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Playlist
    //
    /////////////////////////////////////////////////////////////////////////////

    private fun loadPlaylist() {
        val bannerImageView = findViewById<FSImageView?>(R.id.remote_playlist_details_image_view)
        bannerImageView?.setImageURL(_playlist.bannerURL)

        findViewById<TextView>(R.id.remote_playlist_details_title_text_view)?.text = _playlist.title

        // A count of 0 yields null, which leaves the sections text view empty.
        val sectionCountString = textForSectionCount(_playlist.sections)
        findViewById<TextView>(R.id.remote_playlist_details_sections_text_view)?.text = sectionCountString

        findViewById<TextView>(R.id.remote_playlist_details_description_text_view)?.text = _playlist.description

        findViewById<Button>(R.id.remote_playlist_details_download_button).setOnClickListener {
            downloadPlaylist()
        }

    }

    //  Fetches the playlist XML on a background thread and imports it on the main thread
    private fun downloadPlaylist() {

        // The request runs on a plain thread because Android does not allow blocking network I/O
        // on the main thread; the thread is not tied to the activity's lifecycle.
        thread {
            try {
                val url = _playlist.fileURL

                val connection = NetworkUtils.createUrlConnection(url, NetworkHelper.getUserAgent())
                // Asks the server for XML, since the body is handed to importPlaylist as an XML
                // string.
                connection.setRequestProperty("Accept", "text/xml")
                connection.connect()

                // Only a 200 response is read; any other status is logged and dropped, and the
                // user is shown nothing.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {

                    // Reads the whole response body into memory as one string before importing.
                    val xmlString = FileUtils.read(connection.inputStream)

                    // Inside the thread lambda, this still refers to the activity, so
                    // importPlaylist runs on the UI thread with the activity as its context.
                    Handler(Looper.getMainLooper()).post {
                        Managers.get(UserContentManager::class.java).importPlaylist(this, xmlString)
                    }

                } else {
                    _logger.error("failed to get remote playlists: ${connection.responseCode} - ${connection.responseMessage}")
                }
            }
            catch(error: Exception) {
                // Any exception, from a bad URL to a failure while reading, is only logged.
                _logger.error("failed to get remote playlist: ${error.message}")
            }
        }
    }

    /**
     * Returns null for zero so that no count is shown; for 3 it formats the section-count string
     * resource with 3.
     */
    private fun textForSectionCount(sections: Int): String? {
        return when(sections) {
            0 -> null
            1 -> getString(R.string.playlist_card_section_count_format, 1)
            else -> getString(R.string.playlist_card_section_count_format, sections)
        }
    }

}
