/*
 * Tests AnimatedRecyclerViewAdapter through a minimal String adapter: one test records the exact
 * notifications each list change sends, the other lays out a real RecyclerView to show the items
 * are bound. Recorder logs each observer callback as text, so one equality check covers both the
 * kinds and the ranges.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimatedRecyclerViewAdapterTest
{
	/** Records each notification the adapter sends, as RecyclerView would receive it. */
	private static class Recorder extends RecyclerView.AdapterDataObserver
	{
		final List<String> events = new ArrayList<>();

		@Override public void onChanged() { events.add("changed"); }
		@Override public void onItemRangeInserted(int start, int count) { events.add("inserted " + start + "+" + count); }
		@Override public void onItemRangeRemoved(int start, int count) { events.add("removed " + start + "+" + count); }
		/**
		 * The payload is ignored, so a range change logs the same text with or without one.
		 */
		@Override public void onItemRangeChanged(int start, int count, Object payload) { events.add("changed " + start + "+" + count); }
	}

	private static class Adapter extends AnimatedRecyclerViewAdapter<String, RecyclerView.ViewHolder>
	{
		Adapter() { super(RuntimeEnvironment.getApplication()); }

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			((TextView) holder.itemView).setText(getItem(position));
		}
	}

	@Test
	public void eachChangeSendsItsOwnNotification()
	{
		Adapter adapter = new Adapter();
		Recorder recorder = new Recorder();
		adapter.registerAdapterDataObserver(recorder);

		adapter.setItems(Arrays.asList("a", "b", "c"));
		adapter.addItems(Arrays.asList("d", "e"));
		adapter.insertItem("x", 1);
		// An insert past the end and a removal of an absent item send nothing and leave the list
		// unchanged, as the final list shows.
		adapter.insertItem("beyond", 9);
		adapter.removeItem("b");
		adapter.removeItem("absent");
		adapter.replaceItem("d", "D");

		// The cards after an inserted or removed one are rebound, so that their positions are renewed.
		assertEquals(Arrays.asList("changed", "inserted 3+2", "inserted 1+1", "changed 2+4", "removed 2+1", "changed 2+3", "changed 3+1"), recorder.events);
		assertEquals(Arrays.asList("a", "x", "c", "D", "e"), adapter.getItems());
	}

	@Test
	public void itemsShowInARecyclerView()
	{
		Adapter adapter = new Adapter();
		RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
		recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(adapter);
		adapter.addItem("Genesis");
		adapter.addItem("Exodus");

		// Measuring and laying out by hand at 480 by 800 makes the RecyclerView create and bind
		// children without a window; both items fit, and the second child shows Exodus, the later
		// addItem.
		recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recyclerView.layout(0, 0, 480, 800);

		assertEquals(2, recyclerView.getChildCount());
		assertEquals("Exodus", ((TextView) recyclerView.getChildAt(1)).getText().toString());
	}
}
