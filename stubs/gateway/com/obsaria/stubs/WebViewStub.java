package com.obsaria.stubs;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the WebView's page loading, which Robolectric leaves out: it takes what the SDK
 * loaded into a WebView, fetches a url from the gateway stand-in, and reports page start and
 * finish, the redirect's target included, to that WebView's own WebViewClient. For the lightbox
 * page it plays the MasterPass lightbox: it opens the page's callback url with the values a
 * wallet returns. It stops once the screen holding the WebView is finishing. No script is run.
 */
public final class WebViewStub {
    private static final Pattern CALLBACK = Pattern.compile("\"callbackUrl\": \"([^\"]*)\"");
    private static final Pattern REQUEST_TOKEN = Pattern.compile("\"requestToken\": \"([^\"]*)\"");

    private WebViewStub() {
    }

    /** Loads what the SDK last loaded into the view: its url, or else its HTML. */
    public static void play(WebView view) throws IOException {
        ShadowWebView shadow = shadowOf(view);
        if (shadow.getLastLoadData() == null) {
            open(view, shadow.getLastLoadedUrl());
            return;
        }
        String html = shadow.getLastLoadData().data;
        open(view, "about:blank");
        Matcher callback = CALLBACK.matcher(html);
        Matcher token = REQUEST_TOKEN.matcher(html);
        if (callback.find() && token.find()) {
            open(view, Uri.parse(callback.group(1)).buildUpon()
                    .appendQueryParameter("mpstatus", "success")
                    .appendQueryParameter("oauth_token", token.group(1))
                    .appendQueryParameter("oauth_verifier", GatewayStub.sha256(token.group(1)).substring(0, 16))
                    .build().toString());
        }
    }

    /**
     * Navigates the view to url, as a link or a script would: the gateway stand-in's pages are
     * fetched and their redirects followed; an http or about page then finishes loading.
     */
    public static void open(WebView view, String url) throws IOException {
        String location = url;
        while (!finishing(view)) {
            client(view).onPageStarted(view, location, null);
            if (!location.startsWith("http://127.0.0.1")) {
                break;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setInstanceFollowRedirects(false);
            String next = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
            if (next == null) {
                break;
            }
            location = next;
        }
        if (!finishing(view) && (location.startsWith("http") || location.startsWith("about:"))) {
            shadowOf(view).pushEntryToHistory(location);
            client(view).onPageFinished(view, location);
        }
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static boolean finishing(WebView view) {
        return view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing();
    }
}
