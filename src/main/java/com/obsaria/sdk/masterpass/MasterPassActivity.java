/*
 * Hosts the WebView for the lightbox flow and acts as its view. onCreate reads the extras and sets
 * the exit dialog text. It then installs a WebViewClient that passes every page event to the
 * presenter and starts the presenter. The presenter calls back into this activity to load HTML,
 * show the page, show dialogs or a toast, and finish with a result code and Intent. A back press
 * goes through the presenter to an exit dialog, and only that dialog's Exit button cancels the
 * flow.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsaria.sdk.Logger;
import com.obsaria.sdk.PaymentWebActivity;
import com.obsaria.library.res.R;

/**
 * Activity containing WebView, also handles webview callbacks
 */
public class MasterPassActivity extends PaymentWebActivity implements MasterPassView {

    /**
     * Assigned in onCreate after the WebViewClient is installed. No page loads until
     * presenter.start, so the client's events always find it set.
     */
    MasterPassPresenter presenter;

    private Bundle extras;
    /**
     * Replaced in onCreate by the extras or by resource text before any dialog can show.
     */
    String exitTitle = "", exitMessage = "";
    private final String closePopupScript = "window.close = function (close) {" +
            "return function (url, name, features){" +
            "return window.location = \"eghl:close_pop\";" +
            "};" +
            "}(window.open);";

    @Override
    public void finishWithResult(int resultCode, Intent intent) {
        // The result must be set before finish so that the launching activity receives it.
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void showSslError(final SslErrorHandler handler) {
        Logger.error("MasterPassActivity", "onReceivedSSLError: ");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eghl_ssl_error_dialog_title);
        builder.setMessage(R.string.eghl_ssl_error_dialog_message);

        // The dialog cannot be dismissed, so its Cancel button is the only way to answer the
        // pending SSL handler.
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handler.cancel refuses to proceed with the load, and the activity stays open.
                handler.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void loadHtml(final String lightboxHtml) {
        // The filled template is loaded as inline data rather than from a URL.
        getWebView().loadData(lightboxHtml, "text/html", "UTF-8");
    }

    @Override
    public void showExitDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);

        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit finishes the activity with the buyer-cancelled code -999 through the
                // presenter.
                presenter.cancel();
            }
        });

        // Cancel only closes the dialog, and the flow keeps running.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void showNoInternet() {
        Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLightbox() {
        showWebView();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity directly; it only shows the exit
        // dialog.
        presenter.requestExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MasterPassActivity", "onCreate: ");

        // The extras must be present. The reads below and the interactor's template fill use them
        // without null checks.
        extras = getIntent().getExtras();

        //Set the WebViewClient listener to handle callbacks from webview
        getWebView().setWebViewClient(new WebClient());

        exitTitle = extras.getString("ExitTitle");
        exitMessage = extras.getString("ExitMessage");

        // TextUtils.isEmpty covers both null and "", so a missing or empty extra falls back to the
        // resource text. MasterPassRequest's builder writes empty exit texts by default.
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }

        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        //Initialize and add all callbacks to the presenter to handle callback events
        presenter = new MasterPassPresenter(this, this, extras);
        // Runs the network check and, if online, the template load. When offline, the activity
        // finishes inside onCreate.
        presenter.start();
    }

    /**
     * Passes each WebView event to the presenter unchanged; the favicon is dropped.
     */
    class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            presenter.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            presenter.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            presenter.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // super is not called, so the handler stays pending until the dialog's Cancel button
            // answers it.
            presenter.onReceivedSslError(view, handler, error);
        }
    }
}
