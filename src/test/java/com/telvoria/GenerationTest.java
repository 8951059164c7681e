/*
 * Drives AI generation end to end under Robolectric. A bridge call is turned into the Intent the
 * activity starts, and the test builds BackgroundGenerationService from that Intent. It then waits
 * for the service to finish against a local HTTP server from AiApiStub and reads the result
 * through pullResult. The cases are a normal answer, a server that refuses streaming, HTTP and
 * network errors reported as JSON, and a key saved encrypted and looked up by provider.
 */
package com.telvoria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AiApiStub;

/** AI generation from the page through BackgroundGenerationService, against the AI API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GenerationTest {
    /**
     * The user text holds escaped quotes, a newline and an emoji; the answer content is expected
     * to equal ASKED, the same text unescaped, proving these characters survive the round trip.
     */
    static final String BODY = "{\"model\":\"m\",\"stream\":false,\"messages\":[{\"role\":\"system\",\"content\":\"你是作家\"},"
            + "{\"role\":\"user\",\"content\":\"第一行 \\\"引号\\\"\\n第二行 ✍️\"}]}";
    static final String ASKED = "第一行 \"引号\"\n第二行 ✍️";

    MainActivity activity;
    MainActivity.NovelApiBridge bridge;
    HttpServer server;
    BackgroundGenerationService service;
    String notice;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.NovelApiBridge) shadowOf(activity.getWebView()).getJavascriptInterface("AndroidBridge");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    /** Runs the page's call, then the service from the Intent the activity started, until it stops itself;
        notice keeps the last notification text before the stop removes it. */
    JSONObject generate(Runnable pageCall, String callbackId) throws Exception {
        pageCall.run();
        // The bridge only posts to uiHandler, so the main looper must be idled before the service
        // start is recorded.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedService();
        // Passes flags 0 and startId 1. The work continues after startCommand returns, hence the
        // polling that follows.
        service = Robolectric.buildService(BackgroundGenerationService.class, intent).create().startCommand(0, 1).get();
        await(() -> notificationText().matches(".*(完成 ✅|失败).*"));
        notice = notificationText();
        await(() -> shadowOf(service).isStoppedBySelf());
        return new JSONObject(bridge.pullResult(callbackId));
    }

    String notificationText() {
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1001);
        // A missing notification reads as "", so the regex wait keeps polling instead of failing.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String content(JSONObject result) throws Exception {
        return result.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s of real time. Each round sleeps 10 ms so worker threads progress,
        // then advances the paused main looper by 100 ms so posted and delayed UI tasks run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Test
    public void streamedAnswerReachesThePage() throws Exception {
        // Port 0 lets the OS choose a free port, and url() reads the bound one. The last argument
        // chooses the stub's refuse-streaming mode, which is used in the next test.
        server = AiApiStub.start(0, "sk-test", false);
        JSONObject result = generate(() -> bridge.httpPostAsync("c1", url(), BODY, "sk-test", "第1章"), "c1");
        assertEquals(ASKED, content(result));
        assertEquals("if(window.__nwPull)window.__nwPull(\"c1\",true);",
                shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
        // The expected count is ASKED.length() in UTF-16 units, so the two-unit emoji counts as 2,
        // not 1.
        assertEquals("第1章 · 完成 ✅（" + ASKED.length() + " 字）", notice);
        // Null because the first pull removed the entry.
        assertEquals(null, bridge.pullResult("c1"));
    }

    @Test
    public void serverThatRefusesStreamingGetsThePlainRequest() throws Exception {
        server = AiApiStub.start(0, "sk-test", true);
        assertEquals(ASKED, content(generate(() -> bridge.httpPostAsync("c2", url(), BODY, "sk-test", ""), "c2")));
    }

    @Test
    public void errorsReachThePageAsJson() throws Exception {
        server = AiApiStub.start(0, "sk-test", false);
        // The wrong key makes the stub answer 401; the page then gets type http with that status,
        // and __nwPull is told false.
        JSONObject refused = generate(() -> bridge.httpPostAsync("c3", url(), BODY, "sk-wrong", ""), "c3");
        assertEquals("http", refused.getString("type"));
        assertEquals(401, refused.getInt("httpStatus"));
        assertEquals("if(window.__nwPull)window.__nwPull(\"c3\",false);",
                shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
        assertEquals("生成失败，回到应用查看", notice);

        // The URL is kept before stopping, so its port no longer has a listener and the request
        // fails as type network.
        String closed = url();
        server.stop(0);
        server = null;
        assertEquals("network", generate(() -> bridge.httpPostAsync("c4", closed, BODY, "sk-test", ""), "c4").getString("type"));
    }

    @Test
    public void savedKeyIsStoredEncryptedAndSentForItsProvider() throws Exception {
        server = AiApiStub.start(0, "sk-saved", false);
        assertTrue(bridge.saveApiKey("openai", "sk-saved"));
        // The raw preference values must not contain the plaintext key.
        assertFalse(activity.getSharedPreferences("api_keys", 0).getAll().toString().contains("sk-saved"));
        JSONObject result = generate(() -> bridge.httpPostAsyncSecure("c5", url(), BODY, "openai", ""), "c5");
        assertEquals(ASKED, content(result));
    }
}
