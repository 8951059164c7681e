/*
 * Sends a challenge-signed device request to a caller-chosen path under the license API base on a
 * worker thread. It first gets a challenge from the bridge and copies its nonce, ts and response
 * into the body, along with the device id and model, then checks the path before posting. Every
 * outcome, including a missing challenge or any exception, becomes a JSON string. That string is
 * posted to the UI thread through ApiPathCallbackRunnable, so the page callback always runs.
 */
package com.telvoria;

import android.os.Build;

/** Posts a challenge-signed device request (deviceId, challengeResponse/Nonce/Ts, model) to an API path off the UI thread. */
public final class ApiRequestTask implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String path;
    public final String callbackId;

    public ApiRequestTask(MainActivity.NovelApiBridge bridge, String path, String callbackId) {
        this.bridge = bridge;
        this.path = path;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        MainActivity.NovelApiBridge bridge = this.bridge;
        String jsonResult;
        try {
            String challengeJson = bridge.nwGetChallenge();
            if (challengeJson == null) {
                // A null challenge ends the attempt before any POST, and the reason field marks
                // this case apart from the generic network error in the catch.
                jsonResult = "{\"success\":false,\"reason\":\"challenge\",\"error\":\"服务器连接失败\"}";
            } else {
                String nonce = bridge.extractJsonValueOf(challengeJson, "nonce");
                String ts = bridge.extractJsonValueOf(challengeJson, "ts");
                String response = bridge.extractJsonValueOf(challengeJson, "response");
                String deviceId = bridge.nwGetDeviceId();
                // ts is inserted without quotes, so it is a JSON number only when the challenge's
                // ts value is numeric; double quotes and backslashes are removed from the model
                // name.
                String body = "{\"deviceId\":\"" + deviceId + "\""
                    + ",\"challengeResponse\":\"" + response + "\""
                    + ",\"challengeNonce\":\"" + nonce + "\""
                    + ",\"challengeTs\":" + ts
                    + ",\"model\":\"" + Build.MODEL.replace("\"", "").replace("\\", "").trim() + "\"}";

                // Path must start with "/"; paths containing ".." or a query string are rejected.
                String p = (path == null) ? "" : path.trim();
                // Example: "user/info" becomes "/user/info", while "/a/../b" or "/x?y=1" become
                // empty and are refused; a null or blank path becomes "/" and is still posted.
                if (p.indexOf('/') != 0) p = "/" + p;
                if (p.indexOf("..") >= 0 || p.indexOf('?') >= 0) p = "";
                if (p.isEmpty()) {
                    jsonResult = "{\"success\":false,\"error\":\"bad path\"}";
                } else {
                    jsonResult = bridge.nativePostOf(bridge.licenseApiBaseOf() + p, body);
                }
            }
        } catch (Exception e) {
            jsonResult = "{\"success\":false,\"error\":\"网络错误\"}";
        }
        // Posted through uiHandler because the callback drives the WebView.
        bridge.getMainActivity().uiHandler.post(new ApiPathCallbackRunnable(this, jsonResult));
    }
}
