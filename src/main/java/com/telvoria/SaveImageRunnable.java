/*
 * Decodes and writes the image off the main thread, then hands the FileProvider URI to a
 * ShareImageRunnable posted on the activity's uiHandler. Because the directory is emptied before
 * each write, at most one share file exists at a time.
 */
package com.telvoria;

import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 把 base64（可带 data URL 前缀）图片解码，写入 cacheDir/nwshare/ 下的 PNG 文件
 * （先删旧文件），再在主线程弹出系统分享面板。任何异常都静默忽略。
 */
public final class SaveImageRunnable implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String dataUrl;
    public final String chooserTitle;

    public SaveImageRunnable(MainActivity.NovelApiBridge bridge, String dataUrl, String chooserTitle) {
        this.bridge = bridge; this.dataUrl = dataUrl; this.chooserTitle = chooserTitle;
    }

    @Override public void run() {
        try {
            // 1) 拿到 base64 字节；兼容 data URL 形态
            String s = dataUrl != null ? dataUrl : "";
            // Everything after the first "base64," (7 characters) is decoded. Input without that
            // marker is decoded whole.
            String b64 = s.contains("base64,") ? s.substring(s.indexOf("base64,") + 7) : s;
            byte[] png = Base64.decode(b64, Base64.DEFAULT);
            // 2) 写入 cacheDir/nwshare/
            File dir = new File(bridge.activity.getCacheDir(), "nwshare");
            if (!dir.exists()) dir.mkdirs();
            // 删除旧文件
            File[] oldFiles = dir.listFiles();
            if (oldFiles != null) for (File f : oldFiles) { try { f.delete(); } catch (Exception ignored) {} }
            // The millisecond timestamp gives each share a new file name and URI.
            File out = new File(dir, "nwshare_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(png); }
            // 3) FileProvider 转 content:// uri
            Uri uri = FileProvider.getUriForFile(bridge.activity, "com.telvoria.fileprovider", out);
            bridge.activity.uiHandler.post(new ShareImageRunnable(this, uri));
        } catch (Exception e) {
            // 失败时静默忽略
        }
    }
}
