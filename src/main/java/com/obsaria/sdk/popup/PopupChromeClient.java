/*
 * Turns window-open requests from a page into new PopupActivity screens. onCreateWindow goes
 * through PopupRouter back to this client's handleNewWindow. That method hands the client's own
 * WebView to the new-window transport, with a WebViewClient that sends the first started URL
 * through the router to launchPopupActivity.
 */
package com.obsaria.sdk.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.Logger;

 public class PopupChromeClient extends WebChromeClient
        implements PopupWindowCallback {


        private PopupRouter router;
        private WebView webView;
        private final Context context;

        public PopupChromeClient(Context context, WebView webView) {

            this.context = context;
            this.webView = webView;
            this.router = new PopupRouter(this);

        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            router.handleNewWindow(view, resultMsg);
            // Returning true tells WebView that the window request is accepted and that resultMsg
            // will be sent, which handleNewWindow does.
            return true;
        }


        @Override
        public void launchPopupActivity(String url)
        {
            Logger.log("PopupClient", "onPageStarted: popup " + url);
            Intent intent = new Intent(context, PopupActivity.class);
            intent.putExtra("URL", url);
            // If a PopupActivity is already in the task, the activities above it are cleared
            // instead of another popup being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        @Override
        public void handleNewWindow(WebView view, Message message) {
            // The new window is routed into a fresh PopupActivity as soon as it starts loading.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    router.launchPopupActivity(url);
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(webView);
            message.sendToTarget();
        }
}
