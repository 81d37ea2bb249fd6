/*
 * Watches the payment WebView's page loads on the presenter's behalf. start either fails for lack
 * of network or hands back the payment URL to load. Page-start URLs are matched against the
 * merchant return, approval and unapproval URLs. Each finished page shows the view, starts the
 * session countdown once, and asks for the cancel link. Every outcome goes back through the
 * PaymentCallback passed in, and the countdown with its running flag is the only state kept
 * between calls.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.Logger;
import com.obsaria.sdk.PaymentClient;
import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.callback.WebViewCallback;

public class HostInteractor implements WebViewCallback<PaymentCallback> {

    private final Context context;
    private final Bundle args;
    private final PaymentClient client;

    private final String paymentGateway;
    private CountDownTimer timer;
    /**
     * Stops onPageFinished from starting a second countdown on later page loads; cleared when the
     * countdown ends or is cancelled.
     */
    private boolean timerRunning = false;

    public HostInteractor(Context context, Bundle extras) {

        this.context = context;
        this.args = extras;
        this.client = PaymentClient.getInstance();
        // Resolved once here and reused by start to build the payment URL.
        this.paymentGateway = client.resolveGateway(context, extras);
    }

    @Override
    public void stop() {

        cancelTimer();
    }

    /**
     * Ticks once a second only to log, then reports onTimeout at zero; for example 300 gives a
     * 300000 ms countdown that times out after five minutes.
     */
    public void startTimer(final int paymentExpiryTime, final PaymentCallback callback) {

        timer = new CountDownTimer(paymentExpiryTime * 1000, 1000) {
            public void onFinish() {

                Logger.info(HostInteractor.class.getSimpleName(), "goFinish():: payment timer");
                callback.onTimeout();
                timerRunning = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.info(HostInteractor.class.getSimpleName(), "onTick():: payment timer");
            }
        };

        callback.onIdle();
        Logger.info(HostInteractor.class.getSimpleName(), "payment time-out started");
        timer.start();
        timerRunning = true;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle args, PaymentCallback callback) {

        // Only an SSL handshake failure ends the payment, with -6767 and errorCode, a colon and
        // description as message; other load errors are ignored.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            Logger.error(HostInteractor.class.getSimpleName(), "SSL handshake error");
            callback.onResult(
                    -6767,
                    SdkUtils.createResultIntent(
                            -6767,
                            errorCode + ":" + description,
                            ""
                    )
            );
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle args, PaymentCallback callback) {

        // The return URL is checked before the approval and unapproval URLs, and a match is a
        // substring test.
        if (url.contains(args.getString("MerchantReturnURL"))) {

            Uri uri = Uri.parse(url);

            // A digits-only TxnStatus ends the payment from the URL itself, so TxnStatus=0
            // finishes with 0; a signed -1 fails isDigitsOnly and the page is read instead.
            if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus"))
                    && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    Logger.info(HostInteractor.class.getSimpleName(), "onPageStarted: Query params exist");
                    int result = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    callback.onResult(
                            result,
                            SdkUtils.createResultIntent(
                                    result,
                                    uri.getQueryParameter("TxnMessage"),
                                    SdkUtils.uriQueryToJson(uri)
                            )
                    );
                } catch (NumberFormatException e) {
                    // Digits that overflow int, such as 99999999999, fall back to reading the
                    // result form from the page.
                    Logger.info(HostInteractor.class.getSimpleName(), "TxnStatus is not numerical ", e);
                    callback.onReturnPage(webView);
                }
            } else {

                Logger.info(HostInteractor.class.getSimpleName(), "Got return url ");
                callback.onReturnPage(webView);
            }
        } else if (!TextUtils.isEmpty(args.getString("MerchantApprovalURL"))
                && url.contains(args.getString("MerchantApprovalURL"))) {

            // An approval or unapproval URL is tried only when the extras carry one.
            Logger.info(HostInteractor.class.getSimpleName(), "Got approval url ");
            callback.onReturnPage(webView);
        } else if (!TextUtils.isEmpty(args.getString("MerchantUnApprovalURL"))) {

            if (url.contains(args.getString("MerchantUnApprovalURL"))) {

                Logger.info(HostInteractor.class.getSimpleName(), "Got unapproval url ");
                callback.onReturnPage(webView);
            }
        }
    }

    @Override
    public void start(PaymentCallback callback) {
        if (!SdkUtils.isNetworkAvailable(context)) {
            callback.onConnectionFailed();
        } else {
            callback.onPageUrl(SdkUtils.buildPaymentUrl(context, args, paymentGateway));
        }
    }

    public void cancelTimer() {

        // A no-op before startTimer has run, so stop may be called at any point.
        if (timer != null) {
            timer.cancel();
            timerRunning = false;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url, Bundle args, PaymentCallback callback) {

        callback.onPageReady();

        // getInt gives 0 when the key is absent; any negative value skips the countdown.
        int paymentExpiryTime = args.getInt("PaymentTimeOut");

        if (paymentExpiryTime > -1 && !timerRunning) {

            startTimer(paymentExpiryTime, callback);
        }

        // After every finished page the view runs the script that reads the cancel link.
        callback.onCancelPage(webView);
    }
}
