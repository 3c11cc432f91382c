/*
 * Serves as the base for card-list screens that load one feed. onCreate reads the feed URL, feed
 * type and readability flag from the arguments. onViewCreated either rebuilds the adapter from
 * items kept from an earlier parse or starts a parser from ParserFactory, which reports back
 * through onCompletion or onError. Subclasses turn the items into an adapter in createAdapter and
 * call push when a row is chosen. push routes by item class to a web page, the media player, the
 * store, a schedule, or a nested list in ItemsListActivity.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.activity.ItemsListActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.ScheduleActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;

import java.util.ArrayList;

public abstract class ItemsListAbsFragment extends CardListFragment implements Parser.ParserListener {

    public static final String ARGS_FEED = "feed";
    public static final String ARGS_FEED_TYPE = "feedType";
    public static final String ARGS_USE_READABILITY = "readability";

    private Parser _parser;
    private String _feed;
    private FeedType _feedType;
    /**
     * Kept on the fragment instance rather than the view, so a recreated view rebuilds its adapter
     * from these items without parsing again.
     */
    private ArrayList<FeedItem> _items;
    private boolean _readability;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();        
        if (args != null) {
            _feed = args.getString(ARGS_FEED);            
            _feedType = (FeedType) args.getSerializable(ARGS_FEED_TYPE);
            _readability = args.getBoolean(ARGS_USE_READABILITY);
        }
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (_items != null) {
            setAdapter(createAdapter(_items));
        }
        // A parse starts only when there are no items yet and the feed has a known type, and any
        // parser still running is cancelled first.
        if (_items == null && _feed != null && _feedType != null && _feedType != FeedType.UNKNOWN) {

            if (_parser != null) {
                _parser.cancel();
            }
            
            _parser = ParserFactory.create(_feedType);

            _parser.parse(_feed, this);
        }                
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // _parser is not cleared here, so if items are still missing, the next onViewCreated
        // cancels it again before creating a new one.
        if (_parser != null) {
            _parser.cancel();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////// ParserListener ///////
    
    @Override
    public void onCompletion(final Parser parser, final ArrayList<FeedItem> items, boolean cached) {
        
        // Items are stored even when the activity is gone, so a later view can show them.
        _parser = null;        
        _items = items;
        
        // No adapter is set while the activity is detached or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        setAdapter(createAdapter(items));
    }

    @Override
    public void onError(Parser parser, String error) {
        // Items stay null after an error, so the next onViewCreated tries the parse again.
        _parser = null;
        
    }
    
    protected abstract RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items);

    /**
     * This is called when the user selects a row in the list.  Subclasses must call this to 
     * handle the proper view transitions based on the provided item.
     * @param item The FeedItem that the user selected.
     */
    protected void push(FeedItem item) {
        
        if (item instanceof NewsItem) {
            Intent intent = new Intent(getActivity(), WebActivity.class);                            
            intent.putExtra("title", item.getName());
            intent.putExtra("url", item.getURL());
            intent.putExtra("useReadability", _readability);                            
            startActivity(intent);

            // News taps are recorded under category "media", action "news", labelled with the item
            // name.
            AnalyticsTracker.Tracker().sendEventWithCategory("media", "news", item.getName(), 0L);
        }                    
        else if (item instanceof MediaItem) {
            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);                            
            intent.putExtra("mediaItem", item);
            intent.putExtra("startTimeKey", item.getName());
            startActivity(intent);

            AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", item.getName(), 0L);
        }        
        else if (item instanceof CategoryItem) {

            CategoryItem categoryItem = (CategoryItem)item;
            // A category with its own sub-item type opens the store for STORE and otherwise a
            // nested list of that type. Without one, the type comes from the current feed's
            // category item type, and schedule types open ScheduleActivity instead.
            if (categoryItem.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                if (categoryItem.getSubCategoryItemsType() == FeedType.STORE) {
                    Intent intent = new Intent(getActivity(), ResourceStoreActivity.class);
                    startActivity(intent);
                }
                else {
                    // The cast requires the host activity to be an ItemsListActivity.
                    ItemsListActivity itemsListActivity = (ItemsListActivity) requireActivity();
                    itemsListActivity.push(item.getURL(), item.getName(), categoryItem.getSubCategoryItemsType(), _readability);
                }
            }
            else {
                FeedType categoryItemType = _feedType.getCategoryItemType();
                if (categoryItemType.isScheduleType()) {
                    Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                    intent.putExtra("scheduleFeed", item.getURL());
                    intent.putExtra("scheduleFeedName", item.getName());
                    startActivity(intent);
                }
                else {
                    ItemsListActivity itemsListActivity = (ItemsListActivity) requireActivity();
                    itemsListActivity.push(item.getURL(), item.getName(), categoryItemType, _readability);
                }
            }
        }
    }
}
