/*
 * Callback that gets a PaymentResult on success or an exception through onError.
 */
package com.obsaria.sdk.callback;

import com.obsaria.sdk.response.PaymentResult;

public interface ResultCallback extends ErrorCallback<PaymentResult> {
    void onSuccess(PaymentResult result);
}
