/*
 * Actions the popup presenter asks its screen to perform on the WebView.
 */
package com.obsaria.sdk.popup;

import android.webkit.WebView;

public interface PopupView {

    void closeActivity();
    void goBackView(WebView webView);
    void injectCloseScript(WebView webView);

}
