/*
 * Shows the on-demand series the user owns or rents as a flexbox grid, with a progress bar while
 * data loads and a message when there are none. onViewCreated registers one receiver for five
 * local broadcasts. A catalog-loading broadcast hides the list. Catalog-loaded and billing
 * broadcasts call showPurchases, which filters OnDemandCatalog.series and installs a fresh
 * PurchasesAdapter. Tapping a tile opens OnDemandSeriesActivity. The receiver is removed in
 * onDestroyView, which keeps it from touching the view fields after the views they hold are gone.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.widget.FSImageView
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.net.URL

class OnDemandMyContentFragment : Fragment() {

	private lateinit var recyclerView: RecyclerView
	private lateinit var progressBar: ProgressBar
	private lateinit var noPurchasesTextView: TextView
	private lateinit var localBroadcastManager: LocalBroadcastManager
	/**
	 * Chooses the state by action. Catalog-loaded shows the list only if prices are also loaded;
	 * otherwise the spinner stays until a BillingPricesUpdated broadcast arrives. Catalog-loading
	 * hides the list. Any other action (prices, purchase, restore) shows the list unless the
	 * catalog is still loading.
	 */
	private val localBroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent?.action == "ondemandCatalogLoaded") {
				if (BillingManager.manager().arePricesLoaded()) {
					showPurchases()
				}
			} else if (intent?.action == "ondemandCatalogLoading") {
				hidePurchases()
			} else if (!OnDemandCatalog.isLoading) {
				showPurchases()
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_on_demand_my_content, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		noPurchasesTextView = view.findViewById(R.id.no_purchases_text_view)
		progressBar = view.findViewById(R.id.progress_bar)
		recyclerView = view.findViewById(R.id.recycler_view)

		// Build FlexboxItemDecoration for the spacing between rows of items.
		val dividerItemDecoration = FlexboxItemDecoration(requireContext())
		// HORIZONTAL draws the decoration between flex lines, so the drawable's size becomes the
		// vertical gap between rows.
		dividerItemDecoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
		// The drawable is given only a size, so it acts as spacing sized by
		// on_demand_item_spacing.
		val drawable = GradientDrawable()
		drawable.setSize(resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
			resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing))
		dividerItemDecoration.setDrawable(drawable)
		recyclerView.addItemDecoration(dividerItemDecoration)

		// Spread the items evenly around each row.
		(recyclerView.layoutManager as? FlexboxLayoutManager)?.justifyContent = JustifyContent.SPACE_AROUND

		// One receiver is registered under five filters; the single unregisterReceiver call in
		// onDestroyView removes all of them.
		localBroadcastManager = LocalBroadcastManager.getInstance(requireContext()).also {
			// Listen for catalog and purchase events.
			it.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
			it.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))
			it.registerReceiver(localBroadcastReceiver, IntentFilter("BillingPricesUpdated"))
			it.registerReceiver(localBroadcastReceiver, IntentFilter("BillingProductPurchasedNotification"))
			it.registerReceiver(localBroadcastReceiver, IntentFilter("BillingAllProductsRestoredNotification"))
		}

		// Sets the initial state, since broadcasts sent before registration are missed. Both the
		// catalog and the prices must be ready; otherwise the spinner shows until a broadcast
		// arrives.
		if (!OnDemandCatalog.isLoading && BillingManager.manager().arePricesLoaded()) {
			showPurchases()
		} else {
			hidePurchases()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Without this, a recreated view would register the receiver again, and broadcasts would
		// reach views that no longer exist.
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
	}

	private fun hidePurchases() {
		noPurchasesTextView.visibility = View.GONE
		progressBar.visibility = View.VISIBLE
		recyclerView.visibility = View.GONE
	}

	private fun showPurchases() {
		// Reads the catalog again on every call, so purchases and restores show up without a
		// separate refresh path.
		val purchases = getPurchases()

		progressBar.visibility = View.GONE

		// All three views are reset first, so exactly one of the list or the message ends up
		// visible.
		noPurchasesTextView.visibility = View.GONE
		recyclerView.visibility = View.GONE

		if (purchases.isNotEmpty()) {
			recyclerView.visibility = View.VISIBLE
			recyclerView.adapter = PurchasesAdapter(requireContext(), purchases, ::showSeries)
		} else {
			noPurchasesTextView.visibility = View.VISIBLE
		}
	}

	/**
	 * Keeps catalog order. A series counts if it is owned or rented, and it is added once even if
	 * both are true.
	 */
	private fun getPurchases(): List<OnDemandSeries> {
		val owned = arrayListOf<OnDemandSeries>()

		for (series in OnDemandCatalog.series) {
			if (OnDemandCatalog.isOwned(series) || OnDemandCatalog.isRented(series)) {
				owned.add(series)
			}
		}

		return owned
	}

	private fun showSeries(series: OnDemandSeries) {
		val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
		intent.putExtra("ondemandSeriesId", series.seriesId)
		startActivity(intent)
	}

	private class PurchasesAdapter(
		private val context: Context,
		private val purchases: List<OnDemandSeries>,
		private val onClick: ((series: OnDemandSeries) -> Unit)) : RecyclerView.Adapter<PurchaseViewHolder>() {

		/**
		 * Created once per adapter and reused for every tile.
		 */
		val inflater = LayoutInflater.from(context)

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder {
			val view = inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
			return PurchaseViewHolder(view)
		}

		override fun getItemCount(): Int {
			return purchases.size
		}

		override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {
			val purchase = purchases[position]
			holder.imageView.setImageURL(getImageUrl(purchase).toString(), R.drawable.on_demand_series_placeholder)
			// INVISIBLE keeps the label's space, so tiles with and without it stay aligned.
			holder.audioOnlyView.visibility = if (purchase.audioOnly) View.VISIBLE else View.INVISIBLE
			// Owned and rented tiles get the same badge color; only the text differs.
			holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_owned_color))
			// Owned wins over rented when both are true.
			holder.purchaseStatusView.text = if (OnDemandCatalog.isOwned(purchase)) {
				context.getString(R.string.owned)
			} else {
				context.getString(R.string.rented)
			}

			// The listener is set on every bind, so a recycled holder opens its current series.
			holder.itemView.setOnClickListener {
				onClick(purchase)
			}
		}

		/**
		 * Prefers the standard image, then the narrow one, and returns null if neither is set.
		 */
		private fun getImageUrl(series: OnDemandSeries): URL? {
			return series.standardImageUrl ?: series.narrowImageUrl
		}
	}

	/**
	 * Looks up the child views once per holder, so binding does no view searches.
	 */
	private class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val imageView: FSImageView = itemView.findViewById(R.id.image_view)
		val audioOnlyView: TextView = itemView.findViewById(R.id.audio_only_text_view)
		val purchaseStatusView: TextView = itemView.findViewById(R.id.purchase_status_text_view)
	}
}
