/*
 * Hosts the payment WebView and serves as the presenter's view. onCreate builds the presenter from
 * the intent extras, installs a WebViewClient that forwards page start, finish and error events to
 * it, and registers a script bridge named HtmlViewer. Injected scripts read the cancel link and
 * the result form out of the page and report through that bridge, which passes them on only when
 * the latest page's origin matches the gateway or a merchant URL. The back key always opens an
 * exit dialog whose Exit button hands the last finished page and cancel link to the presenter.
 */
package com.obsaria.sdk.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsaria.library.res.R;
import com.obsaria.sdk.Logger;
import com.obsaria.sdk.PaymentClient;
import com.obsaria.sdk.PaymentWebActivity;

import java.util.Locale;

public class PaymentActivity extends PaymentWebActivity implements PaymentView {

    /**
     * Set once verification starts; after that finished pages are neither recorded nor forwarded,
     * so no countdown start or cancel-link read follows.
     */
    private boolean interrupted = false;
    /**
     * The last page that finished before verification; the exit dialog passes it with cancelUrl to
     * the presenter.
     */
    private String lastPageUrl = "";
    private String cancelUrl = "";
    /**
     * Written on each page start and read by isTrustedPage.
     */
    private String pageUrl = "";
    private Bundle extras;

    /**
     * Builds an object from every input of the named form keyed by input name; the loop runs last
     * to first, so for a shared name the earlier input's value is written last and kept.
     */
    String formJsonScript = "function convertFormToJson (formName){var inputs=document.forms[formName].getElementsByTagName('input');var resultObj = {};for (var i =inputs.length - 1; i >= 0; i--) {resultObj[inputs[i].name] = inputs[i].value;}return JSON.stringify(resultObj);}";
    String closePopupScript = "window.close = function (close) {return function (url, name, features){return window.location = \"eghl:close_pop\";};}(window.open);";

    String exitTitle = "";
    String exitMessage = "";

    /**
     * Sends the href of the element with id acancel to getCancelURL.
     */
    private void extractCancelUrl(WebView webView) {
        webView.loadUrl("javascript:" +
                "window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href);");
    }

    /**
     * Defines convertFormToJson in the page, then sends the JSON of frmProcessPayment and the
     * innerHTML of the first element named frmProcessPayment to getResult.
     */
    private void injectResultScript(WebView webView) {
        webView.loadUrl("javascript: " + formJsonScript + ";window.HtmlViewer.getResult(" +
                "convertFormToJson('frmProcessPayment')," +
                "document.getElementsByName('frmProcessPayment')[0].innerHTML);");
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return uri.getAuthority() == null ? null
                : (uri.getScheme() + "://" + uri.getAuthority()).toLowerCase(Locale.ROOT);
    }

    /** The bridge answers only the gateway's pages and the merchant's return pages. */
    private boolean isTrustedPage() {
        // An absent merchant URL yields a null origin that never equals the page's, so only
        // configured URLs can match; the gateway is resolved again on each call.
        String page = origin(pageUrl);
        return page != null && (page.equals(origin(PaymentClient.getInstance().resolveGateway(this, extras)))
                || page.equals(origin(extras.getString("MerchantReturnURL")))
                || page.equals(origin(extras.getString("MerchantApprovalURL")))
                || page.equals(origin(extras.getString("MerchantUnApprovalURL"))));
    }

    private void configureWebView() {
        // Set before onCreate starts the session, so the first load is already watched and the
        // bridge name matches the scripts above.
        getWebView().setWebViewClient(new PaymentWebViewClient());
        getWebView().addJavascriptInterface(
                new JavascriptBridge(), "HtmlViewer"
        );
        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void finishWithResult(int result, Intent data) {

        setResult(result, data);
        finish();
    }

    @Override
    public void showSslErrorDialog(final SslErrorHandler handler) {
        // No button proceeds: cancelling the dialog and pressing Cancel both call handler.cancel,
        // so the page with the certificate error does not load.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.eghl_ssl_error_dialog_title);
        builder.setMessage(R.string.eghl_ssl_error_dialog_message);
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showResultPage(WebView webView) {
        injectResultScript(webView);
    }

    @Override
    public void loadUrl(String url) { getWebView().loadUrl(url); }

    @Override
    public void showCancelPage(WebView webView) {
        extractCancelUrl(webView);
    }

    @Override
    public void showVerification() {
        // Set before showing progress so page finishes during the status query are ignored.
        interrupted = true;
        showProgress();
        getProgressText().setText(R.string.eghl_verification_message);
    }

    @Override
    public void showBackToast() {
        Toast.makeText(this, R.string.eghl_prevent_back_toast_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showExitDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);
        // Not cancelable, so the user must choose Exit or Cancel.
        builder.setCancelable(false);

        builder.setPositiveButton("Exit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interactor decides from these two values between a buyer cancel, a
                        // status read from the cancel link, or a status query.
                        presenter.onUrlResult(lastPageUrl, cancelUrl);
            }
        });

        // Cancel only logs; the dialog closes and the payment page stays.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info(PaymentActivity.class.getSimpleName(), "onCancel back confirmation : ");
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

    }

    @Override
    public void showNoInternetToast() {
        Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startPayment() { showWebView(); }

    @Override
    public void showExpiredToast() { Toast.makeText(this, "Payment expired.", Toast.LENGTH_SHORT).show(); }

    @Override
    public void onSessionEnd() { }

    @Override
    public void showMasterpassToast() {
        Toast.makeText(this, R.string.eghl_masterpass_prevent_exit, Toast.LENGTH_SHORT).show();
    }

    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            Logger.info(PaymentActivity.class.getSimpleName(), "onPageFinished: " + url);
            Logger.info(PaymentActivity.class.getSimpleName(), "onPageFinished: interrupt:" + interrupted);

            // Skipped once verification has begun, so lastPageUrl keeps the page seen before it.
            if (!interrupted) {
                lastPageUrl = url;
                presenter.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d(PaymentActivity.class.getSimpleName(), "onPageStarted: PAGE STARTED");
            // Recorded before forwarding, so bridge calls are checked against the page now
            // loading.
            pageUrl = url;
            presenter.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Logger.error(PaymentActivity.class.getSimpleName(), "onReceivedError: " + errorCode + ":: description: " + description);
            presenter.onPageError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            Logger.error(PaymentActivity.class.getSimpleName(), "onReceivedSSLError: " + error.toString());
            presenter.onSslError(view, handler, error);
        }
    }

    PaymentPresenter presenter;

    @Override
    public void onBackPressed() {

        // super is not called, so back never closes the activity directly.
        presenter.showExitDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be present: the presenter, both interactors and the exit text read from
        // them.
        extras = getIntent().getExtras();
        presenter = new PaymentPresenter(this, this, extras);

        configureWebView();

        exitTitle = extras.getString("ExitTitle");
        exitMessage = extras.getString("ExitMessage");

        // An empty or missing title or message falls back to the library's default text.
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }

        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        // Runs only after the WebView is configured and the dialog text is set.
        presenter.startSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cancelled flag and cancels the countdown so onTimeout cannot fire after the
        // activity is gone.
        presenter.stopSession();
    }

    /** Page scripts call it on a WebView thread; it hands each call on to the UI thread. */
    public class JavascriptBridge {

        @JavascriptInterface
        public void getCancelURL(final String cancelUrl) {

            Logger.info(PaymentActivity.class.getSimpleName(), "cancelURL read: " + cancelUrl);
            // The origin check and the field write both run on the UI thread, where onPageStarted
            // updates pageUrl.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isTrustedPage()) {
                        PaymentActivity.this.cancelUrl = cancelUrl;
                    }
                }
            });
        }

        @JavascriptInterface
        public void getResult(final String json, final String html) {

            Logger.info(PaymentActivity.class.getSimpleName(), "content read: " + json + " content " + html);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result from a page whose origin does not match is dropped and the session
                    // keeps waiting.
                    if (isTrustedPage()) {
                        PaymentActivity.this.presenter.onContentRead(json, html);
                    }
                }
            });
        }
    }
}
