/*
 * Adapts OnDevicePlaylistsFragment.sortByTitle to a raw Comparator through one shared stateless
 * INSTANCE; each argument is cast to Playlist, so any other type throws ClassCastException.
 */
package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.data.usercontent.Playlist;

import java.util.Comparator;

public final class SortByTitleComparator implements Comparator
{
    @Override
    public final int compare(Object p1, Object p2)
    {
        return OnDevicePlaylistsFragment.sortByTitle((Playlist)p1, (Playlist)p2);
    }

    public static final SortByTitleComparator INSTANCE = new SortByTitleComparator();

    private SortByTitleComparator()
    {
        
    }
}
