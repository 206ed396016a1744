/*
 * Posted by RadialViewGroup after each child change; re-lays the group out through
 * updateLayoutParams().
 */
package com.google.android.material.timepicker;

public final class UpdateLayoutRunnable implements Runnable {

    public final RadialViewGroup group;

    public UpdateLayoutRunnable(RadialViewGroup radialViewGroup) {
        this.group = radialViewGroup;
    }

    @Override
    public final void run() {
        group.updateLayoutParams();
    }
}
