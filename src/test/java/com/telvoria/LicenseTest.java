/*
 * Checks the bridge's licence calls against a local server from LicenseServerStub, which records
 * each request line and body into received. license_api_base is pointed at that server and
 * ANDROID_ID is fixed to dev-42, so the posted bodies are predictable. answer() waits for the
 * script the bridge evaluates and extracts the JSON text handed to window._activateCb. The cases
 * are key and email activation, promo codes, API paths, refused paths and an unreachable server.
 */
package com.telvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServerStub;

/** Licence activation, promo codes and licence API calls from the page, against the licence-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    MainActivity activity;
    MainActivity.NovelApiBridge bridge;
    HttpServer server;
    /**
     * CopyOnWriteArrayList because the server's handler threads add entries while the test thread
     * reads them.
     */
    final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startAppAndServer() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.NovelApiBridge) shadowOf(activity.getWebView()).getJavascriptInterface("AndroidBridge");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        server = LicenseServerStub.start(0, received::add);
        pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void pointAt(String base) {
        activity.getSharedPreferences("settings", 0).edit().putString("license_api_base", base).commit();
    }

    /** Waits for the page's _activateCb[id] call and returns the JSON handed to it. */
    String answer(String callbackId) throws Exception {
        // The bridge reports by evaluating a call to the page's callback with JSON.parse of a
        // string literal; this prefix finds that call.
        String marker = "window._activateCb[\"" + callbackId + "\"](JSON.parse(";
        GenerationTest.await(() -> String.valueOf(shadowOf(activity.getWebView()).getLastEvaluatedJavascript()).contains(marker));
        String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        // Takes the JavaScript string literal between the marker and ")); ", and JSONTokener
        // unquotes it back to raw JSON text.
        String quoted = js.substring(js.indexOf(marker) + marker.length(), js.indexOf(")); "));
        return (String) new org.json.JSONTokener(quoted).nextValue();
    }

    String post() {
        // The latest recorded request, normally the POST that follows the challenge GET.
        return received.get(received.size() - 1);
    }

    @Test
    public void activationSendsKeyDeviceAndChallengeAndTheRefusalReachesThePage() throws Exception {
        bridge.activateLicense("abcd-1234", "a1");
        assertTrue(answer("a1").contains("\"success\":false"));
        assertTrue(received.get(0).startsWith("GET /api/challenge"));
        // A key is upper-cased before sending, so abcd-1234 becomes ABCD-1234.
        assertTrue(post().startsWith("POST /api/activate-license {\"licenseKey\":\"ABCD-1234\",\"deviceId\":\"dev-42\""));
        // The response is 64 hex digits of SHA-256, the nonce is the server's 32-hex value, and ts
        // is numeric.
        assertTrue(post().matches(".*\"challengeResponse\":\"[0-9a-f]{64}\",\"challengeNonce\":\"[0-9a-f]{32}\",\"challengeTs\":\\d+}"));

        // Input with an @ is sent as email, trimmed and lower-cased.
        bridge.activateLicense(" Writer@Example.COM ", "a2");
        answer("a2");
        assertTrue(post().startsWith("POST /api/activate-license {\"email\":\"writer@example.com\",\"deviceId\":\"dev-42\""));
    }

    @Test
    public void promoCodeRefusalReachesThePage() throws Exception {
        // A promo code is trimmed and upper-cased, so " spring " becomes SPRING.
        bridge.redeemPromo(" spring ", "p1");
        assertTrue(answer("p1").contains("\"success\":false"));
        assertTrue(post().startsWith("POST /api/redeem-promo {\"deviceId\":\"dev-42\",\"code\":\"SPRING\""));
    }

    @Test
    public void apiRequestPostsToItsPathAndRefusesBadPaths() throws Exception {
        bridge.apiRequest("license/status", "r1");
        assertTrue(answer("r1").contains("\"success\":false"));
        assertTrue(post().startsWith("POST /api/license/status {\"deviceId\":\"dev-42\""));

        bridge.apiRequest("/a/../b", "r2");
        assertEquals("{\"success\":false,\"error\":\"bad path\"}", answer("r2"));
        bridge.apiRequest("/status?all=1", "r3");
        assertEquals("{\"success\":false,\"error\":\"bad path\"}", answer("r3"));
        // The latest request is a challenge GET, so neither refused path was posted.
        assertTrue(post().startsWith("GET /api/challenge"));
    }

    @Test
    public void serverDownReachesThePage() throws Exception {
        // With the server stopped, the connection fails, yet the page still gets an answer
        // carrying the connection-failure text.
        server.stop(0);
        bridge.activateLicense("abcd-1234", "d1");
        assertTrue(answer("d1").contains("服务器连接失败"));
    }
}
