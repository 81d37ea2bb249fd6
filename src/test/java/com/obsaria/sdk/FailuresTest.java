/*
 * Checks how the payment screen and the MasterPass screen each handle three failures: no network
 * at start, WebView load errors, and certificate errors. startBoth opens both screens from a fresh
 * plain Activity, and each test then loops over the pair with the same assertions. Both screens
 * are reached through PaymentWebActivity to get their WebView, and Robolectric shadows supply the
 * WebViewClient, the result code and the dialogs.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.masterpass.MasterPassActivity;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.sdk.request.MasterPassRequest;
import com.obsaria.stubs.HostStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Failures on both screens: no network, an SSL handshake error, a certificate error. */
@RunWith(RobolectricTestRunner.class)
public class FailuresTest {
    private Activity merchant;

    @Before
    public void setUp() {
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only the fields the screens need in order to start are set. No test here lets a page load,
     * so the gateway address is never contacted.
     */
    private Activity[] startBoth() {
        Bundle payment = new Bundle();
        payment.putString("ServiceID", "SHOP");
        payment.putString("PaymentID", "F1");
        payment.putString("MerchantReturnURL", "https://shop.test/return");
        payment.putString("TokenType", "OCP");
        payment.putString("PaymentGateway", "http://127.0.0.1:9/pay");
        PaymentClient.getInstance().startPayment(payment, merchant);
        Activity paymentScreen = HostStub.startRequested(merchant, PaymentActivity.class);
        PaymentClient.getInstance().startMasterPass(new MasterPassRequest.MasterPassBuilder()
                .setCallbackUrl("https://shop.test/mp").build(), merchant);
        return new Activity[]{paymentScreen, HostStub.startRequested(merchant, MasterPassActivity.class)};
    }

    /**
     * Both screen types are cast to PaymentWebActivity, so one helper serves either screen.
     */
    private static WebView webView(Activity screen) {
        return ((PaymentWebActivity) screen).getWebView();
    }

    @Test
    public void noNetworkFinishesWith5454() {
        ConnectivityManager connectivity = (ConnectivityManager) merchant.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must come before startBoth, because each screen checks connectivity while it is starting
        // and finishes at once with -5454.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (Activity screen : startBoth()) {
            assertEquals(-5454, shadowOf(screen).getResultCode());
        }
        // One toast for each screen, so the count is 2.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sslHandshakeErrorFinishesWith6767AndOtherErrorsDoNot() {
        for (Activity screen : startBoth()) {
            WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
            // A host-lookup error leaves the screen open; only the SSL-handshake error finishes
            // it.
            client.onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://x.test");
            assertFalse(screen.isFinishing());
            client.onReceivedError(webView(screen), WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "handshake", "https://x.test");
            assertEquals(-6767, shadowOf(screen).getResultCode());
            // TxnMessage is the error code followed by the description, joined by a colon; the
            // handshake constant is -11.
            assertEquals("-11:handshake", shadowOf(screen).getResultIntent().getStringExtra("TxnMessage"));
        }
    }

    @Test
    public void certificateErrorDialogCancelCancelsTheLoad() {
        for (Activity screen : startBoth()) {
            final boolean[] cancelled = {false};
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void cancel() {
                    cancelled[0] = true;
                }
            };
            shadowOf(webView(screen)).getWebViewClient().onReceivedSslError(webView(screen), handler,
                    new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://x.test"));
            assertEquals("Security warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Pressing the negative button of the Security warning dialog must call cancel on the
            // handler. The main looper is idled so that the click's work runs before the check.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cancelled[0]);
        }
    }
}
