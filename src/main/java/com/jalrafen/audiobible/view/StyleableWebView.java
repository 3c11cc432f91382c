/*
 * Wraps an HTML fragment in a bundled page template and restyles the loaded page by calling
 * functions in that page's script. Each style setter stores its value and then tries to apply it
 * at once through executeJavascript. Until the page's script reports in through the "app" bridge,
 * those calls are dropped, and setHTML writes the stored values into the template instead. Scroll
 * changes reach the listener only while a user scroll is in progress, and swipe and
 * scroll-finished events are passed on as they arrive.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleableWebView extends FixedWebView
{
	private final Logger _logger = LoggerFactory.getLogger(StyleableWebView.class);

	/**
	 * Receives the events forwarded by the scroll and swipe overrides below. onScroll fires only
	 * between the start and end of a user-driven scroll.
	 */
	public interface OnScrollListener
	{
		void onScroll(int l, int t, int oldl, int oldt);
		void onSwipeUp();
		void onSwipeDown();
		void onScrollFinished();
	}

	/**
	 * Any client set on the view must extend this one. Its page-start hook clears _jsLoaded, so
	 * script calls are dropped until the new page's script calls back through the bridge.
	 */
	public static class StyleableWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if(view instanceof StyleableWebView)
			{
				StyleableWebView swv = (StyleableWebView)view;
				swv._jsLoaded = false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
	}

	private OnScrollListener _scrollListener;
	/**
	 * Kept so the bridge callback can replay onPageFinished once the page's script is ready.
	 */
	private WebViewClient _webViewClient;
	private boolean _multicolumn;
	private String _font;
	private int _fontSize;
	private int _textColor;
	/**
	 * True only from the bridge callback until the next page start, and read and written on the
	 * main thread.
	 */
	private boolean _jsLoaded;
	private int _backgroundColor;

	public StyleableWebView(Context context)
	{
		this(context, null);
	}

	public StyleableWebView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public StyleableWebView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setup();
	}

	/**
	 * Starts true, so scrolls not made by the user are never reported. It is false only between
	 * onUserScrollStarted and onUserScrollFinished.
	 */
	private boolean _ignoreScrollChange = true;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if(!_ignoreScrollChange && _scrollListener != null)
		{
			_scrollListener.onScroll(l, t, oldl, oldt);
		}
	}

	@Override
	protected void onUserScrollStarted()
	{
		super.onUserScrollStarted();

		_ignoreScrollChange = false;
	}

	@Override
	protected void onUserScrollFinished()
	{
		super.onUserScrollFinished();

		_ignoreScrollChange = true;

		if(_scrollListener != null)
		{
			_scrollListener.onScrollFinished();
		}
	}

	@Override
	protected void onSwipeDown()
	{
		super.onSwipeDown();

		if(_scrollListener != null)
		{
			_scrollListener.onSwipeDown();
		}
	}

	@Override
	protected void onSwipeUp()
	{
		super.onSwipeUp();

		if(_scrollListener != null)
		{
			_scrollListener.onSwipeUp();
		}
	}

	private void setup()
	{
		// In a layout editor preview, the settings, clients and bridge are not set up.
		if(isInEditMode()) { return; }

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		// No page script is loaded yet, so the text and font calls only store the values. setHTML
		// writes them and the stored background into the template.
		_backgroundColor = Color.WHITE;
		// This single-argument call is the platform View method and sets the view's own
		// background. The page's background comes from _backgroundColor in the template.
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		setFont("sans-serif", 16);

		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new StyleableWebViewClient());

		// Page script sees this object as "app". Its onJavascriptLoaded callback is the only place
		// _jsLoaded is set to true.
		addJavascriptInterface(new OnJavascriptLoadedListener(), "app");
	}

	@Override
	public void setWebViewClient(WebViewClient client)
	{
		// A client that does not extend StyleableWebViewClient would never clear _jsLoaded on page
		// start.
		if(!(client instanceof StyleableWebViewClient))
		{
			throw new IllegalArgumentException("client must extend StyleableWebViewClient");
		}

		super.setWebViewClient(client);
		_webViewClient = client;
	}

	public void setOnScrollListener(OnScrollListener listener)
	{
		_scrollListener = listener;
	}

	/**
	 * The stored flag picks the body class at the next setHTML, and enableColumns applies it to
	 * the current page if the script is loaded.
	 */
	public void setMulticolumn(boolean columns)
	{
		_multicolumn = columns;
		applyColumns();
	}

	public boolean getMulticolumn()
	{
		return _multicolumn;
	}

	public void setFont(String font, int size)
	{
		_font = font;
		_fontSize = size;
		applyFont();
	}

	public String getFont()
	{
		return _font;
	}

	public int getFontSize()
	{
		return _fontSize;
	}

	public void setTextColor(int color)
	{
		_textColor = color;
		applyTextColor();
	}

	public int getTextColor()
	{
		return _textColor;
	}

	/**
	 * Unlike setTextColor(int), this per-element color is not stored, so the next setHTML does not
	 * restore it.
	 */
	public void setTextColor(int color, String element)
	{
		applyTextColor(color, element);
	}

	public void setBackgroundColor(int color, String element)
	{
		applyBackgroundColor(color, element);
	}

	public void setUnderlineColor(int color, String element)
	{
		applyUnderlineColor(color, element);
	}

	public void scroll(String position, String element, boolean animate)
	{
		performScroll(position, element, animate);
	}

	/**
	 * Reads the asset template and keeps only the inner content of the first body element. For
	 * example, "<html><body><p>x</p></body></html>" gives "<p>x</p>", and html with no body tag is
	 * used whole. It then fills the placeholders from the stored style fields and loads the
	 * result.
	 */
	public void setHTML(String html, List<String> customStyles, String basePath)
	{
		if (html != null)
		{
			try
			{
				String page = FileUtils.read("/android_asset/html/page_android.html");

				StringBuilder customCss = new StringBuilder();

				if(customStyles != null)
				{
					for(String style : customStyles)
					{
						// Rewrites asset paths as file URLs, so each stylesheet link works from
						// the page's file base URL.
						style = style.replace("/android_asset/", "file:///android_asset/");

						//TODO: Check the source of the customStyle
						customCss.append(String.format(CSS_LINK, style));
					}
				}

				Pattern pattern = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(html);

				String content = matcher.find() ? matcher.group(1) : html;

				if (content == null)
				{
					content = "";
				}

				// getJsColor returns a quoted JavaScript literal. The text color has its quotes
				// stripped, so Color.BLACK becomes rgba(0,0,0,255), while the background keeps its
				// quotes.
				page = page.replace("$BUNDLE_PATH$", "file:///android_asset/html")
					.replace("$CUSTOM_CSS$", customCss)
					.replace("$CONTENT$", content)
					.replace("$BODY_CLASS$", _multicolumn ? "columns" : "'")
					.replace("$BACKGROUND_COLOR$", getJsColor(_backgroundColor))
					.replace("$FONT_FAMILY$", _font)
					.replace("$FONT_SIZE$", Integer.toString(_fontSize))
					.replace("$FONT$", "roboto")
					.replace("$TEXT_COLOR$", getJsColor(_textColor).replace("\"", ""));

				loadUrl("about:blank");
				loadDataWithBaseURL("file://" + basePath + "/", page, "text/html", "UTF-8", null);
			}
			catch(IOException e)
			{
				// The read fails before any load call, so the current page stays shown.
				_logger.error("Failed to load wrapper 'page.html'", e);
			}
		}
		else
		{
			_logger.error("html source is null");
		}
	}

	public void performScroll(String position, String element, boolean animated)
	{
		// element and position are placed inside double quotes, and animated is placed as a bare
		// boolean. For example, ("top", "v3", true) gives makeElementVisible("v3","top",true).
		executeJavascript("makeElementVisible(\"" + element + "\",\"" + position + "\"," + animated + ")");
	}

	private void applyBackgroundColor(int color, String element)
	{
		executeJavascript("setElementBackgroundColor(\"" + element + "\"," + getJsColor(color) + ")");
	}

	private void applyColumns()
	{
		executeJavascript("enableColumns(" + _multicolumn + ")");
	}

	private void applyFont()
	{
		executeJavascript("setFontAndFamily(\"roboto\", \"" + _font + "\", " + _fontSize + ")");
	}

	private void applyTextColor()
	{
		applyTextColor(_textColor, "body");
	}

	private void applyTextColor(int color, String element)
	{
		executeJavascript("setElementTextColor(\"" + element + "\"," + getJsColor(color) + ")");
	}

	private void applyUnderlineColor(int color, String element)
	{
		executeJavascript("setElementUnderlineColor(\"" + element + "\"," + getJsColor(color) + ")");
	}

	private void executeJavascript(String js)
	{
		// Calls made before the page's script has loaded are not queued. They are lost, which is
		// why setHTML writes the stored values into the template.
		if(_jsLoaded) { loadUrl("javascript:" + js); }
	}

	public class OnJavascriptLoadedListener
	{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void onJavascriptLoaded()
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				_jsLoaded = true;
				// The first script call allowed after loading. After it, the client gets
				// onPageFinished with an empty URL.
				executeJavascript("handleResize()");

				if(_webViewClient != null)
				{
					_webViewClient.onPageFinished(StyleableWebView.this, "");
				}
			});
		}
	}

	/**
	 * Builds a quoted rgba literal from the four channels, each in the range 0 to 255. For
	 * example, 0xFFFF0000 gives "rgba(255,0,0,255)" with the quotes included. A fully transparent
	 * color becomes the bare literal null.
	 */
	private String getJsColor(int color)
	{
		String js;

		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int a = Color.alpha(color);

		if(a != 0) { js = String.format(Locale.US, "\"rgba(%d,%d,%d,%d)\"", r, g, b, a); }
		else { js = "null"; }

		return js;
	}

	private static final String CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" />\n";
}
