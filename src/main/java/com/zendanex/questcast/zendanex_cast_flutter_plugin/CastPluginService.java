/*
 * Foreground service that hosts one cast session. onCreate posts a notification with a Stop action
 * and asks the native plugin for a cast handle. An INIT_START_SERVICE intent registers the stop
 * receiver once and starts an external casting component. It then hands the stream parameters to a
 * CastingRunnable on the single worker thread. The static statusScheduler is filled by
 * CastStatusHandler and emptied through stopScheduler from three places. onDestroy unregisters the
 * receiver, drains the worker, then stops the scheduler and the native side.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import w1.CastingReceiver;
import w1.LocalBinder;

import compat.NotificationChannels;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CastPluginService extends Service {
    /**
     * Handle returned by initCast and passed to start; CastingRunnable requests a new one when it
     * is null or empty.
     */
    public String castHandle;
    public final LocalBinder binder = new LocalBinder();

    /**
     * Last height sent by ConfigUpdateRunnable; static, so it is shared by all sessions in the
     * process.
     */
    public static int lastHeight;

    /**
     * Set by CastStatusHandler on status 1 and cleared by stopScheduler. The handler stops the old
     * one before storing a new one.
     */
    public static ScheduledExecutorService statusScheduler;


    /**
     * Single thread, so a second submitted CastingRunnable waits until the first one's run
     * returns.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Static, so the receiver is registered at most once per process; onDestroy unregisters it, so
     * a service created again registers its own.
     */
    public static CastingReceiver stopReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; the channel is created before the
        // foreground notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = NotificationChannels.createServiceChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        // Intent to stop the service if needed.
        Intent stopIntent = new Intent(this, CastPluginService.class);
        // onStartCommand matches this same action string, so pressing Stop ends the service
        // through stopSelf.
        stopIntent.setAction("com.zendanex.quest_cast_service.CAST_PLUGIN.STOP_SERVICE");
        // 使用 FLAG_IMMUTABLE 指定 PendingIntent 不可变
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        // 获取资源文件下的图标
        int iconResId = getResources().getIdentifier("ic_stat_name", "drawable", getPackageName());

        // Build the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CastPluginServiceChannel")
                .setContentTitle("Quest助手 - 系统投屏服务")
                .setContentText("系统投屏服务已启动")
                .setSmallIcon(iconResId)
                .addAction(new NotificationCompat.Action.Builder(null, "Stop", stopPendingIntent).build());
        Notification notification = builder.build();

        // Both branches put the service in the foreground with the same notification before the
        // cast handle is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及以上通过辅助方法启动前台服务
            CastPluginForegroundCompat.start(this, notification);
        } else {
            // Start foreground service with notification
            this.startForeground(384979, notification);
        }

        // Requested here; CastingRunnable asks again only if this returned null or empty.
        ZendanexCastFlutterPlugin plugin = ZendanexCastFlutterPlugin.getInstance();
        castHandle = plugin.initCast(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
            stopReceiver = null;
        }

        // 关闭任务并尝试等待它们完成
        worker.shutdown();
        try {
            // 可以等待一段时间，确保所有任务完成
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                worker.shutdownNow();  // 如果超时未完成，强制关闭
            }
        } catch (InterruptedException e) {
            worker.shutdownNow();
        }
        // Runs even if the worker did not finish in time, ending the periodic config updates and
        // the native session.
        CastPluginService.stopScheduler();
        ZendanexCastFlutterPlugin.getInstance().stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder instance.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service delivers a null intent; it is ignored and the service is
        // not made sticky again.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();

        if ("com.zendanex.quest_cast_service.CAST_PLUGIN.STOP_SERVICE".equals(action)) {
            // Handle the stop action.
            stopSelf();
            return Service.START_NOT_STICKY;
        }


        // Any other action skips this block and falls through to START_STICKY without doing
        // anything.
        if ("com.zendanex.quest_cast_service.CAST_PLUGIN.INIT_START_SERVICE".equals(action)) {
            Log.d("CastPluginService", "初始化系统投屏服务启动");

            //监听投屏停止
            if (stopReceiver == null) {
                Log.d("CastPluginService", "注册投屏监听广播");
                //注册监听
                stopReceiver = new CastingReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.zendanex.quest_cast_service.STOP_CAST_PLUGIN");
                registerReceiver(stopReceiver, intentFilter);
            }


            // Missing extras give port 0, 1024x1024, 30 fps, fov 0, eye 0 and bitrate 0. fov is
            // read as a double and narrowed, so a float extra would read as 0.0.
            int port = intent.getIntExtra("port", 0);
            int width = intent.getIntExtra("width", 1024);
            int height = intent.getIntExtra("height", 1024);
            int fps = intent.getIntExtra("fps", 30);
            float fov = (float) intent.getDoubleExtra("fov", 0.0);
            int eye = intent.getIntExtra("eye", 0);
            int bitrate = intent.getIntExtra("bitrate", 0);
            int frameInterval = intent.getIntExtra("frameInterval", 0);

            Log.d("CastPluginService", "接收到了开始投屏参数: width--" + width + ",height--" + height + ",fps--" + fps + ",bitrate--" + bitrate + ",port--" + port);

            try {
                // Starting the external component is best effort: a failure is only printed and
                // the local cast still starts.
                Intent it = new Intent();
                //正常魔岛投屏服务
                it.setComponent(new ComponentName("com.oculus.magicislandcastingservice","com.oculus.magicislandcastingservice.CastingService"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.startForegroundService(this, it);
                } else {
                    startService(it);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The cast runs on the worker thread, so onStartCommand returns without waiting for
            // it.
            CastingRunnable castingRunnable = new CastingRunnable(this, port, width, height, fov, eye, fps, bitrate);
            worker.submit(castingRunnable);

            Log.d("CastPluginService", "投屏服务已启动！！");

        }
        // Returned for every non-null intent that is not STOP_SERVICE, including unknown actions.
        return Service.START_STICKY;
    }



    /**
     * Waits up to 5 s for the current task and then forces it to stop; a null scheduler makes this
     * a no-op.
     */
    public static void stopScheduler() {
        if (statusScheduler != null) {
            try {
                statusScheduler.shutdown(); // 禁止提交新的任务
                // 等待任务终止完成
                if (!statusScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    statusScheduler.shutdownNow(); // 强制停止
                }
                // Cleared so later calls do nothing and CastStatusHandler can store a new
                // scheduler.
                statusScheduler = null;
            } catch (InterruptedException e) {
                statusScheduler.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the calling thread
                // still sees the interrupt.
                Thread.currentThread().interrupt();
                statusScheduler = null;
            }
        }
    }

}
