/*
 * Starts a screen cast session and returns once it listens: session, a WebSocket server on a free
 * port of this machine, streams the projected screen as H.264. A virtual display of the projection
 * feeds a MediaCodec encoder through its input surface; a drain thread sends each encoded buffer as
 * one binary message to every open viewer. The codec config is kept in the shared ObjectRef, so a
 * viewer that joins later gets it first. castState holds the session until its reset().
 */
package w1;

import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CastSessionStarter {
    public final WebSocketServer session;

    public CastSessionStarter(CastState castState, Ref.ObjectRef<byte[]> codecConfig, MediaProjection projection,
            int width, int height, int bitrate, int fps, int frameInterval) throws IOException, InterruptedException {
        CountDownLatch listening = new CountDownLatch(1);
        session = new WebSocketServer(new InetSocketAddress(0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                byte[] config = codecConfig.element;
                if (config != null) {
                    conn.send(config);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                Log.e("CastSessionStarter", "cast session error", ex);
                if (conn == null) {
                    // The server itself failed (no port): onStart will not come.
                    listening.countDown();
                }
            }

            @Override
            public void onStart() {
                listening.countDown();
            }
        };

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        encoder.start();

        // From Android 14 a projection allows one virtual display: the service's, moved onto the encoder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            castState.display = CastState.virtualDisplay;
            castState.display.resize(width, height, CastState.densityDpi);
            castState.display.setSurface(surface);
        } else {
            castState.display = projection.createVirtualDisplay("CastSession", width, height, CastState.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            castState.ownsDisplay = true;
        }
        castState.encoder = encoder;
        castState.server = session;
        castState.drainer = new Thread(() -> drain(encoder, session, codecConfig), "CastSessionDrainer");
        session.start();
        castState.drainer.start();
        listening.await();
    }

    private static void drain(MediaCodec encoder, WebSocketServer session, Ref.ObjectRef<byte[]> codecConfig) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int index = encoder.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                byte[] bytes = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(bytes);
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codecConfig.element = bytes;
                }
                if (bytes.length > 0) {
                    session.broadcast(bytes);
                }
            }
        } catch (IllegalStateException e) {
            Log.w("CastSessionStarter", "encoder stopped", e);
        }
    }
}
