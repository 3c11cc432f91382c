/*
 * Shows the current Bible's books, chapters or verses as a grid or list of cells, one level per
 * fragment instance, for a FastPickerActivity to step through. onCreate reads the level, start and
 * end positions and the chapter-range flag from the arguments. onViewCreated builds the rows, the
 * adapter and the layout manager, and shows a range switch where ranges are possible. A cell click
 * goes from the adapter's cell listener through _itemClickListener to select, which turns the cell
 * index into updated positions and pushes them to the activity. performSelect confirms the current
 * selection the same way and asks for the verse level.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FastPickerFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * Keys read from the arguments bundle in onCreate.
     */
    public static final String LEVEL = "level";
    public static final String POSITION_START = "positionStart";
    public static final String POSITION_END = "positionEnd";
    public static final String ALLOW_CHAPTER_RANGE_SELECTION = "allowChapterRangeSelection";

    /**
     * LEVEL_VERSES is also the push level that select uses when allowDrillUp is true.
     */
    public static final int LEVEL_BOOKS = 0;
    public static final int LEVEL_CHAPTERS = 1;
    public static final int LEVEL_VERSES = 2;

    /**
     * These values double as tab indices: onViewCreated selects the tab at _gridMode, and
     * onTabSelected stores tab.getPosition() under "fastPickerDisplayMode".
     */
    private static final int GRID_MODE_GRID = 0;
    private static final int GRID_MODE_LIST = 1;

    private RecyclerView _grid;
    private FastPickerGridAdapter _adapter;

    private int _level;
    private int _gridMode;
    private boolean _allowChapterRangeSelection;

    /**
     * A field of -1 means that part is not chosen yet, and a null end position means no range.
     */
    private BiblePosition _startPosition;
    private BiblePosition _endPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The level defaults to books when the arguments omit it.
            _level = args.getInt(LEVEL, LEVEL_BOOKS);
            _startPosition = args.getParcelable(POSITION_START);
            _endPosition = args.getParcelable(POSITION_END);
            _allowChapterRangeSelection = args.getBoolean(ALLOW_CHAPTER_RANGE_SELECTION);

            // Without a start position every field is -1, so populateGrid computes a selection of
            // -1 and nothing is highlighted.
            if (_startPosition == null) {
                _startPosition = new BiblePosition(-1, -1, -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fast_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabLayout tabs = view.findViewById(R.id.tabs);
        // Only the book level offers the grid/list tabs, so other levels keep _gridMode at 0 and
        // always use the grid.
        if (_level != LEVEL_BOOKS) {
            tabs.setVisibility(View.GONE);
        } else {
            _gridMode = UserSettings.getInt("fastPickerDisplayMode", GRID_MODE_GRID);
            // The tab is selected before the listener is added, so restoring the saved mode does
            // not write the setting back or lay the grid out twice.
            tabs.selectTab(tabs.getTabAt(_gridMode));
            tabs.addOnTabSelectedListener(this);
        }

        _grid = view.findViewById(R.id.fast_picker_grid);
        // populateGrid must run first, because updateGridLayout hands _adapter to the span lookup
        // and reads the adapter back from the grid.
        populateGrid();
        updateGridLayout();

        if (_level == LEVEL_VERSES || (_level == LEVEL_CHAPTERS && _allowChapterRangeSelection)) {
            View rangeSelectContainer = view.findViewById(R.id.fast_picker_range_switch_container);
            if (rangeSelectContainer != null) {
                rangeSelectContainer.setVisibility(View.VISIBLE);

                SwitchCompat rangeSelectSwitch = rangeSelectContainer.findViewById(R.id.fast_picker_range_switch);
                if (rangeSelectSwitch != null) {
                    // Matches the adapter, which starts in range mode only for a verse range passed in.
                    rangeSelectSwitch.setChecked(_adapter != null && _adapter.getAllowMultiSelect());
                    // Toggling clears the highlight, so an earlier single pick is not taken as one
                    // end of a new range.
                    rangeSelectSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                        if (_adapter != null) {
                            _adapter.setAllowMultiSelect(b);
                            _adapter.setSelected(-1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 0 is grid mode and 1 is list mode.
        _gridMode = tab.getPosition();
        UserSettings.setInt("fastPickerDisplayMode", _gridMode);
        updateGridLayout();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Every branch passes allowDrillUp as true, so select pushes LEVEL_VERSES. At book level,
     * chapter and verse then start at 0 instead of -1.
     */
    public void performSelect() {
        // Confirm the current selection and jump straight to the verse level
        if (_level == LEVEL_BOOKS) {
            select(_startPosition.book, true);
        } else if (_level == LEVEL_CHAPTERS && !_adapter.getAllowMultiSelect()) {
            // select takes a cell index, and an intro cell sits before the chapters.
            boolean hasIntro = Library.manager().getCurrentBible().getBook(_startPosition).hasIntro();
            // Example: in a book with an intro, chapter 2 is cell 3, and select subtracts the 1
            // again before storing the chapter.
            select(_startPosition.chapter + (hasIntro && _startPosition.chapter >= 0 ? 1 : 0), true);
        } else if (_level == LEVEL_VERSES || (_level == LEVEL_CHAPTERS && _adapter.getAllowMultiSelect())) {
            if (_adapter != null) {
                // The range comes from the adapter's inclusive first and last selected indices.
                select(_adapter.getFirstSelected(), _adapter.getLastSelected(), true);
            }
        }
    }

    private void updateGridLayout() {
        // Grid mode shows short book names and list mode shows full names. A new layout manager is
        // built on each call.
        if (_gridMode == GRID_MODE_GRID) {
            int spanCount;
            if (DeviceUtils.isTv()) {
                // TV devices use a fixed 13 columns, and other devices take the count from
                // resources.
                spanCount = 13;
            } else {
                spanCount = getResources().getInteger(R.integer.fast_picker_column_count);
            }

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            // The lookup makes header rows span the whole row.
            layoutManager.setSpanSizeLookup(new FastPickerSpanSizeLookup(_adapter, spanCount));

            FastPickerGridAdapter adapter = (FastPickerGridAdapter) _grid.getAdapter();
            if (adapter != null) {
                adapter.setUseFullName(false);
            }

            _grid.setLayoutManager(layoutManager);
        } else {
            FastPickerGridAdapter adapter = (FastPickerGridAdapter) _grid.getAdapter();
            if (adapter != null) {
                adapter.setUseFullName(true);
            }
            _grid.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        }
    }

    private void populateGrid() {
        Library library = Managers.get(Library.class);
        Bible bible = library.getCurrentBible();
        // With no current Bible, _adapter stays null and the grid stays empty.
        if (bible != null) {
            // Rows mix header strings and data objects. The adapter leaves the strings out of
            // selection indexing, so selection indices count only selectable cells.
            List<Object> items = new ArrayList<>();
            int startSelected = -1;
            int endSelected = -1;
            if (_level == LEVEL_BOOKS) {
                if (bible.getOldTestament() != null) {
                    items.add(bible.getOldTestament().getName());
                    items.addAll(bible.getOldTestament().getBooks());
                }

                if (bible.getNewTestament() != null) {
                    items.add(bible.getNewTestament().getName());
                    items.addAll(bible.getNewTestament().getBooks());
                }

                // Headers are not counted, so the book number is used directly as the index into
                // the combined book list.
                startSelected = _startPosition.book;
                endSelected = startSelected;
            } else if (_level == LEVEL_CHAPTERS) {
                Book book = bible.getBook(_startPosition);

                items.add(getString(R.string.fast_picker_chapters));

                if (book.hasIntro()) {
                    items.add(book.getBookIntro());
                }

                items.addAll(book.getChapters());

                // The intro cell, when present, comes before chapter 0 among the selectable rows.
                startSelected = _startPosition.chapter + (book.hasIntro() && _startPosition.chapter >= 0 ? 1 : 0);
                endSelected = startSelected;
            } else if (_level == LEVEL_VERSES) {
                Chapter chapter = bible.getChapter(_startPosition);

                items.add(getString(R.string.fast_picker_verses));

                // Each placeholder Verse gets empty text. The adapter labels a verse cell by its
                // index plus 1, so the text is never shown.
                for (int verse = 0; verse < chapter.getVerseCount(); verse++) {
                    items.add(new Verse(chapter, ""));
                }

                startSelected = _startPosition.verse;
                // Without an end position the selection is the single start verse.
                endSelected = (_endPosition != null ? _endPosition.verse : startSelected);
            }

            _adapter = new FastPickerGridAdapter(getActivity(), items, _itemClickListener);
            // This must come before setAllowMultiSelect, because switching multi-select off
            // collapses the range to its start. At chapter level only the start survives.
            _adapter.setSelected(startSelected, endSelected);
            // Range mode starts on only for a verse range with distinct ends. Chapter level always
            // starts in single mode, even when chapter ranges are allowed.
            _adapter.setAllowMultiSelect(_level == LEVEL_VERSES && _endPosition != null && !_endPosition.equals(_startPosition));
            _grid.setAdapter(_adapter);
        }
    }

    /**
     * These overloads fill in an end of -1, meaning no range, and allowDrillUp false, meaning a
     * plain click.
     */
    private void select(int selectedItem) {
        select(selectedItem, false);
    }

    private void select(int selectedItem, boolean allowDrillUp) {
        select(selectedItem, -1, allowDrillUp);
    }

    private void select(int startSelectedItem, int endSelectedItem) {
        select(startSelectedItem, endSelectedItem, false);
    }

    private void select(int start, int end, boolean allowDrillUp) {
        // Nothing happens unless the host is a FastPickerActivity.
        if (getActivity() instanceof FastPickerActivity) {
            BiblePosition startPosition = _startPosition.copy();
            Book currentBook = Library.manager().getCurrentBible().getBook(startPosition);

            if (_level == LEVEL_CHAPTERS && currentBook.hasIntro()) {
                // Cell 0 is the intro, which opens the intro itself instead of pushing a position.
                if (start == 0) {
                    ((FastPickerActivity) getActivity()).push(currentBook, currentBook.getBookIntro());
                    return;
                } else {
                    // the intro occupies the first cell, so shift back to chapter indices
                    start--;
                    if (end != -1) {
                        end--;
                    }
                }
            }

            // The end position starts from the start position when no end was passed.
            BiblePosition endPosition = (_endPosition != null ? _endPosition : _startPosition).copy();

            // A plain click pushes this fragment's own level, and a confirm jumps to the verse
            // level.
            int pushLevel = (allowDrillUp ? LEVEL_VERSES : _level);

            // The book is replaced when no chapter is chosen yet or a different book is clicked.
            // Example: in book 3, chapter 5, clicking book 3 again keeps chapter 5 and the end
            // position. On a plain click, Math.max turns -1 into 0, and chapter and verse become
            // -1 so they are still to be chosen.
            if (_level == LEVEL_BOOKS && (startPosition.chapter == -1 || start != startPosition.book)) {
                // changing book, everything gets reset
                startPosition.book = (allowDrillUp ? start : Math.max(start, 0));
                startPosition.chapter = (allowDrillUp ? 0 : -1);
                startPosition.verse = (allowDrillUp ? 0 : -1);
                endPosition = null; // end position no longer applies
            } else if (_level == LEVEL_CHAPTERS && !_adapter.getAllowMultiSelect() && (startPosition.chapter == -1 || start != startPosition.chapter)) {
                // changing chapter, everything gets reset
                startPosition.chapter = (allowDrillUp ? start : Math.max(start, 0));
                startPosition.verse = (allowDrillUp ? 0 : -1);
                endPosition = null; // end position no longer applies
            } else if (_level == LEVEL_CHAPTERS && _adapter.getAllowMultiSelect()) {
                startPosition.chapter = start;
                startPosition.verse = -1;

                endPosition.chapter = end;
                endPosition.verse = -1;
            } else if (_level == LEVEL_VERSES) {
                startPosition.verse = (allowDrillUp ? start : Math.max(start, 0));
                if (end != -1) {
                    endPosition.verse = Math.max(end, 0);
                } else {
                    endPosition = null;
                }
            }

            ((FastPickerActivity) getActivity()).push(startPosition, endPosition, pushLevel, _allowChapterRangeSelection);
        }
    }

    /**
     * The adapter calls this only in single-select mode, with the index among selectable cells,
     * not the row position.
     */
    private final FastPickerGridAdapter.OnFastPickerItemClickListener _itemClickListener = (adapter, item) -> {
        adapter.setSelected(item);
        adapter.notifyDataSetChanged();

        select(item);
    };

    /**
     * Header cells use only textView. Item cells also set the background colour.
     */
    private static class FastPickerItemViewHolder extends RecyclerView.ViewHolder {

        public final View backgroundView;
        public final TextView textView;

        public FastPickerItemViewHolder(View itemView) {
            super(itemView);

            this.backgroundView = itemView.findViewById(R.id.fast_picker_cell_background);
            this.textView = itemView.findViewById(R.id.fast_picker_cell_contents);
        }

    }

    /**
     * A header takes _maxSpan columns, so each header starts a new full-width row.
     */
    private static class FastPickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final FastPickerGridAdapter _adapter;
        private final int _maxSpan;

        public FastPickerSpanSizeLookup(FastPickerGridAdapter gridAdapter, int maxSpan) {
            _adapter = gridAdapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {
            // A position index here counts header rows, unlike selection indices.
            return _adapter.getItemViewType(position) == FastPickerGridAdapter.CELL_TYPE_HEADER ? _maxSpan : 1;
        }

    }

    private static class FastPickerGridAdapter extends RecyclerView.Adapter<FastPickerItemViewHolder> {

        public interface OnFastPickerItemClickListener {
            public void onFastPickerItemClick(FastPickerGridAdapter adapter, int item);
        }

        public static final int CELL_TYPE_HEADER = 0;
        public static final int CELL_TYPE_ITEM = 1;

        private final Context _context;
        /**
         * _allObjects holds every row in display order. _items holds the non-header rows, and its
         * indices are what selection and clicks use. Example: at book level, the first New
         * Testament book's index equals the number of Old Testament books.
         */
        private final ArrayList<?> _allObjects;

        private final ArrayList<Object> _items;
        private final OnFastPickerItemClickListener _listener;

        /**
         * The selection range is inclusive, and -1 means nothing is selected.
         */
        private int _selectedStart;
        private int _selectedEnd;
        private boolean _useFullName;
        private boolean _allowMultiSelect;

        public FastPickerGridAdapter(Context context, List<?> items, OnFastPickerItemClickListener listener) {
            _context = context;
            _allObjects = new ArrayList<>(items);

            _items = new ArrayList<>();
            for (Object object : _allObjects) {
                if (!(object instanceof String)) {
                    _items.add(object);
                }
            }

            _listener = listener;
            // A new adapter starts with nothing selected until populateGrid sets the range.
            setSelected(-1);
        }

        public void setUseFullName(boolean useFullName) {
            _useFullName = useFullName;
        }

        public void setSelected(int selectedItem) {
            setSelected(selectedItem, selectedItem);
        }

        public void setSelected(int startSelectedItem, int endSelectedItem) {
            _selectedStart = startSelectedItem;
            _selectedEnd = endSelectedItem;
            notifyDataSetChanged();
        }

        public int getFirstSelected() {
            return _selectedStart;
        }

        public int getLastSelected() {
            return _selectedEnd;
        }

        public void setAllowMultiSelect(boolean allowMultiSelect) {
            _allowMultiSelect = allowMultiSelect;
            // Turning multi-select off collapses any range to its first index.
            if (!allowMultiSelect) {
                setSelected(_selectedStart);
            }
        }

        public boolean getAllowMultiSelect() {
            return _allowMultiSelect;
        }

        @Override
        public int getItemCount() {
            return _allObjects.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Plain strings are headers, and everything else is a selectable item.
            return (_allObjects.get(position) instanceof String ? CELL_TYPE_HEADER : CELL_TYPE_ITEM);
        }

        @Override
        public FastPickerItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View cell = createCell(viewGroup, itemType);
            return new FastPickerItemViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(FastPickerItemViewHolder gridItemViewHolder, int i) {
            int itemType = getItemViewType(i);
            boolean scrollIntoView = false;

            // Holders are recycled, so the selected state is cleared before each bind.
            gridItemViewHolder.itemView.setSelected(false);

            if (itemType == CELL_TYPE_HEADER) {
                gridItemViewHolder.textView.setText((String) _allObjects.get(i));
                gridItemViewHolder.textView.setContentDescription((String) _allObjects.get(i));
            } else {
                Object item = _allObjects.get(i);
                // indexOf maps the row back to its selectable index, which drives both the verse
                // label and the highlight.
                int itemIndex = _items.indexOf(item);
                gridItemViewHolder.itemView.setTag(item);

                if (item instanceof Book) {
                    Book book = (Book) item;
                    gridItemViewHolder.textView.setText(_useFullName ? book.getName() : book.getShortName());
                    gridItemViewHolder.textView.setContentDescription(book.getName());
                    gridItemViewHolder.backgroundView.setBackgroundColor(book.getColor());
                } else if (item instanceof BookIntro) {
                    BookIntro bookIntro = (BookIntro) item;
                    gridItemViewHolder.textView.setText(R.string.introduction);
                    gridItemViewHolder.backgroundView.setBackgroundColor(bookIntro.getBook().getColor());
                    gridItemViewHolder.textView.setContentDescription(_context.getString(R.string.introduction));
                } else {
                    // Chapter and verse cells use the default background, unlike the coloured book
                    // and intro cells.
                    gridItemViewHolder.backgroundView.setBackgroundResource(R.color.default_background_color);

                    if (item instanceof Chapter) {
                        Chapter chapter = (Chapter) item;
                        gridItemViewHolder.textView.setText(Integer.toString(chapter.getChapterNumber()));
                        gridItemViewHolder.textView.setContentDescription(String.format(_context.getString(R.string.chapter_number_format_string), Integer.toString(chapter.getChapterNumber())));
                    } else {
                        gridItemViewHolder.textView.setText(Integer.toString(itemIndex + 1));
                        gridItemViewHolder.textView.setContentDescription(String.format(_context.getString(R.string.verse_number_format_string), Integer.toString(itemIndex + 1)));
                    }
                }

                // Every index inside the range is highlighted, but only the first one requests
                // focus.
                if (itemIndex >= _selectedStart && itemIndex <= _selectedEnd) {
                    gridItemViewHolder.itemView.setSelected(true);
                    scrollIntoView = (itemIndex == _selectedStart);
                } else {
                    // On a TV with nothing selected, focus the first item
                    scrollIntoView = (itemIndex == 0 && _selectedStart < 0 && DeviceUtils.isTv());
                }

                if (scrollIntoView) {
                    // Posting delays the focus request until the cell is attached and laid out.
                    gridItemViewHolder.itemView.post(gridItemViewHolder.itemView::requestFocus);
                }
            }
        }

        private View createCell(ViewGroup viewGroup, int itemType) {
            View cell;
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (itemType == CELL_TYPE_HEADER) {
                cell = inflater.inflate(R.layout.fast_picker_header, viewGroup, false);
            } else {
                cell = inflater.inflate(R.layout.fast_picker_cell, viewGroup, false);
                cell.setOnClickListener(view -> {
                    // The tag set in onBindViewHolder turns the clicked cell back into a
                    // selectable index.
                    int index = _items.indexOf(view.getTag());

                    // In single mode the click goes to the listener, which pushes at once. In
                    // multi mode the range only builds up here until performSelect confirms it.
                    if (!_allowMultiSelect) {
                        notifyClick(index);
                    } else {
                        // Example: with 4 selected alone, clicking 2 gives 2..4. Any click on an
                        // existing range starts a fresh single pick.
                        if (_selectedStart != -1 && _selectedEnd != -1 && _selectedStart == _selectedEnd) {
                            // We already have a single item selected, this will combine them into a range
                            // ordered by position
                            if (_selectedStart < index) {
                                setSelected(_selectedStart, index);
                            } else {
                                setSelected(index, _selectedStart);
                            }
                        } else {
                            // Otherwise start a new single-item selection
                            setSelected(index);
                        }
                    }
                });
            }

            return cell;
        }

        private void notifyClick(int index) {
            if (_listener != null) {
                _listener.onFastPickerItemClick(this, index);
            }
        }

    }

}
