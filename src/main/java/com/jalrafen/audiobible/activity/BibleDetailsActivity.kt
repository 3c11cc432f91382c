/*
 * Shows the details of one Bible in two modes that share the same layout: an installed Bible,
 * looked up in the library by the identifier extra, or a remote content item passed as a
 * parcelable extra. Each mode fills the same views and picks which action buttons are visible.
 * Select, remove and download change the library and then redraw or close the screen. Removal and
 * installation run on the io scheduler and report back on the main thread. Their subscriptions are
 * kept in the shared disposable until onDestroy. A finished download switches the screen from the
 * remote view to the local one through onBibleDownloaded.
 */
package com.jalrafen.audiobible.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.FSImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

class BibleDetailsActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys. The first names an installed Bible, the second carries a remote item,
         * and the third marks that remote item as an update.
         */
        const val BIBLE_IDENTIFIER = "bibleIdentifier"
        const val REMOTE_BIBLE = "remoteBible"
        const val REMOTE_IS_UPDATE = "remoteIsUpdate"
    }

    /**
     * Stays null until a local identifier is found in the library; removeBible and the local view
     * both depend on it.
     */
    private var _bible: Bible? = null
    private var _remoteBible: BibleAppContentItem? = null
    /**
     * Only affects the local view, where it decides whether the download button appears; it is
     * cleared once a download finishes.
     */
    private var _remoteIsUpdate: Boolean = false
    /**
     * Collects every background Rx subscription so that onDestroy can dispose them and no result
     * callbacks run after the activity is gone.
     */
    internal val _compositeDisposable = CompositeDisposable()

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bible_details)
        setDisplayHomeAsUpEnabled(true)

        val bibleIdentifier = intent.getStringExtra(BIBLE_IDENTIFIER)
        if (bibleIdentifier != null) {
            // If getBible returns null, loadBible calls finish, so an unknown identifier closes
            // the screen.
            _bible = Library.manager().getBible(bibleIdentifier)
            loadBible()
        }

        // This check runs after the local one, so when both extras are present the remote view
        // overwrites the local one.
        val remoteBible = intent.getParcelableExtra<BibleAppContentItem>(REMOTE_BIBLE)
        if (remoteBible != null) {
            _remoteBible = remoteBible
            _remoteIsUpdate = intent.getBooleanExtra(REMOTE_IS_UPDATE, false)
            loadRemoteBible()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _compositeDisposable.dispose()
    }
    //endregion

    //region Actions
    fun onSelectClick(view: View) {
        // Redrawing after the change makes the select button hide and the manage button show,
        // because this Bible is now the current one.
        Library.manager().currentBible = _bible
        loadBible()
    }

    fun onRemoveClick(view: View) {
        removeBible()
    }

    fun onManageClick(view: View) {
        startActivity(Intent(this, BooksActivity::class.java))
    }

    fun onDownloadClick(view: View) {
        downloadBible()
    }

    fun onPurchaseClick(view: View) {
    }
    //endregion

    //region Private Methods
    private fun loadBible() {
        val bible = _bible
        if (bible != null) {
            val imageView = findViewById<FSImageView>(R.id.bible_details_image_view)
            val titleTextView = findViewById<TextView>(R.id.bible_details_title_text_view)
            val translationTextView = findViewById<TextView>(R.id.bible_details_translation_text_view)
            val languageTextView = findViewById<TextView>(R.id.bible_details_language_text_view)
            val descriptionTextView = findViewById<TextView>(R.id.bible_details_description_text_view)
            val selectButton = findViewById<Button>(R.id.bible_details_select_button)
            val removeButton = findViewById<Button>(R.id.bible_details_remove_button)
            val manageButton = findViewById<Button>(R.id.bible_details_manage_button)
            val downloadButton = findViewById<Button>(R.id.bible_details_download_button)
            val purchaseButton = findViewById<Button>(R.id.bible_details_purchase_button)

            title = bible.name

            // The banner is preferred; the logo is used only when the banner path is null.
            var imagePath = bible.banner
            if (imagePath == null) {
                imagePath = bible.logo
            }
            imageView.setImageDrawable(BitmapDrawable.createFromPath(imagePath))
            titleTextView.text = bible.name
            translationTextView.text = bible.translationDisplayAbbreviation
            descriptionTextView.text = bible.description

            //Set button visibility
            selectButton.visibility = if (Library.manager().currentBible.identifier == bible.identifier) View.GONE else View.VISIBLE
            // Hidden when exactly one Bible is installed, so the last one cannot be removed from
            // this screen.
            removeButton.visibility = if (Library.manager().bibles.size == 1) View.GONE else View.VISIBLE
            manageButton.visibility = if (Library.manager().currentBible.identifier == bible.identifier) View.VISIBLE else View.GONE
            downloadButton.visibility = if (_remoteIsUpdate) View.VISIBLE else View.GONE
            // shouldHidePurchaseButton returns true, so purchase is GONE in this view.
            purchaseButton.visibility = if (shouldHidePurchaseButton()) View.GONE else View.VISIBLE

            //Convert the language to the showable value
            try {
                // For example, the tag "fr" gives the name "français" in its own locale, which is
                // then capitalized to "Français". A null or invalid language lands in the catch,
                // and the raw string is shown instead.
                val locale = Locale.forLanguageTag(bible.language)
                languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
            } catch (e: Exception) {
                languageTextView.text = bible.language
            }
        } else {
            finish()
        }

    }

    private fun shouldHidePurchaseButton(): Boolean {
        return true
    }

    private fun loadRemoteBible() {

        // Remote mode shows only download. Other buttons are hidden because the Bible is not
        // installed yet.
        var remoteBible = _remoteBible
        if (remoteBible != null) {

            //Get views
            val imageView = findViewById<FSImageView>(R.id.bible_details_image_view)
            val titleTextView = findViewById<TextView>(R.id.bible_details_title_text_view)
            val translationTextView = findViewById<TextView>(R.id.bible_details_translation_text_view)
            val languageTextView = findViewById<TextView>(R.id.bible_details_language_text_view)
            val descriptionTextView = findViewById<TextView>(R.id.bible_details_description_text_view)
            val selectButton = findViewById<Button>(R.id.bible_details_select_button)
            val removeButton = findViewById<Button>(R.id.bible_details_remove_button)
            val manageButton = findViewById<Button>(R.id.bible_details_manage_button)
            val downloadButton = findViewById<Button>(R.id.bible_details_download_button)
            val purchaseButton = findViewById<Button>(R.id.bible_details_purchase_button)

            //update views
            title = remoteBible.name

            // The banner URL is preferred; largeImageUrl is the fallback when it is null.
            var imageURL = remoteBible.bannerUrl
            if (imageURL == null) {
                imageURL = remoteBible.largeImageUrl
            }
            imageView.setImageURL(imageURL)
            titleTextView.text = remoteBible.name
            translationTextView.text = remoteBible.translation

            //Convert the language to the showable value
            try {
                val locale = Locale.forLanguageTag(remoteBible.language)
                languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
            } catch (e: Exception) {
                languageTextView.text = remoteBible.language
            }

            descriptionTextView.text = remoteBible.description

            //Set button visibility
            selectButton.visibility = View.GONE
            removeButton.visibility = View.GONE
            manageButton.visibility = View.GONE
            downloadButton.visibility = View.VISIBLE
            purchaseButton.visibility = View.GONE

        } else {
            finish()
        }
    }

    private fun removeBible() {
        // Needs a local Bible. The remove button is only made visible by loadBible, which runs
        // only when _bible is set.
        val bible = _bible!!
        val activity = this
        val progressDialog = ProgressDialog(this)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(getString(R.string.removing_bible_message_format, bible.name))
        progressDialog.isIndeterminate = true
        // Not cancelable, so the user cannot act on the screen while removal is in progress.
        progressDialog.setCancelable(false)
        progressDialog.show()

        // Removal runs on the io thread. On success the dialog closes and the activity finishes;
        // on error only the dialog closes and the screen stays open.
        _compositeDisposable.add(Single.fromCallable {
            Managers.get(Library::class.java).removeBible(activity._bible)
            true
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ aBoolean ->
                    progressDialog.dismiss()
                    activity.finish()
                }, { throwable ->
                    progressDialog.dismiss()
                }))

    }

    private fun downloadBible() {

        // The download button is only visible in the remote view or when _remoteIsUpdate is set,
        // and both require a remote item, so this is non-null here.
        val remoteBible = _remoteBible!!
        // Captured now because onBibleDownloaded later looks up the installed Bible by this same
        // id.
        val bibleId = remoteBible.id
        val bibleName = remoteBible.name
        val activity = this

        val progressDialog = ProgressDialog(this)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg))
        progressDialog.isIndeterminate = false
        progressDialog.setCancelable(false)
        // Progress is on a 0–100 scale. onProgress truncates the float, so 42.9 shows as 42.
        progressDialog.max = 100
        progressDialog.show()

        Managers.get(LoginManager::class.java).getAppContentItemAsync(bibleId, object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> {

            override fun onStart(item: BibleAppContentItem?) {
                // Replaces the preparing message once the fetch actually starts.
                progressDialog.setMessage(activity.getString(R.string.downloading_bible_message_format, bibleName))
            }

            override fun onProgress(item: BibleAppContentItem?, progress: Float) {
                progressDialog.progress = progress.toInt()
            }

            override fun onSuccess(result: BibleAppContentItem?) {

                // Downloading is done, so the bar is filled and switched to an indeterminate
                // spinner while installation runs. The result must be non-null.
                progressDialog.setMessage(activity.getString(R.string.installing_new_bible_format, result!!.name))
                progressDialog.progress = 100
                progressDialog.isIndeterminate = true
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

                // The analytics event and installation of the downloaded local file run on the io
                // thread. Only afterwards does the main thread dismiss the dialog and switch the
                // screen.
                _compositeDisposable.add(Single.fromCallable {

                    //Report download event
                    val tracker = AnalyticsTracker.Tracker()
                    tracker.sendEventWithCategory("available bibles", "download", result.name, 0L)

                    //install the bible
                    Managers.get(Library::class.java).installBible(result.localFile)

                    true
                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ success ->
                            progressDialog.dismiss()
                            activity.onBibleDownloaded(bibleId)
                        }, { throwable ->
                            onError(-1, throwable.message)
                        }))
            }

            override fun onError(errorCode: Int, error: String?) {
                // Closes the progress dialog before showing the alert, so the two dialogs never
                // stack.
                progressDialog.dismiss()
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.error_downloading_bible))
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(activity.getString(R.string.ok), null)
                        .show()
            }
        })
    }

    /**
     * Moves the screen from remote to local mode. If the library has no Bible under this id,
     * loadBible finishes the activity.
     */
    internal fun onBibleDownloaded(bibleIdentifier: String) {

        _bible = Library.manager().getBible(bibleIdentifier)
        // Cleared before redrawing so the download button is hidden in the local view.
        _remoteIsUpdate = false
        loadBible()

        //Set the license for the downloaded bible if it requires one
        if (_remoteBible != null && _remoteBible!!.requiresLicense) {
            Library.manager().setBibleLicense(bibleIdentifier, _remoteBible)
        }
    }
    //endregion
}
