/*
 * Mediates between the activity and the two interactors. WebView events from the view go to the
 * host interactor, exit requests and page content go to the payment interactor, and outcomes
 * return through the PaymentCallback methods here as view calls. startSession must follow the
 * view's WebView setup, and stopSession ends the countdown and clears the cancelled flag.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.callback.WebViewCallback;

public class PaymentPresenter implements PaymentCallback {

    private Bundle extras;
    private PaymentView view;
    private PaymentInteractor interactor;
    private WebViewCallback<PaymentCallback> hostInteractor;

    public PaymentPresenter(PaymentView view, Context context, Bundle bundle) {

        this.view = view;
        this.extras = bundle;
        this.interactor = new PaymentInteractorImpl(context, bundle);
        this.hostInteractor = new HostInteractor(context, bundle);
    }

    public void onUrlResult(String lastPageUrl, String cancelUrl) {

        interactor.handleUrl(this, lastPageUrl, cancelUrl);
    }

    public void onContentRead(String jsonResult, String htmlContent) {

        interactor.handleResult(jsonResult, htmlContent, this);
    }

    @Override
    public void onReturnPage(WebView webView) {
        view.showResultPage(webView);
    }

    @Override
    public void onCancelPage(WebView webView) {
        view.showCancelPage(webView);
    }

    @Override
    public void onBackBlocked() {

        view.showBackToast();
    }

    @Override
    public void onPageUrl(String url) {

        view.loadUrl(url);
    }

    @Override
    public void onResult(int status, Intent data) {
        view.finishWithResult(status, data);
    }

    public void onPageFinished(WebView webView, String url) {

        hostInteractor.onPageFinished(webView, url, extras, this);
        // The exit block for MPE tokens lasts only until the first page finishes.
        interactor.clearMpeFlag();
    }

    public void onPageStarted(WebView webView, String url) {

        hostInteractor.onPageStarted(webView, url, extras, this);
    }

    public void onSslError(WebView webView, SslErrorHandler handler, SslError error) {

        view.showSslErrorDialog(handler);
    }

    public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
        hostInteractor.onReceivedError(webView, errorCode, description, failingUrl, extras, this);
    }

    public void showExitDialog() {

        view.showExitDialog();
    }

    public void startSession() {
        hostInteractor.start(this);
    }

    public void stopSession() {

        interactor.clearCancelled();
        hostInteractor.stop();
    }

    @Override
    public void onPageReady() {

        view.startPayment();
    }

    @Override
    public void onVerify() {

        // The query starts before the verification state appears, and that state also stops
        // further page forwarding.
        interactor.queryStatus(extras, this);
        view.showVerification();
    }

    @Override
    public void onTimeout() {
        // Marked first so back presses during the resulting query only show a toast.
        interactor.markCancelled();
        onVerify();
        view.showExpiredToast();
    }

    @Override
    public void onIdle() { view.onSessionEnd(); }

    @Override
    public void onMasterpassBlocked() {
        view.showMasterpassToast();
    }

    @Override
    public void onConnectionFailed() {

        view.showNoInternetToast();
        // Finishes right after the toast, with status -5454.
        view.finishWithResult(-5454, SdkUtils.createResultIntent(-5454, "No Internet connection", ""));
    }
}
