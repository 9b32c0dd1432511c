/*
 * Fills a LinearLayout with one child per adapter item and rebuilds the children whenever the
 * registered adapter reports a change. Setting an adapter only moves the data observer from the
 * old adapter to the new one, so children appear after the adapter's first notification. The
 * observer records, for each position, the item view type it last built. On a change it hands the
 * adapter getChildAt at that position as the convert view when the recorded type still matches,
 * and otherwise asks for a fresh view.
 */
package com.pelnonex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class LinearLayoutWithAdapter extends LinearLayout {

    private static final String TAG = "plague.LinearLayoutWithAdapter";

    private Adapter mAdapter;

    /**
     * Maps each position to the item view type of the child built there; onChanged reads it, and
     * each build refills it.
     */
    private SparseIntArray types = new SparseIntArray(3);

    public LinearLayoutWithAdapter(Context context) {
        super(context);
    }
    public LinearLayoutWithAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LinearLayoutWithAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Both callbacks read mAdapter; setAdapter registers the observer only on a non-null adapter
     * and unregisters it from the old adapter before replacing mAdapter.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            // Invalidation discards every child and every recorded type, then builds each view
            // fresh with no convert view.
            removeAllViews();
            types.clear();
            int n = mAdapter.getCount();
            for(int i = 0; i < n; i++) {
                View v = mAdapter.getView(i, null, LinearLayoutWithAdapter.this);
                types.put(i, mAdapter.getItemViewType(i));
                addView(v, i);
            }
        }

        @Override
        public void onChanged() {
            Log.v(TAG, "onChanged");
            clearFocus();
            removeAllViews();
            final int childCount = getChildCount();
            final int n = mAdapter.getCount();
            int i = 0;
            for(; i < n; i++) {
                // -1 marks a position never built; adapter view types are non-negative, so such a
                // position always gets a fresh view and a recorded type, and equals boxes the
                // adapter's int so values are compared.
                int type = types.get(i, -1);
                View v = null;
                if(!Integer.valueOf(type).equals(mAdapter.getItemViewType(i))) {
                    type = mAdapter.getItemViewType(i);
                    types.put(i, type);
                    v = mAdapter.getView(i, null, LinearLayoutWithAdapter.this);
                }
                else {
                    View converView = getChildAt(i);
                    removeView(converView);
                    v = mAdapter.getView(i, converView, LinearLayoutWithAdapter.this);
                }
                addView(v, i);
            }
            // Children past the adapter's count are trimmed when childCount exceeds n.
            if(i < childCount) {
                removeViews(i, childCount - i);
            }
            // After the children are swapped, forceLayout and requestLayout remeasure this layout
            // and invalidate redraws it.
            forceLayout();
            requestLayout();
            invalidate();
        }
    };

    /**
     * Unregistering first stops the old adapter from driving this layout; passing null detaches
     * without rebuilding or clearing the current children.
     */
    public void setAdapter(Adapter adapter) {
        if(mAdapter != null) {
            mAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if(adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        mAdapter = adapter;
    }

    /**
     * Both overrides only delegate to LinearLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
