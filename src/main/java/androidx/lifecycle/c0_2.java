/*
 * Android 13+ foreground start of CastPluginService, with its manifest's foreground type.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class c0_2 {
    public static void r(Service service, Notification notification) {
        service.startForeground(384979, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
