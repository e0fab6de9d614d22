/*
 * Callback for a click on the item at a given adapter position.
 */
package com.smart.box;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
