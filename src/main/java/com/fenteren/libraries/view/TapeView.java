/*
 * Lays adapter items out in a row from left to right, starting at mFirstPosition. onMeasure sizes
 * the tape from the first item when a dimension is not fixed, and it stores the height spec that
 * makeAndAddView later reads, so measuring must come before layout. layoutChildren hands back
 * every child and rebuilds the row from the old first child's left edge or a pending position: it
 * fills to the right, then to the left, and correctEnds shifts the row to close gaps at its ends.
 * fillGap extends an existing row on one side, and dispatchDraw paints a divider in each gap
 * between neighbours.
 */
package com.fenteren.libraries.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenteren.libraries.R;

/**
 * A horizontal list: adapter items side by side, left to right, each as wide as it measures and
 * as high as the tape, with an optional divider between neighbours (attrs divider and
 * dividerWidth). Its height wraps the first item unless given exactly.
 */
public class TapeView extends AbsTapeView {

	/**
	 * Drawn in the gap after each child but the last; mDividerWidth is that gap in pixels and is
	 * kept between children even when mDivider is null.
	 */
	private Drawable mDivider;
	private int mDividerWidth;
	/**
	 * makeAndAddView reads this to choose whether items measure against the measured height or
	 * keep their own.
	 */
	private int mHeightMeasureSpec;

	public TapeView(Context context) {
		this(context, null);
	}

	public TapeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TapeView, defStyle, 0);
		try {
			mDivider = a.getDrawable(R.styleable.TapeView_divider);
			mDividerWidth = a.getDimensionPixelSize(R.styleable.TapeView_dividerWidth, 0);
		} finally {
			a.recycle();
		}
		// Without a dividerWidth the drawable's intrinsic width is used; an intrinsic width of -1
		// (no size) clamps to 0.
		if (mDivider != null && mDividerWidth == 0) {
			mDividerWidth = Math.max(0, mDivider.getIntrinsicWidth());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mHeightMeasureSpec = heightMeasureSpec;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int childWidth = 0;
		int childHeight = 0;
		// The first item is measured only when its size feeds the result: width unspecified or
		// height not exact. For example, an exact 400 by 120 skips it.
		if (mAdapter != null && mItemCount > 0 && (widthMode == MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.EXACTLY)) {
			View child = obtainView(0);
			// An unspecified parent height lets the item report its wanted height unless its
			// layout params fix one.
			measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
			addScrapView(child);
		}
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// An unspecified width comes to exactly one item's width plus padding.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = childWidth + hPadding;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = childHeight + vPadding;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// For example, at most 200 with 10 padding: a 150 item gives 160 and a 250 item gives
			// 200; with no items the height is just the padding.
			height = Math.min(height, childHeight + vPadding);
		}
		setMeasuredDimension(width, height);
	}

	private void measureItem(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// Only a positive lp.width is exact; 0, MATCH_PARENT and WRAP_CONTENT all measure
		// unspecified, so items take their natural width.
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Padding is taken off the parent spec, so MATCH_PARENT items fill the inner height.
		int heightSpec = getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(), lp.height);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void layoutChildren() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			addScrapView(getChildAt(i));
		}
		// Read before removal so the row keeps its scroll offset; with no children it starts at
		// the left padding.
		int left = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
		removeAllViewsInLayout();

		if (mAdapter == null || mItemCount == 0) {
			mFirstPosition = 0;
			mPendingPosition = -1;
			invokeOnItemScrollListener();
			return;
		}
		// A pending position wins once: that item becomes first, mPendingLeft past the padding,
		// and -1 clears it.
		if (mPendingPosition >= 0) {
			mFirstPosition = mPendingPosition;
			left = getPaddingLeft() + mPendingLeft;
			mPendingPosition = -1;
		}
		// For example, 12 items and a first position of 15 give 11; a negative value gives 0.
		mFirstPosition = Math.max(0, Math.min(mFirstPosition, mItemCount - 1));

		fillRight(mFirstPosition, left);
		fillLeft(mFirstPosition - 1, left - mDividerWidth);
		correctEnds();
		removeHiddenChildren();
		invokeOnItemScrollListener();
	}

	@Override
	protected void fillGap(boolean toRight) {
		int count = getChildCount();
		if (toRight) {
			// Expects at least one child.
			fillRight(mFirstPosition + count, getChildAt(count - 1).getRight() + mDividerWidth);
		} else {
			fillLeft(mFirstPosition - 1, getChildAt(0).getLeft() - mDividerWidth);
		}
		correctEnds();
	}

	/**
	 * Adds items from position rightwards, the first one at left, until the right edge.
	 */
	private void fillRight(int position, int left) {
		int end = getWidth() - getPaddingRight();
		// An item is added as long as it starts left of the inner right edge, so the last one may
		// be only partly visible.
		while (left < end && position < mItemCount) {
			View child = makeAndAddView(position, left, true);
			left = child.getRight() + mDividerWidth;
			position++;
		}
	}

	/**
	 * Adds items from position leftwards, the first one ending at right, until the left edge.
	 */
	private void fillLeft(int position, int right) {
		int start = getPaddingLeft();
		while (right > start && position >= 0) {
			View child = makeAndAddView(position, right, false);
			// Items added here go in at index 0, so the first position follows each one.
			mFirstPosition = position;
			right = child.getLeft() - mDividerWidth;
			position--;
		}
	}

	/**
	 * Keeps the ends in place: the first item never starts right of the left padding, and the
	 * last item never ends left of the right padding while items are hidden on the left.
	 */
	private void correctEnds() {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		// Runs only when the last item is shown. For example, with end 480 and the last right edge
		// at 400 the gap is 80; if the first item sits at -30 with start 0, min gives 30, so the
		// row stops with its first item on the padding.
		if (mFirstPosition + count == mItemCount) {
			int gap = end - getChildAt(count - 1).getRight();
			if (mFirstPosition == 0) {
				gap = Math.min(gap, start - getChildAt(0).getLeft());
			}
			if (gap > 0) {
				offsetChildrenLeftAndRight(gap);
				fillLeft(mFirstPosition - 1, getChildAt(0).getLeft() - mDividerWidth);
			}
		}
		// For example, a first left edge of 20 with start 0 moves the row by -20, then fills right
		// into the space this opens.
		if (mFirstPosition == 0) {
			int gap = getChildAt(0).getLeft() - start;
			if (gap > 0) {
				offsetChildrenLeftAndRight(-gap);
				count = getChildCount();
				fillRight(mFirstPosition + count, getChildAt(count - 1).getRight() + mDividerWidth);
			}
		}
	}

	private View makeAndAddView(int position, int x, boolean toRight) {
		View child = obtainView(position);
		// Index -1 appends and 0 prepends, so child order matches adapter order from
		// mFirstPosition.
		addViewInLayout(child, toRight ? -1 : 0, child.getLayoutParams(), true);
		int parentHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		// An unspecified tape height passes through, so items keep their own height instead of the
		// measured one.
		if (MeasureSpec.getMode(mHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			parentHeightSpec = mHeightMeasureSpec;
		}
		measureItem(child, parentHeightSpec);
		int width = child.getMeasuredWidth();
		// x is the left edge going right and the right edge going left; for example, x 300 and
		// width 120 give left 180.
		int left = toRight ? x : x - width;
		// Items are top-aligned at the padding, and each one keeps its own measured height.
		int top = getPaddingTop();
		child.layout(left, top, left + width, top + child.getMeasuredHeight());
		return child;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDivider != null && mDividerWidth > 0) {
			int top = getPaddingTop();
			int bottom = getHeight() - getPaddingBottom();
			// Painted after super.dispatchDraw, so each divider lies over the children, starting
			// at child i's right edge and spanning the inner height.
			for (int i = 0; i < getChildCount() - 1; i++) {
				int left = getChildAt(i).getRight();
				mDivider.setBounds(left, top, left + mDividerWidth, bottom);
				mDivider.draw(canvas);
			}
		}
	}
}
