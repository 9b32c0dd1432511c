/*
 * Turns AbsListView scroll state changes into start and end events for flinging and touch
 * scrolling, tracked in two public flags. These events are passed to weakly held listeners. Every
 * list callback is first forwarded to the OnScrollListener given to the constructor, if there is
 * one. A listener added while a fling or scroll is already under way gets the matching start event
 * at once.
 */
package com.pelnonex.adapters;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdapterScrollDetector implements OnScrollListener {
	public final static int		EVENT_TYPE_FLING_END	= 1;
	public final static int		EVENT_TYPE_FLING_START	= 2;
	public final static int		EVENT_TYPE_SCROLL_END	= 3;
	public final static int		EVENT_TYPE_SCROLL_START	= 4;

	/**
	 * Weak references let registered listeners be garbage collected; cleared entries are dropped
	 * during the next notification.
	 */
	private Set<WeakReference<OnScrollStateChangedListener>>	flingEndListeners;

	private OnScrollListener	scrollListener;

	public interface OnScrollStateChangedListener {
		public void onFlingEnd();
		public void onFlingStart();
		public void onScrollEnd();
		public void onScrollStart();
	}

	public AdapterScrollDetector(OnScrollListener scrollListener) {
		super();
		flingEndListeners = new HashSet<WeakReference<OnScrollStateChangedListener>>();
		this.scrollListener = scrollListener;
	}

	public boolean					scrolling			= false;
	public boolean					flinging			= false;
	/**
	 * Scratch reference to the listener being notified; reset to null after each pass so no strong
	 * reference stays behind.
	 */
	OnScrollStateChangedListener	listener			= null;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);		
	}

	void onFlingStart() {
		flinging = true;
		onScrollChanged(EVENT_TYPE_FLING_START);
	}

	void onFlingEnd() {
		flinging = false;
		onScrollChanged(EVENT_TYPE_FLING_END);
	}

	void onScrollStart() {
		scrolling = true;
		onScrollChanged(EVENT_TYPE_SCROLL_START);
	}

	void onScrollEnd() {
		scrolling = false;
		onScrollChanged(EVENT_TYPE_SCROLL_END);
	}

	void onScrollChanged(int eventType) {
		if (flingEndListeners.size() != 0) {
			Iterator<WeakReference<OnScrollStateChangedListener>> iter = flingEndListeners.iterator();
			while (iter.hasNext()) {
				WeakReference<OnScrollStateChangedListener> wr = iter.next();
				listener = wr.get();
				if (listener == null) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the set.
					iter.remove();
				} else {
					switch (eventType) {
					case EVENT_TYPE_FLING_START:
						listener.onFlingStart();
						break;
					case EVENT_TYPE_FLING_END:
						listener.onFlingEnd();
						break;
					case EVENT_TYPE_SCROLL_START:
						listener.onScrollStart();
						break;
					case EVENT_TYPE_SCROLL_END:
						listener.onScrollEnd();
						break;
					}
				}
			}
			listener = null;
		}
	}

	public void addListener(OnScrollStateChangedListener listener) {
		// WeakReference compares by identity, so each new wrapper is added and the catch-up calls
		// below run on every call, even for a listener already registered.
		if (flingEndListeners.add(new WeakReference<OnScrollStateChangedListener>(listener))) {
			if (flinging)
				listener.onFlingStart();
			if (scrolling)
				listener.onScrollStart();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null)
			scrollListener.onScrollStateChanged(view, scrollState);
		
		// Idle ends whichever states are active. Going from touch scroll into a fling leaves both
		// flags set until idle, so both end events fire then.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (flinging)
				onFlingEnd();
			if (scrolling)
				onScrollEnd();
		} else {
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				if (!flinging)
					onFlingStart();
			} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				if (!scrolling)
					onScrollStart();
			}
		}
	}
}
