/*
 * Probes a WebDAV URL with one authenticated GET on a worker thread and reports back on the UI
 * thread. A status JSON goes through WebdavSuccessCallback, and any exception goes through
 * WebdavErrorCallback. Only the status code is used, and the response body is not read.
 */
package com.telvoria;

/** WebDAV connectivity check off the UI thread. */
public final class WebdavCheckTask implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String url;
    public final String username;
    public final String password;
    public final String callbackId;

    public WebdavCheckTask(MainActivity.NovelApiBridge bridge, String url, String username,
            String password, String callbackId) {
        this.bridge = bridge;
        this.url = url;
        this.username = username;
        this.password = password;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        try {
            java.net.URL u = new java.net.URL(url);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            String creds = username + ":" + password;
            // The Basic header is username:password encoded as UTF-8 Base64 with no line breaks; a
            // null username or password turns into the text "null".
            String auth = "Basic " + android.util.Base64.encodeToString(
                creds.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", auth);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            conn.disconnect();
            // Any status from 100 to 499 counts as reachable, so 401 gives ok:true while 503 gives
            // ok:false.
            boolean ok = status >= 100 && status < 500;
            String json = "{\"ok\":" + ok + ",\"status\":" + status + "}";
            bridge.getMainActivity().runOnUiThread(new WebdavSuccessCallback(this, json));
        } catch (Exception e) {
            bridge.getMainActivity().runOnUiThread(new WebdavErrorCallback(this, e));
        }
    }
}
