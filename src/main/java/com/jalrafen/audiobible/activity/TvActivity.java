package com.jalrafen.audiobible.activity;

/**
 * Base of the TV screens. They run in the TV theme (AppTheme.Tv in the manifest: dark, with the
 * leanback styles) and have no action bar; the remote's Back key closes them.
 */
public class TvActivity extends BaseActivity
{
}
