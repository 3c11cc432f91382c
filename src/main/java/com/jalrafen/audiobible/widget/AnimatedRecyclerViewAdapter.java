/*
 * Holds the adapter's items and reports each edit to RecyclerView with the narrowest notification,
 * so rows are animated in place instead of all being rebound. Subclasses create and bind view
 * holders and read rows through getItem. getItems returns the list itself, so edits made through
 * it send no notification.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class AnimatedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
	private ArrayList<T> _items;
	private final Context _context;

	public AnimatedRecyclerViewAdapter(Context context)
	{
		_items = new ArrayList<>();
		_context = context;
	}

	public Context getContext()
	{
		return _context;
	}

	public void addItem(T item)
	{
		if(item != null)
		{
			if(_items.add(item))
			{
				// The new item was appended, so its position is the last index.
				notifyItemInserted(_items.size() - 1);
			}
		}
	}

	public void addItems(List<T> items)
	{
		if(items != null && items.size() > 0)
		{
			if(_items.addAll(items))
			{
				int size = items.size();
				// The new items were appended. For example, 3 existing items plus 2 added gives
				// notifyItemRangeInserted(3, 2).
				notifyItemRangeInserted(_items.size() - size, size);
			}
		}
	}

	public void setItems(List<T> items)
	{
		// The list is copied, so later changes to the caller's list do not affect the adapter.
		_items = items != null ? new ArrayList<>(items) : new ArrayList<T>();
		notifyDataSetChanged();
	}

	public void insertItem(T item, int position)
	{
		// A position equal to the size appends the item, and a larger position is ignored.
		if(item != null && position <= _items.size())
		{
			_items.add(position, item);
			notifyItemInserted(position);
			// The cards after it moved down: rebinding them renews the positions they hold.
			notifyItemRangeChanged(position + 1, _items.size() - position - 1);
		}
	}

	public T getItem(int position)
	{
		return _items.get(position);
	}

	@Override
	public int getItemCount()
	{
		return _items.size();
	}

	public List<T> getItems()
	{
		return _items;
	}

	public int indexOf(T item)
	{
		return _items.indexOf(item);
	}

	public void removeItem(int position)
	{
		if(position >= 0 && position < _items.size())
		{
			_items.remove(position);
			notifyItemRemoved(position);
			// The cards after it moved up: rebinding them renews the positions they hold.
			notifyItemRangeChanged(position, _items.size() - position);
		}
	}

	public void removeItem(T item)
	{
		if(item != null)
		{
			int position = _items.indexOf(item);
			// An item not in the list gives -1, which fails the bounds check, so nothing happens.
			removeItem(position);
		}
	}

	public void replaceItem(T originalItem, T replacementItem)
	{
		// Only the first equal item is replaced, and the replacement may be null.
		int index = _items.indexOf(originalItem);

		if(index != -1)
		{
			_items.remove(index);
			_items.add(index, replacementItem);
			notifyItemChanged(index);
		}
	}
}
