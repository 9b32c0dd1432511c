package com.pelnonex.utils;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {
	private static final String TAG = "whp.ViewUtils";

	/**
	 * Position of the view's top left corner inside one of its ancestors, in that ancestor's
	 * coordinates (its scrolling is taken into account). If ancestor is not above the view, the
	 * position is counted up to the root.
	 */
	public static Point getPositionInView(final View view, final View ancestor) {
		final Point point = new Point(view.getLeft(), view.getTop());
		ViewParent parent = view.getParent();
		// The walk stops at the ancestor, or at the first parent that is not a View, which is the
		// root when ancestor is not above the view.
		while (parent instanceof View && parent != ancestor) {
			final View parentView = (View) parent;
			// A child's left and top are in its parent's unscrolled content. For example, left 10
			// inside a parent at left 100 scrolled by 30 gives 80 in the grandparent.
			point.offset(parentView.getLeft() - parentView.getScrollX(), parentView.getTop() - parentView.getScrollY());
			parent = parentView.getParent();
		}
		// The ancestor's own left and top are not added, since the result is in its coordinates;
		// only its scroll is taken off. A null ancestor skips this step.
		if (parent == ancestor && ancestor != null) {
			point.offset(-ancestor.getScrollX(), -ancestor.getScrollY());
		}
		return point;
	}

	/** Logs the views under the group, one line each, indented by depth, below the given name. */
	public static void printViewHierarchy(final ViewGroup group, final String name) {
		Log.d(TAG, name + ": " + describe(group));
		printChildren(group, "  ");
	}

	private static void printChildren(final ViewGroup group, final String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			Log.d(TAG, indent + describe(child));
			if (child instanceof ViewGroup) {
				printChildren((ViewGroup) child, indent + "  ");
			}
		}
	}

	private static String describe(final View view) {
		return view.getClass().getSimpleName() + " id=" + view.getId()
				+ " [" + view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom() + "]"
				+ (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible");
	}
}
