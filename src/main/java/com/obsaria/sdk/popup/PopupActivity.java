/*
 * Loads the URL from the intent's "URL" extra into a WebView and lets the page close this screen.
 * The activity creates its PopupPresenter in the constructor and serves as its PopupView.
 * PageClient reports page starts and finishes to the presenter, which injects the close script
 * after each load and reacts to the close marker URL. Back presses take the same presenter path,
 * and pages that open new windows go through PopupChromeClient.
 */
package com.obsaria.sdk.popup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.library.res.R;

public class PopupActivity extends Activity implements PopupView {

    // Replaces window.close so that closing the page navigates to "eghl:close_pop",
    // which the presenter intercepts in onPageStarted.
    String closePopupScript = "window.close = function (close) {" +
            "return function (url, name, features){" +
            "return window.location = \"eghl:close_pop\";};}" +
            "(window.open);";

    private WebView popupWebView;

    PopupPresenter presenter;

    public PopupActivity () {
        presenter = new PopupPresenter(this);
    }


    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void goBackView(WebView webView) {
        webView.goBack();
    }

    @Override
    public void injectCloseScript(WebView webView) {
        // Runs the script in the current page through a javascript: URL; it must be repeated after
        // every page load because each new document gets a fresh window object.
        webView.loadUrl("javascript: " + closePopupScript);
    }

    @Override
    public void onBackPressed () {
        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        presenter.handleBack(popupWebView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        String url = getIntent().getStringExtra("URL");

        popupWebView = (WebView) findViewById(R.id.popupView);
        popupWebView.setWebViewClient(new PageClient());
        popupWebView.getSettings().setJavaScriptEnabled(true);

        popupWebView.getSettings().setSupportMultipleWindows(false);
        popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        popupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The chrome client gets this activity as the Context it uses to start further
        // PopupActivity instances.
        popupWebView.setWebChromeClient(new PopupChromeClient(this, popupWebView));

        popupWebView.loadUrl(url);

    }


    public class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            presenter.handlePageStarted(view, url);
            Log.d("PopupActivity", "onPageStarted: " + url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            presenter.handlePageFinished(view);
        }
    }

}
