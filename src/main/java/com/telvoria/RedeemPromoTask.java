/*
 * Redeems a promo code on a worker thread. It fetches a challenge and posts the code to
 * /redeem-promo with the challenge fields, the device id and a fixed android platform value. The
 * JSON outcome goes to the UI thread through RedeemCallbackRunnable. A successful response deletes
 * the nw_license_cache file, and any exception becomes a network-error result, so the page
 * callback always runs.
 */
package com.telvoria;

/** Promo redeem off the UI thread. */
public final class RedeemPromoTask implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String promoCode;
    public final String callbackId;

    public RedeemPromoTask(MainActivity.NovelApiBridge bridge, String promoCode, String callbackId) {
        this.bridge = bridge;
        this.promoCode = promoCode;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        MainActivity.NovelApiBridge bridge = this.bridge;
        String jsonResult;
        try {
            // 1) 取挑战
            String challengeJson = bridge.nwGetChallenge();
            if (challengeJson == null) {
                // The reason field marks a missing challenge apart from the generic error built in
                // the catch.
                jsonResult = "{\"success\":false,\"reason\":\"challenge\",\"error\":\"服务器连接失败\"}";
            } else {
                String nonce = bridge.extractJsonValueOf(challengeJson, "nonce");
                String ts    = bridge.extractJsonValueOf(challengeJson, "ts");
                String answer = bridge.extractJsonValueOf(challengeJson, "response");
                String deviceId = bridge.nwGetDeviceId();

                // 2) 构造请求体
                String safeCode = promoCode != null
                    ? promoCode.trim().toUpperCase().replace("\"", "")
                    : "";
                // The code is trimmed, upper-cased and stripped of double quotes, so " ab\"c1 " is
                // sent as "ABC1"; a null code is sent as an empty string.
                String body = "{"
                    + "\"deviceId\":\"" + deviceId + "\""
                    + ",\"code\":\"" + safeCode + "\""
                    + ",\"challengeResponse\":\"" + answer + "\""
                    + ",\"challengeNonce\":\"" + nonce + "\""
                    + ",\"challengeTs\":" + ts
                    + ",\"platform\":\"android\""
                    + "}";

                jsonResult = bridge.nativePostOf(bridge.licenseApiBaseOf() + "/redeem-promo", body);
                // 成功后清除许可证本地缓存
                if (jsonResult != null && jsonResult.contains("\"success\":true")) {
                    // A failure to delete the cache is swallowed, and the server result is still
                    // reported unchanged.
                    try {
                        java.io.File cacheFile = new java.io.File(
                            bridge.storagePathOf(), "nw_license_cache");
                        if (cacheFile.exists()) cacheFile.delete();
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            jsonResult = "{\"success\":false,\"error\":\"网络错误\"}";
        }
        bridge.getMainActivity().uiHandler.post(new RedeemCallbackRunnable(this, jsonResult));
    }
}
