/*
 * Notification channels of the two foreground services, and their foreground start.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NotificationChannels {
    /**
     * Stays null until prepare() runs, and createChannel() returns whatever it holds, so prepare()
     * must come first or callers get null.
     */
    private static NotificationChannel channel;

    /** Makes the channel that createChannel() returns. */
    public static void prepare() {
        channel = new NotificationChannel("MediaProjectionServiceChannel", "MediaProjectionService", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createChannel() {
        return channel;
    }

    public static NotificationChannel createServiceChannel() {
        // Builds a new channel object on each call, unlike createChannel(), which returns the
        // single one made by prepare().
        return new NotificationChannel("CastPluginServiceChannel", "CastPluginService", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // The platform expects the started service to call startForeground soon after this call.
        return context.startForegroundService(intent);
    }
}
