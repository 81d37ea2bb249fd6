/*
 * Tests the PaymentClient network calls (query, capture and the MasterPass first request) and its
 * helper methods under Robolectric. Each test gets a fresh GatewayStub with the password secret,
 * which is stopped afterwards. Every callback pushes its success value or its exception onto one
 * shared answers list, and await takes the oldest entry off it. Because of this, a test that sends
 * calls in sequence reads their answers back in the same order.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obsaria.demosdk.response.PreCheckout;
import com.obsaria.sdk.callback.CheckoutCallback;
import com.obsaria.sdk.callback.ResultCallback;
import com.obsaria.sdk.callback.TextCallback;
import com.obsaria.sdk.request.CaptureRequest;
import com.obsaria.sdk.request.QueryRequest;
import com.obsaria.sdk.request.TokenRequest;
import com.obsaria.sdk.response.CheckoutResult;
import com.obsaria.sdk.response.PaymentResult;
import com.obsaria.stubs.GatewayStub;
import com.obsaria.stubs.HostStub;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PaymentClient client = PaymentClient.getInstance();
    private GatewayStub gateway;
    /**
     * Shared by every callback below, so one await consumes exactly one answer, whether that
     * answer is a result or an exception.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub("secret");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * Removes from the front of the list, so answers are read in arrival order.
     */
    private Object await() throws Exception {
        HostStub.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onSuccess(PaymentResult result) {
            answers.add(result);
        }

        @Override
        public void onError(Exception e) {
            answers.add(e);
        }
    };

    private Bundle query(String paymentId, String gatewayUrl, String password) {
        return new QueryRequest.QueryBuilder().setServiceId("SHOP").setPaymentId(paymentId).setAmount("10.00")
                .setCurrencyCode("MYR").setPymtMethod("ANY").setPaymentGateway(gatewayUrl).setPassword(password).build();
    }

    /**
     * After markPaid, the test expects a query with TxnStatus 0, TxnExists 1 and the Paid message,
     * and expects RawResponse to hold the same answer as JSON.
     */
    @Test
    public void queryIsParsedIntoPaymentResult() throws Exception {
        gateway.markPaid("Q1");
        client.executeQuery(context, query("Q1", gateway.url(), "secret"), resultCallback);
        PaymentResult result = (PaymentResult) await();
        assertEquals("0", result.getTxnStatus());
        assertEquals("1", result.getTxnExists());
        assertEquals("Payment found", result.getQueryDesc());
        assertEquals("Paid", result.getTxnMessage());
        assertEquals("Payment found", new JSONObject(result.getRawResponse()).getString("QueryDesc"));
    }

    @Test
    public void captureIsParsedIntoCheckoutResult() throws Exception {
        gateway.markPaid("C1");
        client.executeCapture(context, new CaptureRequest.CaptureBuilder().setServiceId("SHOP").setPaymentId("C1")
                .setAmount("10.00").setCurrencyCode("MYR").setPaymentGateway(gateway.url()).setPassword("secret")
                .build(), new CheckoutCallback() {
            @Override
            public void onSuccess(CheckoutResult result) {
                answers.add(result);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        });
        CheckoutResult result = (CheckoutResult) await();
        assertEquals("0", result.getTxnStatus());
        assertEquals("Captured", result.getTxnMessage());
        assertEquals("0", new JSONObject(result.getRawResponse()).getString("TxnStatus"));
    }

    private void firstRequest(String token) {
        client.executeMasterPassFirstRequest(context, new TokenRequest.TokenBuilder().setServiceId("SHOP")
                .setToken(token).setTokenType("MPE").setAmount("10.00").setCurrencyCode("MYR")
                .setPaymentGateway(gateway.url()).build(), new TextCallback() {
            @Override
            public void onSuccess(String body) {
                answers.add(body);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        });
    }

    /**
     * The body is handed over unparsed. The test maps it with Gson itself, then checks that an
     * unknown token reaches onError with the unexpected-response message.
     */
    @Test
    public void masterPassFirstRequestReturnsTheBodyAMerchantParses() throws Exception {
        firstRequest("wallet-demo-1");
        PreCheckout preCheckout = new Gson().fromJson((String) await(), PreCheckout.class);
        assertEquals("SHOP-1", preCheckout.getPreCheckoutId());
        assertEquals(2, preCheckout.getCards().size());
        assertEquals("1111", preCheckout.getCards().get(0).getLastFour());
        assertEquals("MasterCard", preCheckout.getCards().get(1).getBrandName());

        firstRequest("no-such-wallet");
        assertEquals("Unexpected response from the server", ((Exception) await()).getMessage());
    }

    @Test
    public void querySignsWithoutCredentialsAndReportsBadAnswers() throws Exception {
        final List<String> asked = new ArrayList<>();
        // Port 0 lets the OS pick a free port. The handler records each request uri and answers
        // /fail with 500 and any other path with 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            int code = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            // A length of -1 sends no body, which is what triggers the no-response-body error
            // below.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            client.executeQuery(context, query("Q2", base + "/empty", "pw"), resultCallback);
            assertEquals("No Response body from server", ((Exception) await()).getMessage());
            Uri sent = Uri.parse(asked.get(0));
            // The query signature is SHA-256 over password, ServiceID, PaymentID, Amount and
            // CurrencyCode concatenated, e.g. pw+SHOP+Q2+10.00+MYR. The request itself carries
            // neither credential and gets TransactionType QUERY.
            assertEquals(SdkUtils.sha256Hex("pwSHOPQ210.00MYR"), sent.getQueryParameter("HashValue"));
            assertNull(sent.getQueryParameter("Password"));
            assertNull(sent.getQueryParameter("PaymentGateway"));
            assertEquals("QUERY", sent.getQueryParameter("TransactionType"));

            // An HTTP 500 reaches onError as the VolleyError itself, not as a wrapped message.
            client.executeQuery(context, query("Q2", base + "/fail", "pw"), resultCallback);
            assertTrue(await() instanceof VolleyError);
        } finally {
            server.stop(0);
        }
        client.executeQuery(context, query("Q2", gateway.url(), "wrong"), resultCallback);
        assertEquals("Unexpected response from the server", ((Exception) await()).getMessage());
    }

    @Test
    public void manifestSettingsServeWhenTheBundleHasNone() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.epay.eghl.sdk.PAYMENT_GATEWAY", gateway.url());
        metaData.putString("com.epay.eghl.sdk.PASSWORD", "secret");
        // Puts the gateway url and the password into the application's manifest meta-data, which
        // the client reads when the bundle gives empty strings.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        // With both fields empty, the query goes to the meta-data gateway. It expects TxnExists 0
        // because Q3 was never marked paid, while non-empty bundle values win over meta-data.
        client.executeQuery(context, query("Q3", "", ""), resultCallback);
        assertEquals("0", ((PaymentResult) await()).getTxnExists());
        assertEquals("http://bundle.test", client.resolveGateway(context, query("Q3", "http://bundle.test", "")));
        assertEquals("pw", client.resolvePassword(context, query("Q3", "", "pw")));

        // With no meta-data and an empty bundle, both resolvers return null.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        assertNull(client.resolveGateway(context, new Bundle()));
        assertNull(client.resolvePassword(context, new Bundle()));
    }

    @Test
    public void helpersGiveKnownAnswers() {
        // Pads to 20 characters with random digits: ABC gets 17 digits and null gets 20. A
        // 26-character input comes back unchanged.
        String padded = client.padWithRandomDigits("ABC");
        assertEquals(20, padded.length());
        assertTrue(padded.matches("ABC[0-9]{17}"));
        assertTrue(client.padWithRandomDigits(null).matches("[0-9]{20}"));
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", client.padWithRandomDigits("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));

        // Takes the first value of a repeated key (a=1, not 2), keeps an empty value as an empty
        // string, and gives {} for a url with no query.
        assertEquals("{\"a\":\"1\",\"b\":\"\"}", SdkUtils.uriQueryToJson(Uri.parse("?a=1&b=&a=2")));
        assertEquals("{}", SdkUtils.uriQueryToJson(Uri.parse("https://shop.test/return")));

        // The known SHA-256 hex digest of abc; the second assertion checks that one changed
        // character changes the digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SdkUtils.sha256Hex("abc"));
        assertFalse(SdkUtils.sha256Hex("abc").equals(SdkUtils.sha256Hex("abd")));
    }
}
