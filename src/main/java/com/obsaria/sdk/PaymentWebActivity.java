/*
 * Shows the payment page in a WebView. A second WebView is handed to PopupChromeClient for windows
 * the page opens, and a progress layout stands in for the main WebView while loading. showProgress
 * and showWebView swap the two by visibility; like the getters, they rely on onCreate having bound
 * the views first.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsaria.library.res.R;
import com.obsaria.sdk.popup.PopupChromeClient;

public class PaymentWebActivity extends Activity {
    private WebView webView;
    private WebView popupWebView;

    /**
     * Progress view
     */
    private RelativeLayout progressLayout;
    private TextView progressText;

    public TextView getProgressText() {
        return this.progressText;
    }

    public void showProgress() {
        this.webView.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.VISIBLE);
    }

    public void showWebView() {
        this.progressLayout.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
    }


    public WebView getWebView() {
        return this.webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);

        this.webView = (WebView) findViewById(R.id.webView);
        this.popupWebView = (WebView) findViewById(R.id.webView2);
        this.progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

        // TextView for showing a message in the progress layout
        this.progressText = (TextView) findViewById(R.id.progressText);
        // The progress message comes from a string resource, so it can be changed or translated
        // without touching code.
        progressText.setText(getResources().getString(R.string.eghl_progress_message));

        // Multiple-window support, combined with letting JavaScript open windows, makes the
        // WebView send window.open calls to the chrome client's onCreateWindow.
        webView.setWebChromeClient(new PopupChromeClient(this, popupWebView));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every page load go to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

}
