package com.alronix.pettime.wheelview1;

/**
 * Told when the current item of a {@link WheelView1} changes.
 */
public interface OnWheelChangedListener1 {

    void onChanged(WheelView1 wheel, int oldValue, int newValue);
}
