/*
 * Wraps a no-argument bridge action so it can be queued as a Runnable; the selector is read only
 * when run is called.
 */
package com.telvoria;

/**
 * Runs one of several no-argument bridge operations, chosen by an integer selector.
 */
public final class BridgeOperationRunnable implements Runnable {

    public final int operation;
    public final MainActivity.NovelApiBridge bridge;

    public BridgeOperationRunnable(MainActivity.NovelApiBridge bridge, int operation) {
        this.operation = operation;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (operation) {
            case 0: bridge.runKeepAwake(); break;
            case 1: bridge.runSaveFileBase64FailureToast(); break;
            case 2: bridge.runSaveImageSuccessToast(); break;
            // 0 keeps the screen awake, 1 and 2 show toasts, and any other value, not just 3,
            // allows sleep.
            default: bridge.runAllowSleep(); break;
        }
    }
}
