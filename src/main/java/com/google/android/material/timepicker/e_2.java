/*
 * Posted by RadialViewGroup after each child change; re-lays the group out through f().
 */
package com.google.android.material.timepicker;

public final class e_2 implements Runnable {

    public final RadialViewGroup a;

    public e_2(RadialViewGroup radialViewGroup) {
        this.a = radialViewGroup;
    }

    @Override
    public final void run() {
        a.f();
    }
}
