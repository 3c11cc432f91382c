/*
 * Tests for the log viewer, which offers the log files of the app_logs folder in a spinner in its
 * action bar and shows the chosen file's text. Files are written straight into that folder before
 * the screen opens. The spinner's last entry is expected to be the oldest file, and its row shows
 * the start time taken from the file name. Entries in a file are separated by blank lines; errors
 * are shown red and warnings orange.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import com.jalrafen.audiobible.AppStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest
{
    /**
     * The two names differ only in their start time, which the spinner orders by, putting the
     * newer file just above the older one.
     */
    private static final String OLDER = "audiobible.2024-01-02__10-00-00-000.log";
    private static final String NEWER = "audiobible.2024-03-04__09-30-15-123.log";

    /**
     * Each entry is a header line of time, level, thread and tag, followed by message lines.
     */
    private static final String INFO_ENTRY = "2024-03-04 21:05:00.000 INFO  [main] Init\nStarting";
    private static final String ERROR_ENTRY = "2024-03-04 21:05:01.000 ERROR [main] Library\nFailed to read definition\njava.io.IOException: gone";
    private static final String WARN_ENTRY = "2024-03-04 21:05:02.000 WARN  [main] Storage\nLocation not set";

    private static File logsFolder()
    {
        // Created if absent so writeLog can place files there before the screen opens.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_logs");
        dir.mkdirs();
        return dir;
    }

    private static void writeLog(String name, String text) throws Exception
    {
        Files.write(new File(logsFolder(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static TextView shownLog(LogViewerActivity activity)
    {
        ViewGroup scroller = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) scroller.getChildAt(0)).getChildAt(0);
    }

    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    @Test
    public void showsThisRunsLogFirst() throws Exception
    {
        // A new process sets logging up afresh from assets/logback.xml; the test's class loader keeps the last test's.
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting and re-running autoConfig makes this run write its own log afresh, which the
        // viewer should pick first.
        logging.reset();
        new ContextInitializer(logging).autoConfig();
        writeLog(OLDER, "old entry");
        // Launching the app writes the start of this run's log before the viewer opens.
        AppStart.launch(AppStart.launcherIntent());

        LogViewerActivity activity = AppStart.open(LogViewerActivity.class, null).get();

        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView();
        SpinnerAdapter adapter = spinner.getAdapter();
        // The last spinner entry is the oldest file.
        int older = adapter.getCount() - 1;
        assertEquals(OLDER, adapter.getItem(older));
        // The rows show the file's start time.
        TextView row = (TextView) adapter.getView(older, null, spinner);
        assertEquals("01/02/2024 10:00:00", row.getText().toString());
        String log = shownLog(activity).getText().toString();
        // The text shown first is this run's log: it starts with an INFO line and contains the
        // loader's start marker; (?s) lets the dots match across lines.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:.]+ INFO  \\[.*\\*\\*\\* loadInBackground started \\*\\*\\*.*"));
    }

    @Test
    public void choosingAnotherFileShowsItWithErrorsAndWarningsColoured() throws Exception
    {
        // The trailing blank lines are written but not expected in the shown text.
        writeLog(OLDER, INFO_ENTRY + "\n\n" + ERROR_ENTRY + "\n\n" + WARN_ENTRY + "\n\n");
        writeLog(NEWER, "middle entry");

        LogViewerActivity activity = AppStart.open(LogViewerActivity.class, null).get();
        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView();
        int older = spinner.getAdapter().getCount() - 1;
        assertEquals(OLDER, spinner.getAdapter().getItem(older));
        assertEquals(NEWER, spinner.getAdapter().getItem(older - 1));
        // The listener is called directly rather than through the spinner, with the position also
        // passed as the id.
        activity.onItemSelected(spinner, null, older, older);

        Spanned text = (Spanned) shownLog(activity).getText();
        assertEquals(INFO_ENTRY + "\n\n" + ERROR_ENTRY + "\n\n" + WARN_ENTRY, text.toString());
        // An INFO entry gets no colour span.
        assertEquals(0, colourSpans(text, INFO_ENTRY).length);
        assertEquals(Color.RED, colourSpans(text, ERROR_ENTRY)[0].getForegroundColor());
        // Warnings use orange, rgb(255, 165, 0).
        assertEquals(Color.rgb(255, 165, 0), colourSpans(text, WARN_ENTRY)[0].getForegroundColor());
    }

    private static ForegroundColorSpan[] colourSpans(Spanned text, String entry)
    {
        // getSpans returns every span overlapping the entry's range in the shown text.
        int start = text.toString().indexOf(entry);
        return text.getSpans(start, start + entry.length(), ForegroundColorSpan.class);
    }
}
