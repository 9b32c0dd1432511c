/*
 * Shows every item of an Adapter side by side in one horizontal LinearLayout that scrolls. The
 * views are rebuilt whenever the adapter notifies the observer registered by setAdapter. onChanged
 * passes the old child at a position back to getView when the view type recorded for that position
 * still matches. onInvalidated clears the record and creates every view anew. The types map is
 * shared by both callbacks.
 */
package com.pelnonex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class AdapterHorizontalScrollView extends HorizontalScrollView {
    private Adapter adapter;
    /**
     * Position to the item view type last built there; a lookup defaulting to -1 marks a position
     * that was never filled.
     */
    private SparseIntArray types = new SparseIntArray(3);
    private LinearLayout container;

    /**
     * A HorizontalScrollView holds one direct child, so any other children are removed before the
     * lazily created container is attached.
     */
    private LinearLayout container() {
        if(container==null) {
            container = new LinearLayout(getContext());
        }
        if(container.getParent()!=this) {
            removeAllViews();
            addView(container);
        }
        return container;
    }

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            container().removeAllViews();
            int viewsCount = container().getChildCount();
            int adapterCount = adapter.getCount();
            int i;
            for(i=0; i<adapterCount; ++i) {
                View v;
                // Boxing lets equals compare against the autoboxed int from getItemViewType; the
                // -1 default differs from any type of 0 or more, so such a position gets a freshly
                // created view.
                Integer type = types.get(i, -1);
                if(!type.equals(adapter.getItemViewType(i))) {
                    // Types differ: create a fresh view
                    type = adapter.getItemViewType(i);
                    types.put(i, type);
                    v = adapter.getView(i, null, AdapterHorizontalScrollView.this);
                } else {
                    // Reuse views if types match
                    View convertView = container().getChildAt(i);
                    // The old child is detached before getView, so the view that comes back,
                    // possibly the same object, has no parent when it is added at index i.
                    container().removeView(convertView);
                    v = adapter.getView(i, convertView, AdapterHorizontalScrollView.this);
                }
                container().addView(v, i);
            }
            // Remove excessive views
            if(i<viewsCount) {
                container().removeViews(i, viewsCount-i);
            }
            invalidate();
        }

        @Override
        public void onInvalidated() {
            container().removeAllViews();
            // Clearing the type record keeps a later onChanged from matching positions against
            // views built for the old data.
            types.clear();
            int adapterCount = adapter.getCount();
            for(int i=0; i<adapterCount; ++i) {
                View v = adapter.getView(i, null, AdapterHorizontalScrollView.this);
                types.put(i, adapter.getItemViewType(i));
                container().addView(v, i);
            }
        }
    };

    public AdapterHorizontalScrollView(Context context) {
        super(context);
    }

    public AdapterHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if(this.adapter!=null) {
            // Detaching from the old adapter stops its notifications from rebuilding this view
            // after the swap.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        if(adapter!=null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // No views are built here; children appear only when the adapter next notifies its
        // observers.
        this.adapter = adapter;
    }
}
