/*
 * Connects WebView page-load progress to the activity's progress bar and file-input requests to a
 * system chooser. The callback stored in the activity has to be answered later by the result for
 * request code 1004.
 */
package com.telvoria;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that handles:
 * - Page loading progress updates.
 * - File chooser intents.
 */
public final class FileChooserChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        activity.progressBar.setVisibility(
                newProgress < 100 ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Stored before launching so the activity-result handling can deliver the chosen URIs to
        // the page.
        activity.fileChooserCallback = callback;
        Intent intent = params.createIntent();
        try {
            activity.startActivityForResult(intent, 1004);
        } catch (Exception e) {
            // If the chooser cannot start, answering null cancels the page's request and the field
            // is cleared; true is still returned, because the request has been answered.
            activity.fileChooserCallback.onReceiveValue(null);
            activity.fileChooserCallback = null;
        }
        return true;
    }
}
