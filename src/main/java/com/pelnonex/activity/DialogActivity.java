/*
 * Shows one conversation as a scrolling message list with a composer, loading pages of messages,
 * sending text and pack smiles, and tracking the delivery state of each sent message. Requests go
 * out through startService with getReceiver(), and their replies come back to onReceiveResult,
 * which branches on the request type. Local broadcasts feed new messages, upload errors and dialog
 * deletion into the same handlers. The paths share dlgObject and dialogId, the prevId paging
 * cursor, and the isRefreshing, loadingMore, getMessagesInProgress and refreshPending flags. A
 * smile panel is added as a separate window at the bottom of the screen, and the activity window
 * is shrunk to fit above it.
 */
package com.pelnonex.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.DialogMessageAdapter;
import com.pelnonex.adapters.SmilePackAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogUser;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.utils.BitmapUtils;
import com.pelnonex.utils.FileUtils;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.SupportGridView;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.ViewCompat;
import com.pelnonex.view.content.CacheableComposeContent;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;

public class DialogActivity extends MenuBaseActivity {
	/**
	 * Number of messages asked for in each page request made by askForMessages; prevId tells the
	 * service where the page starts.
	 */
	private static final int PAGE_SIZE = 30;
	private static final String TAG = "whp" + DialogActivity.class.getSimpleName();

	/**
	 * Composer length limit. afterTextChanged shows the too-long glyph when the text is exactly
	 * this long, while sendMessage only sends texts strictly shorter, so at most 999 characters go
	 * out.
	 */
	static final int COMMENT_MAX_LENGHT = 1000;
	/**
	 * Item ids for the message context menu, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	static final int COPY_MESSAGE = 2;
	static final int DELETE_MESSAGE = 1;
	
	/**
	 * Request code of the photo preview step; its result carries the photo URL that uploadPhoto
	 * sends.
	 */
	public static final int DIALOG_GET_PHOTO_REQUEST_CODE = 1337;
	
	/**
	 * Static, so it is shared by every instance: the id of the dialog shown by the resumed
	 * activity, or -1. The receiver only accepts batches of added messages for this id, and
	 * onPause clears pending events for it.
	 */
	public static long currentOpenedDialogId = -1;
	
	/**
	 * Taken from the intent's data path or id extra, -1 when neither is given; this is the only
	 * identity until dlgObject is known.
	 */
	private long dialogId;
	/**
	 * Full dialog with its users. It is null when only an id was passed, until the dialog-info
	 * reply (request 70) fills it. Sending, paging, deleting and the menu actions all need it
	 * non-null.
	 */
	DialogObject dlgObject;
	private ImageLoader imageLoader;

	/**
	 * The control flags and cView are set before super.onCreate runs; after it, the label and
	 * refresh button are set, the broadcast receiver is registered and the content view is built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getWrappedInstance(this);

		enableCameraButton = false;
		enableNotificationButton = false;
		enableTopBar = false;
		// getParams may call finish() when neither an id nor a dialog object is present; onCreate
		// still goes on to build the view.
		getParams(getIntent());

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated once; every view lookup goes through cView, and initContentView returns it for
		// setContentView.
		cView = inflater.inflate(R.layout.dialog_lay, null);
		mSmileyParser = SmileyParser.getInstance();

		super.onCreate(savedInstanceState);
		setLabel(Storage.instance.getString(R.string.menu_dialogs));
		addRefreshButton();

		// All four actions go to refreshListBroadcast, which onDestroy unregisters.
		IntentFilter intentFilter = new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_ADDED_NEW_MESSAGE");
		intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE");
		intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");
		intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_UPLOAD_ERROR");
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshListBroadcast, intentFilter);
		
		setContentView(initContentView());
	}
	
	/**
	 * Reuses this activity for another dialog. The list and paging cursor are reset, the composer
	 * is hidden and the wait stub shown, then the params are read again and the adapter is pointed
	 * at the new dlgObject. getMessagesInProgress is cleared so that askForMessages, called from
	 * refreshUI, is not blocked by a request still pending for the previous dialog.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		adapter.clear();
		adapter.notifyDataSetChanged();
		prevId = -1;
		onKeyboardInvisible();
		showWaitStub();
		getParams(intent);
		adapter.dialogObject = dlgObject;
		getMessagesInProgress = false;
		refreshUI();
	}
	
	/**
	 * An intent data URI takes priority over the id extra: a URI whose last segment is "42" gives
	 * dialogId 42. The DialogObject extra is read in either case. Long.valueOf throws
	 * NumberFormatException when the last segment is not a number.
	 */
	private void getParams(Intent intent) {
		if (intent.getData() != null) {
			Uri url = intent.getData();
			dialogId = Long.valueOf(url.getLastPathSegment());
		} else {
			dialogId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1);
		}
		dlgObject = intent.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOG");
		// The activity can only work with an id or an object; with neither it logs and finishes.
		if (dialogId == -1 && dlgObject == null) {
			Log.e(TAG, "NULL ID supplied");
			finish();
		}
	}
	
	/**
	 * Loads the user's own 106-size photo into the composer avatar, or the stub drawable when the
	 * user, photo or URL is missing, then asks for messages.
	 */
	private void refreshUI() {
		if (ivComposeAvatar == null) {
			ivComposeAvatar = (CacheableImageView) cView.findViewById(R.id.ivCommentAva);
		}
		if (Storage.instance.getUserInfo().user != null && Storage.instance.getUserInfo().user.photo != null && !TextUtils.isEmpty(Storage.instance.getUserInfo().user.photo.getPhotoUrl106())) {
			imageLoader.loadImage(Storage.instance.getUserInfo().user.photo.getPhotoUrl106(), ivComposeAvatar);
		} else {
			imageLoader.loadImage(getResources(), R.drawable.subscr_photo_stub_n, ivComposeAvatar);
		}
		// Set before the request; onReceiveResult clears it again when a page reply arrives.
		dontHide = true;
		askForMessages();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		askForUserActivity();
		if (adapter != null) {
			adapter.notifyUserOnlineStatusInvalidated(lvMessages);
		}
		if (dlgObject != null) {
			currentOpenedDialogId = dlgObject.id;
		}
		refresh();
		PelnoNexApplication.startDialogPolling();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PelnoNexApplication.stopDialogPolling();
		clearDialogEvents(currentOpenedDialogId);
		if (dlgObject != null && currentOpenedDialogId == dlgObject.id) {
			currentOpenedDialogId = -1;
		} else if (currentOpenedDialogId == dialogId) {
			currentOpenedDialogId = -1;
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		} catch (Exception ignore) {}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshListBroadcast);
		super.onDestroy();
		mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);
	}	
	
	/**
	 * Removes through the iterator so entries can be dropped from Storage.instance.newEvents while
	 * walking it without a ConcurrentModificationException.
	 */
	private void clearDialogEvents(long dialogId) {
		Iterator<EventObject> iterator = Storage.instance.newEvents.iterator();
		while (iterator.hasNext()) {
			EventObject eo = iterator.next();
			// event type 6: new dialog message
			if (eo.type == 6 && eo.id == dialogId) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Opens the full-screen image viewer with no transition animation; any exception from starting
	 * it is logged and ignored.
	 */
	private void openFile(String fileName) {
		try {
			Intent intent = new Intent(this, FullImageViewActivity.class);
			intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", fileName);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} catch (Exception ex) {
			WHPLog.w(TAG, "", ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected View initContentView() {
		dlgHeaderLabel = (TextView) cView.findViewById(R.id.dlgHeaderLabel);
		// Tapping the header opens the profile of dlgObject.getUser(), and does nothing while the
		// dialog or its user is unknown.
		dlgHeaderLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dlgObject != null) {
					DialogUser du = dlgObject.getUser();
					if (du != null) {
						startActivity(Intents.showProfileIntent(DialogActivity.this, du.id));
					}
				}
			}
		});
		tvEmpty = (TextView) cView.findViewById(R.id.tvEmpty);
		setHelveticaBold(tvEmpty);

		lvMessages = (ListView) cView.findViewById(R.id.lvList);
		// A zero cache colour hint, no fading edge and no dividers let the message rows draw over
		// the background as laid out.
		lvMessages.setCacheColorHint(0);
		lvMessages.setFadingEdgeLength(0);
		lvMessages.setDividerHeight(0);
		lvMessages.setOnCreateContextMenuListener(this);
		// Only messages whose type is not "text" and that have a url open in the viewer; text rows
		// ignore taps.
		lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				DialogMessage object = (DialogMessage) adapterView.getItemAtPosition(i);
				if (object != null && object.url != null && !object.type.equals("text")) {
					openFile(object.url);
				}				
			}
		});

		// Reaching the top of the list (first visible item 0) loads the older page. This happens
		// only when the list is not empty, the last reply said more exist (canLoadMore), no
		// refresh runs and no load-more is active.
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && canLoadMore && !isRefreshing)  {
					if (firstVisibleItem == 0 && !loadingMore) {
						loadMore();
					}
				}
			}
		};

		CacheableImageView ibBack = (CacheableImageView) cView.findViewById(R.id.dlgHeaderBack);
		imageLoader.loadImage(getResources(), R.drawable.ic_back, ibBack);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CacheableImageView ivDialogMenu = (CacheableImageView) cView.findViewById(R.id.ivDialogMenu);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_more, ivDialogMenu);
		ivDialogMenu.setOnClickListener(menuClickListener);

		DialogMessageAdapter.ButtonClickListener userClickListener = new DialogMessageAdapter.ButtonClickListener() {
			@Override
			public void onUserClick(long userId) {
				startActivity(Intents.showProfileIntent(DialogActivity.this, userId));
			}
		};

		// The same detector is passed to the adapter and set as the list's scroll listener, so
		// scroll events reach scrollListener through it.
		AdapterScrollDetector scrollDetector = new AdapterScrollDetector(scrollListener);
		adapter = new DialogMessageAdapter(this, userClickListener, scrollDetector, dlgObject);
		adapter.setListView(lvMessages);

		// The loading header is added before setAdapter and removed right after. On older
		// platforms a header must exist before setAdapter for the list to wrap the adapter with
		// header support, which loadMore needs when it adds the header again.
		showLoadingView();
		lvMessages.setAdapter(adapter);
		hideLoadingView();
		lvMessages.setOnScrollListener(scrollDetector);

		ivSendComment = (CacheableImageView) cView.findViewById(R.id.ivSendComment);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_send, ivSendComment);
		// Sends whatever the composer holds; sendMessage decides whether it is valid and always
		// clears the field.
		ivSendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(etComment.getEditableText().toString());
			}
		});

		ivShare = (CacheableImageView) cView.findViewById(R.id.ivShare);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_picture, ivShare);
		ivShare.setOnClickListener(shareClickListener);

		etComment = (EditText) cView.findViewById(R.id.etComment);
		etComment.setTypeface(Storage.instance.getTypefaceHelvetica());
		// Sends on the IME send action and on a hardware Enter (IME_NULL with an Enter key event);
		// returning true consumes the action so no newline is inserted.
		etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage(v.getEditableText().toString());
					return true;
				} else if (actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					sendMessage(v.getEditableText().toString());
					return true;
				}
				return false;
			}
		});
		etComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A 1000-character text gives charsLeft 0 and shows the glyph; a paste that jumps
				// past the limit gives a negative value and shows nothing.
				int charsLeft = COMMENT_MAX_LENGHT - s.length();
				if (charsLeft == 0) {
					showTooLongGlyph();
				}
			}
		});
		// Tapping the field closes the smile panel and asks for the soft keyboard.
		etComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmilePanel(false, true);
			}
		});
		// Same avatar logic as refreshUI; the null check lets refreshUI reuse the view found here.
		if (ivComposeAvatar == null) {
			ivComposeAvatar = (CacheableImageView) cView.findViewById(R.id.ivCommentAva);
			if (Storage.instance.getUserInfo().user != null && Storage.instance.getUserInfo().user.photo != null && !TextUtils.isEmpty(Storage.instance.getUserInfo().user.photo.getPhotoUrl106())) {
				imageLoader.loadImage(Storage.instance.getUserInfo().user.photo.getPhotoUrl106(), ivComposeAvatar);
			} else {
				imageLoader.loadImage(getResources(), R.drawable.subscr_photo_stub_n, ivComposeAvatar);
			}
		}

		// ivSmile and ivSmile2 both toggle the panel; ivSmile2 is only made visible while a pack
		// tab is active (setSmilesPackAdapter).
		ivSmile = (CacheableImageView) cView.findViewById(R.id.ivSmile);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_smile, ivSmile);
		ivSmile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSmilePanel();
			}
		});

		CacheableImageView ivSmile2 = (CacheableImageView) cView.findViewById(R.id.ivSmile2);
		imageLoader.loadImage(getResources(), R.drawable.dialog_text_mode, ivSmile2);
		ivSmile2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSmilePanel();
			}
		});

		CacheableImageView ivShade = (CacheableImageView) cView.findViewById(R.id.ivShade);
		imageLoader.loadImage(getResources(), R.drawable.photo_view_comment_box_shade, ivShade);

		// Set before the first request; the first page reply clears it.
		dontHide = true;

		showWaitStub();
		askForMessages();
		return cView;
	}

	/**
	 * With dlgObject known, asks for a page of PAGE_SIZE messages starting from prevId, where -1
	 * gives the newest page. getMessagesInProgress allows only one page request at a time and is
	 * cleared when the request-62 reply arrives. Without dlgObject it asks for the dialog info
	 * instead, and that reply calls this method again.
	 */
	void askForMessages() {
		if (dlgObject != null) {
			if (!getMessagesInProgress) {
				startService(Intents.getDialogMessagesIntent(this, getReceiver(), dlgObject.id, PAGE_SIZE, prevId));
				getMessagesInProgress = true;
			}
		} else {
			startService(Intents.getDialogIntent(this, getReceiver(), dialogId));
		}
	}
	
	/**
	 * Needs the dialog's user. The request-71 reply schedules the next call 30 seconds later
	 * through mHandler.
	 */
	void askForUserActivity() {
		if (dlgObject != null && dlgObject.getUser() != null) {
			startService(Intents.getUserLastActivity(this, getReceiver(), dlgObject.getUser().id));
		}
	}

	/**
	 * Uses the activity's findViewById, not cView, so the layout set up by the base activity must
	 * contain R.id.ivTopBarLeft.
	 */
	private void addRefreshButton() {
		View.OnClickListener refreshClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		};

		refreshImageView = (ImageView) findViewById(R.id.ivTopBarLeft);
		refreshImageView.setOnClickListener(refreshClickListener);
		refreshImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets prevId to -1 so the newest page is requested; when that reply arrives with
	 * isRefreshing set, the list is cleared before the page is added. isRefreshing lets only one
	 * refresh run at a time. If a page request is already pending outside load-more,
	 * askForMessages does nothing and that pending reply is then handled as the refresh.
	 */
	protected void refresh() {
		// A refresh asked for while an older page is pending runs once that page has arrived.
		if (loadingMore && getMessagesInProgress) {
			// Deferred; onReceiveResult runs refresh again after the page reply clears
			// getMessagesInProgress.
			refreshPending = true;
			return;
		}
		if (!isRefreshing) {
			isRefreshing = true; 
			refreshImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh_button));
			prevId = -1;
			askForMessages();
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (isFinishing() || resultData == null) {
			return;
		}
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		// dialog messages page
		if (request == 62) {
			// On result code 3 the page is merged; during a refresh the list is emptied and prevId
			// reset first, so the page replaces the old contents.
			if (resultCode == 3) {
				if (isRefreshing) {
					refreshImageView.clearAnimation();
					adapter.clear();
					prevId = -1;
				}
				DialogMessages messagesResult = resultData.getParcelable("com.pelnonex.service.EXTRA_LIST");
				if (dlgObject != null) {
					currentOpenedDialogId = dlgObject.id;
					DialogUser du = dlgObject.getUser();
					if (du != null) {
						Storage.instance.setUserName(du.id, du.name);
						dlgHeaderLabel.setText(du.name);
					} 
				}
				int size = messagesResult.messages.size();
				long messageId = -1;
				// The first visible position and its pixel offset are saved before adding, so that
				// a load-more can put the user's view back after older rows are added.
				int index = lvMessages.getFirstVisiblePosition(); 
				View v = lvMessages.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				int messages = 0;
				// Walks the page from its last element to its first and appends every message
				// whose type is not "deleted". prevId ends as the id of the lowest-index message
				// added, which the next page request starts from.
				for (int i = size - 1; i >= 0; i--) {
					DialogMessage message = messagesResult.messages.get(i);
					if (!message.type.equals("deleted")) {
						// Remembers the id of the newest new message from the other user, so a
						// single acknowledgement covers the page.
						if (message.isNew && message.userid != Storage.instance.getMyId()) {
							messageId = Math.max(messageId, message.id);
						}
						prevId = message.id;
						addMessage(message, false);
						messages++;
					}
				}
				final int savedIndex = index;
				final int newMessages = messages;
				final int savedTop = top;
				Log.v(TAG, "new messages added: isStackFromBottom: " + lvMessages.isStackFromBottom() + ", loadingMore: " + loadingMore);
				// messageId starts at -1, so an acknowledgement is sent only when the page held a
				// new message from the other user.
				if (messageId > 0) {
					startService(Intents.getAckMessageIntent(this, getReceiver(), dlgObject.id, messageId));
				}
				// The reply's more flag decides whether scrolling to the top may call loadMore
				// again.
				canLoadMore = messagesResult.more;
				adapter.notifyDataSetChanged();
				// For a load-more, the saved position moves by the count added and is applied on
				// the next pre-draw; for example, saved index 0 at top -5 with 30 messages added
				// gives setSelectionFromTop(30, -5). Returning false cancels that frame so the
				// jump is not drawn. Any other page scrolls to the newest message.
				if (loadingMore) {
					Log.v(TAG, "return current position: " + savedIndex + "+" + newMessages + ", " + savedTop);
					lvMessages.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							lvMessages.getViewTreeObserver().removeOnPreDrawListener(this);
							lvMessages.setSelectionFromTop(savedIndex+newMessages, savedTop);
							return false;
						}
					});
				} else {
					scrollListViewToBottom();
					Log.v(TAG, "scrollListViewToBottom from onReceiveResult");
				}
			} else if (resultCode == 2 || resultCode == 5) {
				refreshImageView.clearAnimation();
			}

			// Runs for every page reply whatever its result code: it hides the wait stub and top
			// bar, clears isRefreshing and getMessagesInProgress, removes the loading header and
			// then runs a refresh deferred during load-more.
			dontHide = false;
			hideWaitStub(false);
			View topbView = findViewById(R.id.topBar);
			if (topbView != null) {
				topbView.setVisibility(View.GONE);
			}

			isRefreshing = false;
			checkForEmptyList();
			hideLoadingView();
			getMessagesInProgress = false;
			if (refreshPending) {
				refreshPending = false;
				refresh();
			}
		}
		// dialog info
		if (request == 70) {
			// Stores the fetched dialog, syncs dialogId and the adapter, and now that dlgObject is
			// set askForMessages takes the page path.
			if (resultCode == 3) {
				dlgObject = resultData.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
				if (dlgObject != null) {
					dialogId = dlgObject.id;
					if (adapter != null) {
						adapter.dialogObject = dlgObject;
					}
					askForMessages();
					askForUserActivity();
					DialogUser du = dlgObject.getUser();
					if (du != null) {
						Storage.instance.setUserName(du.id, du.name);
						dlgHeaderLabel.setText(du.name);
					} 
				} 
			}
		} 
		// add message
		if (request == 65) {
			// Success marks the pending local message as delivered through handleAddMessage.
			// Failure marks it not delivered, found by its local uid, and an API_Banned code shows
			// the blocked toast and returns before super.
			if (resultCode == 3) {
				DialogMessage message = resultData.getParcelable("com.pelnonex.service.EXTRA_MESSAGE");
				handleAddMessage(message);
			} else {
				// error
				String localUid = resultData.getString("com.pelnonex.service.EXTRA_CODE");
				handleErrorMessage(localUid);
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				if ("API_Banned".equalsIgnoreCase(errorCode)) {
					handleBlockedByUser();
					checkForEmptyList();
					return;
				}
			}
			checkForEmptyList();
		} 
		// delete message
		if (request == 67) {
			// The deleting dialog opened by deleteMessage is dismissed whatever the result; the
			// row is removed only on success.
			if (resultCode == 3) {
				long messageId = resultData.getLong("com.pelnonex.service.EXTRA_MESSAGE_ID");
				handleDeleteMessage(messageId);
			}
			deleteGlyphDialog.dismiss();
			checkForEmptyList();
		} 
		// acknowledge message
		if (request == 69) {
			// Broadcasts a reload and sets the new-message count of the matching cached dialog to
			// zero; nothing is cached when the dialogs object or its list is null.
			if (resultCode == 3) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_MESSAGES"));
				long dlgId = resultData.getLong("com.pelnonex.service.EXTRA_DIALOG_ID");
				if (Storage.instance.getDialogsObject() == null || Storage.instance.getDialogsObject().dialogs == null) {
					return;
				}
				for (int i = 0; i < Storage.instance.getDialogsObject().dialogs.size(); i++) {
					DialogObject item = Storage.instance.getDialogsObject().dialogs.get(i);
					if (item.id == dlgId) {
						item.setNewCount(0);
					}
				}
			}
		} 
		// clear history
		if (request == 68) {
			// Clearing history empties the local list and shows the empty label.
			if (resultCode == 3) {
				adapter.clear();
				checkForEmptyList();
				deleteGlyphDialog.dismiss();
			}
		} 
		// leave dialog
		if (request == 64) {
			// The DIALOG_DELETE broadcast also reaches this activity's own receiver, which calls
			// finish when the id matches, and the method finishes here as well.
			if (resultCode == 3) {
				deleteGlyphDialog.dismiss();
				Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE");
				intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", resultData.getLong("com.pelnonex.service.EXTRA_DIALOG_ID"));
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				finish();
			}
		} else if (request == 71) {
			// user last activity
			if (resultCode == 3) {
				adapter.notifyUserOnlineStatusInvalidated(lvMessages);
				mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LAST_ACTIVITY, 30000);
			}
		}
		super.onReceiveResult(resultCode, resultData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 130: camera capture, 131: gallery pick
		if (requestCode == 130) {
			if (resultCode == RESULT_OK) {
				// captureIntentImageUri is a base-activity field holding where the capture was
				// written.
				startActivityForResult(Intents.showPhotoPreviewIntent(this, captureIntentImageUri, -3, Flurry.PhotoSource.Camera), DIALOG_GET_PHOTO_REQUEST_CODE);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Photo cancelled.", Toast.LENGTH_SHORT).show();	
			}
		} else if (requestCode == 131) {   
			if (resultCode == RESULT_OK) {         
				if(!BitmapUtils.isImage(data.getData(), this)){
					Toast.makeText(getApplicationContext(),  Storage.instance.getString(R.string.wrong_format_error), Toast.LENGTH_LONG).show();
				} else {
					startActivityForResult(Intents.showPhotoPreviewIntent(this, data.getData(), -3, Flurry.PhotoSource.Library), DIALOG_GET_PHOTO_REQUEST_CODE);
				}
			}
		} else if (requestCode == DIALOG_GET_PHOTO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					Log.e(TAG, "Error. return data was null");
				} else {
					// The preview returns the photo location as a string extra, parsed back into a
					// Uri for uploadPhoto.
					final Uri uri = Uri.parse(data.getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL"));
					uploadPhoto(uri);
				}
			}
		}
	}

	/**
	 * Registers an UploadTask with Storage and starts the upload service for it. The dialog id is
	 * cast to int for the task, and the path comes from FileUtils.getPath. Afterwards
	 * setUploadNextImage is called.
	 */
	private void uploadPhoto(Uri imageUri) {
		Log.d(TAG, "uploadPhoto : uri = " + imageUri);
		if (imageUri != null) {
			String mImageFileName = FileUtils.getPath(this, imageUri);
			UploadTask task = new UploadTask(imageUri.toString(), "dialog_picture", (int)dlgObject.id, mImageFileName);
			task.serverURLextention = "dialog/message/img/";
			task.cameraSource = Flurry.CameraSource.Add_photo;
			task.photoSource = Flurry.PhotoSource.Camera;
			Storage.instance.addTask(task);
			startService(Intents.getPhotoUploadIntent(this, task));
			setUploadNextImage();
		}
	}

	/**
	 * Returns null when the uri or its path is null; the file is not checked for existence.
	 */
	static public File getFile(Uri uri) {
		File f = null;
		if(uri != null) {
			String filepath = uri.getPath();
			if(filepath!=null){
				f = new File(filepath);
			}
		}
		return f;
	}

	/**
	 * Removes only the first row with the deleted id and redraws the list.
	 */
	private void handleDeleteMessage(long toDel) {
		for (int i = 0; i < adapter.getCount(); i++) {
			DialogMessage listMessage = adapter.getItem(i);
			if (listMessage.id == toDel) {
				adapter.remove(listMessage);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * The local uid given by sendMessage or sendSmile ties the failed reply to its pending row;
	 * only that row's status is redrawn. A null uid changes nothing.
	 */
	private void handleErrorMessage(final String localUid) {
		if (localUid != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				DialogMessage listMessage = adapter.getItem(i);
				if (listMessage.localUid != null && listMessage.localUid.equals(localUid)) {
					// not delivered
					listMessage.state = 3;
					adapter.notifyMessageStatusInvalidated(lvMessages, i, listMessage.state);
					break;
				}
			}
		}
	}

	/**
	 * Needs dlgObject and its user to be non-null; the toast formats the user's name into the
	 * blocked text.
	 */
	private void handleBlockedByUser() {
		DialogUser user = dlgObject.getUser();
		final String name = user.name;
		final String text = String.format(getString(R.string.username_blocked_you), name);
		Toast.makeText(this, text, Toast.LENGTH_LONG ).show();
	}		

	/**
	 * Two paths. A pending message of this user, matched by local uid, is marked delivered, takes
	 * the server id, and has its sent status hidden by MSG_HIDE_SENT_STATUS one second later.
	 * Anything unmatched is inserted at position 0 and the list is scrolled. Messages from other
	 * users are acknowledged one at a time.
	 */
	private void handleAddMessage(DialogMessage toAdd) {
		if (toAdd != null) {
			boolean bFound = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				DialogMessage listMessage = adapter.getItem(i);
				// An incoming message carries no local uid of this device, so equals fails and it
				// falls to the insert path.
				if (listMessage.localUid != null && listMessage.localUid.equals(toAdd.localUid)) {
					// delivered
					listMessage.state = 2;
					listMessage.id = toAdd.id;
					adapter.notifyMessageStatusInvalidated(lvMessages, i, listMessage.state);
					bFound = true;

					Message msgHideStatus = mHandler.obtainMessage(MSG_HIDE_SENT_STATUS);
					Bundle bundle = new Bundle();
					bundle.putLong("com.pelnonex.service.EXTRA_MESSAGE_ID", toAdd.id);
					msgHideStatus.setData(bundle);
					mHandler.sendMessageDelayed(msgHideStatus, 1000);
					break;
				}
			}
			// Without dlgObject the message is neither inserted nor acknowledged.
			if (dlgObject != null) {
				if (!bFound) {
					addMessage(toAdd, true);
					adapter.notifyDataSetChanged();
					Log.v(TAG, "scrollListViewToBottom from handleAddMessage");
					scrollListViewToBottom();
				}
				if (toAdd.userid != Storage.instance.getMyId()) {
					startService(Intents.getAckMessageIntent(this, getReceiver(), dlgObject.id, toAdd.id));
				}
			}
		}
	}	

	/**
	 * Sets isMine and attaches the sender from the dialog's users. first=true inserts at position
	 * 0 for new or sent messages; otherwise the message is appended and prevId advances, which is
	 * how page loading builds the list.
	 */
	private void addMessage(DialogMessage message, boolean first) {
		message.isMine = message.userid == Storage.instance.getMyId();
		message.user = getUser(message.userid);
		if (first) {
			adapter.insert(message, 0);
		} else {
			adapter.add(message);
			prevId = message.id;
		}
	}

	/**
	 * Linear search of the dialog's users; returns null when dlgObject is null or the id is not a
	 * member.
	 */
	DialogUser getUser(long userId) {
		if (dlgObject != null) {
			for (DialogUser user : dlgObject.users) {
				if (user.id == userId) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * Selects the last row twice, once after the next layout pass and once after 100 ms, and each
	 * time rechecks the count, since the list may have been cleared meanwhile. The layout listener
	 * removes itself so it runs only once.
	 */
	protected void scrollListViewToBottom() {
		if (adapter.getCount() > 0 && lvMessages != null) {
			lvMessages.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ViewCompat.removeOnGlobalLayoutTree(lvMessages, this);
							if (adapter.getCount() > 0) {
								lvMessages.setSelection(adapter.getCount() - 1);
							}
						}
					});
			lvMessages.postDelayed(new Runnable() {
				public void run() {
					if (adapter.getCount() > 0) {
						lvMessages.setSelection(adapter.getCount() - 1);
					}
				}
			}, 100);
		}
	}

	/**
	 * The empty label is visible exactly when the adapter has no rows.
	 */
	private void checkForEmptyList() {
		if (tvEmpty != null) {
			tvEmpty.setVisibility((adapter.getCount() > 0) ? View.GONE : View.VISIBLE); 
		}
	} 

	/**
	 * Adding a header shifts every position by one, so the selection moves to index + 1 with the
	 * same top offset, keeping the visible rows in place.
	 */
	private void showLoadingView() {
		int index = lvMessages.getFirstVisiblePosition(); 
		View v = lvMessages.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		loadingView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_more, lvMessages, false);
		lvMessages.addHeaderView(loadingView);

		lvMessages.setSelectionFromTop(index + 1, top);
	}

	/**
	 * loadingMore stays true for one second after the header is removed, so onScroll calls during
	 * that second do not start another loadMore.
	 */
	private void hideLoadingView() {
		if (loadingView != null) {
			lvMessages.removeHeaderView(loadingView);
			loadingView = null;
		}
		lvMessages.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingMore = false;
			}
		}, 1000);
	}

	/**
	 * loadingMore is set before the request so the reply restores the scroll position instead of
	 * jumping to the bottom; the page starts from the current prevId.
	 */
	private void loadMore() {
		Log.d(TAG, "loadMore");
		loadingMore = true;
		showLoadingView();
		askForMessages();
	}

	@Override
	protected void toggleMenu() {
		if (keyBoardVisible) {
			etComment.clearFocus();
			ivSendComment.setVisibility(View.GONE);
			ivShare.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
			super.toggleMenu(200);  
		} else {
			super.toggleMenu();
		}
	}

	/**
	 * Called from onNewIntent, and it records that the keyboard is hidden for toggleMenu.
	 */
	protected void onKeyboardInvisible() {
		hideCreateMessage();
		keyBoardVisible = false;
	}

	/**
	 * Adds the message to the list before the server answers: a row with a random local uid and
	 * state 1 is inserted at the top of the adapter, the list scrolls and the add request goes
	 * out. The request-65 reply finds the row by that uid. The timestamp is in seconds. The
	 * composer is cleared even when the text is empty, too long or dlgObject is null and nothing
	 * is sent.
	 */
	protected void sendMessage(String text) {
		if (text.length() > 0 && text.length() < COMMENT_MAX_LENGHT && dlgObject != null) {
			DialogMessage toAdd = new DialogMessage();
			toAdd.localUid = UUID.randomUUID().toString();
			// sending
			toAdd.state = 1;
			toAdd.text = text;
			toAdd.type = "text";
			toAdd.userid = Storage.instance.getMyId();
			toAdd.isMine = true;
			toAdd.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			addMessage(toAdd, true);
			adapter.notifyDataSetChanged();
			Log.v(TAG, "scrollListViewToBottom from sendMessage");
			scrollListViewToBottom();
			startService(Intents.getAddMessageIntent(this, getReceiver(), dlgObject.id, toAdd.type, toAdd.text, toAdd.localUid));
		}
		etComment.getEditableText().clear();
	}

	/**
	 * An id of -1 is ignored. The deleting dialog stays up until the request-67 reply; dlgObject
	 * must be non-null.
	 */
	protected void deleteMessage(long messageId) {
		if (messageId != -1) {
			deleteGlyphDialog = Dialogs.getImageDeletingGlyphDialog(this);
			startService(Intents.getDeleteMessageIntent(this, getReceiver(), dlgObject.id, messageId));
			deleteGlyphDialog.show();
		}
		hideCreateMessage();
	}

	/**
	 * Acts only while the smile panel object exists and is not visible. Once showSmilePanel(false,
	 * ...) has removed the panel, smilePanel is null and nothing changes here.
	 */
	private void hideCreateMessage() {
		if (etComment != null && smilePanel != null && smilePanel.getVisibility() != View.VISIBLE) {
			ivSendComment.setVisibility(View.GONE);
			etComment.getEditableText().clear();
			if (ivShare != null) {
				ivShare.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the glyph view and its two animations once, then reuses them: fade in over 300 ms,
	 * hold 300 ms, fade out over 300 ms, then set invisible.
	 */
	private void showTooLongGlyph() {
		Dialogs.getCommentTooLongGlyphDialog(this);
		if (tooLongGlyph == null) {
			tooLongGlyph = findViewById(R.id.tooLongGlyph);
			TextView tvTooLong = (TextView) tooLongGlyph.findViewById(R.id.tvTooLong);
			tvTooLong.setTypeface(Storage.instance.getTypefaceHelvetica());

			CacheableImageView ivTooLongGlyph = (CacheableImageView) tooLongGlyph.findViewById(R.id.imageView);
			imageLoader.loadImage(getResources(), R.drawable.too_long_glyph, ivTooLongGlyph);

			showGlyphAnimation = new AlphaAnimation(0, 1);
			showGlyphAnimation.setDuration(300);
			showGlyphAnimation.setInterpolator(new DecelerateInterpolator());
			showGlyphAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					tooLongGlyph.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					tooLongGlyph.postDelayed(new Runnable() {
						@Override
						public void run() {
							tooLongGlyph.startAnimation(hideGlyphAnimation);
						}
					}, 300);
				}
			});

			hideGlyphAnimation = new AlphaAnimation(1, 0);
			hideGlyphAnimation.setDuration(300);
			hideGlyphAnimation.setInterpolator(new DecelerateInterpolator());
			hideGlyphAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					tooLongGlyph.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Skips the start while the glyph is already showing, so repeated edits at the limit do
		// not restart the animation.
		if (tooLongGlyph.getVisibility() != View.VISIBLE) {
			tooLongGlyph.startAnimation(showGlyphAnimation);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			return;
		}
		if (adapter != null) {
			DialogMessage message = adapter.getItem(info.position);
			if (message.type.equals("text")) {
				menu.add(0, COPY_MESSAGE, 0, android.R.string.copy);
			}
			if (message.isMine) {
				menu.add(0, DELETE_MESSAGE, 0, R.string.del_message);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (adapter == null) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DialogMessage message = adapter.getItem(mi.position);
		switch (item.getItemId()) {
		case COPY_MESSAGE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(message.text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", message.text);
				clipboard.setPrimaryClip(clip);
			}
			break;
		case DELETE_MESSAGE:
			deleteMessage(message.id);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Compares against dlgObject.id once the dialog is known and against dialogId before that.
	 */
	private boolean isDialogMessage(long dlgId) {
		boolean result = true;
		if (dlgObject == null) {
			if (dialogId != dlgId) {
				result = false;
			}
		} else {
			if (dlgId != dlgObject.id) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The DIALOG_UPLOAD_ERROR and ADDED_NEW_MESSAGE actions both reach the last branch; an upload
	 * error first shows the blocked toast for API_Banned. In that branch a message for another
	 * dialog is dropped, a message with a positive sender id is handled directly, and anything
	 * else triggers a full refresh.
	 */
	BroadcastReceiver refreshListBroadcast = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, Intent intent) {
			if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_UPLOAD_ERROR".equals(intent.getAction())) {
				String errorCode = intent.getStringExtra("com.pelnonex.service.EXTRA_ERROR_CODE");
				if ("API_Banned".equalsIgnoreCase(errorCode)) {
					handleBlockedByUser();
				}
			}
			long dlgId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1);
			if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE".equals(intent.getAction())) {
				// A batch is taken only for the dialog currently on screen, so a paused instance
				// ignores it.
				if (dlgId != -1 && dlgId == currentOpenedDialogId && isDialogMessage(dlgId)) {
					DialogMessages dialogMessages = intent.getParcelableExtra("com.pelnonex.service.EXTRA_DIALOGS_LIST");
					onMessagesAdded(dialogMessages);
				}
			} else if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE".equals(intent.getAction())) {
				if (dlgId != -1 && isDialogMessage(dlgId)) {
					finish();
				}
			} else {
				// Read as an int extra; -1 means the intent names no dialog and is not filtered.
				int msgDlgId = intent.getIntExtra("com.pelnonex.service.EXTRA_ID", -1);
				if (msgDlgId != -1 && !isDialogMessage(msgDlgId)) {
					return;
				}
				DialogMessage message = intent.getParcelableExtra("com.pelnonex.service.EXTRA_MESSAGE");
				if (message != null && message.userid > 0) {
					handleAddMessage(message);
				} else {
					refresh();
				}
			}
		}
	};

	/**
	 * Each message goes through handleAddMessage so this device's pending rows are matched rather
	 * than duplicated; the empty label is updated once at the end.
	 */
	private void onMessagesAdded(DialogMessages dialogMessages) {
		for (DialogMessage message : dialogMessages.messages) {
			handleAddMessage(message);
		}
		checkForEmptyList();
	}

	@Override
	public void onBackPressed() {
		if (shareLay != null && shareLay.getVisibility() == View.VISIBLE) {
			shareLay.setVisibility(View.GONE);
		} else if (smilePanel != null && smilePanel.getVisibility() == View.VISIBLE) {
			showSmilePanel(false, false);
		} else {
			super.onBackPressed();
		}
	}
	/***************Smiles start here*****************/
	int panelHeight = (int)DisplayUtils.instance.dpToPx(280);
	/**
	 * Cleared by onKeyboardInvisible and read by toggleMenu to decide whether the keyboard must be
	 * hidden first.
	 */
	boolean keyBoardVisible = false;
	/**
	 * Shared by sendSmile and tryGiftAwesomeAccountForUser; becomeAwesome and onDestroy dismiss
	 * whichever dialog it holds last.
	 */
	TransparentDialog alertDialog;
	boolean sendingGiftAwesomeAccount = false;
	boolean meHaveAwesomeAccount = false;
	private SupportGridView smilesGrid;
	/**
	 * Closing through the toggle brings the keyboard back, while opening the panel hides it.
	 */
	protected void toggleSmilePanel() {
		if (smilePanel != null && smilePanel.getVisibility() == View.VISIBLE) {
			showSmilePanel(false, true);
		} else {
			showSmilePanel(true, false);
		}
	}

	private FrameLayout smilePanel;
	private SmileyParser mSmileyParser;
	/**
	 * Showing creates the panel window on first use, anchored at the bottom with height
	 * panelHeight, shrinks the activity window to screen height minus panelHeight and hides the
	 * keyboard. Hiding removes the panel window, gives the activity the full screen again and can
	 * reopen the keyboard after 200 ms. For example, a 1920 px screen with a panel of 840 px
	 * leaves the activity 1080 px.
	 */
	private void showSmilePanel(boolean visible, boolean showSoftKeyboard) {
		if(isFinishing() ) {
			return;
		}
		if (visible) {
			ivSmile.setVisibility(View.VISIBLE);
			imageLoader.loadImage(getResources(), R.drawable.dialog_text_mode, ivSmile);
			ivSendComment.setVisibility(View.VISIBLE);
			ivShare.setVisibility(View.INVISIBLE);
		} else {
			ivShare.setVisibility(View.VISIBLE);
			ivSmile.setVisibility(View.VISIBLE);
			ivSendComment.setVisibility(View.GONE);
			imageLoader.loadImage(getResources(), R.drawable.ic_dialog_smile, ivSmile);
		}
		cView.findViewById(R.id.ivSmile2).setVisibility(View.GONE);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		if (visible) {
			if (smilePanel == null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(getWindow().getAttributes());
				lp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
				lp.height = panelHeight;
				lp.x = metrics.widthPixels;
				lp.x = 0;
				lp.y = 0;
				lp.format = PixelFormat.RGBA_8888;
				// FLAG_NOT_TOUCH_MODAL passes touches outside the panel to the windows behind it,
				// and FLAG_WATCH_OUTSIDE_TOUCH still reports such touches to the panel.
				lp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;

				// The Container subclass lets Back, pressed while the panel window has focus,
				// close the panel.
				smilePanel = new Container(this);
				smilePanel.setLayoutParams(lp);
				smilePanel.setMeasureAllChildren(true);

				LayoutInflater layoutInflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				View lay = layoutInflater.inflate(R.layout.smiles_lay, smilePanel);

				Resources res = getResources();
				// Reads isAwesome from the stored user, which must be non-null here.
				boolean isAwesome = Storage.instance.getUserInfo().user.isAwesome();
				// The panel height is recomputed here, and both the panel's own layout params and
				// the activity's remaining height below use the new value: 280 dp for awesome
				// users, otherwise 220 dp.
				panelHeight = (int)DisplayUtils.instance.dpToPx(isAwesome? 280 : 220);
				lp.height = panelHeight;
				lay.getLayoutParams().height = res.getDimensionPixelSize(isAwesome? R.dimen.smile_panel_height_with_awesome : R.dimen.smile_panel_height_without_awesome);

				// The tab strip is shown only to isAwesome users; others see only the inline
				// smiles.
				lay.findViewById(R.id.smilesTabPanel).setVisibility(isAwesome ? View.VISIBLE : View.GONE);
				LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
				int tabCount = tabLay.getChildCount();
				// Every tab routes to onTabClick, which chooses the inline or pack adapter from
				// the tab's view id.
				for (int i = 0; i < tabCount; i++) {
					View view = tabLay.getChildAt(i);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onTabClick(v);
						}
					});
				}
				smilesGrid = (SupportGridView) lay.findViewById(R.id.smile_grid);
				smilesGrid.setFocusable(true);
				smilesGrid.setEnabled(true);

				setInlineSmilesAdapter();
				// The inline adapter is set before the window is added, so the panel opens on the
				// inline tab.
				wm.addView(smilePanel, lp);
			}

			// Runs on every show, so the activity height follows the panelHeight computed when the
			// panel was built.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(getWindow().getAttributes());
			lp.height = metrics.heightPixels - panelHeight;
			lp.x = metrics.widthPixels;
			lp.x = 0;
			lp.y = 0;
			lp.gravity = Gravity.TOP;
			getWindow().setAttributes(lp);

			imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
		} else {
			if (smilePanel != null) {
				// The panel is removed at once and the field set to null, so the next show
				// rebuilds it and recomputes panelHeight.
				wm.removeViewImmediate(smilePanel);
				smilePanel = null;
			}
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(getWindow().getAttributes());
			lp.x = 0;
			lp.y = 0;
			lp.gravity = Gravity.TOP;
			lp.width = metrics.widthPixels;
			lp.height = metrics.heightPixels;
			getWindow().setAttributes(lp);

			// The 200 ms delay lets the field take focus and the window resize before the keyboard
			// is forced open.
			if (showSoftKeyboard) {
				etComment.requestFocus();
				etComment.postDelayed(new Runnable() {
					@Override
					public void run() {
						imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
					}
				}, 200);
			}
		}
	}

	/**
	 * FrameLayout used as the root of the panel window.
	 */
	private class Container extends FrameLayout {
		public Container(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int keyCode = event.getKeyCode();
			// Closes the panel on a Back key event, then still passes the event to the normal
			// dispatch.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				showSmilePanel(false, false);
			}
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Message codes handled by mHandler: the periodic last-activity query and the delayed reset of
	 * a delivered message's status.
	 */
	private static final int MSG_UPDATE_LAST_ACTIVITY = 1;
	private static final int MSG_HIDE_SENT_STATUS = 2;
	/**
	 * Created with the no-argument constructor during construction, so it posts to the thread that
	 * creates the activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_LAST_ACTIVITY:
				// Drops duplicates before asking again; the reply schedules the next run.
				mHandler.removeMessages(MSG_UPDATE_LAST_ACTIVITY);
				askForUserActivity();
				break;
			case MSG_HIDE_SENT_STATUS:
				// Resets every row carrying the delivered message's server id to state 0 and
				// redraws its status.
				long messageId = msg.getData().getLong("com.pelnonex.service.EXTRA_MESSAGE_ID");
				if (adapter != null) {
					for (int i = 0; i < adapter.getCount(); i++) {
						DialogMessage message = adapter.getItem(i);
						if (message.id == messageId) {
							// normal state, sent status hidden
							message.state = 0;
							adapter.notifyMessageStatusInvalidated(lvMessages, i, message.state);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * The inline tab sits at index 0; a pack tab maps its view id to a pack number and then to its
	 * tab index so the right icon is shown pressed.
	 */
	public void onTabClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.ivInline) {
			setTabsIcon(0);
			setInlineSmilesAdapter();
		} else {
			int packNo = getPackNoByViewId(viewId);
			int order = getSmileOrder(packNo);
			setTabsIcon(order);
			setSmilesPackAdapter(packNo);
		}
	}

	/**
	 * Child 0 is the inline tab; the other tabs get their icons from SmileyParser by pack number,
	 * pressed for activeTab and normal otherwise. The pack-5 tab is a ContentView loaded through a
	 * content task instead of a plain image, and a resource id of 0 leaves the tab unchanged.
	 */
	private void setTabsIcon(int activeTab) {
		if (smilePanel != null) {
			LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
			int tabCount = tabLay.getChildCount();
			for (int i = 0; i < tabCount; i++) {
				View view = tabLay.getChildAt(i);
				int resId = 0;
				if (i==0) {
					resId = (activeTab == i) ? R.drawable.smile_tab_inline_pressed : R.drawable.smile_tab_inline_normal;
				} else {
					int packNo = getPackNoByViewId(view.getId());
					resId = (activeTab == i) ? mSmileyParser.getTabPressedResId(packNo) : mSmileyParser.getTabNormalResId(packNo);
				}
				if (resId > 0) {
					// pack 5 tab is a composed content view
					if (i == getSmileOrder(5)) {
						ContentView contentView = (ContentView) view;
						ContentLoadTask.Builder<CacheableComposeContent> builder = SmileyParser.createLoadTaskBuilder(DialogActivity.this, contentView, resId);
						imageLoader.loadContent(builder.build());
					} else {
						CacheableImageView iv = (CacheableImageView) view;
						imageLoader.loadImage(getResources(), resId, iv);
					}
				}
			}
		}
	}

	/**
	 * One cell per default smiley plus a delete cell at the end: with 30 default smileys the count
	 * is 31 and position 30 is the delete icon.
	 */
	class SmilePickerAdapter extends BaseAdapter {
		public Object getItem(int position) {
			return position == getCount()-1 ? Integer.valueOf(R.drawable.smile_delete) : 
				position < SmileyParser.DEFAULT_SMILEY_RES_IDS.length ? Integer.valueOf(SmileyParser.DEFAULT_SMILEY_RES_IDS[position]) :
				Integer.valueOf(0);
		}

		public int getCount() {
			return SmileyParser.DEFAULT_SMILEY_RES_IDS.length+1;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given; new cells get 10 dp padding and fit-centre scaling.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CacheableImageView imageView = null;
			if (convertView == null) {
				imageView = new CacheableImageView(DialogActivity.this);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				int padding = (int)DisplayUtils.instance.dpToPx(10);
				imageView.setPadding(padding, padding, padding, padding);
			} else {
				imageView = (CacheableImageView) convertView;
			}
			Integer resId = (Integer) getItem(position);
			imageLoader.loadImage(getResources(), resId, imageView);
			return imageView;
		}
	}	

	/**
	 * Six columns for the default smileys. The send and divider views are shown and share is
	 * hidden. The delete cell sends one DEL key event only when the composer has text; any other
	 * cell appends that smiley's text followed by a space.
	 */
	private void setInlineSmilesAdapter() {
		if (smilesGrid != null) {
			cView.findViewById(R.id.ivSmile2).setVisibility(View.GONE);
			ivSmile.setVisibility(View.VISIBLE);
			ivShare.setVisibility(View.INVISIBLE);
			
			ivSendComment.setVisibility(View.VISIBLE);
			cView.findViewById(R.id.ivDevider).setVisibility(View.VISIBLE);
			smilesGrid.setNumColumns(6);
			smilesGrid.setVerticalSpacing(0);

			SmilePickerAdapter imagePickerAdapter = new SmilePickerAdapter();
			smilesGrid.setAdapter(imagePickerAdapter);
			smilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position == adapterView.getCount()-1) {
						int len = etComment.getEditableText().length();
						if (len > 0) {
							etComment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						}
					} else if (position<SmileyParser.DEFAULT_SMILEY_RES_IDS.length) {
						String smiley = SmileyParser.getInstance().getSmileText(position);
						etComment.append(smiley);
						etComment.append(" ");
					}
				}
			});
			setTabsIcon(0);
		}
	}

	/**
	 * Four columns; the send, share and ivSmile icons are hidden and ivSmile2 is shown instead.
	 * Tapping an item sends it at once as a smile, using the item id as the smile number.
	 */
	private void setSmilesPackAdapter(final int packNo) {
		if (smilesGrid != null) {
			cView.findViewById(R.id.ivSmile2).setVisibility(View.VISIBLE);
			ivSmile.setVisibility(View.GONE);
			ivSendComment.setVisibility(View.GONE);
			ivShare.setVisibility(View.GONE);
			
			cView.findViewById(R.id.ivDevider).setVisibility(View.GONE);
			smilesGrid.setNumColumns(4);
			smilesGrid.setVerticalSpacing(6);

			SmilePackAdapter imagePickerAdapter = new SmilePackAdapter(smilesGrid, packNo);
			smilesGrid.setAdapter(imagePickerAdapter);
			smilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					sendSmile(packNo, (int)id);
				}
			});
			imagePickerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sends a smile the same way sendMessage sends text, with type "smile" and text built by
	 * packSmile. Users without the isAwesome flag get a dialog offering becomeAwesome instead.
	 * Negative pack or smile numbers, or a null dlgObject, do nothing.
	 */
	protected void sendSmile(int packNo, int smileNo) {
		if (packNo >=0 && smileNo >= 0 && dlgObject != null) {
			if (Storage.instance.getUserInfo().user.isAwesome) {
				DialogMessage toAdd = new DialogMessage();
				toAdd.localUid = UUID.randomUUID().toString();
				// sending
				toAdd.state = 1;
				toAdd.text = SmileyParser.getInstance().packSmile(packNo, smileNo);
				toAdd.type = "smile";
				toAdd.userid = Storage.instance.getMyId();
				toAdd.isMine = true;
				toAdd.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
				addMessage(toAdd, true);
				adapter.notifyDataSetChanged();
				Log.v(TAG, "scrollListViewToBottom from sendSmile");
				scrollListViewToBottom();
				startService(Intents.getAddMessageIntent(this, getReceiver(), dlgObject.id, toAdd.type, toAdd.text, toAdd.localUid));
			} else {
				alertDialog = Dialogs.getBaseDialog(this, R.layout.dlg_need_awesome_account);
				alertDialog.setCancelable(true); 
				CacheableImageView ivClose = (CacheableImageView) alertDialog.findViewById(R.id.ivClose);
				ivClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alertDialog.dismiss();
					}
				});
				imageLoader.loadImage(getResources(), R.drawable.ic_close_button, ivClose);

				CacheableImageView ivHeart = (CacheableImageView) alertDialog.findViewById(R.id.ivHeart);
				imageLoader.loadImage(getResources(), R.drawable.ic_big_heart, ivHeart);

				TextView textView = (TextView)alertDialog.findViewById(R.id.ivText);
				textView.setTypeface(Storage.instance.getTypefaceHelvetica());

				TextView tvBecomeAwesome = (TextView)alertDialog.findViewById(R.id.ivBecomeAwesome);
				tvBecomeAwesome.setTypeface(Storage.instance.getTypefaceHelvetica());
				tvBecomeAwesome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DialogActivity.this.becomeAwesome();
					}
				});
				
				alertDialog.show();
			}
		}
	}

	/**
	 * A user who already has the account gets an information dialog; otherwise the gift screen
	 * opens for that user id.
	 */
	public void tryGiftAwesomeAccountForUser(long id, boolean userHaveAwesomeAccount) {
		if (userHaveAwesomeAccount) {
			alertDialog = Dialogs.getBaseDialog(this, R.layout.dlg_already_awesome);
			alertDialog.setCancelable(true);
			View ivClose = alertDialog.findViewById(R.id.ivClose);
			ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});
			TextView tvText = (TextView)alertDialog.findViewById(R.id.ivText);
			tvText.setTypeface(Storage.instance.getTypefaceHelvetica());

			alertDialog.show();		
		} else {
			showGift(id);
		}
	}
	
	/**
	 * Returns the index of the tab whose view maps to packNo, or 0 when none matches; for example,
	 * a pack-5 tab at index 6 gives 6. smilePanel must be non-null.
	 */
	public int getSmileOrder(int packNo) {
		LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
		int i=0, childCount = tabLay.getChildCount();
		for (; i<childCount; i++) {
			View v = tabLay.getChildAt(i);
			int viewId = v.getId();
			if (packNo == getPackNoByViewId(viewId)) {
				break;
			}
		}
		return (i == childCount) ? 0 : i;
	}

	/**
	 * Maps each pack tab's view id to its pack number; any other id, including the inline tab,
	 * gives -1.
	 */
	public int getPackNoByViewId(int viewId) {
		int packNo = -1;
		switch (viewId) {
		case R.id.ivGirl:
			packNo = 0;
			break;
		case R.id.ivPictorial:
			packNo = 1;
			break;
		case R.id.ivFriends:
			packNo = 6;
			break;
		case R.id.ivLemur:
			packNo = 3;
			break;
		case R.id.ivMouse:
			packNo = 4;
			break;
		case R.id.ivPanda:
			packNo = 5;
			break;
		case R.id.ivBobrobelka:
			packNo = 2;
			break;
		}
		return packNo;
	}

	/**
	 * Dismisses the current alertDialog before opening the settings screen with a slide
	 * transition.
	 */
	public void becomeAwesome() {
		alertDialog.dismiss();
		startActivity(new Intent(this, AwesomeSettingsActivity.class));
		overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
	}

	/**
	 * Request code used by showGift when it opens the gift screen for a result.
	 */
	public static final int GIFT_ACTIVITY_CODE = 543;
	public void showGift(long id) {
		startActivityForResult(Intents.showAwsomeGiftIntent(this, id), GIFT_ACTIVITY_CODE);
	}
	
	private View cView;
	private TextView dlgHeaderLabel;
	private TextView tvEmpty;
	private ListView lvMessages;
	private DialogMessageAdapter adapter;
	/**
	 * Reset to -1 by refresh and onNewIntent, which asks for the newest page.
	 */
	private long prevId = -1; // last contained message id, required for paging

	private Button bGift;
	private CacheableImageView ivShare;
	private CacheableImageView ivSmile;
	private CacheableImageView ivSendComment;
	private CacheableImageView ivComposeAvatar;
	private EditText etComment;
	private InputMethodManager imm;
	private ImageView refreshImageView;
	/**
	 * True from refresh until the page reply arrives; it blocks load-more and makes that reply
	 * clear the list first.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set when refresh is asked for during a pending load-more; the page reply then runs refresh.
	 */
	private boolean refreshPending = false;
	/**
	 * Set by loadMore and cleared one second after hideLoadingView; while true, a page reply
	 * restores the scroll position instead of scrolling to the bottom.
	 */
	private boolean loadingMore = false;
	/**
	 * Copied from each page reply's more flag; when false, scrolling to the top loads nothing.
	 */
	private boolean canLoadMore = true;
	View tooLongGlyph;
	private AlphaAnimation showGlyphAnimation;
	private AlphaAnimation hideGlyphAnimation;
	private View loadingView;
	/**
	 * Shared by delete, leave and clear-history; the replies to requests 67, 68 and 64 dismiss it.
	 */
	private TransparentDialog deleteGlyphDialog;
	private View shareLay;
	/**
	 * Guards askForMessages so only one page request is pending at a time; the page reply and
	 * onNewIntent clear it.
	 */
	boolean getMessagesInProgress = false;

	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAddPhotoClick(-3);
		}
	};
	
	/**
	 * Inflates the menu overlay from its stub on the first tap and wires its buttons; each tap
	 * then hides the composer and smile panel and shows the overlay. Leave sends both a leave and
	 * a clear request, and the leave reply finishes the activity.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (shareLay == null) {
				shareLay = ((ViewStub)cView.findViewById(R.id.shareStub)).inflate();
				Button bt = (Button)shareLay.findViewById(R.id.bLeaveDlg);
				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareLay.setVisibility(View.GONE);
						if (dlgObject != null) {
							deleteGlyphDialog = Dialogs.getImageDeletingGlyphDialog(DialogActivity.this);
							startService(Intents.getDialogLeaveIntent(DialogActivity.this, getReceiver(), dlgObject.id));
							startService(Intents.getDialogClearIntent(DialogActivity.this, getReceiver(), dlgObject.id));
							deleteGlyphDialog.show();
						}
					}
				});
				bt.setTypeface(Storage.instance.getTypefaceHelvetica());

				Button bt1 = (Button)shareLay.findViewById(R.id.bShowProfile);
				bt1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareLay.setVisibility(View.GONE);
						if (dlgObject == null) {
							return;
						}
						long uid = -1;
						// Opens the profile of the first member who is not this user; with no such
						// member the id stays -1.
						for (DialogUser u : dlgObject.users) {
							if (u.id != Storage.instance.getMyId()) {
								uid = u.id;
								break;
							}
						}
						startActivity(Intents.showProfileIntent(DialogActivity.this, uid));
					}
				});
				bt1.setTypeface(Storage.instance.getTypefaceHelvetica());

				Button bt2 = (Button)shareLay.findViewById(R.id.bClearHistory);
				bt2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dlgObject != null) {
							shareLay.setVisibility(View.GONE);
							deleteGlyphDialog = Dialogs.getImageDeletingGlyphDialog(DialogActivity.this);
							startService(Intents.getDialogClearIntent(DialogActivity.this, getReceiver(), dlgObject.id));			
							deleteGlyphDialog.show();
						}
					}
				});
				bt2.setTypeface(Storage.instance.getTypefaceHelvetica());

				ImageView ivShareClose = (ImageView)shareLay.findViewById(R.id.ivShareClose);
				ivShareClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareLay.setVisibility(View.GONE);
					}
				});
			}
			hideCreateMessage();
			showSmilePanel(false, false);
			shareLay.setVisibility(View.VISIBLE);
		}
	};

}
