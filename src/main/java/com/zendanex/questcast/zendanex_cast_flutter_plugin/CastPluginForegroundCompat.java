/*
 * Android 13+ foreground start of CastPluginService, with its manifest's foreground type.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class CastPluginForegroundCompat {
    public static void start(Service service, Notification notification) {
        service.startForeground(384979, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
