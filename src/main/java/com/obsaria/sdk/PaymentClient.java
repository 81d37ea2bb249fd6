/*
 * Sends the gateway's capture, query and first wallet requests over one shared Volley queue, and
 * launches the payment and wallet activities. Each execute method copies the caller's bundle and
 * resolves the gateway URL from the bundle or from manifest meta-data. The hashed calls also
 * resolve the password the same way, then build a GET URL whose SHA-256 HashValue covers the
 * password plus the listed field values, taken before the auth fields are dropped. Form-encoded
 * responses are parsed into result objects for the callback, while empty or HTML bodies are
 * reported as IOException errors.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obsaria.library.res.R;
import com.obsaria.sdk.callback.CheckoutCallback;
import com.obsaria.sdk.callback.ResultCallback;
import com.obsaria.sdk.callback.TextCallback;
import com.obsaria.sdk.masterpass.MasterPassActivity;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.sdk.request.CaptureRequest;
import com.obsaria.sdk.request.QueryRequest;
import com.obsaria.sdk.request.TokenRequest;
import com.obsaria.sdk.response.CheckoutResult;
import com.obsaria.sdk.response.PaymentResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class PaymentClient {

    /**
     * Created lazily by getInstance; making that method synchronized stops two threads from each
     * building a client.
     */
    private static PaymentClient instance;

    /** One queue, made by the first request, serves every later one. */
    private RequestQueue queue;

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private PaymentClient() {

    }

    public static synchronized PaymentClient getInstance() {
        if (instance == null) {
            instance = new PaymentClient();
        }

        return instance;
    }

    /**
     * Builds an unhashed GET URL by removing the TokenRequest auth fields from the given bundle,
     * which is why callers pass a copy. It then appends each remaining entry as a query parameter,
     * for example base U with bundle {A=1} becomes U?A=1&sdk=v.
     */
    private String buildUrl(Context context, Bundle bundle, String url) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        for (String key : TokenRequest.AUTH_FIELDS) {
            bundle.remove(key);
        }

        for (String key : bundle.keySet()) {
            uri.appendQueryParameter(key, bundle.getString(key));
        }

        // The sdk parameter comes from the version_code string resource and follows all bundle
        // entries.
        uri.appendQueryParameter("sdk", context.getString(R.string.version_code));
        return uri.build().toString();
    }


    /**
     * Creates the raw query url for string request
     * append the SHA-256 hash and other authentication information
     */
    private String buildHashedUrl(Context context, Bundle bundle, String password, String url, String[] hashFields, String[] authFields) {
        // The hash is computed from the full bundle first, and only afterwards are the auth fields
        // stripped, so fields removed from the URL can still feed the hash; the bundle passed in
        // is mutated.
        Uri.Builder uri = Uri.parse(url).buildUpon();

        // get the correct hash value
        StringBuilder hash = new StringBuilder();
        // The password comes first, then each hash field's value in array order. Bundle.getString
        // gives null for an absent key, which StringBuilder appends as the text null. For example,
        // password p with fields [A,B] holding 1 and 2 hashes the string p12.
        hash.append(password);

        for (String field : hashFields) {
            hash.append(bundle.getString(field));
        }

        // sha256Hex yields 64 lowercase hex characters.
        String sha = SdkUtils.sha256Hex(hash.toString()).trim();

        // remove auth info, then append the remaining values as params
        for (String authField : authFields) {
            bundle.remove(authField);
        }

        for (String key : bundle.keySet()) {
            uri.appendQueryParameter(key, bundle.getString(key));
        }
        // HashValue and sdk are added after the bundle fields, so they are the last two
        // parameters.
        uri.appendQueryParameter("HashValue", sha);
        uri.appendQueryParameter("sdk", context.getString(R.string.version_code));
        return uri.build().toString();
    }

    /**
     * Builds the HTTP stack for old devices: a HurlStack whose HTTPS connections go through
     * TlsSocketFactory, or a plain HurlStack when the SSL context cannot be initialised.
     */
    private HttpStack createStack() {
        HttpStack stack;
        try {
            // The null first argument means no URL rewriter is applied.
            stack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Logger.log("EGHL", "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.log("EGHL", "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        }
        return stack;
    }

    /**
     * The check is a case-sensitive prefix match, so a body that starts with <html> or a
     * lower-case doctype is treated as a normal response.
     */
    private boolean isHtmlResponse(String response) {
        return response.startsWith("<!DOCTYPE html>");
    }

    private void startPaymentActivity(Bundle bundle, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(bundle);
        // The caller's onActivityResult receives this activity's result under request code 321.
        activity.startActivityForResult(intent, 321);
    }

    private void startMasterPassActivity(Bundle bundle, Activity activity) {
        Intent intent = new Intent(activity, MasterPassActivity.class);
        intent.putExtras(bundle);
        // Request code 412 keeps the wallet activity's result apart from the payment activity's
        // 321.
        activity.startActivityForResult(intent, 412);
    }

    /**
     * Reads the password from the app's manifest meta-data. It returns null when the key is
     * absent, and also when the app has no meta-data bundle, which is caught as a
     * NullPointerException.
     */
    protected String readPasswordFromMetadata(Context context) {
        String password = null;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            password = appInfo.metaData.getString("com.epay.eghl.sdk.PASSWORD");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("EGHL", "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PASSWORD", e);
        } catch (NullPointerException e) {
            Logger.log("EGHL", "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PASSWORD", e);
        }

        return password;
    }

    /**
     * A non-empty Password entry in the bundle wins; an empty or absent one falls back to the
     * manifest meta-data, which may itself give null.
     */
    public String resolvePassword(Context context, Bundle bundle) {
        return !TextUtils.isEmpty(bundle.getString("Password"))
                ? bundle.getString("Password")
                : readPasswordFromMetadata(context);
    }

    /**
     * @param string - the value to pad with random digits up to 20 characters
     * @return string value with padded value
     */
    public String padWithRandomDigits(String string) {
        // A null input is treated as empty, which gives 20 random digits.
        String passThru = "";
        int nLen = 0;
        if (string != null) {
            passThru = passThru + string;
        }
        nLen = passThru.length();
        Random generator = new Random();
        // For inputs of 20 or more characters nPad is zero or negative, so the loop does not run
        // and the input comes back unchanged. For example, ABC gets 17 digits appended, making
        // length 20.
        int nPad = 20 - nLen;
        for (int i = 0; i < nPad; i++) {
            // nextInt may be negative, so the remainder lies in -9..9, and abs turns it into a
            // single digit 0..9.
            passThru = passThru + String.valueOf(Math.abs(generator.nextInt() % 10));
        }
        return passThru;
    }

    /**
     * Sends a hashed capture request for the transaction in the bundle and reports a
     * CheckoutResult or an error to the callback. The method returns at once, and the callback
     * fires later from Volley's listeners.
     */
    public void executeCapture(final Context applicationContext, Bundle bundle,
                               final CheckoutCallback callback) {
        Logger.log("EGHL", "executeCapture: ");

        // A copy is needed because building the URL removes auth fields from the bundle, and the
        // caller's bundle must stay untouched.
        Bundle bundleCopy = new Bundle(bundle);
        String paymentGateway = resolveGateway(applicationContext, bundleCopy);
        String password = resolvePassword(applicationContext, bundleCopy);
        // The first request makes the one queue; API 19 and below get the stack from
        // createStack, which forces TLS 1.1/1.2; newer versions use the default.
        if (queue == null && Build.VERSION.SDK_INT <= 19) {
            queue = Volley.newRequestQueue(applicationContext, createStack());
        } else if (queue == null) {
            queue = Volley.newRequestQueue(applicationContext);
        }

        // The hash covers the password plus CAPTURE_FIELDS, and CaptureRequest.AUTH_FIELDS are
        // kept out of the URL.
        String url = buildHashedUrl(applicationContext, bundleCopy, password, paymentGateway, CaptureRequest.CAPTURE_FIELDS, CaptureRequest.AUTH_FIELDS);
        Logger.log("EGHL", "Capture: " + url);

        final StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("EGHL", "onResponse: " + response);

                        if (TextUtils.isEmpty(response)) {
                            callback.onError(new IOException("No Response body from server"));
                        } else if (isHtmlResponse(response)) {
                            callback.onError(new IOException("Unexpected response from the server. Got HTML string."));
                        } else {
                            // Prefixing ? lets Uri parse the form-encoded body as a query string.
                            // For example, TxnStatus=0&TxnMessage=OK yields status 0 and message
                            // OK, and an absent key gives null.
                            Uri parsedUri = Uri.parse("?" + response);
                            String status = parsedUri.getQueryParameter("TxnStatus");
                            String message = parsedUri.getQueryParameter("TxnMessage");

                            CheckoutResult result = new CheckoutResult();
                            result.setTxnStatus(status);
                            result.setTxnMessage(message);

                            // The stored raw response is the JSON form of every parameter.
                            // uriQueryToJson returns an empty string on failure, in which case the
                            // unparsed text is kept instead.
                            String json = SdkUtils.uriQueryToJson(parsedUri);
                            if (!TextUtils.isEmpty(json)) {
                                result.setRawResponse(json);
                            } else {
                                result.setRawResponse(response);
                            }

                            callback.onSuccess(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and non-2xx statuses arrive here as a
                        // VolleyError.
                        callback.onError(error);
                        Logger.log("EGHL", "onErrorResponse: ", error);
                    }
                }
        );

        // Sets an initial timeout of 0 ms and at most one retry with the default backoff
        // multiplier. HurlStack hands the timeout to HttpURLConnection, where 0 means no limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sends the first wallet request as an unhashed GET whose URL leaves out the TokenRequest auth
     * fields; no password is resolved. A non-empty, non-HTML body reaches the callback as raw text
     * without parsing.
     */
    public void executeMasterPassFirstRequest(final Context applicationContext, Bundle bundle,
                                              final TextCallback callback) {
        Logger.log("EGHL", "executeCapture: ");
        Bundle bundleCopy = new Bundle(bundle);
        String paymentGateway = resolveGateway(applicationContext, bundleCopy);

        if (queue == null && Build.VERSION.SDK_INT <= 19) {
            queue = Volley.newRequestQueue(applicationContext, createStack());
        } else if (queue == null) {

            queue = Volley.newRequestQueue(applicationContext);
        }

        String url = buildUrl(applicationContext, bundleCopy, paymentGateway);
        Logger.log("EGHL", "executeMasterpassFirstRequest: " + url);

        final StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("EGHL", "onResponse: " + response);

                        if (TextUtils.isEmpty(response)) {
                            callback.onError(new IOException("No Response body from server"));
                        } else if (isHtmlResponse(response)) {
                            callback.onError(new IOException("Unexpected response from the server"));
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }
        );

        // Uses the same timeout and retry settings as the capture request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * Sends a hashed query for a transaction's status and reports a PaymentResult carrying
     * TxnExists, TxnStatus, QueryDesc and TxnMessage.
     */
    public void executeQuery(final Context applicationContext, Bundle bundle,
                             final ResultCallback callback) {
        Logger.log("EGHL", "executeQuery: ");

        Bundle bundleCopy = new Bundle(bundle);
        String paymentGateway = resolveGateway(applicationContext, bundleCopy);
        String password = resolvePassword(applicationContext, bundleCopy);
        if (queue == null && Build.VERSION.SDK_INT <= 19) {
            queue = Volley.newRequestQueue(applicationContext, createStack());
        } else if (queue == null) {

            queue = Volley.newRequestQueue(applicationContext);
        }

        // The hash covers the password plus QUERY_FIELDS; QueryRequest.AUTH_FIELDS are stripped
        // only after hashing.
        String url = buildHashedUrl(applicationContext, bundleCopy, password, paymentGateway, QueryRequest.QUERY_FIELDS, QueryRequest.AUTH_FIELDS);
        Logger.log("EGHL", "Query: " + url);


        final StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("EGHL", "onResponse: " + response);

                        if (TextUtils.isEmpty(response)) {
                            callback.onError(new IOException("No Response body from server"));
                        } else if (isHtmlResponse(response)) {
                            callback.onError(new IOException("Unexpected response from the server"));
                        } else {
                            // Parsed the same way as the capture response; each missing key leaves
                            // its result field null.
                            Uri parsedUri = Uri.parse("?" + response);
                            String status = parsedUri.getQueryParameter("TxnStatus");
                            String exists = parsedUri.getQueryParameter("TxnExists");
                            String queryDesc = parsedUri.getQueryParameter("QueryDesc");
                            String message = parsedUri.getQueryParameter("TxnMessage");

                            PaymentResult result = new PaymentResult();
                            result.setTxnExists(exists);
                            result.setTxnStatus(status);
                            result.setQueryDesc(queryDesc);
                            result.setTxnMessage(message);

                            String json = SdkUtils.uriQueryToJson(parsedUri);
                            if (!TextUtils.isEmpty(json)) {
                                result.setRawResponse(json);
                            } else {
                                result.setRawResponse(response);
                            }

                            callback.onSuccess(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                        Logger.log("EGHL", "onErrorResponse: ", error);
                    }
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Starts PaymentActivity with the bundle as extras; neither password nor gateway is resolved
     * here.
     */
    public void startPayment(final Bundle bundle, Activity activity) {
        startPaymentActivity(bundle, activity);
    }

    /**
     * Starts MasterPassActivity with the bundle as extras, and its result comes back under request
     * code 412.
     */
    public void startMasterPass(final Bundle bundle, Activity activity) {
        startMasterPassActivity(bundle, activity);
    }

    /**
     * Same lookup as readPasswordFromMetadata, but for the gateway URL meta-data; returns null
     * when it is absent.
     */
    protected String readGatewayFromMetadata(Context context) {
        String paymentGateway = null;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            paymentGateway = appInfo.metaData.getString("com.epay.eghl.sdk.PAYMENT_GATEWAY");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("EGHL", "Payment Gateway not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY", e);
        } catch (NullPointerException e) {
            Logger.log("EGHL", "Payment Gateway not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY", e);
        }
        return paymentGateway;
    }

    /**
     * A non-empty PaymentGateway entry wins, otherwise the manifest value is used. The result is
     * the base URL that each execute method builds on.
     */
    public String resolveGateway(Context context, Bundle bundle) {
        return !TextUtils.isEmpty(bundle.getString("PaymentGateway"))
                ? bundle.getString("PaymentGateway")
                : readGatewayFromMetadata(context);
    }
}
