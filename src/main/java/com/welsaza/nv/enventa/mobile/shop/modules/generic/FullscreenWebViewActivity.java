/*
 * Shows the URL passed in EXTRA_URL in a full-screen WebView without a title bar. The page is
 * fitted to the screen width and can be zoomed. A progress bar follows loading and hides at 100
 * percent. Closing the screen fades it out.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.generic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welsaza.nv.enventa.mobile.shop.R;

/**
 *
 * Zeigt ein Bild von einer URL im Vollbildmodus an.
 *
 */
public class FullscreenWebViewActivity extends Activity {
	
	public static final String EXTRA_URL = "extra.url";
	private ProgressBar mProgress;

    /**
     * Setting any WebViewClient keeps link navigation inside this WebView instead of handing it to
     * another app.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgress.setProgress(newProgress);
            // Once hidden, the bar is never shown again, even for later page loads.
            if (newProgress == 100) {
                mProgress.setVisibility(View.GONE);
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before content is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_image);

        mProgress = (ProgressBar) findViewById(android.R.id.progress);

		WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);

        WebSettings settings = webView.getSettings();
        // Overview mode together with a wide viewport zooms the page out so its full width fits
        // the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

    @Override
    public void finish() {
        super.finish();
        // Runs after finish, so this screen uses the fade_out exit animation and no enter
        // animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

}
