/*
 * Runs the SDK's popup handling under Robolectric, where page loads are driven by hand through
 * WebViewStub and HostStub because no real browser or host runs. One test opens a payment screen,
 * has its page ask for a new window, and checks that the URL loaded in that window is handed to
 * PopupActivity. The other starts PopupActivity directly. It checks that the close signal and the
 * back key step back through page history, and that the popup finishes only when neither step is
 * left.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.obsaria.library.res.R;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.sdk.popup.PopupActivity;
import com.obsaria.stubs.HostStub;
import com.obsaria.stubs.WebViewStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void newWindowOfThePaymentPageOpensPopupActivityWithItsUrl() throws Exception {
        Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle payment = new Bundle();
        payment.putString("MerchantReturnURL", "https://shop.test/return");
        payment.putString("TokenType", "OCP");
        payment.putString("PaymentGateway", "http://127.0.0.1:9/pay");
        PaymentClient.getInstance().startPayment(payment, merchant);
        PaymentActivity screen = HostStub.startRequested(merchant, PaymentActivity.class);

        WebView page = screen.getWebView();
        WebView window = screen.findViewById(R.id.webView2);
        // The message targets a main-looper handler, so the assertion after idling expects the
        // transport to be filled only once that message has been dispatched.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = page.new WebViewTransport();
        message.obj = transport;
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(window, transport.getWebView());

        // Navigating the window that onCreateWindow supplied should start PopupActivity; the
        // intent is read back from the payment screen and then built by hand.
        WebViewStub.open(window, "https://bank.test/terms");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened).setup().get();
        WebView popupView = popup.findViewById(R.id.popupView);
        assertEquals("https://bank.test/terms", shadowOf(popupView).getLastLoadedUrl());
    }

    @Test
    public void closeAndBackGoBackThroughHistoryThenClose() throws Exception {
        Intent intent = new Intent().putExtra("URL", "https://bank.test/a");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        WebView view = popup.findViewById(R.id.popupView);
        WebViewStub.play(view);
        // Once the first page finishes, PopupActivity loads a script that replaces window.close,
        // so the last loaded url is that script rather than page a.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript: window.close = "));
        // Pages a, b and c are now in the shadow's history, which leaves room for two steps back.
        WebViewStub.open(view, "https://bank.test/b");
        WebViewStub.open(view, "https://bank.test/c");

        // The close_pop url does not start with http, so open only reports the page start; this
        // close and the back key below each go back once, giving two goBack calls.
        WebViewStub.open(view, "eghl:close_pop");
        popup.onBackPressed();
        assertEquals(2, shadowOf(view).getGoBackInvocations());
        assertFalse(popup.isFinishing());

        // With two steps already taken, a further close is expected to finish the popup instead of
        // going back again.
        WebViewStub.open(view, "eghl:close_pop");
        assertTrue(popup.isFinishing());
    }
}
