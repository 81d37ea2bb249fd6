/*
 * Tests the payment screen under Robolectric against a fresh GatewayStub whose password is secret.
 * Each test starts a PaymentActivity from payment(), then drives its WebViewClient and its
 * JavascriptBridge directly, or presses back and confirms exit. The tests check the signed url,
 * injection of the form script on return pages, reading a result from JSON, form lines or a status
 * query, exit and verification, polling while the status is pending, and the timeout. Status
 * queries answer off the main thread, so several tests wait with HostStub.await for the screen to
 * finish.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.stubs.GatewayStub;
import com.obsaria.stubs.HostStub;
import com.obsaria.stubs.WebViewStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private GatewayStub gateway;
    private Activity merchant;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub("secret");
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private Bundle payment(String paymentId) {
        Bundle bundle = new Bundle();
        bundle.putString("TransactionType", "SALE");
        bundle.putString("PymtMethod", "ANY");
        bundle.putString("ServiceID", "SHOP");
        bundle.putString("PaymentID", paymentId);
        bundle.putString("MerchantReturnURL", "https://shop.test/return");
        bundle.putString("Amount", "10.00");
        bundle.putString("CurrencyCode", "MYR");
        bundle.putString("TokenType", "OCP");
        // The default timeout of -1 is replaced with 30 only in the timeout test.
        bundle.putInt("PaymentTimeOut", -1);
        bundle.putString("PaymentGateway", gateway.url());
        bundle.putString("Password", "secret");
        return bundle;
    }

    private PaymentActivity start(Bundle bundle) {
        PaymentClient.getInstance().startPayment(bundle, merchant);
        return HostStub.startRequested(merchant, PaymentActivity.class);
    }

    @Test
    public void paymentLoadsSignedUrlAndFinishesWithGatewayStatus() throws Exception {
        gateway.markPaid("P1");
        PaymentActivity screen = start(payment("P1"));

        Uri loaded = Uri.parse(shadowOf(screen.getWebView()).getLastLoadedUrl());
        assertEquals(SdkUtils.sha256Hex("secretSHOPP1https://shop.test/returnnullnull10.00MYR"),
                loaded.getQueryParameter("HashValue"));
        assertFalse(loaded.toString().contains("secret"));
        assertEquals(null, loaded.getQueryParameter("PaymentGateway"));

        // After play, the screen finishes with the gateway's TxnStatus as its result code (0
        // here), along with the message and the whole answer as RawResponse JSON.
        WebViewStub.play(screen.getWebView());
        assertTrue(screen.isFinishing());
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(0, shadowOf(screen).getResultCode());
        assertEquals(0, data.getIntExtra("TxnStatus", -1));
        assertEquals("Paid", data.getStringExtra("TxnMessage"));
        assertEquals("P1", new JSONObject(data.getStringExtra("RawResponse")).getString("PaymentID"));
    }

    private static WebViewClient client(PaymentActivity screen) {
        return shadowOf(screen.getWebView()).getWebViewClient();
    }

    private static String loaded(PaymentActivity screen) {
        return shadowOf(screen.getWebView()).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back, then Exit in the dialog it opens. */
    private static void exit(PaymentActivity screen) {
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void returnPagesWithoutNumericStatusInjectTheFormScript() {
        Bundle bundle = payment("P2");
        bundle.putString("MerchantApprovalURL", "https://shop.test/approved");
        bundle.putString("MerchantUnApprovalURL", "https://shop.test/declined");
        PaymentActivity screen = start(bundle);
        WebView view = screen.getWebView();
        // Return, approval and unapproval urls all count, with or without a query. A TxnStatus
        // that is not numeric, as in ?TxnStatus=ok, still gets the script.
        String[] returnPages = {"https://shop.test/return", "https://shop.test/return?TxnStatus=ok",
                "https://shop.test/approved?x=1", "https://shop.test/declined"};
        for (String url : returnPages) {
            // Loading about:blank first means the last loaded url shows only what onPageStarted
            // injected for this page.
            view.loadUrl("about:blank");
            client(screen).onPageStarted(view, url, null);
            assertTrue(url, loaded(screen).startsWith("javascript: function convertFormToJson"));
        }
        // A page that is not a return page gets no script and does not finish the screen.
        view.loadUrl("about:blank");
        client(screen).onPageStarted(view, "https://bank.test/otp", null);
        assertEquals("about:blank", loaded(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void bridgeReadsJsonThenFormLinesElseQueriesOnlyForReturnPages() throws Exception {
        PaymentActivity elsewhere = start(payment("P3"));
        // Data coming from a page that is not a return page is ignored, even when it holds a valid
        // status.
        bridge(elsewhere, "https://bank.test/otp").getResult("{\"TxnStatus\":\"0\",\"TxnMessage\":\"Approved\"}", "");
        assertFalse(elsewhere.isFinishing());

        PaymentActivity json = start(payment("P3"));
        bridge(json, "https://shop.test/return").getResult("{\"TxnStatus\":\"0\",\"TxnMessage\":\"Approved\"}", "");
        assertEquals(0, shadowOf(json).getResultCode());
        assertEquals("Approved", shadowOf(json).getResultIntent().getStringExtra("TxnMessage"));

        PaymentActivity form = start(payment("P3"));
        // Hidden input lines are read by name, and the result code is TxnStatus as a number, e.g.
        // 1 for Declined.
        bridge(form, "https://shop.test/return").getResult("", "<input type=\"hidden\" name=\"PaymentID\" value=\"P3\">\n"
                + "<input type=\"hidden\" name=\"TxnStatus\" value=\"1\">\n"
                + "<input type=\"hidden\" name=\"TxnMessage\" value=\"Declined\">");
        assertEquals(1, shadowOf(form).getResultCode());
        assertEquals("Declined", shadowOf(form).getResultIntent().getStringExtra("TxnMessage"));

        gateway.markPaid("P3");
        // Each of these inputs gives no status: both empty, an empty JSON object, or HTML without
        // the form. The screen then queries the gateway, where P3 is now marked paid.
        for (String[] unreadable : new String[][]{{"", ""}, {"{}", ""}, {"", "<p>no form</p>"}}) {
            final PaymentActivity query = start(payment("P3"));
            final PaymentActivity.JavascriptBridge bridge = bridge(query, "https://shop.test/return");
            // A device's WebView calls the bridge on a thread of its own.
            CompletableFuture.runAsync(() -> bridge.getResult(unreadable[0], unreadable[1])).get();
            // The query answers later, so the screen is still open right after the bridge call
            // returns.
            assertFalse(query.isFinishing());
            HostStub.await(query::isFinishing);
            assertEquals(0, shadowOf(query).getResultCode());
            assertEquals("Paid", shadowOf(query).getResultIntent().getStringExtra("TxnMessage"));
        }
    }

    /** The bridge as a script of the page at url reaches it. */
    private static PaymentActivity.JavascriptBridge bridge(PaymentActivity screen, String url) {
        // Starting the page first makes url the screen's current page, because the bridge checks
        // that page before it reads anything.
        client(screen).onPageStarted(screen.getWebView(), url, null);
        return (PaymentActivity.JavascriptBridge) shadowOf(screen.getWebView()).getJavascriptInterface("HtmlViewer");
    }

    @Test
    public void exitCancelsOnGatewayPageElseVerifiesAndBlocksBack() throws Exception {
        // Exit on a fresh screen, and after the gateway page has finished loading, cancels at once
        // with -999.
        PaymentActivity onGateway = start(payment("P4"));
        exit(onGateway);
        assertEquals(-999, shadowOf(onGateway).getResultCode());

        onGateway = start(payment("P4"));
        client(onGateway).onPageFinished(onGateway.getWebView(), gateway.url() + "?PaymentID=P4");
        exit(onGateway);
        assertEquals(-999, shadowOf(onGateway).getResultCode());

        // Once a page outside the gateway has finished, exit starts a status check and shows the
        // progress text. A second exit only shows a toast, and the screen finishes with the
        // queried status: 1 and Unpaid, since P4 was never marked paid.
        final PaymentActivity elsewhere = start(payment("P4"));
        client(elsewhere).onPageFinished(elsewhere.getWebView(), "https://bank.test/otp");
        exit(elsewhere);
        assertEquals("Checking the payment status, please wait…", elsewhere.getProgressText().getText().toString());
        exit(elsewhere);
        assertEquals("Please wait while the payment status is checked.", ShadowToast.getTextOfLatestToast());
        HostStub.await(elsewhere::isFinishing);
        assertEquals(1, shadowOf(elsewhere).getResultCode());
        assertEquals("Unpaid", shadowOf(elsewhere).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void masterPassPaymentBlocksExitUntilFirstPageFinished() {
        Bundle bundle = payment("P5");
        // TokenType MPE refuses exit, with a toast, until some page has finished loading.
        bundle.putString("TokenType", "MPE");
        PaymentActivity screen = start(bundle);
        exit(screen);
        assertFalse(screen.isFinishing());
        assertEquals("Please wait until the MasterPass page has loaded.", ShadowToast.getTextOfLatestToast());

        client(screen).onPageFinished(screen.getWebView(), gateway.url());
        exit(screen);
        assertEquals(-999, shadowOf(screen).getResultCode());
    }

    @Test
    public void pendingStatusIsPolledAgainAfterFiveSeconds() throws Exception {
        gateway.markPending("P6");
        PaymentActivity screen = start(payment("P6"));
        client(screen).onPageFinished(screen.getWebView(), "https://bank.test/otp");
        exit(screen);
        // Waits 1.5 seconds of real time so the first query, which reports pending, can come back;
        // the screen must still be open after that.
        final long later = System.currentTimeMillis() + 1500;
        HostStub.await(() -> System.currentTimeMillis() > later);
        assertFalse(screen.isFinishing());

        gateway.markPaid("P6");
        // Advancing the main looper five seconds fires the next poll, which now finds the payment
        // paid and finishes with 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        HostStub.await(screen::isFinishing);
        assertEquals(0, shadowOf(screen).getResultCode());
    }

    @Test
    public void paymentTimeOutVerifiesAndShowsExpired() throws Exception {
        Bundle bundle = payment("P7");
        bundle.putInt("PaymentTimeOut", 30);
        PaymentActivity screen = start(bundle);
        // With a 30-second timeout, nothing has expired after 29 seconds of looper time. At 30
        // seconds the expired toast appears and a status check runs, finishing with 1 because P7
        // is unpaid.
        client(screen).onPageFinished(screen.getWebView(), gateway.url());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotEquals("Payment expired.", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Payment expired.", ShadowToast.getTextOfLatestToast());
        HostStub.await(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
    }
}
