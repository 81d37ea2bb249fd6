/*
 * Events the interactors raise toward the presenter, on top of the shared Callback events.
 */
package com.obsaria.sdk.payment;

import android.webkit.WebView;

import com.obsaria.sdk.callback.Callback;

interface PaymentCallback extends Callback {

    void onReturnPage(WebView webView);

    void onCancelPage(WebView webView);

    void onBackBlocked();

    void onVerify();

    void onTimeout();

    void onIdle();

    void onMasterpassBlocked();
}
