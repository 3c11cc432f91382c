/*
 * Shows the Bibles the user can pick from: the current one, other installed ones, and ones offered
 * remotely, with installed Bibles flagged when a newer remote version exists. loadAvailable first
 * fills the installed list from the library and renders it, then asks the login manager for remote
 * content and, on success, sorts each remote item into updates or remote-only before rendering
 * again. The three lists are passed to a new BiblesAdapter on every updateUI. A local
 * "bibleChanged" broadcast reruns loadAvailable, and tapping a card opens BibleDetailsActivity
 * with extras that describe the chosen Bible.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper

class BiblesActivity : CardListActivity() {

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private var _localBroadcastReceiver: BroadcastReceiver? = null
    private val _biblesAvailable = mutableListOf<Bible>()
    private val _updatesAvailable = mutableListOf<BibleAppContentItem>()
    private val _remoteBiblesAvailable = mutableListOf<BibleAppContentItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.bibles_activity_title)
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Update list when current Bible changes.
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loadAvailable()
            }
        }
        // Only in-process broadcasts through LocalBroadcastManager with the action "bibleChanged"
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))

        loadAvailable()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters only if onCreate got as far as creating the receiver.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver!!)
        }
    }

    private fun loadAvailable() {

        _biblesAvailable.clear()
        // The adapter currently set holds this same list object for its update lookups, so
        // clearing it hides update badges on rebound cards until the remote reply arrives.
        _updatesAvailable.clear()
        _remoteBiblesAvailable.clear()

        _biblesAvailable.addAll(Library.manager().bibles)
        // The current Bible is removed here so that it appears only in the adapter's "selected"
        // section; remove drops the first equal entry.
        _biblesAvailable.remove(Library.manager().currentBible)

        // Renders local Bibles at once, so the list appears before the remote reply arrives.
        updateUI()

        // Check if updates available.
        LoginManager.manager().getAppContentList("application/fs.bible", null, object : ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>> {
            override fun onSuccess(result: List<BibleAppContentItem>?) {
                if (result != null) {
                    processAvailableList(result)
                    updateUI()
                }
            }

            override fun onError(nErrorCode: Int, error: String?) {
            }
        })
    }

    /**
     * Determine updates available by comparing against locally available Bibles.
     */
    private fun processAvailableList(list: List<BibleAppContentItem>) {

        // Check for available & updatesAvailable
        val localBibles = Library.manager().bibles
        // Example: with a local Bible whose identifier is X at version 2, a remote X at
        // versionNumber 3 becomes an update, a remote X at 2 is dropped, and an unknown id goes to
        // the remote-only list.
        for (remoteBible in list) {
            // Searches all library Bibles, including the current one, so the current Bible can
            // also receive an update entry.
            val localBible = localBibles.find { remoteBible.id == it.identifier }
            if (localBible != null) {
                if (remoteBible.versionNumber > localBible.version) {
                    // Update exists.
                    _updatesAvailable.add(remoteBible)
                }
            } else {
                // This Bible is available remotely.
                _remoteBiblesAvailable.add(remoteBible)
            }
        }
    }

    private fun updateUI() {

        // Each call makes a new adapter, because the adapter builds its row list only once, at
        // construction.
        val adapter = BiblesAdapter(this, Library.manager().currentBible, _biblesAvailable, _remoteBiblesAvailable, _updatesAvailable)
        adapter.setOnClickListener(object : BiblesAdapter.OnClickListener {
            override fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?) {
                showBible(bible, updateInfo)
            }

            override fun onRemoteBibleClick(bible: BibleAppContentItem) {
                showRemoteBible(bible)
            }
        })
        setAdapter(adapter)
    }

    /**
     * Always sends "bibleIdentifier"; "remoteBible" and "remoteIsUpdate" = true are added only
     * when a newer remote version exists.
     */
    private fun showBible(bible: Bible, updateInfo: BibleAppContentItem?) {
        val intent = Intent(this, BibleDetailsActivity::class.java)
        intent.putExtra("bibleIdentifier", bible.identifier)
        if (updateInfo != null) {
            intent.putExtra("remoteBible", updateInfo)
            intent.putExtra("remoteIsUpdate", true)

        }
        startActivity(intent)
    }

    /**
     * Remote-only Bibles send just "remoteBible", with no local identifier and no update flag.
     */
    private fun showRemoteBible(bible: BibleAppContentItem) {
        val intent = Intent(this, BibleDetailsActivity::class.java)
        intent.putExtra("remoteBible", bible)
        startActivity(intent)
    }
}
