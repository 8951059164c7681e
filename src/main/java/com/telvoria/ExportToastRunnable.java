/*
 * Shows one short success toast on the given activity. Any mode other than 0 or 1, such as 2 or
 * -1, shows the EPUB message.
 */
package com.telvoria;

import android.widget.Toast;

/** 导出成功提示：mode=0 导出，1 章节导出，其他 EPUB 导出。*/
public final class ExportToastRunnable implements Runnable {
    public final int mode; public final MainActivity activity;
    public ExportToastRunnable(MainActivity activity, int mode){ this.mode=mode; this.activity=activity; }
    @Override public void run(){
        switch(mode){
        case 0: Toast.makeText(activity, "✅ 导出成功", Toast.LENGTH_SHORT).show(); break;
        case 1: Toast.makeText(activity, "✅ 章节导出成功", Toast.LENGTH_SHORT).show(); break;
        default: Toast.makeText(activity, "✅ EPUB 导出成功", Toast.LENGTH_SHORT).show(); break;
        }
    }
}
