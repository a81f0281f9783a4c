package com.welsaza.nv.enventa.mobile.shop.modules.generic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;

public class WebViewActivity extends AbstractNavigationActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    public static final String EXTRA_CONTENT = "extra.content";

    public static final String EXTRA_BACKGROUND_COLOR = "extra.background.color";

    public static final String EXTRA_HTML_STRING = "extra.html.tring";

    private WebView mWebView;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("app://")) {
                handleInternalURL(url);
            } else {
                handleExternalURL(url);
            }
            // Returning true means the WebView itself never navigates to a tapped link.
            return true;
        }

        private void handleInternalURL(String url) {
            try {
                final Uri appUri = Uri.parse(url);
                final String host = appUri.getHost();
                final Intent internalIntent = getIntent().getParcelableExtra(host);

                startActivity(internalIntent);

            } catch (Throwable t) {
                // nothing to do here
            }
        }

        private void handleExternalURL(String url) {
            try {
                // Handle klick on external URLs (dial, webview, maps, etc.)
                final Intent externalIntent = new Intent(Intent.ACTION_VIEW);
                externalIntent.setData(Uri.parse(url));
                startActivity(externalIntent);

            } catch (Throwable t) {
                // nothing to do here
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        setContentView(R.layout.web_view);

        mWebView = (WebView) findViewById(R.id.webview);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");

        mWebView.setWebViewClient(mWebViewClient);

        // An asset path wins if both extras are present. With neither, nothing is loaded.
        setContentFromIntent(getIntent());

        // Alpha 1 out of 255 makes the default background almost fully transparent black.
        final int defaultBackgroundColor = Color.argb(1, 0, 0, 0);
        final int backgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, defaultBackgroundColor);

        // background color of the view
        mWebView.setBackgroundColor(backgroundColor);
    }

    private void setContentFromIntent(Intent intent) {
        if (intent.getStringExtra(EXTRA_CONTENT) != null) {
            setContentFromAsset(intent.getStringExtra(EXTRA_CONTENT));

        } else if (intent.getStringExtra(EXTRA_HTML_STRING) != null) {
            setContentFromString(intent.getStringExtra(EXTRA_HTML_STRING));
        }
    }

    private void setContentFromString(String val) {
        // With the asset folder as base URL, relative links and images in the HTML resolve to
        // bundled assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", val, "text/html", "UTF-8", null);
    }

    private void setContentFromAsset(String val) {
        final StringBuilder assetPath = new StringBuilder();

        if (!val.startsWith("file:///android_asset")) {
            assetPath.append("file:///android_asset");
        }

        // The slash joins the added prefix and a relative path; a full URL gets none.
        if (assetPath.length() > 0 && !val.startsWith("/")) {
            assetPath.append("/");
        }

        assetPath.append(val);

        mWebView.loadUrl(assetPath.toString());
    }

    /**
     * Launches this screen for an asset path, with the navigation category and the title resource.
     * A null context throws.
     */
    public static void show(Context context, int navigationCategory, int titleResId, String destination) {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null!");
        }

        final Intent helpIntent = new Intent(context, WebViewActivity.class);
        helpIntent.putExtra(EXTRA_NAVIGATION_CATEGORY, navigationCategory);
        helpIntent.putExtra(EXTRA_CONTENT, destination);
        helpIntent.putExtra(EXTRA_TITLE, titleResId);
        context.startActivity(helpIntent);


    }

}
