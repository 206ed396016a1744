/*
 * Receives status codes from the native start call. A negative code ends the periodic updates.
 * Code 1 broadcasts START_CASTING with the session parameters and a single localhost server, then
 * replaces any running scheduler with one that runs ConfigUpdateRunnable. Other non-negative codes
 * are only logged.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 投屏事件处理
 */
class CastStatusHandler implements CastStatusListener {
    /**
     * Used only to send the START_CASTING broadcast.
     */
    public final CastPluginService context;

    public final int width;
    public final int height;
    public final float fov;
    public final int eye;
    public final int fps;
    public final int port;

    public CastStatusHandler(CastPluginService context, int width, int height, float fov, int eye, int fps, int port) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.fov = fov;
        this.eye = eye;
        this.fps = fps;
        this.port = port;
    }

    @Keep
    @Override
    public void onStatusUpdate(int statusCode) {
        Log.d("CastPluginService", "statusCode: " + statusCode);
        if (statusCode < 0) {
            CastPluginService.stopScheduler();
            return;
        }
        // 状态 1：发送魔岛投屏广播触发投屏
        if (statusCode == 1) {
            Intent intent = new Intent("com.oculus.magicislandcastingservice.START_CASTING");
            // 设置参数
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("fov", fov);
            intent.putExtra("eye", eye);
            intent.putExtra("fps", fps);
            // One server entry; for example port 8080 gives "localhost:8080".
            intent.putExtra("servers", new String[]{"localhost:" + port});

            // 发送广播
            context.sendBroadcast(intent);

            // Stopping first means a repeated status 1 never leaves two schedulers running. The
            // new one is stored before it is scheduled.
            CastPluginService.stopScheduler();

            // 每 20 秒下发一次投屏配置
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            CastPluginService.statusScheduler = scheduler;
            ConfigUpdateRunnable configUpdateRunnable = new ConfigUpdateRunnable(this);
            // First run 20 s after status 1, then every 20 s until stopScheduler shuts it down.
            scheduler.scheduleAtFixedRate(configUpdateRunnable, 20, 20, TimeUnit.SECONDS);
        }
    }
}
