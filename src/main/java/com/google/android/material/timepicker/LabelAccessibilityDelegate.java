/*
 * Each clock label stores its position as an Integer under R.id.material_value_index. Node setup
 * uses that index to chain traversal through clockFace.labels and to fill the collection item. A
 * click is replayed as a touch on clockFace.clockHandView at the label's centre, so it takes the
 * same route as a finger tap.
 */
package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.CollectionItemInfoCompat;

import com.zendanex.quest_cast_service.R;

/**
 * Controller class for handling accessible actions for the clock number text views.
 *
 * 用于处理时钟数字文本视图无障碍操作的委托类。
 * 为每个数字设置遍历顺序和集合项信息，并把点击操作转换为触摸事件。
 */
public final class LabelAccessibilityDelegate extends AccessibilityDelegateCompat {

    public final ClockFaceView clockFace;

    /**
     * 构造方法，关联到指定的 ClockFaceView 实例。
     *
     * @param clockFace 与无障碍功能相关联的 ClockFaceView 实例
     */
    public LabelAccessibilityDelegate(ClockFaceView clockFace) {
        this.clockFace = clockFace;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        // Lets the platform fill the default node first; everything below only adds to it.
        super.onInitializeAccessibilityNodeInfo(host, info);

        // 获取当前视图的值索引
        int index = (Integer) host.getTag(R.id.material_value_index);
        // The tag must be present, because unboxing a missing tag throws. Index 0 has no
        // predecessor; for index 3 the node is placed after clockFace.labels.get(2).
        if (index > 0) {
            // 设置无障碍节点遍历顺序
            info.setTraversalAfter(clockFace.labels.get(index - 1));
        }

        // 设置无障碍节点信息，包括集合项信息和选择状态
        info.setCollectionItemInfo(CollectionItemInfoCompat.obtain(0, 1, index, 1, false, host.isSelected()));

        // 标记为可点击并添加点击操作
        info.setClickable(true);
        // Advertising CLICK is what lets performAccessibilityAction below receive the click.
        info.addAction(AccessibilityActionCompat.ACTION_CLICK);
    }

    /**
     * Only ACTION_CLICK is converted; every other action goes to the base delegate unchanged.
     */
    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        // 处理 ACTION_CLICK 操作
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // 获取当前时间
            long eventTime = SystemClock.uptimeMillis();
            // 获取主机视图的命中矩形区域
            host.getHitRect(clockFace.labelHitRect);
            // 计算命中矩形区域的中心点坐标
            float x = clockFace.labelHitRect.centerX();
            // The hit rectangle is written into the shared labelHitRect, so it is overwritten on each
            // click and read straight away. For a rect of 100,0 to 140,40 the touch lands at 120,20.
            float y = clockFace.labelHitRect.centerY();
            // 创建 ACTION_DOWN 事件并触发
            clockFace.clockHandView.onTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
            // 创建 ACTION_UP 事件并触发
            clockFace.clockHandView.onTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
            // Down and up share one timestamp, so the pair arrives as an instant tap. Returning
            // true reports the click as handled without involving the parent delegate.
            return true;
        }
        // 交由父类处理其他操作
        return super.performAccessibilityAction(host, action, args);
    }
}
