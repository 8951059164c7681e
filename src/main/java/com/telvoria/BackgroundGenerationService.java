/*
 * Runs chat-completion HTTP requests for the WebView UI inside a foreground service and hands each
 * finished result back through MainActivity. onStartCommand reads a request from Intent extras,
 * counts it in activeTasks and queues it on a single-thread executor, so tasks run one at a time
 * in arrival order. runGeneration tries a streaming request first and falls back to a plain POST
 * when the server refuses streaming. It stores the outcome in MainActivity.pendingResults and
 * posts a MainThreadRunnable that tells JS to pull it. Progress text goes to one ongoing
 * notification through the static instance. When the count reaches zero a delayed stop ends the
 * service, and onDestroy releases the wake and Wi-Fi locks.
 */
package com.telvoria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import crypto.ApiKeyCipher;

/**
 * Foreground service that performs the AI generation requests itself and
 * only marshals completed results back to JS via evaluateJavascript()
 * on the main thread. Holds a wake lock and a Wi-Fi lock while running.
 */
public class BackgroundGenerationService extends Service {

    private static final String CHANNEL_ID      = "novel_writer_generation";
    /**
     * One id is shared by startForeground and every progress update, so each update replaces the
     * foreground notification text instead of adding a new notification.
     */
    private static final int    NOTIFICATION_ID  = 1001;
    private static final String TAG             = "BgGenService";

    /**
     * Set in onCreate and cleared in onDestroy; the static updateProgress uses it to find the
     * running service, and it is null whenever no service exists.
     */
    private static BackgroundGenerationService instance = null;
    /**
     * One worker thread, so queued generation tasks run strictly one after another; onDestroy's
     * shutdownNow interrupts the current one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;   /* Prevent Wi-Fi from sleeping */
    /**
     * Written on the worker thread in runGeneration and read on the main thread in onStartCommand,
     * hence volatile; it holds the last scheduled delayed stop so that a new task can cancel it.
     */
    private volatile Runnable stopRunnable = null;

    /** Tracks how many concurrent generation tasks are running. */
    private final AtomicInteger activeTasks = new AtomicInteger(0);

    /**
     * Started-only service: binding is not supported, so bind requests get no IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that updateProgress calls arriving during start-up already find the
        // service.
        instance = this;
        // Created before startForeground so that the channel named by the notification builder
        // exists when the notification is posted.
        createNotificationChannel();

        try {
            Notification notification = buildNotification("🤖 AI 正在后台生成…");
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            // Continue without foreground status; the wake lock below is still acquired.
        }

        // Locks are taken once per service instance, not once per task, and are held until
        // onDestroy; the wake lock also lapses on its own after 10 minutes.
        acquireLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request. START_NOT_STICKY, returned on every path, means the
        // system does not recreate the service to redeliver work after killing it.
        if (intent == null) return START_NOT_STICKY;

        String callbackId = intent.getStringExtra("callbackId");
        String url   = intent.getStringExtra("url");
        String body  = intent.getStringExtra("body");
        String apiKey = intent.getStringExtra("apiKey");
        String provider = intent.getStringExtra("provider");
        // provider 非空时取该 provider 已保存的密钥，取到非空值则覆盖 apiKey 字段
        if (provider != null && !provider.isEmpty()) {
            try {
                String decrypted = ApiKeyCipher.getApiKey(this, provider);
                if (decrypted != null && !decrypted.isEmpty()) apiKey = decrypted;
            } catch (Exception e) {
                // 失败时沿用 apiKey 字段
            }
        }
        String stepLabel = intent.getStringExtra("stepLabel");

        // Requests missing callbackId, url or body are dropped before activeTasks is touched, so
        // they never affect the stop logic.
        if (callbackId == null || url == null || body == null) return START_NOT_STICKY;

        // Cancel any pending stop (new task arrived while waiting to shut down)
        if (stopRunnable != null) mainHandler.removeCallbacks(stopRunnable);

        // Counting happens before queueing, so activeTasks covers tasks still waiting in the
        // executor as well as the running one; the matching decrement is at the end of
        // runGeneration.
        activeTasks.incrementAndGet();
        executor.execute(new BridgeDispatchRunnable(this, callbackId, url, body, apiKey, stepLabel, 2));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that updateProgress calls arriving during or after teardown do nothing
        // instead of touching a destroyed service.
        instance = null;
        releaseLocks();
        // Discards queued tasks that never started and interrupts the one that is running.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Called on the worker thread. Does network I/O, then posts result to UI. */
    private void runGeneration(String callbackId, String url, String body, String apiKey, String stepLabel) {
        // stepLabel must be non-null here, and startGeneration turns null into "". An empty label
        // skips this first update.
        if(!stepLabel.isEmpty())updateProgress(stepLabel+" · 生成中…");
        boolean success = true;
        String content = "";
        try {
            content = doHttpPost(url, body, apiKey, stepLabel);
        } catch (Exception e) {
            // HTTP failures thrown by doPlainPost and doStreamPost carry messages starting with
            // "HTTP <status>: ", which the branch below recognises. safeMsg also strips quotes and
            // backslashes so that detail can sit inside the hand-built JSON.
            String detail = safeMsg(e);
            String type;
            int httpStatus;
            if (detail.startsWith("HTTP ")) {
                type = "http";
                try {
                    // Example: detail "HTTP 429: rate limited" gives type "http" and httpStatus
                    // 429. A message without three digits after HTTP gives 0.
                    Matcher matcher = Pattern.compile("HTTP\\s+(\\d{3})").matcher(detail);
                    httpStatus = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
                } catch (Exception ignored) {
                    httpStatus = 0;
                }
            } else {
                // SocketTimeoutException is itself an IOException, so it is tested first;
                // otherwise timeouts would be reported as "network". A read stalling past the
                // 5-minute read timeout yields "timeout".
                type = e instanceof SocketTimeoutException ?
                    "timeout" : e instanceof IOException ?
                    "network" : "other";
                httpStatus = 0;
            }
            // Example: a 429 thrown by doPlainPost gives
            // {"error":"Exception","type":"http","httpStatus":429,"detail":"HTTP 429: rate limited
            // "}. The trailing newline that readStreamSafe adds becomes a space.
            content = '{' +
                "\"error\":\"" + e.getClass().getSimpleName() + "\"," +
                "\"type\":\"" + type + "\"," +
                "\"httpStatus\":" + httpStatus + "," +
                "\"detail\":\"" + detail + "\"" +
                '}';
            success = false;
        }
        int charCount;
        if (success) {
            // charCount is measured on the unwrapped text, so the notification reports generated
            // characters and not the length of the JSON wrapper.
            String processed = wrapContent(content);
            charCount = content != null ? content.length() : 0;
            content = processed;
        } else {
            charCount = 0;
        }
        // The result is stored before JS is notified, so the entry exists by the time __nwPull
        // runs. The value is {"true" or "false", wrapped content or error JSON}. If MainActivity's
        // handler or WebView is missing, the entry stays in the map.
        MainActivity.pendingResults.put(callbackId, new String[]{ String.valueOf(success), content });

        // Marshal back to UI thread — evaluateJavascript only works there
        if (MainActivity.mainHandler != null && MainActivity.sharedWebView != null) {
            MainActivity.mainHandler.post(
                new MainThreadRunnable(callbackId, success, 0));
        }

        String notifyMsg;
        if(success){
            // Example: label "第3章" with 1200 characters gives "第3章 · 完成 ✅（1200 字）". Failure
            // messages never show a count.
            notifyMsg=stepLabel.isEmpty()?"生成完成 ✅（"+charCount+" 字）":stepLabel+" · 完成 ✅（"+charCount+" 字）";
        }else{
            notifyMsg=stepLabel.isEmpty()?"生成失败，回到应用查看":stepLabel+" · 失败，回到应用查看";
        }
        updateProgress(notifyMsg);

        // When ALL tasks complete, stop foreground and the service (locks are released in onDestroy)
        if (activeTasks.decrementAndGet() <= 0) {
            stopRunnable = () -> { if (activeTasks.get() <= 0) stopForegroundAndSelf(this); };
            mainHandler.postDelayed(stopRunnable, 2000);
        }
    }

    /** Main-thread handler used to schedule the delayed service stop. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 先把 body 中的 "stream":false 改成 "stream":true 走流式请求；
     * 服务端以 HTTP 400 拒绝流式时（StreamUnsupportedException），用原 body 改走非流式请求。
     */
    private String doHttpPost(String urlStr, String body, String apiKey, String stepLabel) throws Exception {
        // Both spellings, with and without a space after the colon, are rewritten. A body with no
        // "stream":false field is sent unchanged and still goes through the streaming reader,
        // which then parses a plain body.
        String streamBody = body.replace("\"stream\":false","\"stream\":true").replace("\"stream\": false","\"stream\": true");
        try {
            return doStreamPost(urlStr, streamBody, apiKey, stepLabel);
        } catch (StreamUnsupportedException sue) {
            // The retry sends the caller's original body, so the request goes out twice. Any other
            // failure, including other HTTP 400s, propagates to runGeneration.
            return doPlainPost(urlStr, body, apiKey);
        }
    }

    /** Non-streaming post (fallback when the server rejects streaming). */
    private String doPlainPost(String urlStr, String body, String apiKey) throws Exception {
        HttpURLConnection conn = openConn(urlStr, body, apiKey, false);
        // getResponseCode blocks until the status line arrives, within the 60 s connect and 5 min
        // read timeouts.
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            String err = readStreamSafe(conn.getErrorStream());
            // Only the first 200 characters of the error body are kept. readStreamSafe ends every
            // line with a newline, which safeMsg later turns into a space.
            throw new Exception("HTTP " + status + ": " + err.substring(0, Math.min(200, err.length())));
        }
        // A 2xx body that is not chat-completion JSON comes back as raw text from
        // extractMessageContent.
        return extractMessageContent(readStreamSafe(conn.getInputStream()));
    }

    /**
     * Streaming (SSE) post. Joins delta.content of all "data:" lines and pushes
     * throttled progress; if no "data:" line arrives, parses the plain body instead.
     * HTTP 400 whose body mentions stream / sse / event-stream throws StreamUnsupportedException.
     */
    private String doStreamPost(String urlStr, String streamBody, String apiKey, String stepLabel) throws Exception {
        HttpURLConnection conn = openConn(urlStr, streamBody, apiKey, true);
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            // 服务端可能直接拒绝流式请求，按 HTTP 400 + 含 stream 字样识别。
            String errBody = readStreamSafe(conn.getErrorStream());
            String lower = errBody.toLowerCase();
            // Example: a 400 whose body says "Streaming is not supported" matches "stream" and
            // triggers the plain retry. A 400 saying "invalid model", or a 401 that mentions
            // streams, is thrown as an ordinary HTTP error.
            if (status==400 && (lower.contains("stream")||lower.contains("sse")||lower.contains("event-stream"))) {
                throw new StreamUnsupportedException();
            }
            throw new Exception("HTTP " + status + ": " + errBody.substring(0, Math.min(200, errBody.length())));
        }

        // Read line by line so SSE events are handled as they arrive; the try-with-resources below
        // closes the reader.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        // Payloads are kept so that the final text is rebuilt after the stream ends; streamedLen
        // only drives progress.
        ArrayList<String> dataLines = new ArrayList<String>();
        // Fallback: if body is a plain non-streaming JSON (no SSE prefix), accumulate raw
        StringBuilder rawBody = new StringBuilder();
        boolean sawAnyData = false;
        // Starting at 0 means the first non-empty delta always pushes a progress update.
        long lastProgressPush = 0;
        int streamedLen = 0;
        String line;
        try (br) {
            // readLine blocks between events. Each wait is bounded by the read timeout set in
            // openConn, so a stalled stream ends with SocketTimeoutException.
            while ((line = br.readLine()) != null) {
                if (line.startsWith("data:")) {
                    sawAnyData = true;
                    // "data:" is 5 characters, and trimming drops the optional space, so "data:
                    // [DONE]" becomes "[DONE]".
                    String payload = line.substring(5).trim();
                    dataLines.add(payload);
                    if (!payload.equals("[DONE]")) {
                        String content = extractDelta(payload);
                        if (!content.isEmpty()) {
                            streamedLen += content.length();
                            // Throttle: max once per 500ms
                            long now = System.currentTimeMillis();
                            if (now - lastProgressPush > 500) {
                                // Example: label "第3章" with 850 streamed characters gives "第3章 ·
                                // 已生成 850 字".
                                String msg = (stepLabel.isEmpty() ? "" : stepLabel + " · ") + "已生成 " + streamedLen + " 字";
                                updateProgress(msg);
                                lastProgressPush = now;
                            }
                        }
                    }
                } else if (!line.isEmpty() && !line.startsWith(":")) {
                    // Lines starting with ":" are SSE comments and blank lines separate events, so
                    // only other lines count as a plain body. They are joined without newlines,
                    // which JSON parsing tolerates.
                    rawBody.append(line);
                }
            }
        }

        // Once any data: line has arrived, non-data lines are ignored. Example: deltas "你", then
        // "好", then [DONE] give "你好".
        if (sawAnyData) {
            StringBuilder sb = new StringBuilder();
            for (String chunk : dataLines) {
                if (chunk.equals("[DONE]")) continue;
                sb.append(extractDelta(chunk));
            }
            return sb.toString();
        }

        // Plain body — try extracting as regular chat completion
        return extractMessageContent(rawBody.toString());
    }

    /** Extracts delta.content from an SSE chunk. */
    private String extractDelta(String payload) {
        if (payload.isEmpty() || payload.equals("[DONE]")) return "";
        // Text that is not JSON, has no choices, or has a delta that is missing content or holds
        // null contributes "" instead of failing the stream.
        try {
            JSONObject obj = new JSONObject(payload);
            JSONArray choices = obj.optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                JSONObject msg = choices.getJSONObject(0).optJSONObject("delta");
                if (msg != null && !msg.isNull("content")) return msg.optString("content", "");
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Extracts choices[0].message.content from a non-streaming response body. */
    private String extractMessageContent(String body) {
        // Blank input gives "". Unparseable text, and JSON without choices[0].message.content,
        // both come back as the unchanged raw body.
        if (body == null || body.trim().isEmpty()) return "";
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray choices = obj.optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
                if (msg != null && !msg.isNull("content")) return msg.optString("content", "");
            }
        } catch (Exception ignored) {}
        // Fallback: return raw body if not parseable
        return body;
    }

    /** Wraps raw content in { choices: [{ message: { content: "..." } }] } for JS compatibility. */
    private String wrapContent(String content) {
        // Example: content say "hi" becomes {"choices":[{"message":{"content":"say \"hi\""}}]}.
        // This is the same shape extractMessageContent reads, so JS parses streamed and plain
        // results alike.
        return "{\"choices\":[{\"message\":{\"content\":" + jsonEncode(content) + "}}]}";
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private HttpURLConnection openConn(String urlStr, String body, String apiKey, boolean stream) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "identity");  /* request plain text, avoid gzip */
        if (stream) conn.setRequestProperty("Accept", "text/event-stream");
        // A null or empty key sends no Authorization header at all.
        if (apiKey != null && !apiKey.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + apiKey);
        conn.setDoOutput(true);
        conn.setConnectTimeout(60000);  /* 60s */
        // The read timeout applies to each blocking read, not to the whole response, so a slow but
        // steady stream can run longer than 5 minutes.
        conn.setReadTimeout(300000);    /* 5 min */
        // Writing the body here opens the connection; callers then only read the response.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = body.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        return conn;
    }

    /**
     * A null stream (no error body) yields "". Every line gets a trailing newline, so "abc"
     * becomes "abc\n", and a read error returns what was read so far.
     */
    private String readStreamSafe(InputStream is) {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String l;
            while ((l = br.readLine()) != null) sb.append(l).append('\n');
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private void acquireLocks() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelvoRia:BgGenLock");
            // With a timed acquire, the lock lapses after 10 minutes even if a task is still
            // streaming.
            wakeLock.acquire(10 * 60 * 1000L);   // safety timeout: 10 min
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // High-performance mode keeps the Wi-Fi radio active with the screen off. This lock is
            // untimed and stays held until releaseLocks.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TelvoRia:BgWifiLock");
            wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        // The isHeld check avoids releasing a wake lock that has already timed out, which would
        // throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    // ── Notification channel & builder ────────────────────────────────────

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. The id used in NotificationHelper equals
        // CHANNEL_ID, so the builder and the channel match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationHelper.createChannel();
            NotificationHelper.setChannelDescription(ch);
            NotificationManager nm = NotificationPermissionHelper.getNotificationManager(this);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /** Builds the ongoing generation notification. */
    private Notification buildNotification(String text) {
        // Rebuilt from scratch for every update; setOngoing keeps the user from swiping it away.
        return NotificationHelper.createBuilder(this)
                .setContentTitle("小说创作工坊 · 后台生成")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setOngoing(true)
                .build();
    }

    /** Update the notification text if the service is running. */
    public static void updateProgress(String text) {
        // Read once into a local so that onDestroy on another thread cannot null it between the
        // check and the use. With no service running, the text is dropped.
        BackgroundGenerationService svc = instance;
        if (svc != null) {
            svc.postProgress(text);
        }
    }

    private void postProgress(String text) {
        try {
            // Failures are swallowed so that a notification problem never aborts a generation
            // task.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                Notification n = buildNotification(text);
                nm.notify(NOTIFICATION_ID, n);
            }
        } catch (Exception ignored) {}
    }

    /** JSON-escape a string (basic escaping for JS string context). */
    private String jsonEncode(String s) {
        // Null becomes the empty JSON string literal.
        if (s == null) return "\"\"";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /** Makes the message safe inside a JSON string: quotes become ', backslashes /, line breaks and tabs spaces. */
    private String safeMsg(Exception e) {
        String msg = e.getMessage();
        // An exception without a message falls back to its class name, e.g.
        // "NullPointerException".
        if (msg == null) msg = e.getClass().getSimpleName();
        return msg.replace("\"", "'").replace("\\", "/")
                .replace("\n", " ").replace("\r", " ").replace("\t", " ");
    }

    /** Runs one generation task on the calling thread; a null label becomes "". */
    public static void startGeneration(BackgroundGenerationService svc, String cbId, String url, String body, String key, String label) {
        // Blocks until the HTTP exchange finishes, so it must be called off the main thread, where
        // Android refuses network access.
        svc.runStartGeneration(cbId, url, body, key, label);
    }
    private void runStartGeneration(String cbId, String url, String body, String key, String label) {
        runGeneration(cbId, url, body, key, label == null ? "" : label);
    }

    /** Removes the foreground notification and stops the service. */
    public static void stopForegroundAndSelf(BackgroundGenerationService svc) {
        svc.stopForegroundAndSelfNow();
    }
    private void stopForegroundAndSelfNow() {
        // stopForeground(true) also removes the notification. Its failure is swallowed so that
        // stopSelf still runs and onDestroy releases the locks.
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
    }

}
