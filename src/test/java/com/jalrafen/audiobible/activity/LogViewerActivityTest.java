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

import com.jalrafen.audiobible.AppStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest
{
    private static final String OLDER = "audiobible.2024-01-02__10-00-00-000.log";
    private static final String NEWER = "audiobible.2024-03-04__09-30-15-123.log";
    private static final String NEWEST_BY_TIME = "audiobible.2024-03-04__21-05-00-000.log";

    private static final String INFO_ENTRY = "2024-03-04 21:05:00.000 INFO  [main] Init\nStarting";
    private static final String ERROR_ENTRY = "2024-03-04 21:05:01.000 ERROR [main] Library\nFailed to read definition\njava.io.IOException: gone";
    private static final String WARN_ENTRY = "2024-03-04 21:05:02.000 WARN  [main] Storage\nLocation not set";

    private void writeLog(File dir, String name, String text) throws Exception
    {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    @Test
    public void showsTheNewestLogFirstWithErrorsAndWarningsColoured() throws Exception
    {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_logs");
        assertTrue(dir.mkdirs());
        writeLog(dir, OLDER, "old entry");
        writeLog(dir, NEWEST_BY_TIME, INFO_ENTRY + "\n\n" + ERROR_ENTRY + "\n\n" + WARN_ENTRY + "\n\n");
        writeLog(dir, NEWER, "middle entry");

        LogViewerActivity activity = AppStart.open(LogViewerActivity.class, null).get();

        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView();
        SpinnerAdapter adapter = spinner.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(NEWEST_BY_TIME, adapter.getItem(0));
        assertEquals(NEWER, adapter.getItem(1));
        assertEquals(OLDER, adapter.getItem(2));
        // The rows show the file's start time.
        TextView row = (TextView) adapter.getView(1, null, spinner);
        assertEquals("03/04/2024 09:30:15", row.getText().toString());

        ViewGroup scroller = activity.findViewById(android.R.id.content);
        TextView log = (TextView) ((ViewGroup) scroller.getChildAt(0)).getChildAt(0);
        Spanned text = (Spanned) log.getText();
        assertEquals(INFO_ENTRY + "\n\n" + ERROR_ENTRY + "\n\n" + WARN_ENTRY, text.toString());

        assertEquals(0, colourSpans(text, INFO_ENTRY).length);
        assertEquals(Color.RED, colourSpans(text, ERROR_ENTRY)[0].getForegroundColor());
        assertEquals(Color.rgb(255, 165, 0), colourSpans(text, WARN_ENTRY)[0].getForegroundColor());
    }

    @Test
    public void choosingAnotherFileShowsIt() throws Exception
    {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_logs");
        assertTrue(dir.mkdirs());
        writeLog(dir, OLDER, "old entry");
        writeLog(dir, NEWER, "middle entry");

        LogViewerActivity activity = AppStart.open(LogViewerActivity.class, null).get();
        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView();
        activity.onItemSelected(spinner, null, 1, 1);

        ViewGroup scroller = activity.findViewById(android.R.id.content);
        TextView log = (TextView) ((ViewGroup) scroller.getChildAt(0)).getChildAt(0);
        assertEquals("old entry", log.getText().toString());
    }

    private static ForegroundColorSpan[] colourSpans(Spanned text, String entry)
    {
        int start = text.toString().indexOf(entry);
        return text.getSpans(start, start + entry.length(), ForegroundColorSpan.class);
    }
}
