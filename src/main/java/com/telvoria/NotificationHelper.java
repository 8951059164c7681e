/*
 * Static helpers for the generation notification, shared by the service and MainActivity. The
 * literal channel id must stay equal to CHANNEL_ID in BackgroundGenerationService.
 */
package com.telvoria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Notification builder and channel helpers for the generation service.
 */
public abstract class NotificationHelper {

    /** Create a Notification.Builder on the generation channel. */
    public static Notification.Builder createBuilder(Context ctx) {
        // The two-argument Notification.Builder constructor requires API 26, as
        // NotificationChannel does.
        return new Notification.Builder(ctx, "novel_writer_generation");
    }

    /** Create the low-importance generation notification channel. */
    public static NotificationChannel createChannel() {
        return new NotificationChannel(
                "novel_writer_generation", "后台生成",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * From API 26, a service started this way must call startForeground shortly after starting;
     * BackgroundGenerationService does so in onCreate.
     */
    public static void startForegroundService(MainActivity ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    public static void setChannelDescription(NotificationChannel ch) {
        ch.setDescription("AI 生成任务后台运行通知");
    }
}
