/*
 * Clock face whose TextView children are its labels. f() lays them out on the circle of radius r
 * around the hand's centre, tags each with its index under R.id.material_value_index, gives each
 * c_2 as its accessibility delegate and selects the one that the hand points at. b_2 sizes r from
 * the height on the first pre-draw while shown.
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

    public final ClockHandView t;
    /** Padding between the labels' circle and the edge. */
    public final int B;
    public final SparseArray<TextView> x = new SparseArray<>();
    /** Reused for the labels' hit rectangles. */
    public final Rect u = new Rect();
    private final c_2 delegate = new c_2(this);

    public ClockFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        t = findViewById(R.id.material_clock_hand);
        B = (int) (4 * getResources().getDisplayMetrics().density);
        getViewTreeObserver().addOnPreDrawListener(new b_2(this));
    }

    @Override
    public void f() {
        x.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                x.put(x.size(), (TextView) child);
            }
        }
        // Label i stands at 360 * i / n degrees, clockwise from the top, like the hand's angle.
        int selected = x.size() == 0 ? -1 : Math.round(t.angle * x.size() / 360f) % x.size();
        for (int i = 0; i < x.size(); i++) {
            TextView label = x.get(i);
            label.setTag(R.id.material_value_index, i);
            ViewCompat.setAccessibilityDelegate(label, delegate);
            label.setSelected(i == selected);
            LayoutParams params = (LayoutParams) label.getLayoutParams();
            params.circleConstraint = t.getId();
            params.circleRadius = r;
            params.circleAngle = 360f * i / x.size();
            label.setLayoutParams(params);
        }
    }
}
