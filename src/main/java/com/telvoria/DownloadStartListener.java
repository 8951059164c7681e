/*
 * Routes every download the WebView starts to MainActivity.startApkDownload, passing only the URL.
 */
package com.telvoria;

import android.webkit.DownloadListener;

/**
 * Handles APK download triggered from web page.
 */
public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimeType,
                                long contentLength) {
        // The user agent, content disposition, MIME type and length are ignored, so downloads that
        // are not APKs take this path too.
        MainActivity.startApkDownload(activity, url);
    }
}
