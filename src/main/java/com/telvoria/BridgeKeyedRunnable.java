package com.telvoria;

/**
 * Runs one of the bridge's single-string operations, chosen by an integer selector.
 */
public final class BridgeKeyedRunnable implements Runnable {

    public final int operation;
    public final MainActivity.NovelApiBridge bridge;
    public final String arg;

    public BridgeKeyedRunnable(MainActivity.NovelApiBridge bridge, String arg, int operation) {
        this.operation = operation;
        this.bridge = bridge;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (operation) {
            case 0: bridge.runShowToast(arg); break;
            default: bridge.runSaveImageFailureToast(arg); break;
        }
    }
}
