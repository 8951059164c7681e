/*
 * Shares the text as EXTRA_TEXT of a text/plain ACTION_SEND intent, wrapped in a chooser titled
 * "分享" and started from the bridge's MainActivity; a null text is sent as an empty string.
 */
package com.telvoria;

/** Opens the system share chooser for the given text. */
public final class ShareTextRunnable implements Runnable {
    public final MainActivity.NovelApiBridge bridge;
    public final String text;

    public ShareTextRunnable(MainActivity.NovelApiBridge bridge, String text) {
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void run() {
        // Any exception while building or starting the intent is swallowed, so the caller gets no
        // signal.
        try {
            android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, text != null ? text : "");
            MainActivity activity = bridge.getMainActivity();
            activity.startActivity(android.content.Intent.createChooser(share, "分享"));
        } catch (Exception ignored) {}
    }
}
