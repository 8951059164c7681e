package com.telvoria;

/**
 * Dispatches a call with five string arguments to the bridge or the background
 * generation service, chosen by an integer selector.
 */
public final class BridgeDispatchRunnable implements Runnable {

    public final int operation;
    public final Object target;
    public final String arg1;
    public final String arg2;
    public final String arg3;
    public final String arg4;
    public final String arg5;

    public BridgeDispatchRunnable(Object target, String arg1, String arg2, String arg3, String arg4, String arg5, int operation) {
        this.operation = operation;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    @Override
    public void run() {
        switch (operation) {
            case 0:
                ((MainActivity.NovelApiBridge) target).runHttpPostAsync(arg1, arg2, arg3, arg4, arg5);
                break;
            case 1:
                ((MainActivity.NovelApiBridge) target).runHttpPostAsyncSecure(arg1, arg2, arg3, arg4, arg5);
                break;
            default:
                BackgroundGenerationService.startGeneration((BackgroundGenerationService) target, arg1, arg2, arg3, arg4, arg5);
                break;
        }
    }
}
