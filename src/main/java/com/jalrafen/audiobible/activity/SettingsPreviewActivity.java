/*
 * Shows a preview of the current chapter styled by the user's text settings. Each time the layout
 * is set, onContentChanged looks for the preview BookView. A view it has not handled yet is
 * stored, styled by customizeBookView and filled by loadSample. loadSample reads the current Bible
 * and reading position, falling back to the default book, and maps that position to the file's
 * numbering before it loads the chapter.
 */
package com.jalrafen.audiobible.activity;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.BookView;

/**
 * Base of the text settings pickers. Its layout holds a BookView with the id
 * settings_preview_book_view, which shows the current chapter styled by the user's settings so a
 * picker can preview its change.
 */
public class SettingsPreviewActivity extends BaseActivity
{
    private BookView _previewBookView;

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        BookView bookView = findViewById(R.id.settings_preview_book_view);
        // onContentChanged can run more than once, so the same view is not styled or loaded twice.
        // A layout without the view leaves the field as it was.
        if (bookView != null && bookView != _previewBookView) {
            _previewBookView = bookView;
            customizeBookView(bookView);
            loadSample(bookView);
        }
    }

    /** The preview, once the layout is set; null before. */
    protected BookView getPreviewBookView()
    {
        return _previewBookView;
    }

    /**
     * Styles the preview as the reading screen would. A local night mode set on this screen (the
     * appearance preview) takes the place of the stored appearance.
     */
    protected void customizeBookView(BookView bookView)
    {
        bookView.setMultiColumn(false);
        bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));

        AppearanceStyle style = UserSettings.getObject("appearance", AppearanceStyle.class, AppearanceStyle.SYSTEM);
        // Only the three listed modes override the stored appearance. Any other local mode, such
        // as MODE_NIGHT_UNSPECIFIED, keeps the stored value: a stored DARK with no local mode
        // still gives the dark preview.
        switch (getDelegate().getLocalNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES: style = AppearanceStyle.DARK; break;
            case AppCompatDelegate.MODE_NIGHT_NO: style = AppearanceStyle.LIGHT; break;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM: style = AppearanceStyle.SYSTEM; break;
        }

        if (style == AppearanceStyle.DARK) {
            bookView.applyDarkMode();
        }
        else if (style == AppearanceStyle.LIGHT) {
            bookView.applyLightMode();
        }
        else {
            // Every style other than DARK or LIGHT, SYSTEM included, uses the five stored colour
            // and indicator settings.
            bookView.setTextColor(UserSettings.getInt("textColor"));
            bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
            bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
            bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
            bookView.setSelectedVerseIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle"));
        }
    }

    private void loadSample(BookView bookView)
    {
        Library library = Managers.get(Library.class);
        Bible bible = library != null ? library.getCurrentBible() : null;
        // With no library or no current Bible, the preview stays empty and no error is shown.
        if (bible == null) {
            return;
        }

        BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        // A missing or invalid stored position falls back to the book in the defaultBook app
        // setting, or 0 if it is unset, with the other two fields at zero.
        if (position == null || !bible.validate(position)) {
            position = new BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0);
        }

        // The stored position uses display numbering, so it is mapped to the file's numbering
        // before the chapter is looked up.
        Chapter chapter = bible.getChapter(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
        if (chapter != null) {
            bookView.setHTMLPath(bible.getHtmlPath());
            bookView.setStyleSheets(bible.getStyleSheets());
            bookView.setHTML(chapter.getHTML(), false);
            // Math.max turns a negative verse into verse 0, so the preview always selects a real
            // verse.
            bookView.setSelectedVerse(Math.max(position.verse, 0), BookView.ScrollPosition.TOP, false);
        }
    }
}
