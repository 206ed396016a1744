/*
 * Runs one cast session on the service's worker thread. It first makes sure the service has a cast
 * handle. It then calls the native start with a CastStatusHandler carrying the same parameters.
 * When start returns, it treats the session as over and broadcasts STOP_CASTING, stops the config
 * scheduler and stops the native side.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.content.Intent;
import android.util.Log;

public final class CastingRunnable implements Runnable {

    public final CastPluginService service;
    public final int port;
    public final int width;
    public final int height;
    public final float fov;
    public final int eye;
    public final int fps;
    public final int bitrate;

    public CastingRunnable(CastPluginService service, int port, int width, int height, float fov, int eye, int fps, int bitrate) {
        this.service = service;
        this.port = port;
        this.width = width;
        this.height = height;
        this.fov = fov;
        this.eye = eye;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    @Override
    public void run() {
        // Any exception is logged, and then the stop broadcast and cleanup below are skipped.
        try {
            // A null or empty handle left by onCreate is requested again here, before start.
            if (service.castHandle == null || service.castHandle.isEmpty()) {
                service.castHandle = ZendanexCastFlutterPlugin.getInstance().initCast(service);
            }

            // 调用Rust的JNI方法开始投屏，并传入CastStatusHandler作为回调
            ZendanexCastFlutterPlugin.getInstance().start(service.castHandle, port, width, height, fov, eye, fps, bitrate, 0,
                    new CastStatusHandler(service, width, height, fov, eye, fps, port), true);

            // Reached only after start returns normally. frameInterval is always passed as 0
            // above.
            Log.d("CastPluginService", "投屏停止！！");
            Intent intent = new Intent("com.oculus.magicislandcastingservice.STOP_CASTING");
            service.sendBroadcast(intent);
            // 通知停止
            CastPluginService.stopScheduler();
            ZendanexCastFlutterPlugin.getInstance().stop();

        } catch (Exception e) {
            // 捕获所有异常，记录日志
            Log.e("MyService", "Exception in Rust JNI call", e);
        }
    }
}
