/*
 * Shows a paged list of dialogs, loaded 30 at a time through service requests whose replies arrive
 * in onReceiveResult. refresh sets the offset back to zero and loadMore advances it. The flags
 * isRefreshing, loadingMore, refreshPending and askingForDialog keep one list request in flight
 * and hold back a refresh that arrives while a page is loading. While the activity is resumed,
 * local broadcasts delete, update or reload rows. Each row's user last-activity is requested again
 * 30 seconds after a reply with request type 71 and result code 3. After each page, a background
 * task fetches awesome status for the listed users and copies it into the rows.
 */
package com.pelnonex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.DialogAdapter;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogUser;
import com.pelnonex.service.data.DialogsObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.handlers.HttpUriBuilder;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.overscroll.ListViewOverscroll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class DialogListActivity extends MenuBaseActivity {
	/**
	 * Context-menu item id for leaving a dialog; onContextItemSelected routes on it.
	 */
	static final int DELETE_DIALOG = 1;
	/**
	 * Handler message that starts another round of last-activity requests; it is removed before
	 * each reschedule and in onPause, so at most one is queued.
	 */
	private static final int MSG_UPDATE_LAST_ACTIVITY = 1;

	private static final String TAG = "whp" + DialogListActivity.class.getSimpleName();
	/**
	 * Page size sent with every list request; loadMore advances offset by it, and a failed page
	 * moves offset back by it.
	 */
	private static final int PAGE_SIZE = 30;

	private ImageLoader imageLoader;
	private DialogAdapter adapter;
	private ListViewOverscroll lvDialogs;
	private TextView tvEmpty;

	/**
	 * Offset of the next page to request: 0 for a refresh, then 30, 60 and so on as the user
	 * scrolls.
	 */
	private int offset = 0;

	private ImageView refreshImageView;
	/**
	 * True from refresh until the next list reply; while set, scrolling loads no pages, and the
	 * reply clears the adapter before adding rows.
	 */
	private boolean isRefreshing = false;
	/**
	 * Consumed at the end of list-reply handling, after hideLoadingView has cleared loadingMore,
	 * so the queued refresh is not deferred again.
	 */
	private boolean refreshPending = false;
	/**
	 * While true, a last-activity reply does not schedule the next polling round.
	 */
	private boolean isPaused = false;

	private View footerView;
	private boolean loadingMore = false;
	/**
	 * Recomputed from each page's total; false stops onScroll from requesting further pages.
	 */
	private boolean canLoadMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getWrappedInstance(this);
		enableCameraButton = false;
		enableNotificationButton = false;

		// The layout is inflated before super.onCreate and kept in cView, which initContentView
		// searches for its views and returns.
		cView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialogs_lay, null);
		super.onCreate(savedInstanceState);
		showWaitStub();

		setContentView(initContentView());
		hideWaitStub(true);

		setLabel(Storage.instance.getString(R.string.menu_dialogs));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// The empty text and sort order are updated first, and last-activity requests go out for
		// the rows already held, before the list is reloaded from offset zero.
		checkForEmptyList();
		askForUserActivity();
		if (adapter != null) {
			adapter.notifyStatusInvalidated(lvDialogs);
		}
		refresh();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are not applied; the refresh above reloads the list instead.
		IntentFilter localFilter = new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_MESSAGES");
		localFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE");
		localFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");

		LocalBroadcastManager.getInstance(this).registerReceiver(refreshListBroadcast, localFilter);

		PelnoNexApplication.startDialogPolling();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PelnoNexApplication.stopDialogPolling();
		isPaused = true;
		// Drops a queued last-activity round; together with isPaused this stops the 30-second
		// cycle until onResume.
		mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshListBroadcast);
	}

	BroadcastReceiver refreshListBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A dialog id of -1 stands for a missing extra, and both handlers ignore it.
			if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE".equals(intent.getAction())) {
				long dlgId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1);
				handleDeleteDialog(dlgId);
			} else if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE".equals(intent.getAction())) {
				long dlgId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1);
				DialogMessages dialogMessages = intent.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOGS_LIST");
				handleAddMessages(dlgId, dialogMessages);
			} else {
				// The remaining registered action, the reload broadcast, reloads the list from the
				// first page.
				refresh();
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Old rows are cleared at once, so they are not shown while initContentView builds a new
		// adapter and requests the first page.
		setIntent(intent);
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		showWaitStub();
		reloadUI();
	}

	private void reloadUI() {
		showWaitStub();
		initContentView();
		hideWaitStub(true);
	}

	protected View initContentView() {
		tvEmpty = (TextView) cView.findViewById(R.id.tvEmpty);
		setHelveticaBold(tvEmpty);

		lvDialogs = (ListViewOverscroll) cView.findViewById(R.id.lvList);
		lvDialogs.setFadingEdgeLength(0);
		lvDialogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent dialogIntent = new Intent(DialogListActivity.this, DialogActivity.class);
				dialogIntent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", adapter.getItem(position).id);
				dialogIntent.putExtra("com.pelnonex.service.EXTRA_DIALOG", (Parcelable) adapter.getItem(position));
				startActivity(dialogIntent);
			}
		});
		lvDialogs.setOnCreateContextMenuListener(this);
		AbsListView.OnScrollListener usl = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pages load only while no refresh is running and the last reply reported more
				// rows. Example: with 30 rows, first visible 25 and 5 visible, lastInScreen is 30,
				// which reaches totalItemCount and calls loadMore; loadingMore then blocks repeats
				// until the reply.
				if (totalItemCount > 0 && canLoadMore && !isRefreshing) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen >= totalItemCount && !loadingMore) {
						loadMore();
					}
				}
			}
		};
		AdapterScrollDetector asd = new AdapterScrollDetector(usl);
		adapter = new DialogAdapter(this, getLayoutInflater(), asd);
		// The footer is added before setAdapter and removed right after, so the list wraps the
		// adapter in a header/footer adapter and accepts the footers loadMore adds later; older
		// Android versions reject addFooterView after setAdapter otherwise. hideLoadingView also
		// resets loadingMore.
		showLoadingView();
		lvDialogs.setAdapter(adapter);
		hideLoadingView();
		lvDialogs.setOnScrollListener(asd);

		// The first list reply clears this flag; UserAwesomenessTask hides the wait stub only when
		// it finds the flag already cleared, and otherwise clears it itself.
		dontHide = true;
		askForDialogs();

		return cView;
	}

	/**
	 * Guards askForDialogs so no second list request is sent before the previous reply;
	 * onReceiveResult clears it for every list reply, whatever its result code.
	 */
	boolean askingForDialog = false;

	void askForDialogs() {
		if (!askingForDialog) {
			askingForDialog = true;
			startService(Intents.getDialogsIntent(this, getReceiver(), PAGE_SIZE, offset));
		}
	}

	private void addRefreshButton() {
		View.OnClickListener refreshClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		};
		refreshImageView = (ImageView) findViewById(R.id.ivTopBarLeft);
		refreshImageView.setOnClickListener(refreshClickListener);
		refreshImageView.setVisibility(View.VISIBLE);
	}

	protected void refresh() {
		// A refresh asked for while a later page is pending runs once that page has arrived.
		if (loadingMore) {
			refreshPending = true;
			return;
		}
		if (!isRefreshing) {
			isRefreshing = true;
			if (refreshImageView != null) {
				Animation rotation = AnimationUtils.loadAnimation(this, R.anim.refresh_button);
				refreshImageView.startAnimation(rotation);
			}
			// Paging is reset only when a new refresh starts; rows are cleared when the reply
			// comes, so the old list stays visible meanwhile.
			offset = 0;
			askForDialogs();
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Replies are dispatched on their request type, and every reply is passed to the base
		// class at the end.
		int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		if (requestType == 61) {
			if (resultCode == 3) {
				// A reply to a refresh replaces the list: old rows are dropped only now, once the
				// new page is in hand.
				if (isRefreshing) {
					if (refreshImageView != null) {
						refreshImageView.clearAnimation();
					}
					if (adapter != null) {
						adapter.clear();
					}
					offset = 0;
				}
				DialogsObject messages = resultData.getParcelable("com.pelnonex.service.EXTRA_DIALOGS_LIST");
				int size = messages.dialogs.size();
				// Ids of the rows' users go both into the Storage name cache and into the
				// awesome-status lookup.
				ArrayList<Long> users = new ArrayList<Long>();
				for (int i = 0; i < size; i++) {
					adapter.add(messages.dialogs.get(i));
					DialogUser du = messages.dialogs.get(i).getUser();
					if (du != null) {
						Storage.instance.setUserName(du.id, du.name);
						users.add(du.id);
					}
				}
				// The task runs only for a non-empty page; its id array can still be empty if no
				// row has a user, and doInBackground then returns null.
				if (size > 0) {
					UserAwesomenessTask awesomenessTask = new UserAwesomenessTask();
					awesomenessTask.execute(users.toArray(new Long[users.size()]));
				}
				// Example: with a total of 75, this is true after 30 and 60 rows and false once
				// the third page brings the count to 75.
				canLoadMore = messages.total > adapter.getCount();
				adapter.notifyDataSetChanged();

				// Last-activity requests go out for every row, including rows from earlier pages.
				askForUserActivity();

			} else if (resultCode == 2 || resultCode == 5) {
				// On result codes 2 and 5, a failed next page moves offset back, so scrolling
				// retries the same page; the rows are left unchanged.
				if (loadingMore) {
					offset -= PAGE_SIZE;
				}
				if (refreshImageView != null) {
					refreshImageView.clearAnimation();
				}
			}
			if (dontHide) {
				dontHide = false;
			}
			// The remaining steps run for every list reply: flags are reset, rows re-sorted, the
			// footer removed and a queued refresh started.
			hideWaitStub(false);
			isRefreshing = false;
			askingForDialog = false;
			checkForEmptyList();
			hideLoadingView();
			if (refreshPending) {
				refreshPending = false;
				refresh();
			}
		}
		if (requestType == 64) {
			if (resultCode == 3) {
				long dlgId = resultData.getLong("com.pelnonex.service.EXTRA_DIALOG_ID");
				handleDeleteDialog(dlgId);
			}
			// The deleting dialog shown by leaveDialog is dismissed whatever the result code; only
			// code 3 removes the row, using the id from the reply.
			deleteGlyphDialog.dismiss();
			checkForEmptyList();

		} else if (requestType == 71) {
			if (resultCode == 3) {
				// Code 3 redraws the rows' status and schedules the next round 30 seconds later.
				// One reply arrives per row, and removing first keeps a single message pending.
				adapter.notifyStatusInvalidated(lvDialogs);
				mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);
				if (!isPaused) {
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LAST_ACTIVITY, 30000);
				}
			}
		}
		super.onReceiveResult(resultCode, resultData);
	}

	private void handleDeleteDialog(long dlgId) {
		if (dlgId != -1) {
			// Only the first row with the id is removed; an unknown id removes nothing, but the
			// list is still re-sorted through checkForEmptyList.
			for (int i = 0; i < adapter.getCount(); i++) {
				DialogObject object = adapter.getItem(i);
				if (object.id == dlgId) {
					adapter.remove(object);
					adapter.notifyDataSetChanged();
					break;
				}
			}
			checkForEmptyList();
		}
	}

	private void handleAddMessages(long dlgId, DialogMessages dialogMessages) {
		if (dlgId != -1) {
			boolean isExistingDialog = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				DialogObject object = adapter.getItem(i);
				if (object.id == dlgId) {
					isExistingDialog = true;
					if (dialogMessages.messages.size() > 0) {
						// The first message's timestamp becomes the row's timestamp, and each
						// sender's last activity is reset to 0 in Storage before that row alone is
						// redrawn.
						object.timestamp = dialogMessages.messages.get(0).timestamp;
					}

					for (DialogMessage message : dialogMessages.messages) {
						Storage.instance.setUserLastActivity(message.userid, 0);
					}
					adapter.notifyStatusInvalidated(lvDialogs, i);
					break;
				}
			}
			// A message for a dialog not in the list reloads the whole list from the first page.
			if (!isExistingDialog) {
				// TODO add dialog without request to API
				refresh();
			}
		}
	}

	private void checkForEmptyList() {
		if (adapter != null) {
			if (tvEmpty != null) {
				// Shows the empty text when the adapter holds no rows and re-sorts on every call;
				// both steps are skipped until initContentView has created the adapter.
				tvEmpty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			}
			adapter.sort();
		}
	}

	private View cView;
	private void showLoadingView() {
		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh footer is inflated on each call; hideLoadingView removes it and drops the
		// reference.
		footerView = lInflater.inflate(R.layout.list_loading_more, null, false);
		lvDialogs.addFooterView(footerView);
	}

	private void hideLoadingView() {
		Log.d(TAG, "hideLoadingView");
		if (footerView != null) {
			lvDialogs.removeFooterView(footerView);
			footerView = null;
		}
		// Clearing loadingMore here re-enables paging in onScroll and lets a queued refresh run.
		loadingMore = false;
	}

	private void loadMore() {
		Log.d(TAG, "loadMore");
		loadingMore = true;
		// Example: after the first page offset is 0, so this requests rows from 30; a failed reply
		// moves it back to 0.
		offset += PAGE_SIZE;
		showLoadingView();
		askForDialogs();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// Menus opened without adapter item info get no items.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			return;
		}
		if (adapter != null) {
			DialogObject selectedDialog = adapter.getItem(menuInfo.position);
			if (selectedDialog.getUser() != null) {
				menu.setHeaderTitle(selectedDialog.getUser().name);
			}
			menu.add(0, DELETE_DIALOG, 0, R.string.del_message);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (adapter == null) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DialogObject dialogObject = adapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
			case DELETE_DIALOG:
				leaveDialog(dialogObject.id);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	private TransparentDialog deleteGlyphDialog;
	private void leaveDialog(long dialogId) {
		if (dialogId != -1) {
			// The progress dialog is kept in a field because the reply with request type 64
			// dismisses it in onReceiveResult; an id of -1 sends nothing.
			deleteGlyphDialog = Dialogs.getImageDeletingGlyphDialog(this);
			startService(Intents.getDialogLeaveIntent(this, getReceiver(), dialogId));
			deleteGlyphDialog.show();
		}
	}

	/**
	 * Fetches awesome status for a batch of user ids on a background thread, then writes it on the
	 * UI thread into the dialog users held by the adapter.
	 */
	class UserAwesomenessTask extends AsyncTask<Long, Void, List<UserObject>> {
		@Override
		protected List<UserObject> doInBackground(Long... ids) {
			HttpUriBuilder builder = new HttpUriBuilder("user/", true);
			List<UserObject> userInfos = null;
			if (ids.length == 0) return userInfos;
			// Ids are joined with commas, so 5, 9 and 12 become the parameter value 5,9,12.
			StringBuilder idsParams = new StringBuilder(String.valueOf(ids[0]));
			for (int i = 1; i < ids.length; i++) {
				idsParams.append(',').append(ids[i]);
			}
			builder.add("user", idsParams.toString());
			builder.add("fields", "id,is_awesome,awesome_account");
			try {
				JsonNode userData = JacksonParcer.getJsonNode(builder.getURL());
				// The reply holds either one object under user or an array under users.list.
				// Anything else becomes a WHPParceException carrying the node's text, which is
				// logged like the parse and I/O errors and leaves the result null.
				if (userData.has("user")) {
					final UserObject userInfo = JacksonParcer.getMapper().readValue(userData.get("user"), new TypeReference<UserObject>() {
					});
					userInfos = new ArrayList<UserObject>();
					userInfos.add(userInfo);
				} else if (userData.has("users")) {
					userInfos = JacksonParcer.getMapper().readValue(userData.get("users").get("list"), new TypeReference<ArrayList<UserObject>>() {
					});
				} else {
					throw new JacksonParcer.WHPParceException(userData.getTextValue());
				}
			} catch (JacksonParcer.WHPParceException e) {
				WHPLog.w(TAG, "", e);
			} catch (JsonParseException e) {
				WHPLog.w(TAG, "", e);
			} catch (JsonMappingException e) {
				WHPLog.w(TAG, "", e);
			} catch (IOException e) {
				WHPLog.w(TAG, "", e);
			}
			if (userInfos == null) {
				Log.e(getClass().getName(), "Objects ws null - error");
			}

			return userInfos;
		}

		@Override
		protected void onPostExecute(final List<UserObject> result) {
			if (result != null) {
				// place buddies profile infos into map with their ids as keys
				final Map<Long, UserObject> infoMap = new HashMap<Long, UserObject>();
				for (UserObject userInfo : result) {
					infoMap.put(userInfo.id, userInfo);
				}
				// This loop runs on the UI thread, so the adapter is not changed meanwhile.
				final int dialogCount = adapter.getCount();
				for (int i = 0; i < dialogCount; i++) {
					final Iterator<DialogUser> userIt = adapter.getItem(i).users.iterator();
					while (userIt.hasNext()) {
						final DialogUser duser = userIt.next();
						// The current user's own entries are skipped, so only other participants
						// receive the fetched status.
						if (duser.id != Storage.instance.getUserInfo().user.id) {
							final UserObject info = infoMap.get(duser.id);
							if (info != null) {
								duser.isAwesome = info.isAwesome;
								duser.awsomness = info.awesomness;
								Log.d(getClass().getName(), "dialog " + info.toString());
							}
						}
					}
				}
				if (dontHide) {
					dontHide = false;
				} else {
					hideWaitStub(false);
				}
				adapter.notifyDataSetChanged();
			} else {
				Log.e(getClass().getName(), "Some error happened");
			}
		}
	}

	/**
	 * Sends one last-activity request per row, for the user returned by getUser; an exception,
	 * such as the NullPointerException from a row without a user, is logged and ends the remaining
	 * requests.
	 */
	void askForUserActivity() {
		try {
			if (adapter != null) {
				final int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					startService(Intents.getUserLastActivity(DialogListActivity.this, getReceiver(), adapter.getItem(i).getUser().id));
				}
			}
		} catch (Exception e) {
			WHPLog.w(TAG, "", e);
		}
	}

	/**
	 * Created during construction on the main thread, so its messages run there, alongside the
	 * adapter updates.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_LAST_ACTIVITY:
					// Clears any duplicate before the new round; the type 71 reply handler
					// schedules the following one.
					mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);
					askForUserActivity();
					break;
			}
		}
	};
}
