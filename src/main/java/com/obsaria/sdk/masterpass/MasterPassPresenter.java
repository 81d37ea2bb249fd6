/*
 * Sits between MasterPassActivity and LightboxInteractor. The activity passes WebView events here,
 * and they go on to the interactor with the shared extras. The interactor's callbacks come back
 * here and drive the view. Each ending goes through view.finishWithResult with a code: 555 from
 * the callback URL, -999 on cancel, -5454 when offline, and -6767 on an SSL handshake failure.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.callback.WebViewCallback;

public class MasterPassPresenter implements MasterPassCallback {

    private final MasterPassView view;
    /**
     * Built once in the constructor from the same extras that each event passes along, so both
     * views of the request agree.
     */
    private WebViewCallback<MasterPassCallback> interactor;
    private final Bundle extras;

    @Override
    public void onPageReady() {
        // The view's showLightbox shows the WebView, so the page is revealed each time a load
        // finishes.
        view.showLightbox();
    }

    @Override
    public void onResult(int resultCode, Intent intent) {
        view.finishWithResult(resultCode, intent);
    }

    public MasterPassPresenter(MasterPassView view, Context context, Bundle extras) {
        this.view = view;
        this.extras = extras;

        interactor = new LightboxInteractor(context, extras);
    }

    @Override
    public void onLightboxHtml(String lightboxHtml) {
        // The HTML comes from the interactor's template fill during start.
        view.loadHtml(lightboxHtml);
    }

    public void requestExit() {
        view.showExitDialog();
    }

    public void start() {
        interactor.start(this);
    }

    @Override
    public void onPageUrl(String url) {

    }

    public void cancel() {
        // A buyer cancel uses -999 as the result code and also puts it inside the result Intent.
        onResult(-999, SdkUtils.createResultIntent(-999, "Buyer cancelled", ""));
    }

    public void onReceivedError(WebView webView, int errorCode, String description, final String failingUrl) {
        interactor.onReceivedError(webView, errorCode, description, failingUrl, extras, this);
    }

    @Override
    public void onConnectionFailed() {
        view.showNoInternet();
        // The toast is shown first, then the activity finishes with -5454. When reached from
        // start, this happens inside the activity's onCreate.
        view.finishWithResult(-5454, SdkUtils.createResultIntent(-5454, "No Internet connection", ""));
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // SSL errors skip the interactor and go straight to the view's dialog, and the SslError
        // details are dropped.
        view.showSslError(handler);
    }

    public void onPageStarted(WebView webView, String url) {
        interactor.onPageStarted(webView, url, extras, this);
    }

    public void onPageFinished(WebView webView, String url) {
        interactor.onPageFinished(webView, url, extras, this);
    }

}
