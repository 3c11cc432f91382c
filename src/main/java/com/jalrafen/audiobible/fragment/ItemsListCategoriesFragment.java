/*
 * Shows a category feed as a grid of cards. createAdapter chooses a sectioned layout when the
 * first item has subcategories: each top-level category becomes a header followed by its
 * subcategories. Otherwise it builds one flat list of categories. setAdapter installs a
 * GridLayoutManager whose SpanLookup stretches headers across every column. CategoriesAdapter
 * keeps headers as Strings and categories as CategoryItems in one list and derives each row's view
 * type from the element's class; a card tap is reported back to push in the base class.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

public class ItemsListCategoriesFragment extends ItemsListAbsFragment implements Parser.ParserListener {

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {

        // Only the first item decides the layout, and it must be a CategoryItem because of the
        // cast. In the sectioned layout, later items without subcategories add nothing.
        CategoryItem firstItem = items.size() > 0 ? (CategoryItem)items.get(0) : null;
        final CategoriesAdapter adapter = firstItem != null && firstItem.getSubCategories() != null ?
                                          createMultiSectionAdapter(items) :
                                          createSingleSectionAdapter(items);
        
        // The view id and position are ignored, and only the tapped item is passed on to push.
        adapter.setOnItemClickListener((int viewId, int position, CategoryItem item) -> push(item));
        
        return adapter;
    }
    
    @Override
    // Need to override setAdapter to manually set span lookup
    protected void setAdapter(RecyclerView.Adapter adapter) {
        
        // The column count is read from an integer resource each time an adapter is set.
        int maxColumnCount = getActivity().getResources().getInteger(R.integer.items_list_categories_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), maxColumnCount);
        // The cast requires the adapter to be a CategoriesAdapter, which createAdapter always
        // returns.
        SpanLookup spanLookup = new SpanLookup((CategoriesAdapter)adapter, maxColumnCount);
        layoutManager.setSpanSizeLookup(spanLookup);
        
        setLayoutManager(layoutManager);
        super.setAdapter(adapter);
    }

    private CategoriesAdapter createMultiSectionAdapter(ArrayList<FeedItem> items) {

        CategoriesAdapter adapter = new CategoriesAdapter(getActivity());
        for (FeedItem item : items) {

            // TODO: warn if item is not CategoryItem?
            if (item instanceof CategoryItem) {
                CategoryItem categoryItem = (CategoryItem)item;

                ArrayList<CategoryItem> subCategoryItems = categoryItem.getSubCategories();

                // A category whose subcategory list is null adds neither a header nor any cards.
                if (subCategoryItems != null) {

                    adapter.addSectionHeader(categoryItem.getName());
                    adapter.addCategories(subCategoryItems);
                }
            }
        }
        
        return adapter;
    }

    private CategoriesAdapter createSingleSectionAdapter(ArrayList<FeedItem> items) {
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity());
        // Every item is cast to CategoryItem when the list is copied, so any other item type
        // throws ClassCastException.
        Collection<CategoryItem> categoryItems = Collections2.transform(items, item -> (CategoryItem)item);
        adapter.addCategories(new ArrayList<>(categoryItems));

        return adapter;
    }

    /**
     * Overrides the base handler without calling it, so on a parse error _parser keeps its
     * reference.
     */
    @Override
    public void onError(Parser parser, String error) {

    }

    ///////////////////////////////////////////////////////////////////////////

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View contentView;
        public FSImageView imageView;
        public TextView textView;
        public View dividerView;
        
        public CategoryViewHolder(View itemView) {
            super(itemView);
            
            contentView = itemView.findViewById(R.id.items_list_category_card_content_view);
            imageView = itemView.findViewById(R.id.items_list_category_card_image_view);
            textView = itemView.findViewById(R.id.items_list_category_card_text_view);
            
            // The header layout has no card text view, so the header's own text and divider ids
            // are used, and dividerView stays null for card holders.
            if (textView == null) {
                textView = itemView.findViewById(R.id.list_section_header_text_view);
                dividerView = itemView.findViewById(R.id.list_section_header_divider);
            }
        }
    }

    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final CategoriesAdapter _adapter;
        int _maxSpan;

        public SpanLookup(CategoriesAdapter adapter, int maxSpan) {
            super();
            _adapter = adapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {
            // With three columns, a header spans 3 and each card spans 1. With one column,
            // everything spans 1.
            return _maxSpan > 1 && _adapter.getItemViewType(position) == CategoriesAdapter.VIEW_TYPE_HEADER ? _maxSpan : 1;
        }

        public void setMaxSpan(int maxSpan) {
            _maxSpan = maxSpan;
        }
    }

    private static class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

        public final static int VIEW_TYPE_HEADER = 0;
        public final static int VIEW_TYPE_ITEM = 1;
        public final static int VIEW_TYPE_ITEM_LARGE = 2;

        /**
         * Holds String section headers mixed with CategoryItem cards, in display order.
         */
        private final ArrayList<Object> _items;
        private CategoriesAdapter.OnItemClickListener _itemClickListener;
        private final LayoutInflater _inflater;

        private final static int COLORS[] = { 
                0xFF000080,
                0xFF000099,
                0xFF0000B2,
                0xFF0000CC,
                0xFF0000E6,
                0xFF0000FF,
        };
        
        public interface OnItemClickListener {
            void onItemClick(int id, int position, CategoryItem item);
        }

        /**
         * Picks a color by position modulo the table length; for example, position 8 uses index 2.
         */
        private int getColor(int position) {
            return COLORS[position % COLORS.length];
        }
        
        public CategoriesAdapter(Context context) {
            super();

            _items = new ArrayList<>();
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(CategoriesAdapter.OnItemClickListener listener) {
            _itemClickListener = listener;
        }
        
        public void addCategories(ArrayList<CategoryItem> items) {
            _items.addAll(items);
        }

        public void addSectionHeader(String text) {
            _items.add(text);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == VIEW_TYPE_HEADER) {
                v = _inflater.inflate(R.layout.list_section_header, parent, false);
            } else if (viewType == VIEW_TYPE_ITEM) {
                v =  _inflater.inflate(R.layout.card_items_list_category, parent, false);
                ((AspectRatioCardView)v).setAspectRatio(4f / 3f);
            } else {
                v = _inflater.inflate(R.layout.card_items_list_category_large, parent, false);
                ((AspectRatioCardView)v).setAspectRatio(6f / 7f);
            }

            return new CategoryViewHolder(v);
        }
        
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            
            int viewType = getItemViewType(position);
            
            if (viewType == VIEW_TYPE_HEADER) {
                String header = (String)_items.get(position);
                holder.textView.setText(header);
                // The divider is hidden only for a header at the top of the list.
                holder.dividerView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            }
            else {
                CategoryItem item = (CategoryItem) _items.get(position);                
                holder.textView.setText(item.getName());
                holder.itemView.setTag(item);

                // Holders are recycled, so the previous image is cleared before a new one loads.
                holder.imageView.setImageDrawable(null);
                if (!TextUtils.isEmpty(item.getImageURL())) {
                    holder.imageView.setImageURI(Uri.parse(item.getImageURL()), null);
                    
                    // Small cards with an image hide their title, while large cards keep it
                    // visible.
                    if (viewType == VIEW_TYPE_ITEM) {
                        holder.textView.setVisibility(View.GONE);                        
                    }
                }
                else {
                    holder.textView.setVisibility(View.VISIBLE);
                }

                if (item.getEnabled()) {
                    holder.itemView.setAlpha(1.0f);
                    holder.itemView.setOnClickListener(this);
                }
                else {
                    // Disabled categories are drawn at 25% opacity and get no click listener.
                    float disableAlpha = 0.25f;
                    holder.itemView.setAlpha(disableAlpha);
                    holder.itemView.setOnClickListener(null);
                }
            }
        }
        
        @Override
        public int getItemCount() {
            return _items.size();
        }
        
        @Override
        public int getItemViewType(int position) {
            
            if (_items.get(position) instanceof CategoryItem) {
                CategoryItem item = (CategoryItem) _items.get(position);
                // Categories flagged to always show their title use the large card layout; all
                // other categories use the small one.
                return item.getAlwaysShowTitle() ? VIEW_TYPE_ITEM_LARGE : VIEW_TYPE_ITEM;
            }

            return VIEW_TYPE_HEADER;
        }
        
        @Override
        public void onClick(View v) {
            // The tag holds the CategoryItem set during onBindViewHolder.
            CategoryItem item = (CategoryItem) v.getTag();
            notifyClick(v.getId(), item);
        }

        private void notifyClick(int viewId, CategoryItem item) {
            if (_itemClickListener != null) {
                // The position comes from indexOf, so it is the first equal element, or -1 if the
                // item is absent.
                _itemClickListener.onItemClick(viewId, _items.indexOf(item), item);
            }
        }
    }
}
