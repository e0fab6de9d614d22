/*
 * Callback that hands a chosen VodItem to the screen that will handle it.
 */
package com.smart.box;

public interface OnMovieSelectedListener {
    void onMovieSelected(VodItem item);
}
