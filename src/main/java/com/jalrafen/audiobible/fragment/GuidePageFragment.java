/*
 * Shows one guide page from its fragment arguments: a title, a description, and either a video
 * played inline with ExoPlayer or an image that can run an action when tapped (login, open the
 * media player, an in-app purchase or an external purchase link). For video, onViewCreated records
 * the name and autoplay flag, onResume builds or resumes the player through startPlayback, onPause
 * pauses it, and onDestroyView releases it. The player's state and video-size callbacks keep the
 * play/pause icon and the frame's aspect ratio current. Names starting with "http" are loaded over
 * the network; other names are looked up by reflection as drawable or raw resource fields.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *	A fragment to represent a guide tip screen.
 */
public class GuidePageFragment extends Fragment implements Player.EventListener, VideoListener {
	/**
	 * Argument keys read in onViewCreated; a non-empty VIDEO_NAME takes precedence, and
	 * IMAGE_NAME, ACTION, LINK, SKU and REQUIRE_LOGIN are only read when there is no video.
	 */
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String IMAGE_NAME = "imageName";
	public static final String VIDEO_NAME = "videoName";
	public static final String AUTO_PLAY = "auto_play_media";
	public static final String ACTION = "action";
	public static final String LINK = "link";
	public static final String SKU = "sku";
	public static final String REQUIRE_LOGIN = "require_login";

	private final Logger _logger = LoggerFactory.getLogger(GuidePageFragment.class);

	private String _title;
	private ImageButton _playButton;
	private SurfaceView _surfaceView;
	private AspectRatioFrameLayout _surfaceFrame;
	/**
	 * Non-null only between the first startPlayback call and onDestroyView, which releases it and
	 * sets it back to null.
	 */
	private SimpleExoPlayer _player;
	private String _videoName;
	private boolean _autoPlay;
	private String _action;
	private String _link;
	private String _sku;
	private boolean _requireLogin;
	/**
	 * Set only when VIDEO_NAME is non-empty, and it alone decides whether onResume starts
	 * playback.
	 */
	private boolean _hasVideo;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, 
							 ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_page, container, false);		
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		// Without arguments no views are configured and _hasVideo stays false, so onResume never
		// creates a player.
		Bundle args = getArguments();

		if (args != null) {

			TextView titleTextView = view.findViewById(R.id.guide_page_title_text_view);
			TextView descriptionTextView = view.findViewById(R.id.guide_page_description_text_view);
			FSImageView imageView = view.findViewById(R.id.guide_page_image_view);
			_surfaceFrame = view.findViewById(R.id.guide_page_video_surface_frame);
			_surfaceView = view.findViewById(R.id.guide_page_video_surface);
			_playButton = view.findViewById(R.id.guide_page_video_play_button);

			_title = args.getString(TITLE);
			if (titleTextView != null) {
				titleTextView.setText(_title);
				titleTextView.setContentDescription(_title);
			}

			String description = args.getString(TEXT);
			if (descriptionTextView != null) {
				descriptionTextView.setText(description);
				descriptionTextView.setContentDescription(description);
			}

			_videoName = args.getString(VIDEO_NAME);
			// Video branch: the image is hidden, and the play button toggles playback through
			// onPlayButtonPressed.
			if (!TextUtils.isEmpty(_videoName))
			{
				// NOTE: it is possible for video autoplay to be set but to have no video, so check against _hasVideo
				imageView.setVisibility(View.GONE);
				// Autoplay defaults to true when the key is absent from the arguments.
				_autoPlay = args.getBoolean(AUTO_PLAY, true);
				_hasVideo = true;

				_playButton.setOnClickListener(view1 -> onPlayButtonPressed());
			}
			else {
				// Image branch: the video frame and play button are hidden, so only the image and
				// text remain.
				_surfaceFrame.setVisibility(View.GONE);
				_playButton.setVisibility(View.GONE);
				String imageName = args.getString(IMAGE_NAME);
				if (!TextUtils.isEmpty(imageName)) {
					int startHTTP = imageName.toLowerCase().startsWith("http") ? 0 : -1;
					if (startHTTP < 0) {
						// getBitmap returns null when the name has no matching drawable, which
						// leaves the image view empty.
						Bitmap image = getBitmap(imageName);
						imageView.setImageBitmap(image);
					} else {
						imageView.setImageURL(imageName);
					}

					imageView.setContentDescription(description);
				}
				_action = args.getString(ACTION);
				// A tap handler is attached only when an action is present, and the link, SKU and
				// login flag are read only in that case.
				if (_action != null && !_action.isEmpty()) {
					_link = args.getString(LINK);
					_sku = args.getString(SKU);
					_requireLogin = args.getBoolean(REQUIRE_LOGIN);
					imageView.setOnClickListener(v -> {
						// When login is required and the user is not logged in, the tap opens the
						// login screen instead of running the action.
						if (!_requireLogin || LoginManager.manager().isLoggedIn()) {
							performAction();
						} else {
							showLoginActivity();
						}
					});
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume builds the player; later resumes reuse it and reapply the autoplay
		// flag, so a video the user paused starts again if autoplay is on.
		if (_hasVideo) {
			startPlayback(_autoPlay);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (_player != null) {
			// Pausing keeps the player and its position, so the next onResume continues from there
			// instead of reloading.
			_player.setPlayWhenReady(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The player is released with the view; the next onResume builds a new one.
		if (_player != null) {
			// Listeners are removed before release so that no player callbacks reach this fragment
			// after its view is gone.
			_player.removeListener(this);
			_player.removeVideoListener(this);
			_player.release();
			_player = null;
		}
	}

	/**
	 * Listener for changes in player state.
	 * @param playWhenReady
	 * @param state
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {

		// Only READY and ENDED refresh the icon, because those are the states reached after
		// playWhenReady changes or the media finishes.
		String stateString;
		switch (state) {
			case Player.STATE_IDLE:
				stateString = "idle";
				break;
			case Player.STATE_BUFFERING:
				stateString = "buffering";
				break;
			case Player.STATE_READY:
				stateString = "ready";
				updatePlayButtonImage();
				break;
			case Player.STATE_ENDED:
				stateString = "ended";
				updatePlayButtonImage();
				break;
			default:
				stateString = "unknown";
				break;
		}

		_logger.info("Player onStateChanged: " + stateString);
	}

	/**
	 * Listener for changes in the video size.
	 * @param width
	 * @param height
	 * @param unappliedRotationDegrees
	 * @param pixelWidthHeightRatio
	 */
	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// Width is scaled by the pixel ratio before dividing. For example, 1920x1080 with ratio
		// 1.0 gives about 1.78. A zero height falls back to 1 to avoid a division by zero.
		float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
		_surfaceFrame.setAspectRatio(aspectRatio);
	}

	private void onPlayButtonPressed() {
		// toggle the playing state of the video player
		startPlayback(_player == null || !_player.getPlayWhenReady());
		updatePlayButtonImage();
	}

	private void updatePlayButtonImage() {
		// The icon follows playWhenReady, not actual playback, so it shows pause while buffering
		// with playWhenReady set.
		if (_player.getPlayWhenReady()) {
			_playButton.setImageResource(R.drawable.ic_media_pause_states);
		} else {
			_playButton.setImageResource(R.drawable.ic_media_play_states);
		}
	}

	private void startPlayback(boolean playwhenReady) {

		// An existing player is reused, so the media source is built at most once per fragment
		// view.
		if (_player != null) {
			// Reuse path: only the play flag changes, and the prepared media and position are
			// kept.
			_player.setPlayWhenReady(playwhenReady);
		} else {

			@SuppressWarnings("deprecation")
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), new AdaptiveTrackSelection.Factory());
			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());

			_player = (new SimpleExoPlayer.Builder(requireContext(), renderersFactory)).setTrackSelector(trackSelector).build();

			MediaSource mediaSource;
			// This prefix test is case-sensitive; names without it are treated as raw resource
			// names.
			if (_videoName.startsWith("http")) {
				mediaSource = buildMediaSource(Uri.parse(_videoName));
			} else {
				DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(requireActivity(), Util.getUserAgent(requireActivity(), ""));
				ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
				// getRawResourceID returns -1 when the name has no matching raw field.
				int rawResourceID = getRawResourceID(_videoName);
				mediaSource = factory.createMediaSource(RawResourceDataSource.buildRawResourceUri(rawResourceID));
			}

			// Listeners are registered before prepare so that the first state and size changes
			// reach this fragment.
			_player.addListener(this);
			_player.addVideoListener(this);
			_player.setPlayWhenReady(playwhenReady);
			_player.prepare(mediaSource);
		}

		// The surface view is attached on every call, whether the player is new or reused.
		updatePlayerSurface();
	}

	@SuppressWarnings("deprecation")
	private int inferContentType(Uri uri) {
		// The type is guessed from the extension of the last path segment. If that gives
		// TYPE_OTHER and "m3u" appears anywhere in the URL (for example ".../stream?fmt=m3u8"),
		// the URL is treated as HLS.
		int contentType = Util.inferContentType(uri.getLastPathSegment());
		if (contentType == C.TYPE_OTHER) {
			if (uri.toString().toLowerCase().contains("m3u")) {
				contentType = C.TYPE_HLS;
			}
		}

		return contentType;
	}

	private MediaSource buildMediaSource(Uri uri) {

		// DASH and SmoothStreaming fetch chunks through a metered factory and manifests through an
		// unmetered one. HLS and progressive media use a metered factory throughout, and any other
		// type throws IllegalStateException.
		int type = inferContentType(uri);

		switch (type) {
			case C.TYPE_DASH:
				return new DashMediaSource.Factory(
						new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
						buildDataSourceFactory(false)).createMediaSource(uri);
			case C.TYPE_SS:
				return new SsMediaSource.Factory(
						new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
						buildDataSourceFactory(false)).createMediaSource(uri);
			case C.TYPE_HLS:
				return new HlsMediaSource.Factory(buildDataSourceFactory(true)).createMediaSource(uri);
			case C.TYPE_OTHER:
				return new ProgressiveMediaSource.Factory(
						buildDataSourceFactory(true),
						new DefaultExtractorsFactory())
						.createMediaSource(uri);
			default: {
				throw new IllegalStateException("Unsupported type: " + type);
			}
		}
	}

	private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

		// The bandwidth meter is built only on request and stays null otherwise. The HTTP factory
		// uses 8000 ms connect and read timeouts and allows cross-protocol redirects.
		DefaultBandwidthMeter bandwidthMeter = null;
		if (useBandwidthMeter) {
			DefaultBandwidthMeter.Builder bandwithBuilder = new DefaultBandwidthMeter.Builder(requireContext());
			bandwidthMeter = bandwithBuilder.build();
		}

		return new DefaultDataSourceFactory(requireContext(), bandwidthMeter, new DefaultHttpDataSourceFactory(Util.getUserAgent(requireActivity(), ""), bandwidthMeter, 8000, 8000, true));
	}

	private void updatePlayerSurface() {

		if (_player != null) {

			if (_surfaceView != null) {
				_player.setVideoSurfaceView(_surfaceView);
			}
		}
	}

	private void showLoginActivity() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}
	

	/**
	 * The action strings are matched exactly, and an unknown action does nothing.
	 */
	private void performAction() {

		switch (_action) {
			case "login":
				showLoginActivity();
				break;
			case "video":
				playVideo();
				break;
			case "internalbuy":
				doInternalBuy();
				break;
			case "externalbuy":
				doExternalBuy();
				break;
			default:
				break;
		}

	}
	
	private void playVideo() { 

		Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
		// The page's link is handed to the player as its video URL, with the page title as the
		// media title.
		intent.putExtra("videoURL", _link);
		intent.putExtra("mediaTitle", _title);

		startActivity(intent);
	}

	private void doInternalBuy() {		
		// A purchase is requested only when a SKU is set and the billing manager does not already
		// report it as owned.
		if (_sku != null && !_sku.isEmpty()) {
			BillingManager manager = BillingManager.manager();
			if (!manager.isOwned(_sku)) {
				manager.requestPurchase(_sku, getActivity());
			}
		}
	}

	private void doExternalBuy() {		
		if (_link != null && !_link.isEmpty() && _link.startsWith("https://")) {
			_link = LoginManager.manager().addLoginDetailsToUrlParams(_link);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_link));
			startActivity(intent);
		}
	}
	
	/**
	 * Reads the static R.drawable field with this name by reflection and decodes it; any
	 * exception, such as a missing field, is logged and yields null.
	 */
	public Bitmap getBitmap(String imageName) {
		try {
			int resID = R.drawable.class.getDeclaredField(imageName).getInt(null);
			return BitmapFactory.decodeResource(getResources(), resID, new BitmapFactory.Options());
		}
		catch (Exception e) {
			_logger.error("Failed to get drawable resource id for " + imageName + ".", e);
			return null;
		}
	}

	/**
	 * Same reflection lookup against R.raw; any failure is logged and returns -1 instead of an id.
	 */
	public int getRawResourceID(String rawName) {
		try {
			return R.raw.class.getDeclaredField(rawName).getInt(null);
		}
		catch (Exception e) {
			_logger.error("Failed to get raw resource id for " + rawName + ".", e);
			return -1;
		}
	}
}
