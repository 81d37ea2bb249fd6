/*
 * Callback that gets a plain string on success or an exception through onError.
 */
package com.obsaria.sdk.callback;

public interface TextCallback extends ErrorCallback<String> {
    void onSuccess(String result);
}
