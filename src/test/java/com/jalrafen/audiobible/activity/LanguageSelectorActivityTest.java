/*
 * Tests for the language picker: tapping a bundled language previews its texts, and the select
 * button asks for confirmation only when the tapped language differs from the current one. A
 * confirmed or unchanged choice finishes the screen with RESULT_OK and the Locale under
 * SELECTED_LANGUAGE, while cancelling the dialog leaves no result. The default Locale is shared by
 * the whole JVM, so it is saved for each test and put back, with the app closed, after every test.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectorActivityTest
{
    /**
     * JUnit builds a new instance for each test, so this holds the default as it was before that
     * test ran.
     */
    private final Locale _defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale()
    {
        AppStart.close();
        Locale.setDefault(_defaultLocale);
    }

    private LanguageSelectorActivity start(Intent intent)
    {
        // Only the activity is kept; the controller itself is not needed afterwards.
        ActivityController<LanguageSelectorActivity> controller = AppStart.open(LanguageSelectorActivity.class, intent);
        return controller.get();
    }

    private void tapLanguage(LanguageSelectorActivity activity, String tag)
    {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Zero measure specs mean unspecified size; the layout that follows makes view holders
        // exist for findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int position = -1;
        // Assumes the adapter rows follow BuildConfig.BUNDLED_LOCALES in order; the last matching
        // index wins, and a tag not in the list leaves position at -1, where no view holder is
        // found and the click fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (BuildConfig.BUNDLED_LOCALES[i].equals(tag)) {
                position = i;
            }
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs the work the tap posted, such as the preview of the tapped language.
        MainLooper.idle();
    }

    @Test
    public void choosingAnotherLanguagePreviewsItAndReturnsItAfterConfirmation()
    {
        LanguageSelectorActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), LanguageSelectorActivity.class));

        tapLanguage(activity, "es");

        // The texts preview the tapped language before anything is confirmed.
        assertEquals("Bienvenido", ((TextView) activity.findViewById(R.id.welcome_text_view)).getText().toString());
        assertEquals("Seleccionar idioma", ((Button) activity.findViewById(R.id.select_button)).getText().toString());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.select_button).performClick();
        MainLooper.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        Button yes = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        // The confirmation dialog's buttons are already in the previewed language.
        assertEquals("Sí", yes.getText().toString());
        yes.performClick();
        MainLooper.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Locale selected = (Locale) shadowOf(activity).getResultIntent().getSerializableExtra(LanguageSelectorActivity.SELECTED_LANGUAGE);
        assertEquals("es", selected.toLanguageTag());
    }

    @Test
    public void cancellingTheConfirmationKeepsTheScreenOpen()
    {
        LanguageSelectorActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), LanguageSelectorActivity.class));

        tapLanguage(activity, "es");
        activity.findViewById(R.id.select_button).performClick();
        MainLooper.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainLooper.idle();

        assertFalse(activity.isFinishing());
        // Cancelling sets no result intent at all.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void keepingTheCurrentLanguageReturnsItWithoutAsking()
    {
        LanguageSelectorActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), LanguageSelectorActivity.class));
        Locale current = Locale.getDefault();

        activity.findViewById(R.id.select_button).performClick();
        MainLooper.idle();

        // With the current language still selected, no dialog is shown before the screen finishes.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals(current, shadowOf(activity).getResultIntent().getSerializableExtra(LanguageSelectorActivity.SELECTED_LANGUAGE));
    }

    @Test
    public void backIsIgnoredWhenTheCallerForbidsCancelling()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanguageSelectorActivity.class);
        // CAN_CANCEL false makes back do nothing, so the screen stays open.
        intent.putExtra(LanguageSelectorActivity.CAN_CANCEL, false);
        LanguageSelectorActivity activity = start(intent);

        activity.onBackPressed();

        assertFalse(activity.isFinishing());
    }
}
