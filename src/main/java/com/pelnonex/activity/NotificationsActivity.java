/*
 * Shows the user's event notifications as a paged list, with a refresh button and live insertion
 * of events pushed while the screen is visible. Pages of PAGE_SIZE events are requested from a
 * service by offset. Replies come back through onReceiveResult, which either replaces the list
 * (refresh) or appends to it (scroll to end). The flags isRefreshing, loadingMore and
 * refreshPending coordinate the two, so a refresh asked for during a page load is replayed once
 * that page arrives. Whenever events are shown, the stored new-event count is cleared and the
 * service is told about the top event.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.NotificationAdapter;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.EventsObject;
import com.pelnonex.view.overscroll.ListViewOverscroll;

import java.util.List;

/**
 * Activity shows notification list
 */
public class NotificationsActivity extends AsyncMenuBaseActivity {
	private static final String TAG = "whp." + NotificationsActivity.class.getSimpleName();
	private static final int PAGE_SIZE = 30;

	/**
	 * Static flag other code can read; it is true only between onResume and onPause.
	 */
	public static boolean isOnScreen = false;

	/**
	 * Index of the first event of the page being requested; it moves by PAGE_SIZE for each page
	 * loaded and is reset to 0 on refresh.
	 */
	private int offset = 0;
	/**
	 * When true, the next successful reply replaces the adapter contents instead of appending to
	 * them.
	 */
	private boolean isRefreshing = false;

	private ImageView refreshImageView;
	private ListViewOverscroll lvNotifications;
	View cView;
	private TextView tvEmpty;
	private NotificationAdapter adapter;

	private View footerView;
	private boolean loadingMore = false;
	private boolean refreshPending = false;
	private boolean canLoadMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater infalter = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated before super.onCreate because initContentView dereferences cView.
		cView = infalter.inflate(R.layout.notifications_lay, null);
		enableNotificationButton = false;
		super.onCreate(savedInstanceState);
		setLabel(Storage.instance.getString(R.string.notifications_Notifications));
		addRefreshButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationsActivity.isOnScreen = true;
		// Registered in onResume and unregistered in onPause, so pushed events are applied only
		// while the activity is in the foreground. Event polling is started and stopped in the
		// same pair.
		IntentFilter intentFilter = new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(eventReceiver, intentFilter);

		PelnoNexApplication.startEventPolling();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationsActivity.isOnScreen = false;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eventReceiver);

		PelnoNexApplication.stopEventPolling();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			if (intent.getBooleanExtra("refresh", false)) {
				// refresh dereferences refreshImageView, so a refresh extra that arrives before
				// addRefreshButton has run is ignored.
				if (refreshImageView != null) {
					refresh();
				}
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected View initContentView() {
		lvNotifications = (ListViewOverscroll) cView.findViewById(R.id.lvNotificationsList);
		tvEmpty = (TextView) cView.findViewById(R.id.tvEmpty);
		setHelveticaBold(tvEmpty);

		lvNotifications.setDivider(getResources().getDrawable(R.drawable.notificiation_divider));
		lvNotifications.setDividerHeight(1);
		lvNotifications.setFadingEdgeLength(0);

		OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. It does not load when the list
				// is empty, the server total is already reached, a refresh is running or a page is
				// already on its way.
				if (totalItemCount > 0 && canLoadMore && !isRefreshing && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore) {
					loadMore();
				}
			}
		};
		AdapterScrollDetector scrollDetector = new AdapterScrollDetector(scrollListener);
		adapter = new NotificationAdapter(this, getLayoutInflater(), scrollDetector);
		// The footer is added before setAdapter and removed right after it. Older ListView
		// versions reject footers added after an adapter is set.
		showLoadingView();
		lvNotifications.setAdapter(adapter);
		hideLoadingView();
		lvNotifications.setOnScrollListener(scrollDetector);
		dontHide = true;
		askForEvents();
		return cView;
	}

	void askForEvents() {
		startService(Intents.getNotificationsIntent(this, this.getReceiver(), PAGE_SIZE, offset));
	}

	private void addRefreshButton() {
		OnClickListener refreshBtnListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		};
		refreshImageView = (ImageView) findViewById(R.id.ivTopBarLeft);
		refreshImageView.setOnClickListener(refreshBtnListener);
		refreshImageView.setVisibility(View.VISIBLE);
	}

	protected void refresh() {
		// A refresh asked for while a later page is pending runs once that page has arrived.
		if (loadingMore) {
			refreshPending = true;
			return;
		}
		isRefreshing = true;
		refreshImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh_button));
		// Restarting from offset 0 makes the reply a fresh first page, and onReceiveResult uses it
		// to replace the list.
		offset = 0;
		askForEvents();
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Only replies tagged with request type 43 are handled here. Result code 3 adds events,
		// while codes 2 and 5 undo the pending state. Every reply still reaches super.
		if (resultData.getInt("com.pelnonex.service.REQUEST_TYPE") == 43) {
			if (resultCode == 3 && !isFinishing() && adapter != null) {
				if (isRefreshing) {
					refreshImageView.clearAnimation();
					adapter.clear();
					offset = 0;
				}

				EventsObject eventsObject = resultData.getParcelable("com.pelnonex.service.EXTRA_EVENT_LIST");
				final int size = eventsObject.list.size();
				for (int j = 0; j < size; j++) {
					EventObject eo = eventsObject.list.get(j);
					if (eo.isNew) {
						eo = new EventObject(eo);
					}
					if (eo.isTypeSupported()) {
						adapter.add(eo);
					}
				}
				// Paging stops once the adapter holds at least the server's total. For example, a
				// total of 45 gives true after the first page (30 rows) and false after the second
				// (45 rows).
				canLoadMore = eventsObject.total > adapter.getCount();
				adapter.notifyDataSetChanged();
				dontHide = false;
				hideWaitStub(false);
				isRefreshing = false;
				if (tvEmpty != null) {
					tvEmpty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				}
				notifyEventsRead();
			} else if (resultCode == 2 || resultCode == 5) {
				if (loadingMore) {
					// A failed page load rolls the offset back, so the next scroll to the end asks
					// for the same page again; for example, 30 returns to 0.
					offset -= PAGE_SIZE;
				}
				isRefreshing = false;
				refreshImageView.clearAnimation();
			}
			hideLoadingView();
			// hideLoadingView has already cleared loadingMore, so the deferred refresh now runs
			// instead of being deferred again.
			if (refreshPending) {
				refreshPending = false;
				refresh();
			}
		}
		super.onReceiveResult(resultCode, resultData);
	}

	private void showLoadingView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.list_loading_more, null, false);
		lvNotifications.addFooterView(footerView);
	}

	private void hideLoadingView() {
		if (footerView != null) {
			lvNotifications.removeFooterView(footerView);
			footerView = null;
		}
		// Clearing loadingMore here ends a page load on every handled reply, whether it succeeded
		// or failed.
		loadingMore = false;
	}

	private void loadMore() {
		Log.d(TAG, "loadMore");
		loadingMore = true;
		offset += PAGE_SIZE;
		showLoadingView();
		askForEvents();
	}

	private void notifyEventsRead() {
		if (adapter != null) {
			Log.v("NotificationPanel", "NotificationActivity: notifyEventsRead");
			final int size = adapter.getCount();
			// Clears the stored new events and count. If the top row is still marked new, it also
			// sends a clear request carrying that row's id.
			Storage.instance.newEvents.clear();
			Storage.instance.setEventCount(0);
			if (size > 0) {
				EventObject eventObject = adapter.getItem(0);
				if (eventObject.isNew) {
					startService(Intents.getNotificationsClearIntent(this, this.getReceiver(), eventObject.id));
				}
			}
		}
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("EventsPolling", "onReceive in NotificationActivity");
			String action = intent.getAction();
			// Each supported event in the broadcast is inserted with addFirst, then the read state
			// is pushed just as for a loaded page.
			if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS".equals(action) && adapter != null) {
				List<EventObject> eventList = intent.getParcelableArrayListExtra("com.pelnonex.service.EXTRA_EVENT_LIST");
				if (eventList != null && !eventList.isEmpty()) {
					for (EventObject eo : eventList) {
						if (eo.isTypeSupported()) {
							adapter.addFirst(eo);
						}
					}
					adapter.notifyDataSetChanged();
					notifyEventsRead();
				}
			}
		}
	};
}
