/*
 * Methods a web page flow calls to report its URL, readiness, result or lost connection.
 */
package com.obsaria.sdk.callback;

import android.content.Intent;

public interface Callback {

    void onPageUrl(String url);

    void onResult(int resultCode, Intent data);

    void onPageReady();

    void onConnectionFailed();
}
