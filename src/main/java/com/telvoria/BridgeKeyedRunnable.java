/*
 * Lets a single-string bridge action be queued as a Runnable, holding the bridge and the message
 * until run is called.
 */
package com.telvoria;

/**
 * Runs one of the bridge's single-string operations, chosen by an integer selector.
 */
public final class BridgeKeyedRunnable implements Runnable {

    public final int operation;
    public final MainActivity.NovelApiBridge bridge;
    public final String message;

    public BridgeKeyedRunnable(MainActivity.NovelApiBridge bridge, String message, int operation) {
        this.operation = operation;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        switch (operation) {
            case 0: bridge.runShowToast(message); break;
            // Any operation other than 0 shows the save-image failure toast with the message.
            default: bridge.runSaveImageFailureToast(message); break;
        }
    }
}
