/*
 * Holds the arguments of one deferred call so it can be handed to a thread or handler as a
 * Runnable; run() forwards all five strings unchanged.
 */
package com.telvoria;

/**
 * Dispatches a call with five string arguments to the bridge or the background
 * generation service, chosen by an integer selector.
 */
public final class BridgeDispatchRunnable implements Runnable {

    public final int operation;
    /**
     * Its type must match operation: a NovelApiBridge for 0 and 1, a BackgroundGenerationService
     * otherwise, or the cast in run throws ClassCastException.
     */
    public final Object target;
    public final String callbackId;
    public final String url;
    public final String body;
    public final String keyOrProvider;
    public final String stepLabel;

    public BridgeDispatchRunnable(Object target, String callbackId, String url, String body, String keyOrProvider, String stepLabel, int operation) {
        this.operation = operation;
        this.target = target;
        this.callbackId = callbackId;
        this.url = url;
        this.body = body;
        this.keyOrProvider = keyOrProvider;
        this.stepLabel = stepLabel;
    }

    @Override
    public void run() {
        switch (operation) {
            case 0:
                ((MainActivity.NovelApiBridge) target).runHttpPostAsync(callbackId, url, body, keyOrProvider, stepLabel);
                break;
            case 1:
                ((MainActivity.NovelApiBridge) target).runHttpPostAsyncSecure(callbackId, url, body, keyOrProvider, stepLabel);
                break;
            // Every value other than 0 and 1, for example 2 or -1, lands here.
            default:
                BackgroundGenerationService.startGeneration((BackgroundGenerationService) target, callbackId, url, body, keyOrProvider, stepLabel);
                break;
        }
    }
}
