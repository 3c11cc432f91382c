package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalrafen.audiobible.util.NetworkUtils;

/**
 * ImageView that loads web URLs and URIs through Glide, with an optional placeholder and a success
 * callback.
 */
public class FSImageView extends AppCompatImageView
{
	private BitmapDrawable _internalDrawable;

	public FSImageView(Context context)
	{
		super(context);
	}

	public FSImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FSImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// Wrapped so bitmaps also go through setImageDrawable and its unload step.
		setImageDrawable(new BitmapDrawable(getResources(), bm));
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		unloadBitmap();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId)
	{
		// Clears through setImageDrawable first so the unload step runs before the resource is
		// set.
		setImageDrawable(null);
		super.setImageResource(resId);
	}

	public void recycle()
	{
	}

	/**
	 *
	 * @param sourceUrl the url of the image to load.
	 */
	public void setImageURL(String sourceUrl)
	{
		setImageURL(sourceUrl, null);
	}

	/**
	 *
	 * @param sourceUri the Uri of the image to load.
	 */
	@Override
	public void setImageURI(Uri sourceUri)
	{
		// Overrides the platform method so plain URI loads also go through Glide, with 0 as the
		// placeholder id.
		setImageURI(sourceUri, 0);
	}

	/**
	 *
	 * @param sourceUrl the url of the image to load.
	 * @param drawableResId the resource id of a drawable to be used as the temporary displayed resource until loading completes.
	 */
	public void setImageURL(String sourceUrl, int drawableResId)
	{
		setImageURL(sourceUrl, drawableResId, null);
	}

	/**
	 *
	 * @param sourceUri the URI of the image to load.
	 * @param drawableResId the resource id of a drawable to be used as the temporary displayed resource until loading completes.
	 */
	public void setImageURI(Uri sourceUri, int drawableResId)
	{
		setImageURI(sourceUri, drawableResId, null);
	}

	/**
	 *
	 * @param sourceUrl the URL of the image to load.
	 * @param drawableResId the resource id of a drawable to be used as the temporary displayed resource until loading completes.
	 * @param listener An OnImageSetListener to receive information about when the image load process completes.
	 */
	public void setImageURL(String sourceUrl, int drawableResId, OnImageSetListener listener)
	{
		setImageURL(sourceUrl, drawableResId, -1, -1, listener);
	}

	public void setImageURI(Uri sourceUri, int drawableResId, OnImageSetListener listener)
	{
		setImageURI(sourceUri, drawableResId, -1, -1, listener);
	}

	/**
	 * Sets the image URL.
	 * @param sourceUrl the URL of the image to load
	 * @param drawableResId the resource id of a drawable to be used as the temporary displayed resource until loading completes.
	 * @param height the desired height.
	 * @param width the desired width.
	 * @param listener An OnImageSetListener to receive information about when the image load process completes.
	 */
	public void setImageURL(String sourceUrl, int drawableResId, int height, int width, OnImageSetListener listener)
	{
		Uri uri = null;

		// Only strings that NetworkUtils accepts as web URLs are parsed. Anything else leaves uri
		// null, so only the placeholder shows and the listener gets false.
		if(NetworkUtils.isWebUrl(sourceUrl)) { uri = Uri.parse(sourceUrl); }

		setImageURI(uri, drawableResId, width, height, listener);
	}

	public void setImageURI(Uri sourceUri, int drawableResId, int width, int height, OnImageSetListener listener)
	{
		// The placeholder is set before the load starts so it stays visible until Glide replaces
		// it.
		setImageResource(drawableResId);
		setImageURI(sourceUri, width, height, listener);
	}

	public void setImageURL(String sourceUrl, Drawable drawable)
	{
		setImageURL(sourceUrl, drawable, null);
	}

	public void setImageURI(Uri sourceUri, Drawable drawable)
	{
		setImageURI(sourceUri, drawable, null);
	}

	public void setImageURL(String sourceUrl, Drawable drawable, OnImageSetListener listener)
	{
		setImageURL(sourceUrl, drawable, -1, -1, listener);
	}

	public void setImageURI(Uri sourceUri, Drawable drawable, OnImageSetListener listener)
	{
		setImageURI(sourceUri, drawable, -1, -1, listener);
	}

	public void setImageURL(String sourceUrl, Drawable drawable, int width, int height, OnImageSetListener listener)
	{
		Uri uri = null;

		if(NetworkUtils.isWebUrl(sourceUrl)) { uri = Uri.parse(sourceUrl); }

		setImageURI(uri, drawable, width, height, listener);
	}

	public void setImageURI(Uri sourceUri, Drawable drawable, int width, int height, OnImageSetListener listener)
	{
		setImageDrawable(drawable);
		setImageURI(sourceUri, width, height, listener);
	}

	private void setImageURI(Uri sourceUri, int width, int height, final OnImageSetListener listener)
	{
		if(sourceUri != null)
		{
			// RESOURCE caches the decoded result on disk, not the original download.
			RequestBuilder<Drawable> builder = Glide.with(getContext()).load(sourceUri).diskCacheStrategy(DiskCacheStrategy.RESOURCE);

			if(width > 0 && height > 0) { builder = builder.override(width, height); }

			builder.listener(new RequestListener<Drawable>()
			{
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
				{
					if(listener != null) { listener.onImageSet(false); }
					// Returning false lets Glide go on to deliver the result or the failure to
					// this view after the listener has run.
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
				{
					if(listener != null) { listener.onImageSet(true); }
					return false;
				}
			}).into(this);
		}
		else
		{
			// With no URI there is no load, and the listener is told false straight away on the
			// calling thread.
			if(listener != null) { listener.onImageSet(false); }
		}
	}

	private void unloadBitmap()
	{
		if(_internalDrawable != null)
		{
			_internalDrawable.getBitmap().recycle();
			_internalDrawable = null;
		}
	}

	public interface OnImageSetListener
	{
		void onImageSet(boolean success);
	}
}
