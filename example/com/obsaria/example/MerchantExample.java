/*
 * Drives a merchant's use of the SDK as one JUnit test under Robolectric. main runs the nested Run
 * test through JUnitCore. Run.run calls the PaymentClient singleton against a GatewayStub in a
 * fixed order: a payment on the payment screen, a query, a capture, a MasterPass first request,
 * then the lightbox. Screen results reach MerchantActivity.onActivityResult, which prints them by
 * request code. The three network calls answer through callbacks, and each callback bumps the
 * shared answers counter so that run can wait for one answer before making the next call.
 */
package com.obsaria.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obsaria.demosdk.response.CardInfo;
import com.obsaria.demosdk.response.PreCheckout;
import com.obsaria.sdk.PaymentClient;
import com.obsaria.sdk.callback.CheckoutCallback;
import com.obsaria.sdk.callback.ResultCallback;
import com.obsaria.sdk.callback.TextCallback;
import com.obsaria.sdk.masterpass.MasterPassActivity;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.sdk.request.CaptureRequest;
import com.obsaria.sdk.request.MasterPassRequest;
import com.obsaria.sdk.request.QueryRequest;
import com.obsaria.sdk.request.TokenRequest;
import com.obsaria.sdk.response.CheckoutResult;
import com.obsaria.sdk.response.PaymentResult;
import com.obsaria.stubs.GatewayStub;
import com.obsaria.stubs.HostStub;
import com.obsaria.stubs.WebViewStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A merchant's app calling the SDK, run under Robolectric with the gateway stand-in:
 * mvn -B -ntp -Pexample test-compile exec:exec
 * It pays, queries and captures an order, asks for a MasterPass wallet's cards and checks out
 * through the lightbox, printing each result as the SDK hands it back.
 */
public class MerchantExample {

    /**
     * Exits with 0 only when every test in Run passed and with 1 otherwise, after printing each
     * failure's trace, so a build step that runs this class fails on any failed call.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The merchant's screen: it receives the SDK's screen results. */
    public static class MerchantActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Branches on the request code: 321 prints the payment result and 412 the lightbox
            // result, and any other code is ignored. TxnStatus is read as an int with -1 when
            // absent, while the lightbox extras print as null when missing.
            if (requestCode == 321) {
                System.out.println("Payment: result " + resultCode + ", TxnStatus "
                        + data.getIntExtra("TxnStatus", -1) + " (" + data.getStringExtra("TxnMessage") + ")");
            } else if (requestCode == 412) {
                System.out.println("Lightbox: result " + resultCode + ", mpstatus " + data.getStringExtra("mpstatus")
                        + ", oauth_token " + data.getStringExtra("oauth_token")
                        + ", oauth_verifier " + data.getStringExtra("oauth_verifier"));
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Running total of callback answers over all three calls. It is never reset, so each wait
         * below names the cumulative count, not a per-call count.
         */
        private final AtomicInteger answers = new AtomicInteger();

        /**
         * An error answer counts like a success, so a failed call still lets the run move on to
         * the next step.
         */
        private void awaitAnswer(final int count) throws Exception {
            HostStub.await(() -> answers.get() >= count);
        }

        @Test
        public void run() throws Exception {
            // Requests below must carry this same password; ClientTest shows that a query with
            // another password ends in an unexpected-response error.
            GatewayStub gateway = new GatewayStub("merchant-password");
            MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
            PaymentClient sdk = PaymentClient.getInstance();
            // Pads to 20 characters with random digits, e.g. ORDER plus 15 digits. The same id is
            // used as PaymentID and OrderNumber and again by the query and the capture, so those
            // calls find this order.
            String paymentId = sdk.padWithRandomDigits("ORDER");
            System.out.println("Gateway stand-in at " + gateway.url() + ", order " + paymentId);

            Bundle payment = new Bundle();
            payment.putString("TransactionType", "SALE");
            payment.putString("PymtMethod", "ANY");
            payment.putString("ServiceID", "SHOP");
            payment.putString("PaymentID", paymentId);
            payment.putString("OrderNumber", paymentId);
            payment.putString("PaymentDesc", "Two books");
            payment.putString("MerchantReturnURL", "https://shop.example/return");
            payment.putString("Amount", "25.00");
            payment.putString("CurrencyCode", "MYR");
            payment.putString("TokenType", "OCP");
            payment.putInt("PaymentTimeOut", 600);
            // PaymentTest shows that the gateway url and the password are left out of the loaded
            // payment url, and that the password only feeds the HashValue signature.
            payment.putString("PaymentGateway", gateway.url());
            payment.putString("Password", "merchant-password");
            // startRequested returns the payment screen that startPayment opened. WebViewStub.play
            // runs its page to the end, and handBack passes the screen's result back to the
            // merchant.
            sdk.startPayment(payment, merchant);
            PaymentActivity paymentScreen = HostStub.startRequested(merchant, PaymentActivity.class);
            WebViewStub.play(paymentScreen.getWebView());
            HostStub.handBack(merchant, paymentScreen);

            // The answer arrives after executeQuery returns, which is why awaitAnswer(1) follows
            // before the capture is sent.
            sdk.executeQuery(merchant.getApplicationContext(), new QueryRequest.QueryBuilder()
                    .setServiceId("SHOP").setPaymentId(paymentId).setAmount("25.00").setCurrencyCode("MYR")
                    .setPymtMethod("ANY").setPaymentGateway(gateway.url()).setPassword("merchant-password")
                    .build(), new ResultCallback() {
                @Override
                public void onSuccess(PaymentResult result) {
                    System.out.println("Query: TxnExists " + result.getTxnExists() + ", TxnStatus "
                            + result.getTxnStatus() + " (" + result.getTxnMessage() + "), " + result.getQueryDesc());
                    answers.incrementAndGet();
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("Query failed: " + e);
                    answers.incrementAndGet();
                }
            });
            awaitAnswer(1);

            sdk.executeCapture(merchant.getApplicationContext(), new CaptureRequest.CaptureBuilder()
                    .setServiceId("SHOP").setPaymentId(paymentId).setAmount("25.00").setCurrencyCode("MYR")
                    .setPymtMethod("ANY").setPaymentGateway(gateway.url()).setPassword("merchant-password")
                    .build(), new CheckoutCallback() {
                @Override
                public void onSuccess(CheckoutResult result) {
                    System.out.println("Capture: TxnStatus " + result.getTxnStatus() + " (" + result.getTxnMessage() + ")");
                    answers.incrementAndGet();
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("Capture failed: " + e);
                    answers.incrementAndGet();
                }
            });
            awaitAnswer(2);

            // The first request hands back the raw body as text, and the merchant maps it with
            // Gson. ClientTest shows that the token wallet-demo-1 yields two cards and that an
            // unknown token ends in onError.
            sdk.executeMasterPassFirstRequest(merchant.getApplicationContext(), new TokenRequest.TokenBuilder()
                    .setServiceId("SHOP").setToken("wallet-demo-1").setTokenType("MPE").setAmount("25.00")
                    .setCurrencyCode("MYR").setPaymentDesc("Two books").setPaymentGateway(gateway.url())
                    .build(), new TextCallback() {
                @Override
                public void onSuccess(String body) {
                    PreCheckout preCheckout = new Gson().fromJson(body, PreCheckout.class);
                    System.out.println("PreCheckout " + preCheckout.getPreCheckoutId() + ":");
                    for (CardInfo card : preCheckout.getCards()) {
                        System.out.println("  " + card.getBrandName() + " ending " + card.getLastFour()
                                + " (" + card.getCardId() + ")");
                    }
                    answers.incrementAndGet();
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("MasterPass first request failed: " + e);
                    answers.incrementAndGet();
                }
            });
            awaitAnswer(3);

            // MasterPassTest shows the lightbox finishing with code 555 and returning mpstatus and
            // the request token as oauth_token. The script url here points at the gateway, so the
            // gateway is stopped only after this step.
            sdk.startMasterPass(new MasterPassRequest.MasterPassBuilder()
                    .setCheckoutId("checkout-7").setReqToken("request-token-42").setPairingToken("pairing-9")
                    .setCallbackUrl("https://shop.example/masterpass")
                    .setLightboxJsUrl(gateway.url() + "/lightbox.js").build(), merchant);
            MasterPassActivity lightbox = HostStub.startRequested(merchant, MasterPassActivity.class);
            WebViewStub.play(lightbox.getWebView());
            HostStub.handBack(merchant, lightbox);
            gateway.stop();
        }
    }
}
