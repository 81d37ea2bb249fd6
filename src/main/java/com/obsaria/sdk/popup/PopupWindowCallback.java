/*
 * What PopupRouter forwards to: filling a new-window request and launching a popup screen.
 */
package com.obsaria.sdk.popup;

import android.os.Message;
import android.webkit.WebView;

public interface PopupWindowCallback {

    public void handleNewWindow (WebView view, Message message);
    public void launchPopupActivity (String url);


}
