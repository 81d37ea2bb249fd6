/*
 * Payment decisions the presenter asks for: the outcome of an exit, reading result pages, querying
 * status, and resetting flags.
 */
package com.obsaria.sdk.payment;

import android.os.Bundle;

public interface PaymentInteractor {

    void markCancelled();

    void queryStatus(Bundle args, PaymentCallback callback);

    void handleResult(String jsonResult, String htmlContent, PaymentCallback callback);

    void handleUrl(PaymentCallback callback, String lastPageUrl, String cancelUrl);

    void clearMpeFlag();

    void clearCancelled();
}
