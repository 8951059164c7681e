/*
 * Reports a failed WebDAV check to window.webdavCallback on the UI thread as an object with ok
 * false, status 0 and the error text, keyed by the task's callback id.
 */
package com.telvoria;

public final class WebdavErrorCallback implements Runnable {
    public final WebdavCheckTask task;
    public final Exception e;

    public WebdavErrorCallback(WebdavCheckTask task, Exception e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // Falls back to the exception's class name, such as UnknownHostException, when there is no
        // message; double quotes become apostrophes and backslashes become slashes.
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        String err = msg.replace("\"", "'").replace("\\", "/");
        MainActivity activity = task.bridge.getMainActivity();
        activity.getWebView().evaluateJavascript(
            "window.webdavCallback(" + org.json.JSONObject.quote(task.callbackId)
            + ", {ok:false,status:0,error:" + org.json.JSONObject.quote(err) + "})", null);
    }
}
