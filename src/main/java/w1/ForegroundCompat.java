/*
 * Android 13+ foreground start of MediaProjectionService, with its manifest's foreground type.
 */
package w1;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class ForegroundCompat {
    public static void start(Service service, Notification notification) {
        service.startForeground(384978, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
