/*
 * Screen operations the presenter drives: loading and showing the page, dialogs, the offline
 * notice and finishing with a result.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;
import android.webkit.SslErrorHandler;

public interface MasterPassView {

    void loadHtml(final String html);

    void showExitDialog();

    void finishWithResult(int resultCode, Intent resultData);

    void showNoInternet();

    void showLightbox();

    void showSslError(final SslErrorHandler handler);
}
