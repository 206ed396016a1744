/*
 * Abstract ConstraintLayout that inflates material_radial_view_group into itself and paints a
 * white background whose corners are all relative size 0.5. It reads the dimension radius from
 * the clock style attributes. Whenever a child is added or removed, it schedules
 * updateLayoutRunnable on the view's handler. Subclasses provide updateLayoutParams(), which runs
 * once inflation has finished.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zendanex.quest_cast_service.R;

public abstract class RadialViewGroup extends ConstraintLayout {

    /**
     * Built from this view after radius is read, and posted again after each child change.
     */
    public final UpdateLayoutRunnable updateLayoutRunnable;
    /**
     * Background drawable kept so setBackgroundColor can change its fill without replacing the
     * shape.
     */
    public MaterialShapeDrawable background;
    public int radius;


    public RadialViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.materialClockStyle);
        LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

        background = new MaterialShapeDrawable();
        RelativeCornerSize cornerSize = new RelativeCornerSize(.5f);
        ShapeAppearanceModel.Builder builder = new ShapeAppearanceModel.Builder(background.getShapeAppearanceModel());
        builder.setTopLeftCornerSize(cornerSize);
        builder.setTopRightCornerSize(cornerSize);
        builder.setBottomRightCornerSize(cornerSize);
        builder.setBottomLeftCornerSize(cornerSize);
        background.setShapeAppearanceModel(builder.build());
        background.setFillColor(ColorStateList.valueOf(Color.WHITE));
        setBackground(background);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.RadialViewGroup, R.attr.materialClockStyle, 0);
        // In pixels; stays 0 when the style does not set it.
        radius = a.getDimensionPixelSize(R.styleable.RadialViewGroup_materialCircleRadius, 0);
        updateLayoutRunnable = new UpdateLayoutRunnable(this);

        a.recycle();
    }

    /**
     * Sets a new radial background color,
     */
    @Override
    public final void setBackgroundColor(int color) {
        // Overrides the normal View behaviour of swapping in a flat colour background: only the
        // fill of background changes, so the rounded shape stays.
        background.setFillColor(ColorStateList.valueOf(color));
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Children without an id get a generated one, since ConstraintLayout constraints refer to
        // views by id.
        if (child.getId() == View.NO_ID) {
            child.setId(View.generateViewId());
        }

        // Removing before posting folds several changes made before the handler runs into one run
        // of updateLayoutRunnable. Before attachment getHandler() is null and nothing is scheduled.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(updateLayoutRunnable);
            handler.post(updateLayoutRunnable);
        }
    }

    @Override
    public final void onViewRemoved(View view) {
        super.onViewRemoved(view);

        // Same rescheduling as in addView, so removals also refresh the layout.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(updateLayoutRunnable);
            handler.post(updateLayoutRunnable);
        }
    }

    /**
     * Updates the internal state of the view. Typically called after view initialization.
     */
    public abstract void updateLayoutParams();

    /**
     * Updates the layout once the children have been inflated.
     */
    @Override
    public final void onFinishInflate() {
        // updateLayoutParams() runs after super.onFinishInflate, when the children declared in XML
        // are already added.
        super.onFinishInflate();
        updateLayoutParams();
    }
}
