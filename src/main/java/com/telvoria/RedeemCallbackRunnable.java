/*
 * Returns a promo-redeem result to the page on the UI thread through the shared window._activateCb
 * registry, calling the callback for the task's id once and then deleting it.
 */
package com.telvoria;

public final class RedeemCallbackRunnable implements Runnable {
    public final RedeemPromoTask task;
    public final String json;

    public RedeemCallbackRunnable(RedeemPromoTask task, String json) {
        this.task = task;
        this.json = json;
    }

    @Override
    public void run() {
        // The quoted result is parsed back into an object inside the page.
        String j = org.json.JSONObject.quote(json);
        String id = org.json.JSONObject.quote(task.callbackId);
        MainActivity activity = task.bridge.getMainActivity();
        activity.getWebView().evaluateJavascript(
            "if(window._activateCb && window._activateCb[" + id + "]) { "
            + " window._activateCb[" + id + "](JSON.parse(" + j + ")); "
            + " delete window._activateCb[" + id + "];}", null);
    }
}
