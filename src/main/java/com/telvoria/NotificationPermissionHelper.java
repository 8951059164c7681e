/*
 * Wraps the runtime notification-permission calls for MainActivity and the NotificationManager
 * lookup for the service.
 */
package com.telvoria;

import android.app.NotificationManager;

/**
 * Helpers for the POST_NOTIFICATIONS permission and the NotificationManager service.
 */
public abstract class NotificationPermissionHelper {

    /** Returns the POST_NOTIFICATIONS permission check result. */
    public static int checkNotificationPermission(MainActivity activity) {
        // POST_NOTIFICATIONS exists from API 33. The result is PackageManager.PERMISSION_GRANTED
        // or PERMISSION_DENIED.
        return activity.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Requests the given permissions with request code 2001. */
    public static void requestNotificationPermission(MainActivity activity, String[] perms) {
        // The answer arrives in the activity's onRequestPermissionsResult with request code 2001.
        activity.requestPermissions(perms, 2001);
    }

    /** Returns the NotificationManager system service. */
    public static NotificationManager getNotificationManager(BackgroundGenerationService svc) {
        return svc.getSystemService(NotificationManager.class);
    }
}
