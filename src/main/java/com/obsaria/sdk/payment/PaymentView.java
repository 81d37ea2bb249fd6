/*
 * Declares what the payment screen must do: finish with a result code and an Intent, load urls
 * into its WebView, and show the SSL, exit, verification and result views and the back,
 * no-internet, expired and MasterPass toasts.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * Screen operations PaymentPresenter drives; PaymentActivity implements them.
 */
public interface PaymentView {

    void finishWithResult(int result, Intent data);

    void showSslErrorDialog(SslErrorHandler handler);

    void showResultPage(WebView webView);

    void loadUrl(String url);

    void showCancelPage(WebView webView);

    void showVerification();

    void showBackToast();

    void showExitDialog();

    void showNoInternetToast();

    void startPayment();

    void showExpiredToast();

    void onSessionEnd();

    void showMasterpassToast();
}
