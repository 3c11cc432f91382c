package com.jalrafen.audiobible.storage;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.app.BibleApplication;

/**
 * The cache of downloaded images (organization logos, menu and feed pictures) that FSImageView
 * loads through Glide.
 */
public final class FSImageCache
{
    private FSImageCache()
    {
    }

    /**
     * Drops every cached image from memory and disk, so images whose content changed behind the
     * same URL (a new organization's logo) are downloaded again. Glide clears memory only on the
     * main thread and disk only off it.
     */
    public static void removeAllCachedImages()
    {
        final Glide glide = Glide.get(BibleApplication.getContext());

        new Handler(Looper.getMainLooper()).post(glide::clearMemory);

        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(glide::clearDiskCache, "FSImageCache clear").start();
        }
        else {
            glide.clearDiskCache();
        }
    }
}
