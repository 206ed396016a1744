/*
 * Activity that exists only to obtain the screen capture permission. onCreate registers a
 * start-for-result contract with a ProjectionResultCallback bound to this activity. It then
 * launches the system capture intent through that contract, so the user's answer arrives at the
 * callback rather than here.
 */
package com.zendanex.quest_cast_service;

import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.activity.n_2;

import bridge.CastState;
import bridge.StatusNotifier;

import contract.StartForResultContract;

import helpers.KotlinHelpers;

import java.util.Map;

import kotlin.Pair;

import org.json.JSONObject;

import result.ProjectionResultCallback;

// 启动系统录屏权限申请；申请失败时上报 status=false 并结束页面。
public final class MediaProjectionRequestActivity extends n_2 {
    public static final int requestCode = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // 获取 MediaProjectionManager
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            StartForResultContract contract = new StartForResultContract();
            ProjectionResultCallback callback = new ProjectionResultCallback(this);
            // 注册结果回调，并用录屏授权 Intent 触发系统授权
            k.c("activity_rq#" + j.getAndIncrement(), this, contract, callback).j1(manager.createScreenCaptureIntent());
        } catch (Exception e) {
            // The false status is sent only if a listener is attached; finish runs either way.
            StatusNotifier notifier = CastState.statusNotifier;
            if (notifier.hasListener()) {
                Map map = KotlinHelpers.mapOf(new Pair<>("status", Boolean.FALSE));
                notifier.send(new JSONObject(map));
            }
            finish();
        }
    }
}
