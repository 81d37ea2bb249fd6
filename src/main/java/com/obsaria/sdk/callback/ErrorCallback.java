/*
 * Base for the result callbacks, declaring only the error path, which takes an exception.
 */
package com.obsaria.sdk.callback;

public interface ErrorCallback<T> {
    void onError(final Exception e);
}
