/*
 * Holds the decision logic behind the payment session. A result read from a page arrives as form
 * JSON or form HTML and is turned into a status and result intent; any parse failure falls back to
 * a server status query. The query polls while the status is 2, then reports the final status.
 * handleUrl turns an exit request into a buyer cancel, a status read from the cancel link, or a
 * query, guided by the mpeFlag and cancelled flags that the presenter sets and clears.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.obsaria.sdk.Logger;
import com.obsaria.sdk.PaymentClient;
import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.callback.ResultCallback;
import com.obsaria.sdk.request.QueryRequest;
import com.obsaria.sdk.response.PaymentResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PaymentInteractorImpl implements PaymentInteractor {

    PaymentClient client;
    String paymentGateway;
    /**
     * True once a status query was started by timeout or exit; while set, exit requests only show
     * the back toast. Cleared by clearCancelled and when polling gives up.
     */
    boolean cancelled = false;
    /**
     * While set, exit requests are refused; the presenter clears it after the first page finishes.
     */
    boolean mpeFlag = false;

    /**
     * Counts retries made after status 2; reset when polling gives up.
     */
    int retryCount = 0;

    private Context context;
    private Bundle args;

    public PaymentInteractorImpl(Context context, Bundle args) {

        this.context = context;
        this.args = args;
        this.client = PaymentClient.getInstance();
        this.paymentGateway = client.resolveGateway(context, args);
        // The extras must carry a TokenType; MPE in any letter case sets the flag.
        this.mpeFlag = args.getString("TokenType").equalsIgnoreCase("MPE");
    }

    /**
     * Needs an integer TxnStatus string and a TxnMessage; any exception, from bad JSON to a
     * missing key, turns into onVerify.
     */
    private void parseJsonResult(String scriptResult, PaymentCallback callback) {

        try {
            Logger.info(PaymentInteractorImpl.class.getSimpleName(), "returnJSONResult: " + scriptResult);

            JSONObject result = new JSONObject(scriptResult);

            int status = Integer.parseInt(result.getString("TxnStatus"));
            String message = result.getString("TxnMessage");

            Logger.info(PaymentInteractorImpl.class.getSimpleName(), "result " + result.toString());

            callback.onResult(
                    status,
                    SdkUtils.createResultIntent(
                            status,
                            message,
                            result.toString()
                    )
            );
        } catch (Exception e) {
            callback.onVerify();
        }
    }

    @Override
    public void markCancelled() { cancelled = true; }

    @Override
    public void queryStatus(final Bundle args, final PaymentCallback callback) {

        // Built from the same extras that started the payment.
        final Bundle request = new QueryRequest.QueryBuilder()
                .setAmount(args.getString("Amount"))
                .setCurrencyCode(args.getString("CurrencyCode"))
                .setPaymentId(args.getString("PaymentID"))
                .setServiceId(args.getString("ServiceID"))
                .setPymtMethod(args.getString("PymtMethod"))
                .setPaymentGateway(args.getString("PaymentGateway"))
                .setPassword(args.getString("Password"))
                .build();

        client.executeQuery(context, request, new ResultCallback() {
            @Override
            public void onSuccess(PaymentResult paymentResult) {

                // Only status 2 is queried again; any other value is final at once.
                int status = Integer.parseInt(paymentResult.getTxnStatus());

                if (status == 2) {

                    // Retries every 5 seconds while fewer than 12 retries have run: starting at 0
                    // that is 13 queries over about 60 seconds, after which status 2 itself is
                    // reported.
                    if (retryCount < 12) {
                        new CountDownTimer(5000, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                retryCount++;
                                queryStatus(args, callback);
                            }
                        }.start();
                    } else {
                        retryCount = 0;
                        // Clearing cancelled lets a later exit request be handled again.
                        cancelled = false;

                        Intent data = SdkUtils.createResultIntent(
                                status,
                                paymentResult.getTxnMessage(),
                                paymentResult.getRawResponse()
                        );
                        callback.onResult(status, data);
                    }
                } else {

                    Intent data = SdkUtils.createResultIntent(
                            status,
                            paymentResult.getTxnMessage(),
                            paymentResult.getRawResponse()
                    );
                    callback.onResult(status, data);
                }
            }

            @Override
            public void onError(Exception e) {

                // A failed request ends the payment with status -2.
                Intent intent = SdkUtils.createResultIntent(-2, "Getting status from the server failed.", "");
                callback.onResult(-2, intent);
            }
        });
    }

    @Override
    public void handleUrl(PaymentCallback callback, String lastPageUrl, String cancelUrl) {

        // Checks in order: mpeFlag refuses the exit, cancelled means a query is under way, then
        // the cancel link and last page decide.
        if (mpeFlag) {

            callback.onMasterpassBlocked();
        } else {
            if (!cancelled) {

                if (TextUtils.isEmpty(cancelUrl)) {

                    // With no cancel link, still being on the gateway or having no finished page
                    // counts as buyer cancel (-999); a page elsewhere may hold a result, so the
                    // status is queried.
                    if (TextUtils.isEmpty(lastPageUrl) || lastPageUrl.contains(paymentGateway)) {
                        Intent intent = SdkUtils.createResultIntent(-999, "Buyer cancelled", "");
                        callback.onResult(-999, intent);
                    } else {
                        cancelled = true;
                        callback.onVerify();
                    }
                } else if (lastPageUrl.contains(paymentGateway) && !TextUtils.isEmpty(cancelUrl)) {
                    // Cancel link read while on the gateway: a digits-only TxnStatus in its query
                    // is the result, so TxnStatus=1 ends with 1, while TxnStatus=-1 fails
                    // isDigitsOnly and gives -999.
                    Uri uri = Uri.parse(cancelUrl);

                    if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus"))
                            && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                        Logger.info(PaymentInteractorImpl.class.getSimpleName(), "onPageStarted: Query params exist");
                        int result = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                        Intent data = SdkUtils.createResultIntent(
                                result,
                                uri.getQueryParameter("TxnMessage"),
                                SdkUtils.uriQueryToJson(uri)
                        );
                        callback.onResult(result, data);
                    } else {
                        Intent intent = SdkUtils.createResultIntent(-999, "Buyer cancelled", "");
                        callback.onResult(-999, intent);
                    }
                } else {
                    // A cancel link with the last page off the gateway leads to a status query.
                    cancelled = true;
                    callback.onVerify();
                }
            } else {
                callback.onBackBlocked();
            }
        }
    }

    /**
     * Reads name and value from each matching line after the first, a later duplicate name
     * replacing the earlier; a line with name="TxnStatus" value="0" yields TxnStatus 0. A missing
     * TxnStatus or TxnMessage, or a non-integer status, ends in onVerify.
     */
    public void parseHtmlContent(String content, PaymentCallback callback) {

        Logger.info(PaymentInteractorImpl.class.getSimpleName(), "parseContent " + content);

        try {
            String[] splitContent = content.split("\n");

            Pattern eghlFormPattern = Pattern.compile("name=\"(.+)\".+value=\"(.*)\"");
            JSONObject finalResult = new JSONObject();

            for (int i = 1; i < splitContent.length; i++) {
                String formEntry = splitContent[i].trim();

                Matcher matcher = eghlFormPattern.matcher(formEntry);
                if (matcher.find()) {
                    Logger.info(PaymentInteractorImpl.class.getSimpleName(), formEntry + " matches true");
                    finalResult.put(matcher.group(1), matcher.group(2));
                }
            }

            int status = Integer.parseInt(finalResult.getString("TxnStatus"));
            String message = finalResult.getString("TxnMessage");

            Logger.info(PaymentInteractorImpl.class.getSimpleName(), "result " + finalResult.toString());

            callback.onResult(
                    status,
                    SdkUtils.createResultIntent(
                            status,
                            message,
                            finalResult.toString()
                    )
            );
        } catch (Exception e) {
            callback.onVerify();
        }
    }

    @Override
    public void handleResult(String jsonResult, String htmlContent, PaymentCallback callback) {

        // JSON is tried first, HTML only when the JSON is empty, and a query when both are.
        if (!TextUtils.isEmpty(jsonResult)) {
            parseJsonResult(jsonResult, callback);
        } else if (!TextUtils.isEmpty(htmlContent)) {
            parseHtmlContent(htmlContent, callback);
        } else {
            callback.onVerify();
        }
    }

    @Override
    public void clearMpeFlag() {

        mpeFlag = false;
    }

    @Override
    public void clearCancelled() {

        cancelled = false;
    }
}
