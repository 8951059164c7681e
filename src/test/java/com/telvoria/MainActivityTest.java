/*
 * Exercises the activity shell under Robolectric through ShadowWebView, which records loaded URLs,
 * evaluated scripts and their callbacks without a browser engine. The tests cover startup wiring
 * and the notification request, the progress bar, link routing to DownloadManager, the file
 * chooser round trip through onActivityResult, and the back sequence from page hook to history to
 * exit dialog. Script callbacks are invoked by hand, so each test chooses the values the page
 * would have returned.
 */
package com.telvoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The WebView shell: start, page loading, links and downloads, the file chooser, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getWebView();
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndAsksForNotifications() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("AndroidBridge") instanceof MainActivity.NovelApiBridge);
        assertEquals("file:///android_asset/index.html", shadowWebView.getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("index.html"));
        assertNotNull(activity.progressBar);
        // POST_NOTIFICATIONS is the last request only when the test SDK is 33 or higher; up to SDK
        // 29 the storage request is made instead.
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void progressBarFollowsLoadingAndTheFinishedPageIsMarked() {
        // Progress below 100 shows the bar, and 100 hides it.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // The bar is forced visible to show that onPageFinished hides it on its own; the same call
        // injects a script setting window.isAndroidApp.
        activity.progressBar.setVisibility(View.VISIBLE);
        shadowWebView.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("window.isAndroidApp = true"));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    String lastDownload() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        int count = shadowOf(dm).getRequestCount();
        // URI of the most recently enqueued request, or null when there is none.
        return count == 0 ? null : shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
    }

    @Test
    public void apkLinksAndDownloadsGoToTheDownloadManagerOtherLinksStay() {
        // A download API link without .apk is still routed to DownloadManager.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.org/api/download?v=2")));
        assertEquals("https://example.org/api/download?v=2", lastDownload());
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("http://example.org/app.apk")));
        assertEquals("http://example.org/app.apk", lastDownload());
        new DownloadStartListener(activity).onDownloadStart("https://example.org/v3.apk", "", "", "", 0);
        assertEquals("https://example.org/v3.apk", lastDownload());

        // Other web links return true and load in the same WebView, while mailto returns false;
        // the count stays at 3, so neither was downloaded.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.org/help")));
        assertEquals("https://example.org/help", shadowWebView.getLastLoadedUrl());
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("mailto:a@example.org")));
        assertEquals(3, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() {
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ "application/json" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/json"); }
        };
        // Cleared so the next started activity is the chooser.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, params));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        Intent chooser = started.intent;
        Uri picked = Uri.parse("content://docs/backup.json");
        // Delivers the result through onActivityResult with the chooser's request code, 1004.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{ picked }, got[0]);
        assertNull(activity.fileChooserCallback);

        // A cancel on the second round delivers null, replacing the earlier Uri array.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, params);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    AlertDialog exitDialogFor(String bgTaskActive) {
        // Answering the back hook with false, with no history, makes the activity ask for
        // window._bgTaskActive, and that answer picks the dialog text.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("window._bgTaskActive ? true : false", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue(bgTaskActive);
        // Idled so the dialog, shown through the main looper, exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backGoesToThePageThenHistoryThenTheExitDialog() {
        activity.onBackPressed();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("window.__nwBack"));
        ValueCallback<String> backHook = shadowWebView.getLastEvaluatedJavascriptCallback();
        // "true" means the page handled back, so nothing follows. With history available, "false"
        // calls goBack once and no dialog appears.
        backHook.onReceiveValue("true");
        shadowWebView.setCanGoBack(true);
        backHook.onReceiveValue("false");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog busy = exitDialogFor("true");
        assertTrue(shadowOf(busy).getMessage().toString().contains("当前有任务正在执行中"));
        // The negative button keeps the activity while a task runs; the positive button on the
        // idle dialog finishes it.
        busy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog idle = exitDialogFor("false");
        assertEquals("确定退出小说创作工坊？", shadowOf(idle).getMessage().toString());
        idle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
