/*
 * Back-button handling in two steps. Mode 0 receives the page's answer to a back request and, if
 * the page did not handle it and there is no history, asks whether a background task is running.
 * Mode 1 receives that answer and opens the exit dialog.
 */
package com.telvoria;

import android.webkit.ValueCallback;

/** JS 执行结果回调：mode=0 时 JS 返回值不为 true 则 WebView 能后退就后退，否则查询
    window._bgTaskActive；其他 mode 按查询结果弹出退出确认框。 */
public final class JsResultCallback implements ValueCallback<String> {
    public final int mode; public final MainActivity activity;
    public JsResultCallback(MainActivity activity, int mode){ this.mode=mode; this.activity=activity; }
    @Override public void onReceiveValue(String r){
        switch(mode){
        case 0: {
            // evaluateJavascript delivers results as JSON text, so only the literal true counts;
            // null, false or a quoted string all fall through.
            if(!"true".equals(r)){
                if(activity.webView.canGoBack()) activity.webView.goBack();
                else activity.webView.evaluateJavascript("window._bgTaskActive ? true : false",
                    new JsResultCallback(activity, 1));
            }
        } break;
        default: {
            boolean busy = "true".equals(r);
            activity.runOnUiThread(new MainThreadRunnable(activity, busy, 1));
        } break;
        }
    }
}
