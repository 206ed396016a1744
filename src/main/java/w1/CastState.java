/*
 * State shared by the screen-cast side. The static fields hold the capture grant, its projection
 * and display, the status notifier and the Wi-Fi lock. An instance (CastingReceiver.castState)
 * holds the running cast session that CastSessionStarter opened; reset() ends it.
 */
package w1;

import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;

import org.java_websocket.server.WebSocketServer;

public class CastState {
    public static MediaProjection mediaProjection;
    public static VirtualDisplay virtualDisplay;
    public static MediaProjectionManager projectionManager;
    public static Intent projectionData;
    public static final StatusNotifier statusNotifier = new StatusNotifier();
    public static WifiManager.WifiLock wifiLock;
    public static int densityDpi;

    public WebSocketServer server;
    public MediaCodec encoder;
    public Thread drainer;
    public VirtualDisplay display;
    /** Whether the session made display itself; otherwise it is the service's and only borrowed. */
    public boolean ownsDisplay;

    public synchronized void reset() {
        if (server == null) {
            return;
        }
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        drainer.interrupt();
        try {
            drainer.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        encoder.stop();
        encoder.release();
        if (display != null) {
            if (ownsDisplay) {
                display.release();
            } else {
                display.setSurface(null);
            }
        }
        server = null;
        encoder = null;
        drainer = null;
        display = null;
        ownsDisplay = false;
    }
}
