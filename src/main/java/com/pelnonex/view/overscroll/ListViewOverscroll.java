/*
 * A ListView subclass in which each of its three constructors, after the superclass constructor,
 * computes a vertical overscroll limit in pixels from a fixed base value scaled by the screen
 * density.
 */
package com.pelnonex.view.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class ListViewOverscroll extends ListView
{
    private static final String TAG = "whp.ListViewOverscroll";
    private int maxYOverscrollDistance;
    
    /**
     * Base limit before density scaling; at density 1.5 it becomes 150 pixels.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 100;

    public ListViewOverscroll(Context context)
    {
        super(context);        
        initBounceListView();
    }

    public ListViewOverscroll(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);        
        initBounceListView();
    }

    public ListViewOverscroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initBounceListView();
    }
    
    private void initBounceListView()
    {
        //scale the overscroll limit by the density of the screen
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final float density = metrics.density;

        // The cast truncates toward zero, so density 2.625 gives 262.5, stored as 262.
        maxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }
}
