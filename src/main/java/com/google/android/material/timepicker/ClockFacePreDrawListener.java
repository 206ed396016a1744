/*
 * Sizes a ClockFaceView from its height the first time a pre-draw happens while it is shown. It
 * then stops listening and updates radius and its dependents only when the value changed.
 */
package com.google.android.material.timepicker;

import android.view.ViewTreeObserver;

/**
 * Listener for when the clock face view's {@link ViewTreeObserver} has a pre draw.
 *
 * 监听时钟面视图的预绘制事件的监听器。
 */
public final class ClockFacePreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final ClockFaceView clockFace;

    /**
     * 构造函数，关联到指定的 ClockFaceView 实例。
     *
     * @param clockFaceView 要绑定的 ClockFaceView 实例
     */
    public ClockFacePreDrawListener(ClockFaceView clockFaceView) {
        this.clockFace = clockFaceView;
    }

    @Override
    public final boolean onPreDraw() {
        // 如果时钟面视图不可见，直接返回
        if (!clockFace.isShown()) {
            // Returning true while hidden leaves the listener registered, so the sizing is retried
            // on a later pre-draw once the view becomes visible.
            return true;
        }

        // 移除监听器，以免多次调用
        clockFace.getViewTreeObserver().removeOnPreDrawListener(this);

        // 根据视图高度计算像素大小，并减去其他所需的边距
        int pixelSize = clockFace.getHeight() / 2 - clockFace.clockHandView.selectorRadius - clockFace.labelPadding;

        // 如果像素大小有变化，则更新
        if (pixelSize != clockFace.radius) {
            clockFace.radius = pixelSize;  // 更新时钟面像素大小
            clockFace.updateLayoutParams();  // 更新时钟面布局
            clockFace.clockHandView.circleRadius = clockFace.radius;  // 同步到时钟手视图
            clockFace.clockHandView.invalidate();  // 重绘时钟手视图
        }

        return true;
    }
}
