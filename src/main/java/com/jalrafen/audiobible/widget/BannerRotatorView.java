/*
 * Cycles a list of banners through one full-size, centre-cropped image, moving on every six
 * seconds through a main-looper Handler. addBanner appends a banner and shows the first one at
 * once. showBanner picks the image URL for the current orientation, sets the picture and content
 * description, then reschedules. Rotation is posted only while the view is attached and holds more
 * than one banner; detaching or removeBanners cancels it. _current is the index on screen, and a
 * tap passes that banner to the listener.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a set of banner images one at a time, moving to the next every few seconds. Each banner
 * has a portrait image and, optionally, a landscape one shown in landscape orientation. A tap
 * reports the banner on screen.
 */
public class BannerRotatorView extends FrameLayout {

    public interface OnBannerClickListener {
        void onBannerClick(Banner banner);
    }

    public static class Banner {
        private final String _landscapeUrl;
        private final String _portraitUrl;
        private final String _identifier;

        public Banner(String landscapeUrl, String portraitUrl, String identifier) {
            _landscapeUrl = landscapeUrl;
            _portraitUrl = portraitUrl;
            _identifier = identifier;
        }

        public String getLandscapeUrl() {
            return _landscapeUrl;
        }

        public String getPortraitUrl() {
            return _portraitUrl;
        }

        public String getIdentifier() {
            return _identifier;
        }
    }

    /**
     * Delay between banner changes, in milliseconds.
     */
    private static final long ROTATION_INTERVAL_MS = 6000;

    private final List<Banner> _banners = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks cancels exactly the pending rotation.
     */
    private final Runnable _rotation = this::showNextBanner;
    private FSImageView _imageView;
    /**
     * Index of the banner on screen; -1 means none, which makes the next addBanner show index 0.
     */
    private int _current = -1;
    private OnBannerClickListener _listener;

    public BannerRotatorView(Context context) {
        super(context);
        init();
    }

    public BannerRotatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerRotatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        _imageView = new FSImageView(getContext());
        _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            Banner banner = getCurrentBanner();
            if (banner != null && _listener != null) {
                _listener.onBannerClick(banner);
            }
        });
    }

    public void addBanner(String landscapeUrl, String portraitUrl, String identifier) {
        _banners.add(new Banner(landscapeUrl, portraitUrl, identifier));
        // The first banner added to an empty rotator is shown at once; later ones only restart the
        // timer, which runs once two banners exist.
        if (_current < 0) {
            showBanner(0);
        } else {
            scheduleRotation();
        }
    }

    public void removeBanners() {
        _handler.removeCallbacks(_rotation);
        _banners.clear();
        _current = -1;
        // Clears the picture so no stale banner stays visible, and the -1 index lets the next
        // addBanner show its banner.
        _imageView.setImageDrawable(null);
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        _listener = listener;
    }

    private Banner getCurrentBanner() {
        // Returns null while nothing is shown.
        return _current >= 0 && _current < _banners.size() ? _banners.get(_current) : null;
    }

    private void showNextBanner() {
        if (!_banners.isEmpty()) {
            // Wraps around: with three banners, index 2 moves to 0.
            showBanner((_current + 1) % _banners.size());
        }
    }

    private void showBanner(int index) {
        _current = index;
        Banner banner = _banners.get(index);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Falls back to the portrait URL in portrait orientation or when the banner has no
        // landscape image.
        String url = landscape && banner.getLandscapeUrl() != null ? banner.getLandscapeUrl() : banner.getPortraitUrl();
        _imageView.setImageURL(url);
        setContentDescription(banner.getIdentifier());
        scheduleRotation();
    }

    private void scheduleRotation() {
        // Cancels any pending change first, so the interval restarts and two rotations are never
        // queued.
        _handler.removeCallbacks(_rotation);
        // A single banner never rotates, and a detached view posts nothing; onAttachedToWindow
        // starts the timer again.
        if (_banners.size() > 1 && isAttachedToWindow()) {
            _handler.postDelayed(_rotation, ROTATION_INTERVAL_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the Handler from changing banners after the view leaves the window.
        _handler.removeCallbacks(_rotation);
        super.onDetachedFromWindow();
    }
}
