/*
 * Passes the status JSON built by WebdavCheckTask to window.webdavCallback on the UI thread,
 * together with the quoted callback id.
 */
package com.telvoria;

/** Result callback for the WebDAV check. */
public final class WebdavSuccessCallback implements Runnable {
    public final WebdavCheckTask task;
    public final String json;

    public WebdavSuccessCallback(WebdavCheckTask task, String json) {
        this.task = task;
        this.json = json;
    }

    @Override
    public void run() {
        MainActivity activity = task.bridge.getMainActivity();
        // json is inserted unquoted, so the page receives it as an object literal.
        activity.getWebView().evaluateJavascript(
            "window.webdavCallback(" + org.json.JSONObject.quote(task.callbackId) + ", " + json + ")", null);
    }
}
