/*
 * Contract for an object that drives a WebView flow. start begins it, and the three page hooks
 * pass on WebView events along with the request extras. Every method except stop gets the Callback
 * through which results and readiness go back.
 */
package com.obsaria.sdk.callback;

import android.os.Bundle;
import android.webkit.WebView;

public interface WebViewCallback<T extends Callback> {
    void onPageStarted(final WebView webView, final String url, final Bundle extras, final T callback);

    void onPageFinished(final WebView view, final String url, final Bundle extras, final T callback);

    void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl, final Bundle extras, final T callback);

    void start(final T callback);

    void stop();
}
