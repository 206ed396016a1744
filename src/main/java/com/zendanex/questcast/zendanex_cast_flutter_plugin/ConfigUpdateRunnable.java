/*
 * Periodic task that resends the cast configuration. It uses the handler's width, fov, eye and
 * fps, bitrate 0, and a height kept in the static lastHeight. The reply status is only logged.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.util.Log;

import androidx.annotation.Keep;

public final class ConfigUpdateRunnable implements Runnable {

    public final CastStatusHandler handler;

    public ConfigUpdateRunnable(CastStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            Log.d("CastPluginService", "cast sendUpdateCastingConfig");
            // 高度与上次下发的相同时减一后再下发
            if (CastPluginService.lastHeight != handler.height) {
                CastPluginService.lastHeight = handler.height;
            } else {
                CastPluginService.lastHeight--;
            }

            ZendanexCastFlutterPlugin plugin = ZendanexCastFlutterPlugin.getInstance();
            plugin.sendUpdateCastingConfig(handler.width, CastPluginService.lastHeight, handler.fov, handler.eye, handler.fps, 0, new CastStatusListener() {
                @Keep
                @Override
                public void onStatusUpdate(int status) {
                    Log.d("CastPluginService", "cast sendUpdateCastingConfig res:" + status);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
