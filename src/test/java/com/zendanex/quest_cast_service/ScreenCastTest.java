/*
 * Robolectric tests drive MediaProjectionService and MediaProjectionRequestActivity through the
 * permission request, the grant, the foreground notification and a WebSocket cast session. They
 * check the outcome through static state in CastState and CastingReceiver, and through the status
 * broadcasts the app receives. That state is static and outlives a single test, so clearState
 * resets it before each one. Helpers build a grant intent that carries a projection binder,
 * collect the broadcast statuses in order, and start a session to read back its port. Viewer
 * connects to that port as a WebSocket client, and FakeProjection lets a test end the projection
 * itself.
 */
package com.zendanex.quest_cast_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import w1.CastState;
import w1.CastingReceiver;
import w1.StatusListener;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastTest {
    /**
     * Prefix of the service's actions: the tests append INIT_START_SERVICE or STOP_SERVICE to it,
     * so it must keep its trailing dot.
     */
    static final String ACTION = "com.zendanex.quest_cast_service.media_projection_service.";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static fields survive from one test to the next in the same JVM, so a projection, virtual
     * display, Wi-Fi lock or listener left behind would change what the next test sees.
     */
    @Before
    public void clearState() {
        CastingReceiver.castState.reset();
        CastState.mediaProjection = null;
        CastState.virtualDisplay = null;
        CastState.projectionManager = null;
        CastState.projectionData = null;
        CastState.wifiLock = null;
        // Tests that expect status broadcasts add their own StatusListener, so each test starts
        // with an empty list.
        CastState.statusNotifier.listeners.clear();
        MediaProjectionService.Companion.setReceiver(null);
    }

    /** The statuses that the service broadcast to the app, in order. */
    List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only CASTING broadcasts that carry a status count, and the hasExtra guard means the
            // default 99 is never returned.
            if ("com.zendanex.quest.CASTING".equals(intent.getAction()) && intent.hasExtra("status")) {
                statuses.add(intent.getIntExtra("status", 99));
            }
        }
        return statuses;
    }

    /** The system's grant: the stand-in projection under MediaProjectionManager's extra. */
    static Intent grant(FakeProjection projection) {
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the projection binder from this extra, so a projection
        // built from the returned intent talks to the given object.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        return new Intent().putExtras(extras);
    }

    @Test
    public void startWithoutGrantAsksUserAndRelaysRefusal() {
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).create().get();
        // With no grant yet, a start is expected to return START_STICKY, open the request activity
        // and broadcast status 0.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(ACTION + "INIT_START_SERVICE"), 0, 1));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionRequestActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(List.of(0), statuses());

        // The activity is launched with the very intent the service started, as the system would
        // deliver it.
        MediaProjectionRequestActivity activity = Robolectric.buildActivity(MediaProjectionRequestActivity.class, ask).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity must ask for the system's own screen capture intent, so the test compares
        // the component with the one MediaProjectionManager builds.
        assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), capture.getComponent());
        // A refused request finishes the activity and appends -1 to the statuses, after the
        // earlier 0.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(List.of(0, -1), statuses());
    }

    @Test
    public void grantStartsServiceWhichKeepsIt() {
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).create().get();
        // The listener is registered before the grant arrives, so the status from the following
        // start appears in statuses().
        CastState.statusNotifier.listeners.add(new StatusListener(service));
        MediaProjectionRequestActivity activity = Robolectric.buildActivity(MediaProjectionRequestActivity.class).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        FakeProjection projection = new FakeProjection();
        Intent grant = grant(projection);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, grant);
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        // assertSame shows that the service receives the activity's result intent itself under
        // SCREEN_CAPTURE_INTENT, not a rebuilt copy.
        assertSame(grant, start.getParcelableExtra("SCREEN_CAPTURE_INTENT", Intent.class));

        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
        // After the start, CastState holds the grant, the manager, the projection and a virtual
        // display, and the density comes from the app's display metrics.
        assertSame(grant, CastState.projectionData);
        assertNotNull(CastState.projectionManager);
        assertNotNull(CastState.mediaProjection);
        assertNotNull(CastState.virtualDisplay);
        assertEquals(app.getResources().getDisplayMetrics().densityDpi, CastState.densityDpi);
        assertEquals(List.of(1), statuses());

        // An intent with no action or extra, and a null intent (which the system delivers when it
        // restarts a sticky service), each return START_NOT_STICKY and broadcast -1.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
        assertEquals(List.of(1, -1, -1), statuses());

        // The projection's own stop ends the service.
        projection.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void foregroundNotificationStopsServiceAndBinds() {
        ServiceController<MediaProjectionService> controller = Robolectric.buildService(MediaProjectionService.class).create();
        MediaProjectionService service = controller.get();
        // Creating the service is enough to post the foreground notification; no start command is
        // needed.
        assertEquals(384978, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("MediaProjectionServiceChannel", notification.getChannelId());
        assertEquals(app.getResources().getIdentifier("ic_stat_name", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals("Stop", notification.actions[0].title.toString());
        // The Stop action's pending intent must carry the STOP_SERVICE action so that tapping it
        // reaches onStartCommand.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ACTION + "STOP_SERVICE", stop.getAction());
        // onBind returns the service's own binder whatever the intent, here null.
        assertSame(service.getBinder(), service.onBind(null));

        CastState.statusNotifier.listeners.add(new StatusListener(service));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(-1), statuses());
        controller.destroy();
        // Destroying the service must also remove its foreground notification.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(384978));
    }

    @Test
    public void castSessionStreamsToViewersUntilStopped() throws Exception {
        ServiceController<MediaProjectionService> controller = Robolectric.buildService(MediaProjectionService.class).create();
        MediaProjectionService service = controller.get();
        // This first start hands over the grant, so the projection exists before the session start
        // below.
        service.onStartCommand(new Intent().putExtra("SCREEN_CAPTURE_INTENT", grant(new FakeProjection())), 0, 1);
        Intent start = new Intent(ACTION + "INIT_START_SERVICE").putExtra("width", 320).putExtra("height", 240)
                .putExtra("fps", 30).putExtra("bitrate", 1000000).putExtra("frameInterval", 1);
        Viewer first = new Viewer(startSession(service, start));
        // The Wi-Fi lock is expected to be held while a session is running.
        assertTrue(CastState.wifiLock.isHeld());

        MediaCodec encoder = CastingReceiver.castState.encoder;
        // The timeout is in microseconds, so 1000000 waits up to one second for a free input
        // buffer.
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(new byte[] {0, 0, 0, 1, 0x65});
        encoder.queueInputBuffer(index, 0, 5, 0, 0);
        // The five bytes queued into the encoder must reach the viewer unchanged as one binary
        // message within five seconds.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, first.messages.poll(5, TimeUnit.SECONDS));

        // A second start replaces the first session.
        Viewer second = new Viewer(startSession(service, start));
        assertTrue(first.closed.await(5, TimeUnit.SECONDS));

        app.sendBroadcast(new Intent("com.zendanex.quest_cast_service.STOP_CASTING"));
        // The broadcast is delivered on the main looper, so idling it runs the stop receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.closed.await(5, TimeUnit.SECONDS));
        assertNull(CastingReceiver.castState.encoder);

        // The stop receiver goes with the service, and the next service registers its own.
        String stopCasting = "com.zendanex.quest_cast_service.STOP_CASTING";
        controller.destroy();
        // After destroy, no receiver for STOP_CASTING remains; a fresh service's start then
        // registers exactly one, so none are left over or duplicated.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(stopCasting)).count());
        Robolectric.buildService(MediaProjectionService.class).create().get().onStartCommand(new Intent(ACTION + "INIT_START_SERVICE"), 0, 1);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(stopCasting)).count());
    }

    /** Starts a cast session and returns the port that the service broadcast. */
    int startSession(MediaProjectionService service, Intent start) {
        // Clearing first makes get(0) the first broadcast of this start; a missing port reads 0
        // and fails the check.
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(start, 0, 2);
        int port = shadowOf(app).getBroadcastIntents().get(0).getIntExtra("port", 0);
        assertTrue(port > 0);
        return port;
    }

    /** A WebSocket viewer of the cast, connected on 127.0.0.1. */
    static class Viewer extends WebSocketClient {
        /**
         * Filled on the client's own thread and polled by the test with a timeout.
         */
        final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);

        Viewer(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            // connectBlocking waits up to five seconds for the handshake, so a Viewer that is
            // returned is already open.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // The remaining bytes are copied into an array so assertArrayEquals can compare them
            // later.
            byte[] message = new byte[bytes.remaining()];
            bytes.get(message);
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Counted down on any close, whether the server or the client ends the connection.
            closed.countDown();
        }

        /**
         * Only binary frames and the close are checked; open, text and error events are ignored.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** Stands in for the system's projection grant; its stop() ends the projection. */
    static class FakeProjection extends IMediaProjection.Stub {
        /**
         * Set by start(), so stop() only works after the projection has been started.
         */
        IMediaProjectionCallback callback;

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void stop() {
            try {
                // Runs the same stop path the system would trigger when a projection ends.
                callback.onStop();
            } catch (RemoteException e) {
                // A RemoteException is turned into an AssertionError so it fails the test instead
                // of being swallowed.
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean canProjectAudio() {
            // The projection reports video only: no audio and no secure video.
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            // Flags are passed back unchanged, so the virtual display keeps whatever flags the
            // service asks for.
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            // No launch cookie and a task id of -1 mean the projection is not tied to any task.
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            // Always valid, so the projection is never rejected as stale.
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
