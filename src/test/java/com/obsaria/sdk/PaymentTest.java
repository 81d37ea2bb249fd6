package com.obsaria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

        WebViewStub.play(screen.getWebView());
        assertTrue(screen.isFinishing());
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(0, shadowOf(screen).getResultCode());
        assertEquals(0, data.getIntExtra("TxnStatus", -1));
        assertEquals("Paid", data.getStringExtra("TxnMessage"));
        assertEquals("P1", new JSONObject(data.getStringExtra("RawResponse")).getString("PaymentID"));
    }
}
