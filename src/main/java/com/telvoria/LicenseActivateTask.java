/*
 * Activates a license on a worker thread. It fetches a challenge, then builds a body with either
 * an email or a license key plus the challenge fields, device id and model, and POSTs it to
 * /activate-license. On success it deletes the nw_license_cache file under the bridge's storage
 * path. Every outcome, failures included, is posted to the UI thread through
 * ActivateCallbackRunnable.
 */
package com.telvoria;

import android.os.Build;

/** License activation request run off the UI thread. */
public final class LicenseActivateTask implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String licenseKey;
    public final String callbackId;

    public LicenseActivateTask(MainActivity.NovelApiBridge bridge, String licenseKey,
            String callbackId) {
        this.bridge = bridge;
        this.licenseKey = licenseKey;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        MainActivity.NovelApiBridge bridge = this.bridge;
        String jsonResult;
        try {
            String challengeJson = bridge.nwGetChallenge();
            if (challengeJson == null) {
                // Unlike ApiRequestTask and RedeemPromoTask, this failure carries no reason field.
                jsonResult = "{\"success\":false,\"error\":\"服务器连接失败\"}";
            } else {
                String nonce = bridge.extractJsonValueOf(challengeJson, "nonce");
                String ts = bridge.extractJsonValueOf(challengeJson, "ts");
                String response = bridge.extractJsonValueOf(challengeJson, "response");
                String deviceId = bridge.nwGetDeviceId();

                // 支持两种格式：
                // - 含 @ 视为邮箱 → 传 email 字段
                // - 否则视为激活码 → 传 licenseKey 字段
                String body;
                if (licenseKey != null && licenseKey.indexOf('@') > 0) {
                    String normalizedEmail = licenseKey.trim().toLowerCase();
                    body = "{\"email\":\"" + normalizedEmail + "\""
                        + ",\"deviceId\":\"" + deviceId + "\""
                        + ",\"model\":\"" + Build.MODEL.replace("\"", "").replace("\\", "").trim() + "\""
                        + ",\"challengeResponse\":\"" + response + "\""
                        + ",\"challengeNonce\":\"" + nonce + "\""
                        + ",\"challengeTs\":" + ts + "}";
                } else {
                    // For example, "ab12-cd" is sent as "AB12-CD"; a null licenseKey also reaches
                    // here, toUpperCase throws, and the outer catch reports a network error.
                    body = "{\"licenseKey\":\"" + licenseKey.toUpperCase() + "\""
                        + ",\"deviceId\":\"" + deviceId + "\""
                        + ",\"model\":\"" + Build.MODEL.replace("\"", "").replace("\\", "").trim() + "\""
                        + ",\"challengeResponse\":\"" + response + "\""
                        + ",\"challengeNonce\":\"" + nonce + "\""
                        + ",\"challengeTs\":" + ts + "}";
                }
                jsonResult = bridge.nativePostOf(bridge.licenseApiBaseOf() + "/activate-license", body);
                // Success is a plain substring test, so the response must contain "success":true
                // with no space after the colon.
                if (jsonResult != null && jsonResult.contains("\"success\":true")) {
                    try {
                        java.io.File cacheFile = new java.io.File(bridge.storagePathOf(), "nw_license_cache");
                        // A failure to delete the cache is ignored and does not change the
                        // reported result.
                        if (cacheFile.exists()) cacheFile.delete();
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            jsonResult = "{\"success\":false,\"error\":\"网络错误\"}";
        }
        bridge.getMainActivity().uiHandler.post(new ActivateCallbackRunnable(this, jsonResult));
    }
}
