/*
 * Binds to a free port chosen at start, which url() reports, and sends every request through one
 * synchronized handler that branches on TransactionType, so markPaid, markPending and requests
 * take turns on the statuses map. A signed request is checked against a SHA-256 hex of the
 * password followed by the listed field values: the payment page uses the same seven fields, in
 * the same order, as PaymentFieldNames.HASH_FIELDS, while QUERY and CAPTURE use four. A repeated
 * query name keeps its first value. The constructor needs wallets.properties on the classpath, and
 * stop releases the port.
 */
package com.obsaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the payment gateway, which can't be had here: a JDK HTTP server on 127.0.0.1 that
 * keeps its own record of the payments it has seen. It answers the payment page (any
 * TransactionType but QUERY and CAPTURE) with a redirect to MerchantReturnURL, QUERY and CAPTURE
 * with a form-encoded body, and the unsigned MasterPass first request (Token, no TransactionType)
 * with a PreCheckout JSON built from wallets.properties. A bad hash, an unknown token or a missing
 * field gets an HTML error page. Like a billing service's stand-in it answers unpaid: only a
 * test's own call to markPaid or markPending changes a payment's status.
 * Statuses: 0 paid, 1 unpaid, 2 pending.
 */
public class GatewayStub {
    static final String[] PAYMENT_FIELDS = {"ServiceID", "PaymentID", "MerchantReturnURL",
            "MerchantApprovalURL", "MerchantUnApprovalURL", "Amount", "CurrencyCode"};
    static final String[] TRANSACTION_FIELDS = {"ServiceID", "PaymentID", "Amount", "CurrencyCode"};

    private final String password;
    private final HttpServer server;
    private final Map<String, String> statuses = new HashMap<>();
    private final Properties wallets = new Properties();
    private int preCheckouts;

    public GatewayStub(String password) throws IOException {
        this.password = password;
        try (InputStream in = GatewayStub.class.getResourceAsStream("/wallets.properties")) {
            wallets.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The PaymentGateway setting that points the SDK at this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
    }

    public synchronized void markPaid(String paymentId) {
        statuses.put(paymentId, "0");
    }

    public synchronized void markPending(String paymentId) {
        statuses.put(paymentId, "2");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String type = params.get("TransactionType");
        try {
            if (type == null) {
                preCheckout(exchange, params);
            } else if (type.equals("QUERY")) {
                checkHash(params, TRANSACTION_FIELDS);
                String status = statusOf(params.get("PaymentID"));
                boolean exists = statuses.containsKey(params.get("PaymentID"));
                answer(exchange, 200, "TxnStatus=" + status + "&TxnMessage=" + encode(message(status))
                        + "&TxnExists=" + (exists ? "1" : "0")
                        + "&QueryDesc=" + encode(exists ? "Payment found" : "Payment not found"));
            } else if (type.equals("CAPTURE")) {
                checkHash(params, TRANSACTION_FIELDS);
                String status = statusOf(params.get("PaymentID"));
                answer(exchange, 200, status.equals("0") ? "TxnStatus=0&TxnMessage=Captured"
                        : "TxnStatus=1&TxnMessage=" + encode("Nothing to capture: " + message(status)));
            } else {
                checkHash(params, PAYMENT_FIELDS);
                statuses.putIfAbsent(params.get("PaymentID"), "1");
                String status = statuses.get(params.get("PaymentID"));
                String returnUrl = required(params, "MerchantReturnURL");
                StringBuilder location = new StringBuilder(returnUrl)
                        .append(returnUrl.contains("?") ? "&" : "?")
                        .append("TxnStatus=").append(status)
                        .append("&TxnMessage=").append(encode(message(status)));
                for (String field : TRANSACTION_FIELDS) {
                    location.append('&').append(field).append('=').append(encode(params.get(field)));
                }
                exchange.getResponseHeaders().set("Location", location.toString());
                answer(exchange, 302, "");
            }
        } catch (IllegalArgumentException e) {
            answer(exchange, 200, "<!DOCTYPE html><html><body><h1>Error</h1><p>" + e.getMessage()
                    + "</p></body></html>");
        }
    }

    private void preCheckout(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = required(params, "Token");
        String cards = wallets.getProperty(token);
        if (cards == null) {
            throw new IllegalArgumentException("Unknown token");
        }
        JSONObject body = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            for (String card : cards.split(",")) {
                String[] parts = card.split("\\|");
                list.put(new JSONObject().put("CardId", parts[0]).put("LastFour", parts[1])
                        .put("BrandName", parts[2]));
            }
            body.put("PreCheckoutId", required(params, "ServiceID") + "-" + (++preCheckouts));
            body.put("Cards", list);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(exchange, 200, body.toString());
    }

    private void checkHash(Map<String, String> params, String[] fields) {
        StringBuilder input = new StringBuilder(password);
        for (String field : fields) {
            input.append(params.get(field));
        }
        required(params, "PaymentID");
        if (!sha256(input.toString()).equals(params.get("HashValue"))) {
            throw new IllegalArgumentException("Invalid HashValue");
        }
    }

    private String statusOf(String paymentId) {
        String status = statuses.get(paymentId);
        return status == null ? "1" : status;
    }

    private static String message(String status) {
        return status.equals("0") ? "Paid" : status.equals("2") ? "Pending" : "Unpaid";
    }

    private static String required(Map<String, String> params, String name) {
        if (params.get(name) == null || params.get(name).isEmpty()) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return params.get(name);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    static String sha256(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
