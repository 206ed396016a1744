/*
 * Clock face whose TextView children are its labels. updateLayoutParams() lays them out on the
 * circle of the view's radius around the hand's centre, tags each with its index under
 * R.id.material_value_index, gives each a LabelAccessibilityDelegate and selects the one that the
 * hand points at. ClockFacePreDrawListener sizes radius from the height on the first pre-draw
 * while shown.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zendanex.quest_cast_service.R;

public class ClockFaceView extends RadialViewGroup {

    public final ClockHandView clockHandView;
    /** Padding between the labels' circle and the edge. */
    public final int labelPadding;
    public final SparseArray<TextView> labels = new SparseArray<>();
    /** Reused for the labels' hit rectangles. */
    public final Rect labelHitRect = new Rect();
    private final LabelAccessibilityDelegate delegate = new LabelAccessibilityDelegate(this);

    public ClockFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clockHandView = findViewById(R.id.material_clock_hand);
        labelPadding = (int) (4 * getResources().getDisplayMetrics().density);
        getViewTreeObserver().addOnPreDrawListener(new ClockFacePreDrawListener(this));
    }

    @Override
    public void updateLayoutParams() {
        labels.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                labels.put(labels.size(), (TextView) child);
            }
        }
        // Label i stands at 360 * i / n degrees, clockwise from the top, like the hand's angle.
        int selected = labels.size() == 0 ? -1 : Math.round(clockHandView.angle * labels.size() / 360f) % labels.size();
        for (int i = 0; i < labels.size(); i++) {
            TextView label = labels.get(i);
            label.setTag(R.id.material_value_index, i);
            ViewCompat.setAccessibilityDelegate(label, delegate);
            label.setSelected(i == selected);
            LayoutParams params = (LayoutParams) label.getLayoutParams();
            params.circleConstraint = clockHandView.getId();
            params.circleRadius = radius;
            params.circleAngle = 360f * i / labels.size();
            label.setLayoutParams(params);
        }
    }
}
