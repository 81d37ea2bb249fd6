/*
 * Builds the lightbox page from a bundled HTML template and the request extras, then watches
 * WebView events to turn a visit to the callback URL into a result. start checks the network
 * first, then either reports a lost connection or fills the template and hands the HTML to the
 * callback. Each page start is compared against the callback URL from the extras. On a match,
 * every query parameter is copied into an Intent that is returned with code 555. Each finished
 * page reports readiness, and an SSL handshake failure ends the flow with code -6767.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.Logger;
import com.obsaria.sdk.SdkUtils;

import java.io.IOException;
import java.util.Set;

/**
 * The class to handle webview callback events from LightBox
 */
public class LightboxInteractor implements LightboxContract {

    private final Context context;
    /**
     * Extras from MasterPassRequest's builder, so the keys read here must match the keys it
     * writes.
     */
    private final Bundle extras;

    public LightboxInteractor(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    private void loadLightboxPage(final MasterPassCallback callback) {
        try {
            final String reqToken = extras.getString("ReqToken");
            final String pairingToken = extras.getString("PairingToken");
            final String checkoutId = extras.getString("MasterPassCheckoutId");
            final String callBackUrl = extras.getString("MasterPassLightBoxCallBackURL");
            final String jsURL = extras.getString("MasterPassLightBoxJSURL");
            boolean requestBasicCheckout = extras.getBoolean("MasterPassLightBoxRequestBasic");

            Logger.debug("LightboxInteractor", "proceedPairing");

            // Each ${...} placeholder in the asset is replaced by its extra. String.replace throws
            // NullPointerException on a null value, so every key must be present; the builder
            // defaults them all to non-null values. The flag becomes the text true or false.
            String lightboxHtml = SdkUtils.readAssetFile(context, "lightbox.html")
                    .replace("${requestToken}", reqToken)
                    .replace("${pairingRequestToken}", pairingToken)
                    .replace("${merchantCheckoutId}", checkoutId)
                    .replace("${requestBasicCheckout}", Boolean.valueOf(requestBasicCheckout).toString())
                    .replace("${callbackURL}", callBackUrl)
                    .replace("${lightboxJS}", jsURL);

            // Reached only if the asset was read and filled, so the view loads a complete page.
            callback.onLightboxHtml(lightboxHtml);
        } catch (IOException e) {
            // On a read failure the trace is printed and no callback method is called.
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl, Bundle extras, MasterPassCallback callback) {
        Logger.error("LightboxInteractor", "onReceivedError: " + errorCode + ":: description: " + description);

        // The intent is built for every error code but sent only in the matching case below.
        Intent intent = SdkUtils.createResultIntent(-6767, errorCode + ":" + description, "");
        switch (errorCode) {
            // Only SSL handshake failures end the flow, with -6767 as both the result code and the
            // code in the intent; other error codes are only logged.
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: {
                callback.onResult(-6767, intent);
                break;
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bundle extras, MasterPassCallback callback) {
        Logger.debug("LightboxInteractor", "onPageStarted: " + url);

        // Read from the extras passed with the event. The presenter passes the same Bundle that
        // this object was built with, so it matches the field.
        final String callBackUrl = extras.getString("MasterPassLightBoxCallBackURL");

        // This is a prefix match, so the callback URL followed by any query string counts. An
        // empty callback URL matches every page, and a null one throws here.
        if (url.startsWith(callBackUrl)) {
            Logger.debug("LightboxInteractor", "onPageStarted: got the lightbox callback");

            final Uri uri = Uri.parse(url);
            final Set<String> parameterNames = uri.getQueryParameterNames();
            final Intent intent = new Intent();
            // Each query name becomes a string extra. getQueryParameter returns the first decoded
            // value, so a repeated name keeps only its first value.
            for (final String parameterName : parameterNames) {
                final String paramValue = uri.getQueryParameter(parameterName);
                intent.putExtra(parameterName, paramValue);
                Logger.debug("LightboxInteractor", "key: " + parameterName);
            }
            // Code 555 marks the callback result, and the presenter passes it on unchanged as the
            // activity's result code.
            callback.onResult(555, intent);
        }
    }

    @Override
    public void start(MasterPassCallback callback) {
        // Connectivity is checked before anything loads. When offline the template is never read,
        // and the flow ends through onConnectionFailed.
        if (!SdkUtils.isNetworkAvailable(context)) {
            callback.onConnectionFailed();
        } else {
            loadLightboxPage(callback);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url, Bundle extras, MasterPassCallback callback) {
        Logger.debug("LightboxInteractor", "onPageFinished: " + url);

        // Runs for every finished load, not only the lightbox page, so the view is shown again
        // after each page.
        callback.onPageReady();
    }
}
