/*
 * Closes the activity when any dialog button wired to it is pressed; the button index is ignored.
 */
package com.telvoria;

/** 对话框按钮监听：无论 mode 取值都结束 Activity。*/
public final class FinishClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public FinishClickListener(MainActivity activity, int mode){ this.mode=mode; this.activity=activity; }
    @Override public void onClick(android.content.DialogInterface d, int w){
        activity.finish();
    }
}
