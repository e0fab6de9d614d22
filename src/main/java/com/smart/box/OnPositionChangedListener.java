/*
 * Callback reporting a new position, such as the focused item in a list.
 */
package com.smart.box;

public interface OnPositionChangedListener {
    void onPositionChanged(int position);
}
