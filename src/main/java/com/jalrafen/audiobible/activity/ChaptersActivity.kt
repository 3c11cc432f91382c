/*
 * Shows one book's chapters with controls to download or delete their audio. The book comes from a
 * BiblePosition extra. The activity then binds DownloadService and builds the list in setup and
 * loadChapters only once the binder arrives, because the adapter queries the service for download
 * state. The book header's buttons call back here to queue each missing chapter's audio or to
 * delete all of it, and then refresh the list. A local broadcast receiver refreshes the list again
 * whenever a download finishes or fails, and onDestroy undoes both the binding and the receiver
 * registration.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

class ChaptersActivity : BaseActivity() {
  /**
   * Set only when a bind was attempted, so onDestroy can tell whether there is anything to unbind.
   */
  private var _downloadServiceConnection: ServiceConnection? = null
  /**
   * Stays null until setup runs after the service connects, and onDestroy unregisters it only in
   * that case.
   */
  private var _localBroadcastReceiver: BroadcastReceiver? = null
  private lateinit var _book:Book
  /**
   * Assigned in onServiceConnected before setup and loadChapters run; reading it any earlier
   * throws.
   */
  private lateinit var _downloadService:DownloadService

  public override fun onCreate(savedInstanceState:Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_chapters)

    setDisplayHomeAsUpEnabled(true)

    val bookPosition = intent.getParcelableExtra<BiblePosition>(BOOK_POSITION)
    // Without a book position there is nothing to show, so the activity closes without binding the
    // service.
    if (bookPosition != null) {
      _book = Library.manager().currentBible.getBook(bookPosition)
      title = _book.name
      bindDownloadService()
    } else {
      finish()
    }
  }

  public override fun onDestroy() {
    super.onDestroy()

    val downloadServiceConnection = _downloadServiceConnection
    if (downloadServiceConnection != null) {
      unbindService(downloadServiceConnection)
    }

    if (_localBroadcastReceiver != null) {
      val localBroadcastManager = LocalBroadcastManager.getInstance(this)
      localBroadcastManager.unregisterReceiver(_localBroadcastReceiver!!)
    }
  }

  private fun bindDownloadService() {
    _downloadServiceConnection = object:ServiceConnection() {
      public override fun onServiceConnected(name:ComponentName, service:IBinder) {
        // A binder of any other type is ignored, and the list is then never built.
        val downloadService = service as? DownloadService.DownloadServiceBinder
        if (downloadService != null) {
          // This assignment must happen before loadChapters, because the adapter built there
          // queries this service on every bind.
          this@ChaptersActivity._downloadService = downloadService.service
          this@ChaptersActivity.setup()
          this@ChaptersActivity.loadChapters()
        }
      }
    }

    val intent = Intent(this, DownloadService::class.java)
    bindService(intent, _downloadServiceConnection!!, Context.BIND_AUTO_CREATE)
  }

  private fun setup() {
    val recyclerView = findViewById(R.id.recycler_view) as RecyclerView
    val context = this
    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

    val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    _localBroadcastReceiver = ChaptersReceiver(recyclerView)
    // The same receiver instance is registered under both actions, and either action refreshes the
    // adapter.
    localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("downloadFinished"))
    localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("downloadFailed"))
  }

  private fun loadChapters() {
    val recyclerView = findViewById(R.id.recycler_view) as RecyclerView
    val context = this
    val adapter = ChaptersAdapter(context, _downloadService, _book)
    adapter.setOnClickListener(object :ChaptersAdapter.OnClickListener {
      public override fun onDownloadClick() {
        downloadBookAudio()
        // Refresh right away so the header and chapter rows re-read the service's downloading and
        // queued state.
        recyclerView.adapter?.notifyDataSetChanged()
      }

      public override fun onDeleteClick() {
        deleteBookAudio()
        recyclerView.adapter?.notifyDataSetChanged()
      }
    })
    recyclerView.adapter = adapter
  }

  private fun downloadBookAudio() {
    val billingManager = Managers.get(BillingManager::class.java)
    val context = this
    // Nothing is passed to the service unless billing reports this testament's audio as owned.
    if (billingManager.checkAudioOwned(context, _book.testament.audioID)) {
      val chapters = _book.chapters
      var i = 0
      val size = chapters.size
      while (i < size) {
        val chapter = chapters[i]
        // Chapters already on disk are skipped; for example, with chapters 1 to 3 present in a
        // 5-chapter book, only 4 and 5 reach the service.
        if (!FileUtils.exists(chapter.audioFile)) {
          if (NetworkUtils.isConnected()) {
            _downloadService.download(_book.testament.audioID, chapter.audioFile, Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), Library.manager().currentBible)
          } else {
            NetworkUtils.displayNetworkNotAvailableDialog(context, this.getString(R.string.unable_to_download_audio))
            // Stops at the first missing chapter found while offline and shows one dialog;
            // chapters handed to the service earlier in the loop are left alone.
            break
          }
        }
        ++i
      }
    }
  }

  private fun deleteBookAudio() {
    val chapters = _book.chapters
    var chaptersIndex = 0
    val chaptersCount = chapters.size
    while (chaptersIndex < chaptersCount) {
      // Deletes every chapter's audio file, whatever its download state.
      FileUtils.delete(chapters[chaptersIndex].audioFile)
      ++chaptersIndex
    }
  }

  /**
   * Keeps the list rather than an adapter, so it refreshes whichever adapter is attached when a
   * broadcast arrives.
   */
  private class ChaptersReceiver(private val _recyclerView:RecyclerView?):BroadcastReceiver() {
    public override fun onReceive(context:Context, intent:Intent) {
      if (intent.action == "downloadFinished") {
        if (_recyclerView != null) {
          _recyclerView.adapter?.notifyDataSetChanged()
        }
      } else if (intent.action == "downloadFailed") {
        if (_recyclerView != null) {
          _recyclerView.adapter?.notifyDataSetChanged()
        }
      }
    }
  }

  companion object {
    /**
     * Intent extra key for the BiblePosition of the book to show.
     */
    const val BOOK_POSITION = "bookPosition"
  }
}
