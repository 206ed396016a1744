/*
 * Runs a foreground service that stores a screen-capture grant and starts cast sessions from it.
 * onCreate posts a notification with a Stop action and moves the service to the foreground.
 * onStartCommand branches on the intent action: the stop action ends the service, and the init
 * action starts a CastSessionStarter session from the saved grant and broadcasts its port, or
 * opens MediaProjectionRequestActivity when no grant is saved. Any other intent carries the grant
 * in SCREEN_CAPTURE_INTENT, which is saved to CastState. onDestroy clears that shared state, and
 * each change is pushed to statusNotifier as JSON {"status": bool} when it is connected.
 */
package com.zendanex.quest_cast_service

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import compat.NotificationChannels

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import w1.CastingReceiver
import w1.CastSessionStarter
import w1.CastState
import w1.ForegroundCompat
import w1.LocalBinder
import w1.ProjectionCallback
import w1.ProjectionStopCallback
import w1.StatusListener

class MediaProjectionService : Service() {
    /**
     * Set only by the grant path on API 34+, and stopped in onDestroy.
     */
    var projection: MediaProjection? = null
    /**
     * The mirror display made by the grant path on API 34+; it is released in onDestroy before the
     * projection is stopped.
     */
    var virtualDisplay: VirtualDisplay? = null
    val binder = LocalBinder()
    companion object {
        // Shared by all service instances, so repeated init requests register only one
        // CastingReceiver; onDestroy clears it so the next init registers a fresh one.
        var receiver: CastingReceiver? = null
    }

    override fun onCreate() {
        super.onCreate()

        NotificationChannels.prepare()
        val channel = NotificationChannels.createChannel()

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        // 创建停止服务的 Intent
        val stopSelfIntent = Intent(this, MediaProjectionService::class.java).apply {
            action = "com.zendanex.quest_cast_service.media_projection_service.STOP_SERVICE"
        }
        // Tapping "Stop" sends STOP_SERVICE back to onStartCommand, which calls stopSelf;
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        val stopPendingIntent = PendingIntent.getService(this, 0, stopSelfIntent, PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "MediaProjectionServiceChannel")
            .setContentTitle("Quest助手 - 媒体录制服务")
            .setContentText("媒体录制服务已启动")
            .setSmallIcon(resources.getIdentifier("ic_stat_name", "drawable", packageName))
            .addAction(NotificationCompat.Action.Builder(null, "Stop", stopPendingIntent).build())
        val notification = builder.build()

        // On API 33+ the start goes through ForegroundCompat; otherwise it uses id 384978, the
        // same id that onDestroy cancels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundCompat.start(this, notification)
        } else {
            startForeground(384978, notification)
        }
    }

    /**
     * Adds only the extras that have values, e.g. broadcastStatus(webSocketPort = -1) sends the
     * action with no extras, and broadcastStatus(null, 0) sends only status 0.
     */
    fun broadcastStatus(webSocketPort: Int? = null, status: Int? = null) {
        Log.d("CastBroadcastReceiver", "发送广播：webSocketPort--${webSocketPort},status--$status")
        val intent = Intent("com.zendanex.quest.CASTING").apply {
            // 当有效时才添加这些extras
            if (webSocketPort != null && webSocketPort > 0) {
                putExtra("port", webSocketPort)
            }
            if (status != null) {
                putExtra("status", status)
            }
        }
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver was registered on this service's context, so it is unregistered here before
        // the shared reference is cleared.
        receiver?.let { unregisterReceiver(it) }
        receiver = null
        CastState.mediaProjection = null
        CastState.virtualDisplay = null
        CastState.projectionManager = null
        // Tells a connected listener that casting has ended.
        if (CastState.statusNotifier.isConnected()) {
            CastState.statusNotifier.send(JSONObject(mapOf("status" to false)))
        }
        virtualDisplay?.release()
        projection?.stop()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(384978)
    }

    @SuppressLint("WifiManagerLeak")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system restarts a START_STICKY service; it reports
        // not-casting and asks not to be restarted again.
        if (intent == null) {
            if (CastState.statusNotifier.isConnected()) {
                CastState.statusNotifier.send(JSONObject(mapOf("status" to false)))
            }
            return START_NOT_STICKY
        }
        // 停止媒体投屏并清理资源
        if (intent.action == "com.zendanex.quest_cast_service.media_projection_service.STOP_SERVICE") {
            // stopSelf leads to onDestroy, which does the actual cleanup.
            stopSelf()
            if (CastState.statusNotifier.isConnected()) {
                CastState.statusNotifier.send(JSONObject(mapOf("status" to false)))
            }
            return START_NOT_STICKY
        }

        // 启动投影初始化服务
        if (intent.action == "com.zendanex.quest_cast_service.media_projection_service.INIT_START_SERVICE") {
            Log.d("MediaProjectionService", "初始化服务启动")
            if(receiver == null) {
                Log.d("MediaProjectionService", "注册投屏监听广播")
                receiver = CastingReceiver()
                val intentFilter = IntentFilter().apply {
                    addAction("com.zendanex.quest_cast_service.STOP_CASTING")
                }
                registerReceiver(receiver, intentFilter)
            }
            // Defaults are 1024x1024 at 30 fps; bitrate and frameInterval default to 0 and are
            // passed to the session unchanged.
            val width = intent.getIntExtra("width",1024)
            val height = intent.getIntExtra("height",1024)
            val fps = intent.getIntExtra("fps",30)
            val bitrate = intent.getIntExtra("bitrate",0)
            val frameInterval = intent.getIntExtra("frameInterval",0)
            Log.d("CastBroadcastReceiver", "接收到了开始投屏参数: width--${width},height--${height},fps--${fps},bitrate--${bitrate}")
            // Both values are saved only by the grant path further down, so the first init request
            // always goes to the request activity.
            if(CastState.projectionManager != null && CastState.projectionData != null) {
                // Below API 29 this branch starts no session and broadcasts nothing, but still
                // returns START_STICKY.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val castState = CastingReceiver.castState
                    // Android 14 起复用已保存的投屏实例，否则用保存的授权数据重新获取
                    val projection = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                        CastState.mediaProjection
                    } else {
                        val projectionManager = CastState.projectionManager
                        val projectionData = CastState.projectionData
                        if (projectionManager != null && projectionData != null) {
                            val mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, projectionData)!!
                            mediaProjection.registerCallback(ProjectionCallback(), null)
                            mediaProjection
                        } else null
                    }
                    // It stays -1 when no projection exists, and broadcastStatus then leaves out
                    // the port extra.
                    var serverPort = -1
                    if (projection != null) {
                        // Clears the shared cast state before a new session is built on it.
                        castState.reset()
                        val session = CastSessionStarter(castState, Ref.ObjectRef(), projection, width, height, bitrate, fps, frameInterval).session
                        // When the bound address reports port 0, the session's own port field is
                        // used instead.
                        serverPort = session.address.port
                        if (serverPort == 0) {
                            serverPort = session.port
                        }
                    }
                    broadcastStatus(webSocketPort = serverPort)

                    // The low-latency Wi-Fi lock is made once and kept in CastState, so later init
                    // requests skip this block.
                    if (CastState.wifiLock == null) {
                        try {
                            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "com.oculus.magic.WifiLock.FullLowLatency")
                            CastState.wifiLock = lock
                            lock.acquire()
                            if (lock.isHeld) {
                                Log.d("QuestMediaProjectionManager", "Successfully acquired Wi-Fi lock")
                            } else {
                                Log.w("QuestMediaProjectionManager", "Failed to hold Wi-Fi lock")
                            }
                            // This returns the same value as the fall-through return, so a failure
                            // to take the lock only logs and the session keeps running.
                            return START_STICKY
                        } catch (e: SecurityException) {
                            Log.e("QuestMediaProjectionManager", "Missing permissions to create Wi-Fi lock", e)
                        } catch (e: UnsupportedOperationException) {
                            Log.e("QuestMediaProjectionManager", "Failed to create Wi-Fi lock", e)
                        } catch (error: Exception) {
                            error.printStackTrace()
                        }
                    }
                }
            } else {
                // NEW_TASK is needed to start an activity from a service context; status 0 is
                // broadcast so listeners know a grant is being requested.
                val intentActivity = Intent(this, MediaProjectionRequestActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intentActivity)
                broadcastStatus(null, 0)
                // Adds one StatusListener while the notifier is disconnected, locking the notifier
                // to guard its listener list.
                if (!CastState.statusNotifier.isConnected()) {
                        val listener = StatusListener(this)
                        synchronized(CastState.statusNotifier) {
                            CastState.statusNotifier.listeners.add(listener)
                        }
                }
            }
            return START_STICKY
        }

        // On API 33+ the type-safe getParcelableExtra is used, and older versions fall back to the
        // deprecated form.
        val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("SCREEN_CAPTURE_INTENT", Intent::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>("SCREEN_CAPTURE_INTENT")
        }
        // Without grant data nothing can be set up, so it reports not-casting and is not
        // restarted.
        if (data == null) {
            if (CastState.statusNotifier.isConnected()) {
                CastState.statusNotifier.send(JSONObject(mapOf("status" to false)))
            }
            return START_NOT_STICKY
        }
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Saved so that later init requests can open the projection without asking the user again.
        CastState.projectionManager = manager
        CastState.projectionData = data
        val metrics = resources.displayMetrics
        // On API 34+ the projection is opened here and kept in CastState, because the init branch
        // reuses it rather than calling getMediaProjection again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                val mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, data)
                projection = mediaProjection
                CastState.mediaProjection = projection
                val callback = ProjectionStopCallback(this)
                projection!!.registerCallback(callback, null)

                val videoMaxDimension = 1024

                // A 1024x1024 RGBA reader with 2 buffers gives the auto-mirror display a surface
                // to draw into.
                val reader = ImageReader.newInstance(videoMaxDimension, videoMaxDimension, PixelFormat.RGBA_8888, 2)
                if (mediaProjection != null) {
                    virtualDisplay = mediaProjection.createVirtualDisplay(
                        "Projection",
                        videoMaxDimension,
                        videoMaxDimension,
                        metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader.surface,
                        null,
                        null,
                    )
                    CastState.virtualDisplay = virtualDisplay
                }
                reader.close()
        }

        // Saved for every API level, including those where no display is made here.
        CastState.densityDpi = metrics.densityDpi
        Log.d("MediaProjectionService", "setupProjection")
        // Tells a connected listener that the grant is ready.
        if(CastState.statusNotifier.isConnected()) {
            CastState.statusNotifier.send(JSONObject(mapOf("status" to true)))
        }
        return START_STICKY
    }

    /**
     * Bound clients receive the LocalBinder instance made when the service is constructed.
     */
    override fun onBind(intent: Intent?): IBinder = binder


}
