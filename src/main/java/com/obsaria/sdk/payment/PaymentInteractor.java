package com.obsaria.sdk.payment;

import android.os.Bundle;

public interface PaymentInteractor {

    void markCancelled();

    void queryStatus(Bundle args, PaymentCallback callback);

    void handleResult(String jSonResult, String htmlContent, PaymentCallback callback);

    void handleUrl(PaymentCallback callback, String finalUrl, String currentUrl);

    void clearMpeFlag();

    void clearCancelled();
}
