/*
 * Robolectric tests that drive the settings screen through its picker screens and check what each
 * picker writes back. Each test starts the app, opens UserSettingsActivity and, through pick,
 * fires a row's click listener, reads the intent it started, checks its target class and opens
 * that picker. Closing the picker commits the choice, after which the saved UserSettings value,
 * the row summary and, where the reader was opened first, the main screen's BookView are checked.
 * The language test instead hands a result straight to the fragment and follows the relaunch it
 * causes. tearDown resets playback and the process-wide night mode, which the appearance test
 * changes.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.AppStart.close;
import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.AppStart.screen;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
import static com.jalrafen.audiobible.PlaybackTestSupport.showBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.startApp;
import static com.jalrafen.audiobible.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.PlaybackTestSupport;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.UserSettingsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.jalrafen.audiobible.widget.CircleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The deprecation warnings come from the framework android.preference API and getFragmentManager,
 * which the helpers below use.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class UserSettingsActivityTest
{
    @After
    public void tearDown()
    {
        PlaybackTestSupport.stop();
        // setDefaultNightMode is static state that outlives a test; without this reset the
        // appearance test's MODE_NIGHT_YES would make the next test start dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void openSettings()
    {
        open(UserSettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserSettingsActivity.class));
    }

    /** The settings of the newest settings screen (a new night mode recreates it). */
    public static UserSettingsFragment settingsFragment()
    {
        // Looked up again on every call rather than kept in a field, and the cast relies on the
        // container holding a UserSettingsFragment.
        return (UserSettingsFragment) screen(UserSettingsActivity.class).getFragmentManager().findFragmentById(R.id.user_settings_container);
    }

    /** A row of the settings screen. */
    private Preference pref(String key)
    {
        return settingsFragment().findPreference(key);
    }

    /** Taps a settings row and opens the picker screen that it starts. */
    private <T extends android.app.Activity> T pick(String key, Class<T> screen)
    {
        Preference preference = pref(key);
        // The listener is called directly; Robolectric records the startActivity it makes, and if
        // it started nothing the next line returns null and the assertion after it fails on a null
        // intent.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent intent = shadowOf(screen(UserSettingsActivity.class)).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The picker is opened with the very intent the settings sent, so any extras the settings
        // put in reach it.
        return open(screen, intent);
    }

    @Test
    public void theFontPickerChangesTheReadingFontAndTheSettingsSummary() throws Exception
    {
        startApp(false);
        // The reader is opened before the settings so that its live BookView can be checked after
        // the picker closes.
        BookView reading = openMain().findViewById(R.id.player_bookview);
        showBible(screen(MainActivity.class));
        openSettings();
        assertEquals("16pt, Sans-Serif", pref("font").getSummary().toString());

        FontPickerActivity picker = pick("font", FontPickerActivity.class);
        picker.findViewById(R.id.font_picker_serif_button).performClick();
        ((Spinner) picker.findViewById(R.id.font_picker_size_spinner)).setSelection(20 - 10);
        // Lets the posted selection callback run so the preview takes the new font.
        idle();
        assertEquals("serif", ((BookView) picker.findViewById(R.id.settings_preview_book_view)).getFont());
        // The preview already shows serif while the stored font is still sans-serif: nothing is
        // saved until the picker closes.
        assertEquals("sans-serif", UserSettings.getString("font"));

        close(picker);
        assertEquals("serif", UserSettings.getString("font"));
        assertEquals(20, UserSettings.getInt("fontSize"));
        assertEquals("20pt, Serif", pref("font").getSummary().toString());
        assertEquals("serif", reading.getFont());
        assertEquals(20, reading.getFontSize());
    }

    @Test
    public void theAppearancePickerSavesTheStyleAndLocksTheCustomColours() throws Exception
    {
        startApp(false);
        openSettings();
        assertEquals("System", pref("appearance").getSummary().toString());
        assertTrue(pref("textColor").isEnabled());

        AppearancePickerActivity picker = pick("appearance", AppearancePickerActivity.class);
        picker.findViewById(R.id.appearance_picker_dark_button).performClick();
        // The dark button changes the night mode, which recreates the picker, so the next line
        // fetches the new instance instead of using the old one.
        idle();
        picker = screen(AppearancePickerActivity.class);
        assertEquals(R.id.appearance_picker_dark_button, ((android.widget.RadioGroup) picker.findViewById(R.id.appearance_picker_style_group)).getCheckedRadioButtonId());

        close(picker);
        assertEquals(AppearanceStyle.DARK, UserSettings.getObject("appearance", AppearanceStyle.class));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", pref("appearance").getSummary().toString());
        // Under a fixed Dark style the text colour and verse indicator rows are disabled, while
        // under System textColor was enabled.
        assertFalse(pref("textColor").isEnabled());
        assertFalse(pref("currentVerseIndicatorStyle").isEnabled());
    }

    @Test
    public void theColourPickerSetsTheChosenColourOfTheText() throws Exception
    {
        startApp(false);
        BookView reading = openMain().findViewById(R.id.player_bookview);
        showBible(screen(MainActivity.class));
        openSettings();

        ColorPickerActivity picker = pick("textColor", ColorPickerActivity.class);
        assertEquals("Text colour", picker.getTitle().toString());
        SingleCheckedGroup swatches = picker.findViewById(R.id.color_picker_color_group);
        assertTrue(swatches.getChildAt(0).isSelected());
        View blue = swatches.getChildAt(6);
        // The colour is read from the swatch's CircleView before the click so it can be compared
        // with the preview and with the saved setting.
        int chosen = ((CircleView) blue).getColor();
        blue.performClick();
        assertTrue(blue.isSelected());
        // SingleCheckedGroup keeps a single selection: picking swatch 6 clears the initially
        // selected swatch 0.
        assertFalse(swatches.getChildAt(0).isSelected());
        assertEquals(chosen, ((BookView) picker.findViewById(R.id.settings_preview_book_view)).getTextColor());

        close(picker);
        assertEquals(chosen, UserSettings.getInt("textColor"));
        assertEquals(chosen, reading.getTextColor());
    }

    @Test
    public void theIndicatorPickerSetsHowTheCurrentVerseIsMarked() throws Exception
    {
        startApp(false);
        openSettings();
        assertEquals("Highlight", pref("currentVerseIndicatorStyle").getSummary().toString());

        IndicatorStylePickerActivity picker = pick("currentVerseIndicatorStyle", IndicatorStylePickerActivity.class);
        picker.findViewById(R.id.indicator_style_picker_underline_button).performClick();
        close(picker);

        // The underline choice is stored as 2 and summarised as "Underline", replacing the default
        // "Highlight".
        assertEquals(2, UserSettings.getInt("currentVerseIndicatorStyle"));
        assertEquals("Underline", pref("currentVerseIndicatorStyle").getSummary().toString());
    }

    @Test
    public void applyingTheChosenLanguageWithTheReaderOpenRelaunchesTheApp() throws Exception
    {
        startApp(false);
        showBible(openMain());
        openSettings();

        // The language screen's answer (request 123, as openLanguageSelector asks) reaches the settings.
        settingsFragment().onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra(LanguageSelectorActivity.SELECTED_LANGUAGE, Locale.ENGLISH));
        // Blocks until InitActivity is started and returns the intent that started it.
        Intent relaunch = Screens.waitForStart(InitActivity.class);

        // FLAG_ACTIVITY_CLEAR_TASK shows the relaunch replaces the whole task instead of stacking
        // on the open reader.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(Locale.ENGLISH, UserSettings.getPreferredLocale());
        // The current screens are closed first, then the captured intent is launched to prove the
        // app comes back up with its managers initialized.
        close();
        AppStart.launch(relaunch);
        assertTrue(Managers.areInitialized());
    }
}
