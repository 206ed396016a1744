/*
 * The clock's hand: a line from the centre to the circle of radius circleRadius, ending in a
 * selector of radius selectorRadius. A touch turns it to the touched angle and lets the clock face
 * select that label.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClockHandView extends View {

    /** Radius of the selector. */
    public int selectorRadius;
    /** Radius of the circle that the hand reaches. */
    public int circleRadius;
    /** Degrees clockwise from the top. */
    public float angle;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectorRadius = (int) (24 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0x62, 0x00, 0xEE));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float x = cx + (float) (circleRadius * Math.sin(Math.toRadians(angle)));
        float y = cy - (float) (circleRadius * Math.cos(Math.toRadians(angle)));
        canvas.drawLine(cx, cy, x, y, paint);
        canvas.drawCircle(x, y, selectorRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        angle = (float) ((degrees + 360) % 360);
        invalidate();
        ((RadialViewGroup) getParent()).updateLayoutParams();
        return true;
    }
}
