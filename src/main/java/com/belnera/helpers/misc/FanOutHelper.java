package com.belnera.helpers.misc;

import android.content.Context;
import android.webkit.WebView;

/**
 * Makes the web view that the home screen keeps for pushed real-time events.
 */
public class FanOutHelper {

    public static WebView getWebView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }
}
