/*
 * Activity that exists only to obtain the screen capture permission. onCreate registers a
 * start-for-result contract with a ProjectionResultCallback bound to this activity. It then
 * launches the system capture intent through that contract, so the user's answer arrives at the
 * callback rather than here.
 */
package com.zendanex.quest_cast_service;

import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import w1.CastState;
import w1.StatusNotifier;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.Pair;

import org.json.JSONObject;

import result.ProjectionResultCallback;

// 启动系统录屏权限申请；申请失败时上报 status=false 并结束页面。
public final class MediaProjectionRequestActivity extends ComponentActivity {
    public static final int requestCode = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // 获取 MediaProjectionManager
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            StartActivityForResult contract = new StartActivityForResult();
            ProjectionResultCallback callback = new ProjectionResultCallback(this);
            // 注册结果回调，并用录屏授权 Intent 触发系统授权
            registerForActivityResult(contract, callback).launch(manager.createScreenCaptureIntent());
        } catch (Exception e) {
            // The false status is sent only if a listener is attached; finish runs either way.
            StatusNotifier notifier = CastState.statusNotifier;
            if (notifier.hasListener()) {
                Map map = MapsKt.mapOf(new Pair<>("status", Boolean.FALSE));
                notifier.send(new JSONObject(map));
            }
            finish();
        }
    }
}
