package com.fenteren.libraries.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Base of a horizontally scrolling list of adapter items: it keeps views only for the visible
 * items (reusing the views of items that scroll out), scrolls by dragging, flings, and reports
 * clicks, scroll positions and scroll states. The subclass lays the items out
 * ({@link #layoutChildren()}) and fills the gap a scroll opens ({@link #fillGap(boolean)}).
 * Children are the visible items: child i shows position {@link #mFirstPosition} + i.
 */
public abstract class AbsTapeView extends HorizontalAdapterView<ListAdapter> {

	/**
	 * Told about scrolling of the tape.
	 */
	public interface OnScrollListener {
		/** The tape is not scrolling. */
		int SCROLL_STATE_IDLE = 0;
		/** The tape follows a finger. */
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		/** The tape moves by itself after a fling or a smooth scroll. */
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsTapeView view, int scrollState);

		/**
		 * @param firstVisibleItem position of the leftmost visible item
		 * @param visibleItemCount number of visible items
		 * @param totalItemCount   number of items of the adapter
		 */
		void onScroll(AbsTapeView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * DOWN: finger down, not yet past the touch slop. SCROLL: the tape follows the finger. FLING:
	 * the scroller drives the tape.
	 */
	private static final int TOUCH_MODE_REST = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_SCROLL = 2;
	private static final int TOUCH_MODE_FLING = 3;

	private static final int SMOOTH_SCROLL_DURATION = 400;

	protected ListAdapter mAdapter;
	protected int mItemCount;
	/** Position of the first child. */
	protected int mFirstPosition;
	/** Position and left offset asked for by setSelectionFromLeft, applied by the next layout. */
	protected int mPendingPosition = -1;
	protected int mPendingLeft;

	/**
	 * Scrapped views by view type. Only a view of the item's own type is offered back to the
	 * adapter.
	 */
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only the count changes here. Children are rebuilt by the layout this requests.
			mItemCount = mAdapter.getCount();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mItemCount = mAdapter.getCount();
			requestLayout();
		}
	};

	private Drawable mSelector;
	private final Rect mSelectorRect = new Rect();
	private int mMotionPosition = -1;

	private final OverScroller mScroller;
	private int mLastFlingX;
	private VelocityTracker mVelocityTracker;
	private int mTouchMode = TOUCH_MODE_REST;
	private float mDownX;
	private float mLastX;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public AbsTapeView(Context context) {
		this(context, null);
	}

	public AbsTapeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsTapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mItemCount = adapter == null ? 0 : adapter.getCount();
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		// Everything tied to the old adapter goes. Scrapped views carry its view types, and a
		// running fling would move stale children.
		mFirstPosition = 0;
		mScroller.forceFinished(true);
		mScrapViews.clear();
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	/**
	 * Drawable shown under the pressed item.
	 */
	public void setSelector(Drawable selector) {
		if (mSelector != null) {
			// Detached so the old selector no longer invalidates this view.
			mSelector.setCallback(null);
		}
		mSelector = selector;
		if (selector != null) {
			selector.setCallback(this);
		}
		invalidate();
	}

	/**
	 * Shows the item at position with its left edge x pixels right of the tape's left padding.
	 */
	public void setSelectionFromLeft(int position, int x) {
		// A running fling would move the tape away from the asked position.
		mScroller.forceFinished(true);
		mPendingPosition = position;
		mPendingLeft = x;
		requestLayout();
	}

	/**
	 * Scrolls smoothly until the item at position is fully shown.
	 */
	public void smoothScrollToPosition(int position) {
		int count = getChildCount();
		if (count == 0 || mItemCount == 0) {
			return;
		}
		// Out-of-range positions go to the nearest end.
		position = Math.max(0, Math.min(position, mItemCount - 1));
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		int last = mFirstPosition + count - 1;
		View first = getChildAt(0);
		// Off-screen items are assumed to be the average width. Four children from 0 to 400 give
		// 100. Reaching position 2 below a first position of 5, with its left at -20 and start 0,
		// gives -20 - 300 = -320.
		int averageWidth = (getChildAt(count - 1).getRight() - first.getLeft()) / count;
		int distance;
		if (position < mFirstPosition) {
			distance = first.getLeft() - start - (mFirstPosition - position) * averageWidth;
		} else if (position > last) {
			distance = getChildAt(count - 1).getRight() - end + (position - last) * averageWidth;
		} else {
			View child = getChildAt(position - mFirstPosition);
			if (child.getLeft() < start) {
				distance = child.getLeft() - start;
			} else if (child.getRight() > end) {
				// An item wider than the area moves only until its left edge reaches start. Left
				// 50, right 600 and end 500 give min(100, 50) = 50.
				distance = Math.min(child.getRight() - end, child.getLeft() - start);
			} else {
				return;
			}
		}
		mScroller.forceFinished(true);
		// The scroller starts at 0. The runnable moves the tape by the change in x since the last
		// frame.
		mLastFlingX = 0;
		mScroller.startScroll(0, 0, distance, 0, SMOOTH_SCROLL_DURATION);
		startFlingRunnable();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
		// The new listener hears the current position at once.
		invokeOnItemScrollListener();
	}

	/**
	 * Lays all children out anew from the adapter.
	 */
	protected abstract void layoutChildren();

	/**
	 * Adds the views of the items a scroll has uncovered.
	 *
	 * @param toRight true when the content moved left, uncovering items on the right
	 */
	protected abstract void fillGap(boolean toRight);

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
		invalidate();
	}

	/**
	 * The view of the item at position, reusing a scrapped view of the same type.
	 */
	protected View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View scrap = null;
		// Negative types are never reused.
		ArrayList<View> scraps = type >= 0 ? mScrapViews.get(type) : null;
		if (scraps != null && !scraps.isEmpty()) {
			scrap = scraps.remove(scraps.size() - 1);
		}
		View child = mAdapter.getView(position, scrap, this);
		// The adapter made a new view, so the unused scrap goes back.
		if (scrap != null && child != scrap) {
			scraps.add(scrap);
		}
		ViewGroup.LayoutParams params = child.getLayoutParams();
		LayoutParams lp;
		if (params == null) {
			lp = (LayoutParams) generateDefaultLayoutParams();
		} else if (!(params instanceof LayoutParams)) {
			// Converted so the view type can be stored on it.
			lp = new LayoutParams(params);
		} else {
			lp = (LayoutParams) params;
		}
		lp.viewType = type;
		child.setLayoutParams(lp);
		return child;
	}

	/**
	 * Keeps the child's view for reuse; the caller removes it from the tape.
	 */
	protected void addScrapView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Views without a known type are not kept.
		if (!(params instanceof LayoutParams) || ((LayoutParams) params).viewType < 0) {
			return;
		}
		// So a reused view does not come back looking pressed.
		child.setPressed(false);
		int type = ((LayoutParams) params).viewType;
		ArrayList<View> scraps = mScrapViews.get(type);
		if (scraps == null) {
			scraps = new ArrayList<View>();
			mScrapViews.put(type, scraps);
		}
		scraps.add(child);
	}

	/**
	 * Moves the content left by dx pixels (right for a negative dx), never past the first or the
	 * last item.
	 *
	 * @return true when an end stopped the move
	 */
	protected boolean trackMotionScroll(int dx) {
		int count = getChildCount();
		if (count == 0 || dx == 0) {
			// No children counts as stopped, which ends a fling. A zero move reports not stopped.
			return count == 0;
		}
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		View first = getChildAt(0);
		View last = getChildAt(count - 1);
		boolean stopped = false;
		// Only when the last item is shown. Its right edge at 520 with end 500 limits dx 50 to 20
		// and reports stopped.
		if (dx > 0 && mFirstPosition + count == mItemCount) {
			int room = Math.max(0, last.getRight() - end);
			if (dx >= room) {
				dx = room;
				stopped = true;
			}
		} else if (dx < 0 && mFirstPosition == 0) {
			int room = Math.max(0, start - first.getLeft());
			if (-dx >= room) {
				dx = -room;
				stopped = true;
			}
		}
		if (dx != 0) {
			// Positive dx moves content left.
			offsetChildrenLeftAndRight(-dx);
			// Gaps are filled after the move, and hidden children are removed after the fill, so
			// both see the new positions.
			fillGap(dx > 0);
			removeHiddenChildren();
			invalidate();
			invokeOnItemScrollListener();
		}
		return stopped;
	}

	protected void offsetChildrenLeftAndRight(int offset) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetLeftAndRight(offset);
		}
	}

	/**
	 * Scraps the children that lie wholly outside the padded area.
	 */
	protected void removeHiddenChildren() {
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		// One child is always kept as a reference. Each removed left child raises mFirstPosition,
		// so child i stays position mFirstPosition + i.
		while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
			View child = getChildAt(0);
			addScrapView(child);
			removeViewInLayout(child);
			mFirstPosition++;
		}
		// Removing from the right leaves mFirstPosition as it is.
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
			View child = getChildAt(getChildCount() - 1);
			addScrapView(child);
			removeViewInLayout(child);
		}
	}

	protected void invokeOnItemScrollListener() {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mItemCount);
		}
	}

	private void reportScrollStateChange(int newState) {
		// Only real changes are reported.
		if (newState != mScrollState) {
			mScrollState = newState;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, newState);
			}
		}
	}

	/**
	 * @return the adapter position of the child under x, y, or -1
	 */
	private int pointToPosition(int x, int y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return mFirstPosition + i;
			}
		}
		return -1;
	}

	private View getMotionChild() {
		int index = mMotionPosition - mFirstPosition;
		// Null when the pressed item has scrolled away, or when the down hit no item (-1).
		return mMotionPosition >= 0 && index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	private void setMotionChildPressed(boolean pressed) {
		View child = getMotionChild();
		if (child != null) {
			child.setPressed(pressed);
			if (pressed) {
				mSelectorRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			}
		}
		// Emptied even when the child has gone, so the selector disappears.
		if (!pressed) {
			mSelectorRect.setEmpty();
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				// A touch during a fling is taken from the children and turns into a scroll.
				if (mTouchMode == TOUCH_MODE_FLING) {
					// a touch stops the fling and takes over
					mScroller.forceFinished(true);
					mTouchMode = TOUCH_MODE_SCROLL;
					return true;
				}
				mTouchMode = TOUCH_MODE_DOWN;
				return false;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal movement past the slop takes the gesture.
				if (mTouchMode == TOUCH_MODE_DOWN && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					startTouchScroll(ev.getX());
					return true;
				}
				return mTouchMode == TOUCH_MODE_SCROLL;
			default:
				mTouchMode = TOUCH_MODE_REST;
				return false;
		}
	}

	private void startTouchScroll(float x) {
		mTouchMode = TOUCH_MODE_SCROLL;
		mLastX = x;
		setMotionChildPressed(false);
		if (getParent() != null) {
			// Keeps a parent, such as a vertical scroller, from taking the gesture mid-drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			// A disabled tape still consumes touches when it is clickable.
			return isClickable() || isLongClickable();
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				// Also true when onInterceptTouchEvent took a down during a fling.
				if (mTouchMode == TOUCH_MODE_SCROLL || !mScroller.isFinished()) {
					// the touch stopped a fling: it scrolls, it does not click
					mScroller.forceFinished(true);
					mTouchMode = TOUCH_MODE_SCROLL;
				} else {
					mTouchMode = TOUCH_MODE_DOWN;
					mMotionPosition = pointToPosition((int) x, (int) ev.getY());
					setMotionChildPressed(true);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mTouchMode == TOUCH_MODE_DOWN && Math.abs(x - mDownX) > mTouchSlop) {
					startTouchScroll(x);
				}
				if (mTouchMode == TOUCH_MODE_SCROLL) {
					// A finger moving left makes dx positive, moving the content left with it.
					trackMotionScroll((int) (mLastX - x));
					mLastX = x;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mTouchMode == TOUCH_MODE_DOWN) {
					View child = getMotionChild();
					setMotionChildPressed(false);
					// Guards against the data set having shrunk since the down.
					if (child != null && mAdapter != null && mMotionPosition < mItemCount) {
						performItemClick(child, mMotionPosition, mAdapter.getItemId(mMotionPosition));
					}
					mTouchMode = TOUCH_MODE_REST;
				} else if (mTouchMode == TOUCH_MODE_SCROLL) {
					// Pixels per second, capped at the maximum fling velocity.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocity = (int) mVelocityTracker.getXVelocity();
					if (Math.abs(velocity) > mMinimumVelocity) {
						// Negated because a finger moving right must move content right, which is
						// negative dx.
						fling(-velocity);
					} else {
						mTouchMode = TOUCH_MODE_REST;
						reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
					}
				}
				recycleVelocityTracker();
				return true;
			case MotionEvent.ACTION_CANCEL:
				setMotionChildPressed(false);
				mTouchMode = TOUCH_MODE_REST;
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
				recycleVelocityTracker();
				return true;
			default:
				return true;
		}
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void fling(int velocityX) {
		mLastFlingX = 0;
		// Bounds are practically unlimited. The ends are enforced by trackMotionScroll, which
		// stops the scroller.
		mScroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
		startFlingRunnable();
	}

	/**
	 * Moves the tape one animation frame along the running fling or smooth scroll.
	 */
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			// A frame left from a fling a touch has taken over does nothing.
			if (mTouchMode != TOUCH_MODE_FLING) {
				return;
			}
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				int dx = x - mLastFlingX;
				mLastFlingX = x;
				if (trackMotionScroll(dx)) {
					mScroller.forceFinished(true);
				}
			}
			if (mScroller.isFinished()) {
				mTouchMode = TOUCH_MODE_REST;
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	};

	private void startFlingRunnable() {
		// Keeps a single frame callback queued.
		removeCallbacks(mFlingRunnable);
		mTouchMode = TOUCH_MODE_FLING;
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
		postOnAnimation(mFlingRunnable);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn before the children, so it lies under them.
		if (mSelector != null && !mSelectorRect.isEmpty()) {
			View child = getMotionChild();
			if (child != null) {
				mSelector.setState(child.getDrawableState());
			}
			mSelector.setBounds(mSelectorRect);
			mSelector.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mSelector || super.verifyDrawable(who);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Layout params of an item view; they remember the item's view type for reuse.
	 */
	static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * -1 means the view is never reused.
		 */
		int viewType = -1;

		LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		LayoutParams(int width, int height) {
			super(width, height);
		}

		LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
