/*
 * Posted to the main thread to touch the WebView or show a dialog. target and hasTask change
 * meaning by mode: in mode 0 they are the callback id and the success flag, otherwise the activity
 * and the busy flag.
 */
package com.telvoria;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.json.JSONObject;

/** 主线程 Runnable：mode=0 通知 JS 拉取结果；其他 mode 弹出退出确认框。*/
public final class MainThreadRunnable implements Runnable {
    public final int mode; public final Object target; public final boolean hasTask;
    public MainThreadRunnable(Object target, boolean hasTask, int mode){ this.mode=mode; this.target=target; this.hasTask=hasTask; }
    @Override public void run(){
        switch(mode){
        case 0: {
            String callbackId = (String)target; boolean ok = hasTask;
            WebView webView = MainActivity.sharedWebView;
            // With no WebView the call is skipped, and the stored result stays in
            // MainActivity.pendingResults.
            if(webView != null){
                // JSONObject.quote turns the id into a valid JS string literal, so quotes or
                // backslashes in it cannot break the script.
                String quotedId = JSONObject.quote(callbackId);
                String script = "if(window.__nwPull)window.__nwPull(" + quotedId + "," + ok + ");";
                webView.evaluateJavascript(script, null);
            }
        } break;
        default: {
            MainActivity activity=(MainActivity)target; boolean running=hasTask;
            new AlertDialog.Builder(activity)
                .setTitle(running?"⚠️ 任务进行中":"退出")
                .setMessage(running?
                    "当前有任务正在执行中（生成/审查/打磨等），退出将导致任务中断。\n\n确定要退出吗？":
                    "确定退出小说创作工坊？")
                .setPositiveButton("确定退出", new FinishClickListener(activity,1))
                .setNegativeButton("继续挂着", null)
                .show();
        } break;
        }
    }
}
