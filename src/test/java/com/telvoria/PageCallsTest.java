/*
 * Drives the activity's JavaScript bridge the way the page would, then checks what comes back:
 * script evaluated on the WebView, toasts, chooser intents and files on disk. Each test builds a
 * fresh activity under Robolectric, takes the object registered as "AndroidBridge" and clears
 * pending started activities first. Bridge calls finish asynchronously, so checks poll with
 * GenerationTest.await until the expected toast, script or window flag appears. Only the latest
 * toast and script are kept, so steps run one at a time and each waits before the next call.
 */
package com.telvoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page's WebDAV, share, file and screen calls on the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * A PNG as base64 text; written files are compared byte for byte with its decoded form in PNG.
     */
    static final String PNG_B64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    static final byte[] PNG = Base64.decode(PNG_B64, Base64.DEFAULT);

    MainActivity activity;
    MainActivity.NovelApiBridge bridge;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast assumes the interface registered under "AndroidBridge" is a NovelApiBridge; any
        // other object fails setup with a ClassCastException.
        bridge = (MainActivity.NovelApiBridge) shadowOf(activity.getWebView()).getJavascriptInterface("AndroidBridge");
        // Clearing here lets sharedIntent see only the chooser that a test's own call opens.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * String.valueOf turns "no script yet" into the text "null", so await predicates can call
     * equals and startsWith before anything has been evaluated.
     */
    String lastJs() {
        return String.valueOf(shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }

    /**
     * Polls the latest toast text, so an earlier toast with the same text would satisfy it at
     * once.
     */
    void awaitToast(String text) throws Exception {
        GenerationTest.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webdavCheckAnswersThePage() throws Exception {
        // Port 0 takes a free loopback port; the handler answers 200 only for the exact Basic
        // header built from me:secret, otherwise 401, with no body (-1).
        HttpServer dav = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String good = "Basic " + java.util.Base64.getEncoder().encodeToString("me:secret".getBytes(StandardCharsets.UTF_8));
        dav.createContext("/dav/", exchange -> {
            exchange.sendResponseHeaders(good.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            exchange.close();
        });
        dav.start();
        String url = "http://127.0.0.1:" + dav.getAddress().getPort() + "/dav/";
        try {
            bridge.webdavCheck(url, "me", "secret", "w1");
            GenerationTest.await(() -> lastJs().equals("window.webdavCallback(\"w1\", {\"ok\":true,\"status\":200})"));
            bridge.webdavCheck(url, "me", "wrong", "w2");
            // A 401 still gives ok:true: ok reports that the server answered, and status carries
            // its verdict.
            GenerationTest.await(() -> lastJs().equals("window.webdavCallback(\"w2\", {\"ok\":true,\"status\":401})"));
        } finally {
            dav.stop(0);
        }
        // With the server stopped the connection fails, so the callback takes the error shape, ok
        // false and status 0, whose keys are unquoted, unlike the success JSON.
        bridge.webdavCheck(url, "me", "secret", "w3");
        GenerationTest.await(() -> lastJs().startsWith("window.webdavCallback(\"w3\", {ok:false,status:0,error:"));
        // An exception with no message still reaches the page, named by its class.
        activity.runOnUiThread(new WebdavErrorCallback(new WebdavCheckTask(bridge, url, "me", "secret", "w4"), new java.io.EOFException()));
        // The test runs on the main thread, where runOnUiThread runs the Runnable at once, so the
        // script is already evaluated without waiting.
        assertEquals("window.webdavCallback(\"w4\", {ok:false,status:0,error:\"EOFException\"})", lastJs());
    }

    Intent sharedIntent() throws Exception {
        // getNextStartedActivity consumes the intent, so a second call waits for the next share
        // rather than seeing this one again.
        GenerationTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareTextAndImageOpenTheChooser() throws Exception {
        bridge.shareText("第一章");
        Intent text = sharedIntent();
        assertEquals("text/plain", text.getType());
        assertEquals("第一章", text.getStringExtra(Intent.EXTRA_TEXT));

        // shareImage is given a full data URL, while saveImage below takes bare base64.
        bridge.shareImage("data:image/png;base64," + PNG_B64, "分享封面");
        Intent image = sharedIntent();
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image lands in the cache's nwshare folder and is exposed through the FileProvider
        // authority; expecting exactly one file there also checks that shareText wrote nothing
        // into it.
        File[] shared = new File(activity.getCacheDir(), "nwshare").listFiles();
        assertEquals(1, shared.length);
        assertEquals("content://com.telvoria.fileprovider/nwshare/" + shared[0].getName(), stream.toString());
        assertArrayEquals(PNG, Files.readAllBytes(shared[0].toPath()));
    }

    @Test
    public void saveImageWritesThePngToPicturesOrTellsTheFailure() throws Exception {
        bridge.saveImage(PNG_B64, "cover.png");
        awaitToast("✅ 图片已保存到相册");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.png");
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));

        // Text that is not valid base64 must end in the failure toast, whose detail follows the
        // prefix.
        bridge.saveImage("not base64!", "bad.png");
        GenerationTest.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("❌ 保存失败："));
    }

    @Test
    public void exportsWriteTheirFilesWithTheirOwnToasts() throws Exception {
        // The folder the exports write to and that listJsonFiles and readFile read from.
        File dir = bridge.storagePathOf();
        bridge.exportFile("全书.txt", "正文");
        awaitToast("✅ 导出成功");
        assertEquals("正文", new String(Files.readAllBytes(new File(dir, "全书.txt").toPath()), StandardCharsets.UTF_8));
        bridge.exportChapter("第1章.txt", "章节");
        awaitToast("✅ 章节导出成功");
        assertTrue(new File(dir, "第1章.txt").exists());
        bridge.saveFileBase64("书.epub", PNG_B64);
        awaitToast("✅ EPUB 导出成功");
        assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "书.epub").toPath()));

        // Each export has its own failure toast; a name pointing into folders that don't exist
        // makes the write fail.
        bridge.saveFileBase64("坏.epub", "not base64!");
        awaitToast("❌ EPUB 导出失败");
        bridge.exportChapter("no/such/folder.txt", "章节");
        GenerationTest.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("❌ 导出失败："));
    }

    @Test
    public void backupsListJsonFilesAndReadOneBack() throws Exception {
        File dir = bridge.storagePathOf();
        Files.write(new File(dir, "backup-1.json").toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // A non-JSON file beside the backup checks that listing leaves other files out.
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        JSONArray names = new JSONArray(bridge.listJsonFiles());
        assertEquals(1, names.length());
        assertEquals("backup-1.json", names.getString(0));
        assertEquals("{\"a\":1}", bridge.readFile("backup-1.json"));
        // A missing file gives null rather than an exception.
        assertNull(bridge.readFile("missing.json"));
    }

    @Test
    public void toastAndKeepingTheScreenAwake() throws Exception {
        bridge.showToast("已保存");
        awaitToast("已保存");
        bridge.keepAwake();
        // keepAwake and allowSleep change the window flags asynchronously, hence polling
        // FLAG_KEEP_SCREEN_ON instead of asserting at once.
        GenerationTest.await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.allowSleep();
        GenerationTest.await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
