/*
 * Keeps http and https navigation inside the WebView, hands APK downloads to
 * MainActivity.startApkDownload, and hides the progress bar once a page finishes.
 */
package com.telvoria;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that handles page lifecycle and URL loading.
 * Injects a flag so the web app knows it's running inside the Android shell.
 */
public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.progressBar.setVisibility(android.view.View.GONE);
        // Mark the page as running inside the app when AndroidBridge is available
        view.evaluateJavascript(
            "if(typeof window.AndroidBridge !== 'undefined') { " +
            "  window.isAndroidApp = true; " +
            "  console.log('Android bridge ready'); " +
            "}", null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.contains("/api/download") || url.endsWith(".apk")) {
            MainActivity.startApkDownload(activity, url);
            return true;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
            return true;
        }
        // Other schemes, such as intent: or mailto:, return false and are left to the WebView's
        // default handling.
        return false;
    }
}
