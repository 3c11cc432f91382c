package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.FastPickerFragment;

/**
 * Picks a Bible position level by level: books, then chapters, then verses. It starts at the
 * level given in the intent ("level", "positionStart", "positionEnd"); each pick shows the next
 * level, back returns to the previous one. A pick at the verse level, the done action, or a book
 * introduction ends the activity with "positionStart", "positionEnd" (a verse range, or absent)
 * and "bookIntroduction".
 */
public class FastPickerActivity extends BaseActivity
{
    public static final String ACTION_JUMP_POSITION = "actionJumpPosition";
    public static final String BOOK_INTRODUCTION = "bookIntroduction";

    private static final int[] TITLES = {
            R.string.fast_picker_books, R.string.fast_picker_chapters, R.string.fast_picker_verses
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fast_picker);
        setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int level = Math.max(FastPickerFragment.LEVEL_BOOKS, Math.min(intent.getIntExtra(FastPickerFragment.LEVEL, FastPickerFragment.LEVEL_BOOKS), FastPickerFragment.LEVEL_VERSES));
            BiblePosition start = intent.getParcelableExtra(FastPickerFragment.POSITION_START);
            BiblePosition end = intent.getParcelableExtra(FastPickerFragment.POSITION_END);
            boolean allowChapterRange = intent.getBooleanExtra(FastPickerFragment.ALLOW_CHAPTER_RANGE_SELECTION, false);

            showLevel(level, start, end, allowChapterRange, false);
        }
        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.fast_picker_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_fast_picker_done) {
            FastPickerFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.performSelect();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A pick made at the given level. A verse-level pick is the answer; any other level moves on
     * to the next one with the picked position.
     */
    public void push(BiblePosition start, BiblePosition end, int level, boolean allowChapterRangeSelection)
    {
        if (level >= FastPickerFragment.LEVEL_VERSES) {
            finishWithResult(start, end, false);
        }
        else {
            showLevel(level + 1, start, end, allowChapterRangeSelection, true);
        }
    }

    /** The book's introduction was picked: the answer is the book's start, with its introduction. */
    public void push(Book book, BookIntro bookIntro)
    {
        BiblePosition start = Library.manager().getCurrentBible().getPosition(book).copy();
        start.chapter = 0;
        start.verse = 0;
        finishWithResult(start, null, true);
    }

    private void showLevel(int level, BiblePosition start, BiblePosition end, boolean allowChapterRange, boolean addToBackStack)
    {
        Bundle args = new Bundle();
        args.putInt(FastPickerFragment.LEVEL, level);
        args.putParcelable(FastPickerFragment.POSITION_START, start);
        args.putParcelable(FastPickerFragment.POSITION_END, end);
        args.putBoolean(FastPickerFragment.ALLOW_CHAPTER_RANGE_SELECTION, allowChapterRange);

        FastPickerFragment fragment = new FastPickerFragment();
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fast_picker_container, fragment, Integer.toString(level));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        setTitle(TITLES[level]);
    }

    private void finishWithResult(BiblePosition start, BiblePosition end, boolean bookIntroduction)
    {
        Intent data = new Intent(ACTION_JUMP_POSITION);
        data.putExtra(FastPickerFragment.POSITION_START, start);
        if (end != null) {
            data.putExtra(FastPickerFragment.POSITION_END, end);
        }
        data.putExtra(BOOK_INTRODUCTION, bookIntroduction);
        setResult(RESULT_OK, data);
        finish();
    }

    private FastPickerFragment getCurrentFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fast_picker_container);
        return fragment instanceof FastPickerFragment ? (FastPickerFragment) fragment : null;
    }

    private void updateTitle()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fast_picker_container);
        if (fragment != null && fragment.getTag() != null) {
            setTitle(TITLES[Integer.parseInt(fragment.getTag())]);
        }
    }
}
