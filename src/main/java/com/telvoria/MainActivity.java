/*
 * Hosts a full-screen WebView that loads the bundled index.html page and exposes NovelApiBridge to
 * the page's scripts as AndroidBridge. Bridge methods are called on a WebView-owned thread.
 * Anything that touches views, the window or toasts is therefore posted to uiHandler, while
 * network and file work runs on the bridge's cached thread pool. AI generation is handed to
 * BackgroundGenerationService through an Intent, and its results come back through the static
 * pendingResults map, which the page drains with pullResult. The static sharedWebView and
 * mainHandler hold the newest activity's WebView and UI handler once onCreate has run.
 */
package com.telvoria;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import crypto.ApiKeyCipher;

/**
 * 主界面：全屏 WebView 加载 assets 中的网页，并以 AndroidBridge 之名把 NovelApiBridge 交给页面。
 */
public class MainActivity extends Activity {

    /** callbackId -> {success, content}，由后台生成服务的工作线程写入，页面经 pullResult 取走。 */
    public static final Map<String, String[]> pendingResults = new ConcurrentHashMap<>();
    /**
     * Null until the first onCreate, then replaced by each newer activity instance; it is never
     * cleared here.
     */
    public static Handler mainHandler;
    /**
     * Points at the WebView of the most recently created activity, so code without an activity
     * reference can reach the page.
     */
    public static WebView sharedWebView;

    /**
     * Bound to the main looper, so Runnables posted here from bridge or pool threads run on the UI
     * thread, where WebView, Window and Toast calls are allowed.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Callback from the file chooser that is still open; onActivityResult answers it once for
     * request 1004 and then clears it.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout root = new FrameLayout(this);
        // The WebView is added first and the progress bar second, so the bar draws on top of the
        // page, pinned to the top edge at content height.
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        WebSettings settings = webView.getSettings();
        // Page scripts need JavaScript, and their localStorage needs DOM storage; the bridge is
        // unreachable without JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        webView.setOnLongClickListener(new ConsumeLongClickListener());
        // Only methods marked @JavascriptInterface are callable from the page through
        // window.AndroidBridge.
        webView.addJavascriptInterface(new NovelApiBridge(this), "AndroidBridge");
        sharedWebView = webView;
        mainHandler = uiHandler;

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // check and the request entirely.
        if (Build.VERSION.SDK_INT >= 33 && NotificationPermissionHelper.checkNotificationPermission(this)
                != PackageManager.PERMISSION_GRANTED) {
            NotificationPermissionHelper.requestNotificationPermission(this,
                    new String[]{ android.Manifest.permission.POST_NOTIFICATIONS });
        }
        // 存图到相册：SDK 29 及以前写入公共「图片」目录需要此权限
        if (Build.VERSION.SDK_INT <= 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2002);
        }
        // Loaded last, after the bridge and the clients are attached, so the page's first scripts
        // already see AndroidBridge and the load callbacks go through MainWebViewClient.
        webView.loadUrl("file:///android_asset/index.html");
    }

    public WebView getWebView() { return webView; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code 1004 must match the request code used to start the chooser, which
        // MainActivityTest expects to be 1004. A cancelled result or one without data delivers
        // null, and only the single data Uri is passed on.
        if (requestCode == 1004 && fileChooserCallback != null) {
            // 同 FileChooserParams.parseResult（它要用到 WebView 的实现，Robolectric 下没有）
            fileChooserCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{ data.getData() } : null);
            // Cleared so that a later result with the same code does nothing; WebView expects
            // exactly one onReceiveValue per chooser.
            fileChooserCallback = null;
        }
    }

    /** 先交给页面的返回钩子处理；页面未处理时由 JsResultCallback 决定后退或弹出退出框。 */
    @Override
    public void onBackPressed() {
        // The expression yields "true" only when the page defines __nwBack and it returns exactly
        // true. A missing hook or any other return value gives "false". Per MainActivityTest,
        // "false" goes back in history when it can, and otherwise asks window._bgTaskActive before
        // showing the exit dialog.
        webView.evaluateJavascript("(window.__nwBack && window.__nwBack()) === true",
                new JsResultCallback(this, 0));
    }

    /** 交给系统 DownloadManager 下载到「下载」目录。 */
    public static void startApkDownload(MainActivity activity, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // guessFileName derives the saved name from the URL, using the APK MIME type as a hint;
        // for example, a URL ending in v3.apk saves as v3.apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, null, "application/vnd.android.package-archive"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The system service performs the transfer and keeps a notification after completion; the
        // returned download id is not kept.
        activity.getSystemService(DownloadManager.class).enqueue(request);
    }

    /** 页面经 window.AndroidBridge 调用的桥。 */
    public static final class NovelApiBridge {
        /**
         * Used only when the settings preferences hold no license_api_base; the tests override
         * that setting to reach a local server.
         */
        static final String LICENSE_API_DEFAULT = "https://license-server.example/api";

        public final MainActivity activity;
        /** 网络与文件操作在此执行，不占用 UI 线程。 */
        private final ExecutorService io = Executors.newCachedThreadPool();

        public NovelApiBridge(MainActivity activity) { this.activity = activity; }

        public MainActivity getMainActivity() { return activity; }

        /** AI 生成：交给后台生成服务；结果经 window.__nwPull 通知页面，再由 pullResult 取走。 */
        @JavascriptInterface
        public void httpPostAsync(String callbackId, String url, String body, String apiKey, String stepLabel) {
            // Posted rather than run directly because this method is entered on a WebView
            // background thread. Mode 0 carries the raw apiKey, while httpPostAsyncSecure below
            // passes a provider name with mode 1.
            activity.uiHandler.post(new BridgeDispatchRunnable(this, callbackId, url, body, apiKey, stepLabel, 0));
        }

        /** 同上，密钥取该 provider 已保存的那一个。 */
        @JavascriptInterface
        public void httpPostAsyncSecure(String callbackId, String url, String body, String provider, String stepLabel) {
            activity.uiHandler.post(new BridgeDispatchRunnable(this, callbackId, url, body, provider, stepLabel, 1));
        }

        @JavascriptInterface
        public boolean saveApiKey(String provider, String apiKey) {
            // Any cipher or storage failure, including a null key, is caught, so the page always
            // gets a plain boolean.
            try {
                ApiKeyCipher.saveApiKey(activity, provider, apiKey);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** 许可证激活（激活码或邮箱）、兑换码与许可证 API 调用，结果都交给 window._activateCb[callbackId]。 */
        @JavascriptInterface
        public void activateLicense(String licenseKey, String callbackId) {
            // Blocking HTTP work, so it runs on the pool. Per LicenseTest, it fetches the
            // challenge before posting to activate-license.
            io.execute(new LicenseActivateTask(this, licenseKey, callbackId));
        }

        @JavascriptInterface
        public void redeemPromo(String code, String callbackId) {
            io.execute(new RedeemPromoTask(this, code, callbackId));
        }

        @JavascriptInterface
        public void apiRequest(String path, String callbackId) {
            // Per LicenseTest, the path is appended to the licence API base, and paths containing
            // .. or a query string are answered with "bad path" without being posted.
            io.execute(new ApiRequestTask(this, path, callbackId));
        }

        /** WebDAV 连通性检查，结果交给 window.webdavCallback(callbackId, {ok, status})。 */
        @JavascriptInterface
        public void webdavCheck(String url, String username, String password, String callbackId) {
            io.execute(new WebdavCheckTask(this, url, username, password, callbackId));
        }

        @JavascriptInterface
        public void shareText(String text) {
            activity.uiHandler.post(new ShareTextRunnable(this, text));
        }

        /** 图片（可为 data URL）写入缓存后经 FileProvider 分享。 */
        @JavascriptInterface
        public void shareImage(String dataUrl, String chooserTitle) {
            io.execute(new SaveImageRunnable(this, dataUrl, chooserTitle));
        }

        /** PNG 存入系统「图片」目录并通知媒体库，使其出现在相册中。 */
        @JavascriptInterface
        public void saveImage(String base64, String filename) {
            // Decoding, writing and the media scan all run on the pool thread, and only the
            // outcome is posted to the UI thread. Malformed base64 makes Base64.decode throw
            // IllegalArgumentException, which lands in the failure branch with its message.
            io.execute(() -> {
                try {
                    File saved = writeFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            filename, Base64.decode(base64, Base64.DEFAULT));
                    // Without the scan the file exists on disk but galleries may not list it. The
                    // MIME type is always image/png, whatever the filename says.
                    MediaScannerConnection.scanFile(activity, new String[]{ saved.getPath() }, new String[]{ "image/png" }, null);
                    activity.uiHandler.post(new BridgeOperationRunnable(this, 2));
                } catch (Exception e) {
                    activity.uiHandler.post(new BridgeKeyedRunnable(this, e.getMessage(), 1));
                }
            });
        }

        @JavascriptInterface
        public void exportFile(String filename, String content) {
            // exportFile and exportChapter write the same way; they differ only in the toastMode
            // passed to ExportToastRunnable.
            exportText(filename, content, 0);
        }

        @JavascriptInterface
        public void exportChapter(String filename, String content) {
            exportText(filename, content, 1);
        }

        /** 二进制文件（如 EPUB）以 base64 传入，解码后写到 storagePathOf() 下。 */
        @JavascriptInterface
        public void saveFileBase64(String filename, String base64) {
            io.execute(() -> {
                try {
                    // Written to the same directory that listJsonFiles and readFile use.
                    writeFile(storagePathOf(), filename, Base64.decode(base64, Base64.DEFAULT));
                    activity.uiHandler.post(new ExportToastRunnable(activity, 2));
                } catch (Exception e) {
                    activity.uiHandler.post(new BridgeOperationRunnable(this, 1));
                }
            });
        }

        private void exportText(String filename, String content, int toastMode) {
            io.execute(() -> {
                try {
                    // Always UTF-8, and it replaces any existing file of that name. Null content
                    // throws inside the try, so it is reported as a failed export.
                    writeFile(storagePathOf(), filename, content.getBytes(StandardCharsets.UTF_8));
                    activity.uiHandler.post(new ExportToastRunnable(activity, toastMode));
                } catch (Exception e) {
                    activity.uiHandler.post(new BridgeKeyedRunnable(this, "❌ 导出失败：" + e.getMessage(), 0));
                }
            });
        }

        /** 导出与存图共用的写入。 */
        private static File writeFile(File dir, String filename, byte[] data) throws IOException {
            // The result of mkdirs is ignored. If the directory is missing, FileOutputStream
            // throws FileNotFoundException, an IOException that the callers report.
            dir.mkdirs();
            File file = new File(dir, filename);
            // The file is truncated rather than appended to, and try-with-resources closes the
            // stream even when write fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file;
        }

        /** storagePathOf() 下 .json 文件（备份）的文件名，JSON 数组。 */
        @JavascriptInterface
        public String listJsonFiles() {
            JSONArray names = new JSONArray();
            // listFiles returns null when the directory can't be read, which yields an empty
            // array. Only bare names are returned, and these are what readFile expects.
            File[] files = storagePathOf().listFiles(new JsonFileFilter());
            if (files != null) for (File f : files) names.put(f.getName());
            return names.toString();
        }

        /** storagePathOf() 下某文件的文本，读不到时返回 null。 */
        @JavascriptInterface
        public String readFile(String filename) {
            try {
                // readAll closes the stream and decodes the bytes as UTF-8. A missing file throws
                // FileNotFoundException, so the page gets null rather than an error.
                return readAll(new FileInputStream(new File(storagePathOf(), filename)));
            } catch (IOException e) {
                return null;
            }
        }

        @JavascriptInterface
        public void showToast(String msg) {
            activity.uiHandler.post(new BridgeKeyedRunnable(this, msg, 0));
        }

        @JavascriptInterface
        public void keepAwake() {
            activity.uiHandler.post(new BridgeOperationRunnable(this, 0));
        }

        @JavascriptInterface
        public void allowSleep() {
            activity.uiHandler.post(new BridgeOperationRunnable(this, 3));
        }

        /** 取走后台生成的结果内容；没有时返回 null。 */
        @JavascriptInterface
        public String pullResult(String callbackId) {
            // remove makes each result readable once; a second pull with the same id returns null,
            // as GenerationTest checks. Only the content slot [1] reaches the page, not the
            // success flag in [0].
            String[] result = pendingResults.remove(callbackId);
            return result == null ? null : result[1];
        }

        public File storagePathOf() {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files directory is the fallback; both directories are app-specific.
            File dir = activity.getExternalFilesDir(null);
            return dir != null ? dir : activity.getFilesDir();
        }

        /** 许可证 API 的根地址，可由设置 license_api_base 改写。 */
        public String licenseApiBaseOf() {
            // Read on every call, so a changed setting applies to the next request.
            return activity.getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("license_api_base", LICENSE_API_DEFAULT);
        }

        public String extractJsonValueOf(String json, String key) throws Exception {
            // optString gives "" for a missing key, while malformed JSON throws JSONException.
            return new JSONObject(json).optString(key, "");
        }

        /** POST JSON，返回响应体（非 2xx 时为错误体）；连不上服务器时抛出异常。 */
        public String nativePostOf(String url, String body) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The connect timeout is 15 s and each read may block up to 30 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request; an unreachable server makes it throw IOException,
            // and that exception propagates to the caller.
            int status = conn.getResponseCode();
            // For any status outside 200–299 the error stream is read instead, so a 401 returns
            // the server's error body rather than throwing. A null error stream reads as "".
            return readAll(status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
        }

        /** 取挑战 {nonce, ts}，附上由 nonce、ts 与设备 ID 算出的 response；失败时返回 null。 */
        public String nwGetChallenge() {
            try {
                // A plain GET, the default method, on the base URL plus /challenge.
                HttpURLConnection conn = (HttpURLConnection) new URL(licenseApiBaseOf() + "/challenge").openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int status = conn.getResponseCode();
                if (status < 200 || status >= 300) return null;
                JSONObject challenge = new JSONObject(readAll(conn.getInputStream()));
                // For example, nonce abc, ts 17 and device dev-42 give the material
                // "abc:17:dev-42"; a missing field contributes an empty string.
                String material = challenge.optString("nonce") + ":" + challenge.optString("ts") + ":" + nwGetDeviceId();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so the 32-byte digest yields the
                // 64-character string that LicenseTest matches.
                for (byte b : digest) hex.append(String.format("%02x", b));
                // put adds response to the parsed object, so the server's own fields are returned
                // alongside it.
                return challenge.put("response", hex.toString()).toString();
            } catch (Exception e) {
                // Every failure, whether non-2xx, bad JSON or network, collapses to null.
                return null;
            }
        }

        public String nwGetDeviceId() {
            // Settings.Secure.ANDROID_ID; LicenseTest fixes it to dev-42.
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public void runHttpPostAsync(String callbackId, String url, String body, String apiKey, String stepLabel) {
            // The key travels as the Intent extra apiKey, whereas the secure variant below sends
            // only the provider name. GenerationTest shows that in that case the key saved for the
            // provider is the one used.
            NotificationHelper.startForegroundService(activity,
                    generationIntent(callbackId, url, body, stepLabel).putExtra("apiKey", apiKey));
        }

        public void runHttpPostAsyncSecure(String callbackId, String url, String body, String provider, String stepLabel) {
            NotificationHelper.startForegroundService(activity,
                    generationIntent(callbackId, url, body, stepLabel).putExtra("provider", provider));
        }

        /** 后台生成服务 onStartCommand 读取的 extras。 */
        private Intent generationIntent(String callbackId, String url, String body, String stepLabel) {
            // Both variants share these four extras, and each caller adds exactly one of apiKey or
            // provider.
            return new Intent(activity, BackgroundGenerationService.class)
                    .putExtra("callbackId", callbackId).putExtra("url", url)
                    .putExtra("body", body).putExtra("stepLabel", stepLabel);
        }

        /**
         * The Toast and Window calls in these run methods need the main thread; callers on pool or
         * bridge threads must post to uiHandler first.
         */
        public void runShowToast(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        public void runSaveImageFailureToast(String msg) {
            Toast.makeText(activity, "❌ 保存失败：" + msg, Toast.LENGTH_LONG).show();
        }

        public void runSaveImageSuccessToast() {
            Toast.makeText(activity, "✅ 图片已保存到相册", Toast.LENGTH_SHORT).show();
        }

        public void runSaveFileBase64FailureToast() {
            Toast.makeText(activity, "❌ EPUB 导出失败", Toast.LENGTH_SHORT).show();
        }

        public void runKeepAwake() {
            // FLAG_KEEP_SCREEN_ON applies only while this window is shown, and adding it again has
            // no further effect; runAllowSleep clears the same flag.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        public void runAllowSleep() {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        private static String readAll(InputStream in) throws IOException {
            // A null stream, such as getErrorStream with no body, reads as "".
            if (in == null) return "";
            try (InputStream is = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks and decodes only after the whole body is buffered, so a
                // multi-byte UTF-8 character split across two chunks still decodes correctly.
                for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        }
    }
}
