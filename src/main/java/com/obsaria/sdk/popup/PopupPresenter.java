/*
 * Chooses between going back in WebView history and closing the screen, both on back presses and
 * when a page navigates to the close marker URL. It also asks the view to inject the close script
 * after each page finishes.
 */
package com.obsaria.sdk.popup;

import android.webkit.WebView;

import com.obsaria.sdk.Logger;

public class PopupPresenter {

    private PopupView view;

    public PopupPresenter (PopupView view) {
        this.view = view;
    }

    public void handleBack (WebView webView) {

        if (webView.canGoBack()) {
            view.goBackView(webView);
        }

        else {
            view.closeActivity();
        }

    }

    public void handlePageStarted (WebView webView, String url) {

        if (url.equals("eghl:close_pop")) {

            Logger.log("PopupPresentor", "onPageStarted: close detected");

            if (webView.canGoBack()) {
                view.goBackView(webView);
            }

            else {
                view.closeActivity();
            }
        }
    }

    public void handlePageFinished (WebView webView){
        view.injectCloseScript(webView);
    }


}
