/*
 * Java entry point of the native cast library. The static block loads it when the class is first
 * used, so every native method below depends on that load succeeding. Callers reach it through a
 * lazily created shared instance.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.content.Context;

import androidx.annotation.Keep;

public class ZendanexCastFlutterPlugin {

    static {
        // 加载 Rust 编译出的共享库
        System.loadLibrary("vrzwkcast");
    }

    /**
     * getInstance is synchronized, so concurrent first calls still create only one instance.
     */
    public static ZendanexCastFlutterPlugin instance;

    // 单例模式
    public static synchronized ZendanexCastFlutterPlugin getInstance() {
        if (instance == null) {
            instance = new ZendanexCastFlutterPlugin();
        }
        return instance;
    }

    @Keep
    public native boolean isRun();

    /**
     * The returned string is the handle that start takes as its first argument.
     */
    @Keep
    public native String initCast(Context context);

    // 发送更新投屏配置
    @Keep
    public native int sendUpdateCastingConfig(int width, int height, float fov, int eye, int fps, int bitrate, CastStatusListener listener);

    // 启动投屏
    @Keep
    public native int start(String castHandle, int port, int width, int height, float fov, int eye, int fps, int bitrate, int frameInterval, CastStatusListener listener, boolean checkOpen);

    @Keep
    public native int startRemoteCast(String castHandle, int port, int width, int height, float fov, int eye, int fps, int bitrate, int frameInterval, CastDataListener listener);

    @Keep
    public native void stop();
}
