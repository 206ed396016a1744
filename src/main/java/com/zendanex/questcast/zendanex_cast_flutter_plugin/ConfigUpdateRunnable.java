/*
 * Periodic task that resends the cast configuration. It uses the handler's width, fov, eye and
 * fps, bitrate 0, and a height kept in the static castIndex. The reply status is only logged.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.util.Log;

import androidx.annotation.Keep;

public final class ConfigUpdateRunnable implements Runnable {

    public final CastStatusHandler statusListener;

    public ConfigUpdateRunnable(CastStatusHandler handler) {
        this.statusListener = handler;
    }

    @Override
    public void run() {
        CastStatusHandler context = statusListener;
        try {
            Log.d("CastPluginService", "cast sendUpdateCastingConfig");
            // 高度与上次下发的相同时减一后再下发
            if (CastPluginService.castIndex != context.height) {
                CastPluginService.castIndex = context.height;
            } else {
                CastPluginService.castIndex--;
            }

            ZendanexCastFlutterPlugin plugin = ZendanexCastFlutterPlugin.getInstance();
            plugin.sendUpdateCastingConfig(context.width, CastPluginService.castIndex, context.fov, context.eye, context.fps, 0, new CastStatusListener() {
                @Keep
                @Override
                public void onStatusUpdate(int s) {
                    Log.d("CastPluginService", "cast sendUpdateCastingConfig res:" + s);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
