/*
 * Shows the current Bible's testaments and books in a list, and lets the user download or delete a
 * testament's chapter audio or open a book. The list is built only after the download service
 * connects: onCreate binds the service, and the connection callback runs setup and then loadBooks,
 * so neither the adapter nor the broadcast receiver exists before that. Downloads and deletions
 * run on an I/O thread through a shared CompositeDisposable, which onDestroy disposes. Each
 * refresh rebinds every row, so the adapter checks the files again.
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
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

class BooksActivity : com.jalrafen.audiobible.activity.BaseActivity() {
    private lateinit var _downloadService: DownloadService
    private lateinit var _downloadServiceConnection: ServiceConnection
    /**
     * Created in setup, so it stays uninitialized if the service never connects; onDestroy checks
     * this before unregistering.
     */
    private lateinit var _localBroadcastReceiver: BroadcastReceiver
    private val _compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_books)

        setDisplayHomeAsUpEnabled(true)

        bindDownloadService()
    }

    override fun onResume() {
        super.onResume()

        // Rebinding recomputes each row from the files on disk and the service's state. Before the
        // service connects there is no adapter, and this does nothing.
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.apply {
            notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        _compositeDisposable.dispose()

        if (this::_downloadServiceConnection.isInitialized) {
            unbindService(_downloadServiceConnection)
        }
        if (this::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver)
        }
    }

    private fun bindDownloadService() {
        _downloadServiceConnection = object : ServiceConnection() {
            // setup runs before loadBooks, so the RecyclerView has its layout manager and the
            // receiver is registered before the adapter is attached. A binder of any other type
            // leaves the list without an adapter.
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                (service as? DownloadService.DownloadServiceBinder)?.let {
                    _downloadService = it.getService()
                    setup()

                    loadBooks()
                }
            }
        }
        val intent = Intent(this, DownloadService::class.java)
        bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun setup() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Refresh the list whenever a download completes
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        // Only the action name is matched, so any local broadcast with action downloadFinished
        // rebinds every row, not just the affected book.
        LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver, IntentFilter("downloadFinished"))
    }

    private fun loadBooks() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter takes the testaments of whichever Bible is current when the service connects
        // and keeps them as a fixed flat list.
        val adapter = BooksAdapter(this, _downloadService, Library.manager().getCurrentBible().testaments).apply {
            setOnClickListener(object : BooksAdapter.OnClickListener {
                override fun onDownloadTestamentClick(testament: Testament) {
                    downloadTestamentAudio(testament)
                }

                override fun onDeleteTestamentClick(testament: Testament) {
                    deleteTestamentAudio(testament)
                }

                override fun onBookClick(book: Book) {
                    showBook(book)
                }
            })
        }
        recyclerView.adapter = adapter
    }

    private fun downloadTestamentAudio(testament: Testament) {
        // When checkAudioOwned returns false for the testament's audioID, nothing is handed to the
        // download service here.
        if (Managers.get(BillingManager::class.java).checkAudioOwned(this, testament.audioID)) {
            _compositeDisposable.add(Single.fromCallable {
                // Walks every chapter off the main thread and skips chapters whose file already
                // exists, so only the missing ones are handed to the service; for example, 3 of 5
                // files present means 2 download calls.
                testament.books.forEach { book ->
                    book.chapters.forEach { chapter ->
                        if (!FileUtils.exists(chapter.audioFile)) {
                            // Connectivity is checked for each missing chapter in turn, so
                            // chapters handed over before a connection drop stay with the service
                            // while the rest are skipped.
                            if (NetworkUtils.isConnected()) {
                                _downloadService.download(
                                    testament.audioID,
                                    chapter.audioFile,
                                    Library.manager().getCurrentBible().getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                                    Library.manager().getCurrentBible().getPositionTitle(chapter, Bible.PositionTitleFormat.FULL),
                                    Library.manager().getCurrentBible())
                            } else {
                                // A dialog is shown on the main thread, once: the other chapters need the network too.
                                runOnUiThread { NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_download_audio)) }
                                return@fromCallable false
                            }
                        }
                    }
                }

                // true means every missing chapter was handed to the service.
                true
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                })
        }
    }

    /**
     * Deletes every chapter's audio file in the testament off the main thread, then rebinds the
     * list on the main thread so counts, buttons and percentages match the files left on disk.
     */
    private fun deleteTestamentAudio(testament: Testament) {
        _compositeDisposable.add(Single.fromCallable {
            testament.books.forEach { book ->
                book.chapters.forEach { chapter ->
                    FileUtils.delete(chapter.audioFile)
                }
            }

            true
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.apply {
                    notifyDataSetChanged()
                }
            })
    }

    private fun showBook(book: Book) {
        val intent = Intent(this, ChaptersActivity::class.java).apply {
            // ChaptersActivity gets the book's position in the current Bible under the
            // bookPosition key, not the Book object itself.
            putExtra("bookPosition", Library.manager().getCurrentBible().getPosition(book))
        }
        startActivity(intent)
    }
}
