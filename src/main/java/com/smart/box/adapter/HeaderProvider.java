/*
 * Declares per-position header data for a list: an id, and a view built within the given parent.
 */
package com.smart.box.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface HeaderProvider {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
