/*
 * Lets the user choose an app language from a list and hands the choice back to the caller as an
 * activity result. onCreate builds the list, and setAdapter records the current default locale as
 * both the original and the selected one. Tapping a row moves the tick, stores the new locale and
 * redraws the welcome text and button in that language. onSelectClick returns an unchanged choice
 * at once, or first asks for confirmation in the new language. confirmedSelection then puts the
 * locale in the result intent and finishes.
 */
package com.jalrafen.audiobible.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.LanguageUtils
import splitties.alertdialog.appcompat.message
import java.util.Locale

class LanguageSelectorActivity : LanguageAwareActivity() {
    companion object {
        const val CAN_CANCEL = "canCancel"
        const val LANGUAGE_SELECTOR_RESULT_REQUEST = 123
        const val SELECTED_LANGUAGE = "selectedLanguage"
    }

    /**
     * The locale in effect when the list was built; onSelectClick compares the selection against
     * it to decide whether to confirm.
     */
    private lateinit var originalLocal: Locale
    /**
     * Starts equal to originalLocal in setAdapter and is replaced on every row tap.
     */
    lateinit var selectedLocal: Locale

    private lateinit var recyclerView: RecyclerView
    private lateinit var welcomeTextView: TextView
    private lateinit var selectButton: Button

    /**
     * When false, the back key is ignored, so the screen can only close through a confirmed
     * selection.
     */
    private var canCancel = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra counts as true, so callers must pass false explicitly to force a choice.
        canCancel = intent.getBooleanExtra(CAN_CANCEL, true)

        setContentView(R.layout.activity_language_selector)

        welcomeTextView = findViewById(R.id.welcome_text_view)
        selectButton = findViewById(R.id.select_button)
        recyclerView = findViewById(R.id.recycler_view)

        val dividerItemDecoration = DividerItemDecoration(this, RecyclerView.VERTICAL)
        dividerItemDecoration.setDrawable(ColorDrawable(Color.LTGRAY))
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Must run in onCreate because it initialises both lateinit locales, which onSelectClick
        // reads.
        setAdapter(LanguageUtils.getAvailableLanguages())
    }

    override fun onBackPressed() {
        if (canCancel) {
            super.onBackPressed()
        }
    }

    fun onSelectClick(v: View) {
        // Locales are compared by language tag, so choosing the already-ticked language skips the
        // dialog and returns it directly.
        if (selectedLocal.toLanguageTag() == originalLocal.toLanguageTag()) {
            confirmedSelection()
        } else {
            val alertDialog = AlertDialog.Builder(this).apply {
                // The template is loaded in the selected locale and then filled with that locale's
                // own name for itself, so picking French yields a French sentence naming
                // "français".
                var message = LanguageUtils.getLocalizedString(context, R.string.select_language_confirmation, selectedLocal)
                message = String.format(selectedLocal,
                    message,
                    selectedLocal.getDisplayName(selectedLocal)
                )
                this.message = message
                setPositiveButton(android.R.string.ok) { _, _ -> confirmedSelection() }
                // Cancelling only dismisses the dialog; the tapped language stays selected and
                // ticked.
                setNegativeButton(android.R.string.cancel, null)
            }.create()
            // The dialog buttons are shown in the newly selected language
            alertDialog.setOnShowListener {
                // The buttons exist only once the dialog is shown, which is why their texts are
                // replaced inside the show listener rather than on the builder.
                requireNotNull(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
                    "The dialog has no positive button or has not been shown yet."
                }.text = LanguageUtils.getLocalizedString(this, R.string.yes, selectedLocal)
                requireNotNull(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)) {
                    "The dialog has no negative button or has not been shown yet."
                }.text = LanguageUtils.getLocalizedString(this, R.string.no, selectedLocal)
            }
            alertDialog.show()
        }
    }

    private fun confirmedSelection() {
        val intent = Intent().apply {
            // Locale is Serializable, so this stores the locale object itself; callers read it
            // back under SELECTED_LANGUAGE.
            putExtra(SELECTED_LANGUAGE, selectedLocal)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun setAdapter(languages: List<Locale>) {
        // The tick starts on the current default locale, since the adapter receives the same value
        // as its defaultLocale.
        originalLocal = Locale.getDefault()
        selectedLocal = originalLocal

        recyclerView.adapter = LanguagesAdapter(this, languages, originalLocal) { locale ->
            selectedLocal = locale
            updateTextToLocale(selectedLocal)
        }
    }

    private fun updateTextToLocale(locale: Locale) {
        welcomeTextView.text = LanguageUtils.getLocalizedString(this, R.string.welcome, locale)
        selectButton.text = LanguageUtils.getLocalizedString(this, R.string.select_language, locale)
    }

    private class LanguagesAdapter(
        val context: Context,
        val languages: List<Locale>,
        var defaultLocale: Locale,
        val onLocaleSelected: (locale: Locale) -> Unit,
    ) : RecyclerView.Adapter<LanguageViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val view = inflater.inflate(R.layout.language_selector_item, parent, false)
            return LanguageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return languages.size
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            val locale = languages[position]
            val currentLocale = LanguageUtils.getCurrentLocale(context)
            // Each row shows the language's name in its own language, for example "Deutsch" for
            // German. If that differs from the current locale, its name in the current language
            // follows in parentheses, giving "Deutsch (German)" on an English screen.
            var text = locale.getDisplayName(locale).capitalize(locale)
            if (locale != currentLocale) {
                text += " (${locale.getDisplayName(currentLocale).capitalize(currentLocale)})"
            }
            holder.textView.text = text
            // INVISIBLE rather than GONE keeps the tick's space, so row text does not shift as the
            // tick moves.
            holder.tickImageView.visibility = if (locale == defaultLocale) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                // The tick is updated before the full redraw, so exactly one row shows it
                // afterwards; only then is the activity told.
                defaultLocale = locale
                notifyDataSetChanged()
                onLocaleSelected.invoke(locale)
            }
        }
    }

    private class LanguageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text_view)
        val tickImageView: ImageView = itemView.findViewById(R.id.tick)
    }
}
