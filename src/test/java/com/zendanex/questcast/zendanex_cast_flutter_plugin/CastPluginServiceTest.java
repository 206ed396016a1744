/*
 * Robolectric tests cover CastPluginService, CastStatusHandler, ConfigUpdateRunnable and the
 * ZendanexCastFlutterPlugin singleton: the foreground notification, a system cast started by
 * broadcast and ended by STOP_CAST_PLUGIN, scheduler shutdown on a negative status, height
 * alternation, and remote bytes reaching a listener. The static stopReceiver and lastHeight are
 * reset before each test, while statusScheduler is written by the code under test. Work runs on
 * worker threads, so waitFor polls a condition while idling the main looper, where those threads'
 * broadcasts are delivered.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CastPluginServiceTest {
    static final String ACTION = "com.zendanex.quest_cast_service.CAST_PLUGIN.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One shared plugin instance, so its running state carries across tests unless a test stops
     * it.
     */
    final ZendanexCastFlutterPlugin plugin = ZendanexCastFlutterPlugin.getInstance();

    @Before
    public void clearState() {
        CastPluginService.stopReceiver = null;
        // Starting from 0 makes the first config update send the full 1080 height.
        CastPluginService.lastHeight = 0;
    }

    /** Idles the main looper (broadcasts from the worker arrive there) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms and fails after 5000 ms; each pass idles the main
        // looper so broadcasts queued there are recorded.
        for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent broadcast(String action) {
        // Returns the first recorded broadcast with the action, or null if there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed again so the code under test
        // can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void foregroundNotificationStopsServiceAndBinds() {
        ServiceController<CastPluginService> controller = Robolectric.buildService(CastPluginService.class).create();
        CastPluginService service = controller.get();
        assertEquals(384979, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("CastPluginServiceChannel", notification.getChannelId());
        assertEquals(app.getResources().getIdentifier("ic_stat_name", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals("Stop", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ACTION + "STOP_SERVICE", stop.getAction());
        // Creating the service already fills castHandle.
        assertFalse(service.castHandle.isEmpty());
        assertSame(service.binder, service.onBind(null));

        // STOP_SERVICE from the notification's action stops the service and returns
        // START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void systemCastRunsUntilStopCastPlugin() throws Exception {
        int port = freePort();
        Intent start = new Intent(ACTION + "INIT_START_SERVICE").putExtra("port", port).putExtra("width", 1920)
                .putExtra("height", 1080).putExtra("fps", 72).putExtra("fov", 90.0).putExtra("eye", 1);
        // The start intent is passed at build time and delivered through startCommand, as a real
        // start would.
        ServiceController<CastPluginService> controller = Robolectric.buildService(CastPluginService.class, start).create().startCommand(0, 1);
        assertEquals("com.oculus.magicislandcastingservice.CastingService", shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The handler stores its scheduler just after the broadcast, on the worker thread.
        waitFor(() -> broadcast("com.oculus.magicislandcastingservice.START_CASTING") != null && CastPluginService.statusScheduler != null);
        Intent started = broadcast("com.oculus.magicislandcastingservice.START_CASTING");
        assertEquals(1920, started.getIntExtra("width", 0));
        assertEquals(1080, started.getIntExtra("height", 0));
        // The start intent carries fov as a double, yet getFloatExtra returns its default 0 for a
        // value of another type, so 90 shows the broadcast stores it as a float.
        assertEquals(90f, started.getFloatExtra("fov", 0), 0);
        assertEquals(1, started.getIntExtra("eye", 0));
        assertEquals(72, started.getIntExtra("fps", 0));
        // Only one server is listed, built from the requested port as localhost:port.
        assertArrayEquals(new String[] {"localhost:" + port}, started.getStringArrayExtra("servers"));
        assertTrue(CastPluginService.statusScheduler != null && plugin.isRun());
        // A successful connect shows something is listening on the requested port.
        new Socket("127.0.0.1", port).close();

        app.sendBroadcast(new Intent("com.zendanex.quest_cast_service.STOP_CAST_PLUGIN"));
        // Stopping must produce the matching STOP_CASTING broadcast; waitFor is used because it
        // comes from the worker.
        waitFor(() -> broadcast("com.oculus.magicislandcastingservice.STOP_CASTING") != null);
        assertNull(CastPluginService.statusScheduler);
        assertFalse(plugin.isRun());
        controller.destroy();
        // Destroy unregisters the stop receiver and clears the static field that held it.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("com.zendanex.quest_cast_service.STOP_CAST_PLUGIN")).count());
        assertNull(CastPluginService.stopReceiver);
    }

    @Test
    public void onlyNegativeStatusStopsScheduler() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        CastPluginService.statusScheduler = scheduler;
        // A handler built with no context is enough here because only the status path runs.
        CastStatusHandler handler = new CastStatusHandler(null, 1920, 1080, 90f, 1, 72, 0);
        handler.onStatusUpdate(0);
        // Status 0 leaves the scheduler in place.
        assertSame(scheduler, CastPluginService.statusScheduler);
        handler.onStatusUpdate(-1);
        // Status -1 clears the field and shuts the scheduler down.
        assertNull(CastPluginService.statusScheduler);
        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void configUpdateLowersHeightRepeatedFromLastSend() {
        ConfigUpdateRunnable update = new ConfigUpdateRunnable(new CastStatusHandler(null, 1920, 1080, 90f, 1, 72, 0));
        // Starting from lastHeight 0, the first run sends 1080, a run right after 1080 sends 1079,
        // and the next sends 1080 again, so repeated sends alternate between the two.
        update.run();
        assertEquals(1080, CastPluginService.lastHeight);
        update.run();
        assertEquals(1079, CastPluginService.lastHeight);
        update.run();
        assertEquals(1080, CastPluginService.lastHeight);
    }

    @Test
    public void remoteCastHandsReceivedBytesToListener() throws Exception {
        int port = freePort();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Starts at 99 so that reading 0 proves startRemoteCast returned 0 rather than never
        // setting a result.
        AtomicInteger result = new AtomicInteger(99);
        // startRemoteCast blocks until the cast ends, so it runs on its own thread while the test
        // connects.
        Thread cast = new Thread(() -> result.set(plugin.startRemoteCast("cast", port, 1920, 1080, 90f, 1, 72, 0, 0, received::writeBytes)));
        cast.start();
        waitFor(plugin::isRun);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("frame".getBytes());
            // Waits until all five bytes of "frame" have reached the listener, while the socket is
            // still open.
            waitFor(() -> received.size() == 5);
        }
        // stop() makes the blocked call return; join waits up to five seconds for that.
        plugin.stop();
        cast.join(5000);
        assertEquals("frame", received.toString());
        assertEquals(0, result.get());
    }
}
