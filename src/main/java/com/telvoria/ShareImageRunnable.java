/*
 * Runs on the main thread after SaveImageRunnable has written the file, reading the activity and
 * the chooser title back through that source.
 */
package com.telvoria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 在主线程弹出系统分享面板，分享 SaveImageRunnable 写好的 PNG；
 * 标题为空时使用默认标题，异常时静默忽略。
 */
public final class ShareImageRunnable implements Runnable {
    public final SaveImageRunnable source;
    public final Uri uri;

    public ShareImageRunnable(SaveImageRunnable source, Uri uri) {
        this.source = source; this.uri = uri;
    }

    @Override public void run() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI; without it the target could
            // not open the FileProvider file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Context context = source.bridge.activity;
            String title = source.chooserTitle;
            context.startActivity(Intent.createChooser(intent,
                    title != null && !title.isEmpty() ? title : "分享图片"));
        } catch (Exception e) {
            // 分享失败时静默忽略
        }
    }
}
