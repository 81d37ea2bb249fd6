/*
 * Forwards new-window requests and popup launch requests unchanged to the PopupWindowCallback
 * given at construction, which PopupChromeClient implements itself.
 */
package com.obsaria.sdk.popup;

import android.os.Message;
import android.webkit.WebView;

public class PopupRouter {

    private PopupWindowCallback callback;

    public PopupRouter(PopupWindowCallback callback) {
        this.callback = callback;
    }

    public void handleNewWindow(WebView view, Message msg) {
        callback.handleNewWindow(view, msg);
    }

    public void launchPopupActivity (String url) {
        callback.launchPopupActivity(url);
    }

}
