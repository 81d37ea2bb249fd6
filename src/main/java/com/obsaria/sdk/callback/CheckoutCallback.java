/*
 * Callback that gets a CheckoutResult on success or an exception through onError.
 */
package com.obsaria.sdk.callback;

import com.obsaria.sdk.response.CheckoutResult;

public interface CheckoutCallback extends ErrorCallback<CheckoutResult> {
    void onSuccess(CheckoutResult checkoutResult);
}
