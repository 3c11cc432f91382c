/*
 * Runs a full-text query against a SQLite index file on a background AsyncTask and streams each
 * matching verse back to a listener on the main thread. search cancels any running task, packs its
 * arguments into a SearchParam and starts a new SearchTask. The listener then gets
 * onSearchStarted, one onSearchResult per row, and onSearchFinished with true if the task was
 * cancelled. The listener is captured when search is called, so setOnSearchResultListener must be
 * called first to affect that search.
 */
package com.jalrafen.audiobible.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher
{
    // Public Types

    public static class SearchResult
    {
        public BiblePosition position;
        /**
         * Excerpt of the matching text produced by snippet(), with matched terms wrapped in HTML
         * bold and font tags.
         */
        public String text;
    }

    public interface OnSearchResultListener
    {
        void onSearchStarted();
        void onSearchResult(SearchResult result);
        void onSearchFinished(boolean cancelled);
    }

    // Private Types

    private static class SearchParam
    {
        /**
         * Path to the SQLite full-text index. A null path or a missing file gives no results, but
         * the finish callback still fires.
         */
        public String index;
        public String query;
        /**
         * Together with maxBook, an inclusive range of book numbers applied with SQL BETWEEN.
         */
        public int minBook;
        public int maxBook;
        public OnSearchResultListener listener;
    }

    private static class SearchTask extends AsyncTask<SearchParam, SearchResult, Void>
    {
        /**
         * The MATCH query is bound as an argument, while the two book bounds are ints formatted in
         * with %d.
         */
        private static final String SQL = "SELECT book, chapter, verse, snippet(contents, '<b><font color=\"#6496e8\">', '</font></b>') FROM contents WHERE text MATCH ? AND book BETWEEN %d AND %d";

        // Private Instance Data

        private final Logger _logger = LoggerFactory.getLogger(SearchTask.class);
        /**
         * Set on the main thread before execute and read by the callbacks, which also run on the
         * main thread.
         */
        private OnSearchResultListener _listener;

        // Constructors

        SearchTask() {}

        // Protected Methods

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        @Override
        protected Void doInBackground(SearchParam... params)
        {
            if (params.length == 1)
            {
                SearchParam param = params[0];
                _listener = param.listener;
                if (param.index != null)
                {
                    if (FileUtils.exists(param.index))
                    {
                        // try-with-resources closes the database. NO_LOCALIZED_COLLATORS opens it
                        // without needing the android_metadata locale table.
                        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(param.index, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS))
                        {
                            // Locale.US keeps the book numbers as plain ASCII digits whatever the
                            // device locale.
                            String sqlString = String.format(Locale.US, SQL, param.minBook, param.maxBook);
                            Cursor cursor = db.rawQuery(sqlString, new String[] { param.query });
                            try
                            {
                            _logger.info(cursor.getCount() + " matches for '" + param.query + "'.");
                            // isCancelled is checked before each row, so a cancel stops the loop
                            // between rows. Each row is sent on its own through publishProgress.
                            while (!isCancelled() && cursor.moveToNext())
                            {
                                int book = cursor.getInt(0);
                                int chapter = cursor.getInt(1);
                                int verse = cursor.getInt(2);
                                String text = cursor.getString(3);
                                SearchResult result = new SearchResult();
                                result.position = new BiblePosition(book, chapter, verse);
                                result.text = text;
                                publishProgress(result);
                            }
                            }
                            finally
                            {
                                cursor.close();
                            }
                        }
                        catch (SQLiteException e)
                        {
                            // A query error, such as bad MATCH syntax, is only logged. The task
                            // still ends normally and reports onSearchFinished(false).
                            _logger.error("", e);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(SearchResult... result)
        {
            // Drops results that were queued before cancel but run on the main thread after it.
            if (!isCancelled() && _listener != null && result.length == 1)
            {
                _listener.onSearchResult(result[0]);
            }
        }

        @Override
        protected void onPostExecute(Void ignored)
        {
            if (_listener != null)
            {
                // AsyncTask calls this only when the task was not cancelled; a cancelled task goes
                // to onCancelled instead. So the listener gets exactly one finish callback.
                _listener.onSearchFinished(false);
            }
        }

        @Override
        protected void onCancelled(Void ignored)
        {
            if (_listener != null)
            {
                _listener.onSearchFinished(true);
            }
        }
    }

    // Private Instance Data

    private SearchTask _searchTask;
    /**
     * Copied into each new search, so changing it does not affect a search that is already
     * running.
     */
    private OnSearchResultListener _listener;

    // Public Methods

    public void setOnSearchResultListener(OnSearchResultListener listener)
    {
        _listener = listener;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void search(String index, String query, int minBookNo, int maxBookNo)
    {
        // Cancels the previous task so its late results cannot mix with the new search; that task
        // still reports onSearchFinished(true).
        stop();
        SearchParam param = new SearchParam();
        param.index = index;
        param.query = query;
        param.minBook = minBookNo;
        param.maxBook = maxBookNo;
        param.listener = _listener;
        _searchTask = new SearchTask();
        // Set here as well as in doInBackground, so the callbacks have the listener even if the
        // task is cancelled before the background step runs.
        _searchTask._listener = param.listener;
        _searchTask.execute(param);
        // AsyncTask posts its callbacks to the main thread. When search is called on that thread,
        // onSearchStarted therefore runs before any result or finish callback.
        if (_listener != null)
        {
            _listener.onSearchStarted();
        }
    }

    public void stop()
    {
        if (_searchTask != null)
        {
            // cancel(true) also interrupts the background thread; the loop exits at its next
            // isCancelled check.
            _searchTask.cancel(true);
        }
    }
}
