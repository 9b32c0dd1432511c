/*
 * Stand-in for cwac-merge's com.commonsware.cwac.merge.MergeAdapter (not served on Maven Central).
 * Written from this app's callers (PhotoViewActivity, SubscribersActivity, SwipeToDeleteView):
 * one list adapter that shows, in the order they were added, the rows of other adapters and
 * single views.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    /** One added part: either an adapter or a single view. */
    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int getCount() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();

    /** A change in any added adapter is a change of the merged list. */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        pieces.add(new Piece(null, view, enabled));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    /** The piece holding a merged position; {@code offset[0]} receives the position inside it. */
    private Piece findPiece(int position, int[] offset) {
        for (Piece piece : pieces) {
            final int size = piece.getCount();
            if (position < size) {
                offset[0] = position;
                return piece;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("position " + position + " is past the end");
    }

    @Override
    public Object getItem(int position) {
        final int[] inner = new int[1];
        final Piece piece = findPiece(position, inner);
        return piece.adapter != null ? piece.adapter.getItem(inner[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        final int[] inner = new int[1];
        final Piece piece = findPiece(position, inner);
        return piece.adapter != null ? piece.adapter.getItemId(inner[0]) : position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    /**
     * Each adapter's types are shifted past those of the adapters before it. Single views, and
     * rows an adapter marks with a negative type, are never recycled.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            final int size = piece.getCount();
            if (position < size) {
                if (piece.adapter == null) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                final int type = piece.adapter.getItemViewType(position);
                return type < 0 ? IGNORE_ITEM_VIEW_TYPE : typeOffset + type;
            }
            position -= size;
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        final int[] inner = new int[1];
        final Piece piece = findPiece(position, inner);
        return piece.adapter != null ? piece.adapter.isEnabled(inner[0]) : piece.enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int[] inner = new int[1];
        final Piece piece = findPiece(position, inner);
        return piece.adapter != null ? piece.adapter.getView(inner[0], convertView, parent) : piece.view;
    }
}
