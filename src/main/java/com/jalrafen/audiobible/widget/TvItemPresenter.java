/*
 * Creates focusable leanback image cards with a fixed image size and fills them from FeedItem
 * objects. Binding sets the name and summary, then the picture. With no image URL it uses a
 * placeholder drawable. Otherwise it starts a Glide centre-crop load that shows the same
 * placeholder while loading and on error. Unbinding cancels the Glide request and clears the
 * picture, so a recycled card shows no old image.
 */
package com.jalrafen.audiobible.widget;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

/**
 * A TV card for a feed item: its picture (or a placeholder) with its name and summary.
 */
public class TvItemPresenter extends Presenter
{
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        // Focusable so the TV remote can move to and select the card.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(
                parent.getResources().getDimensionPixelSize(R.dimen.tv_item_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.tv_item_card_height));
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item)
    {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Rows given to this presenter must hold FeedItem objects; any other class throws
        // ClassCastException here.
        FeedItem feedItem = (FeedItem) item;

        cardView.setTitleText(feedItem.getName());
        cardView.setContentText(feedItem.getSummary());

        if (TextUtils.isEmpty(feedItem.getImageURL())) {
            cardView.setMainImage(cardView.getContext().getDrawable(R.drawable.tv_item_placeholder));
        } else {
            Glide.with(cardView.getContext())
                    .load(feedItem.getImageURL())
                    .placeholder(R.drawable.tv_item_placeholder)
                    .error(R.drawable.tv_item_placeholder)
                    .centerCrop()
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder)
    {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Clearing cancels a load still in progress, so it cannot land on the card after the card
        // is bound to another item.
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
        cardView.setMainImage(null);
    }
}
