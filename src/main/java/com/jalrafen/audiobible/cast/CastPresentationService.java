package com.jalrafen.audiobible.cast;

import android.view.Display;

import com.jalrafen.audiobible.manager.Managers;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

/**
 * The Cast remote display session: it hands the Cast device's display to CastManager, which shows
 * the second screen on it.
 */
public class CastPresentationService extends CastRemoteDisplayLocalService
{
    @Override
    public void onCreatePresentation(Display display)
    {
        Managers.get(CastManager.class).showPresentation(this, display);
    }

    @Override
    public void onDismissPresentation()
    {
        Managers.get(CastManager.class).dismissPresentation();
    }
}
