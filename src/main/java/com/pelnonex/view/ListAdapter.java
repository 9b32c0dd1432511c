/*
 * An Adapter that also reports enablement, gravity and height for each position.
 */
package com.pelnonex.view;

import android.widget.Adapter;

public interface ListAdapter extends Adapter {
    boolean areAllItemsEnabled();
    boolean isEnabled(int position);
    int     getItemGravity(int position);
    int     getItemHeight(int position);
}
