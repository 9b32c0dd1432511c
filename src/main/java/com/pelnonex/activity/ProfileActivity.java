/*
 * Renders a user profile screen (own or another user's) and keeps it in step with background
 * service requests. initContentView works out which user to show, wires up the header views and
 * starts three requests: user info, the first page of photos and badges. Replies come back through
 * onReceiveResult, keyed by the REQUEST_TYPE extra, which updates userObject or Storage.instance
 * and then redraws through refreshUserInfo. Photo paging shares the offset, canLoadMore and
 * loadingMore fields between the scroll listener and the reply handler. Editing the bio, changing
 * the avatar or cover, and the report and block menus are driven by dialogs and onActivityResult.
 */
package com.pelnonex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.adapters.PhotoAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.controllers.BadgeLineController;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.dialogs.ProfilePromoDialog;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.ProgressObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.utils.BitmapUtils;
import com.pelnonex.utils.FileUtils;
import com.pelnonex.utils.PhotoSort;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.TriangleView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The header (profileView) is added as the first row of the ListView in cView, so the profile
 * details and the photo grid scroll together. Most views are looked up once in initContentView and
 * reused by refreshUserInfo on every reply.
 */
public class ProfileActivity extends AsyncMenuBaseActivity {
	/**
	 * Reason strings passed to sendReport; each one pairs with a REPORT_PROFILE_* index picked in
	 * openReportDialog.
	 */
	private static final String REASON_INAPPROPRIATE_PHOTOS = "INAPPROPRIATE_PHOTOS";
	private static final String REASON_INAPPROPRIATE_COMMENTS = "INAPPROPRIATE_COMMENTS";
	private static final String REASON_ABUSIVE_PRIVATE_MESSAGES = "ABUSIVE_PRIVATE_MESSAGES";
	private static final String REASON_OTHER = "OTHER";
	/**
	 * Indexes into the R.array.profile_settings_mine items; their order must match that array, or
	 * a tap would run the wrong action.
	 */
	private static final int SETTINGS_MINE_EDIT_NAME = 0;
	private static final int SETTINGS_MINE_EDIT_BIO = 1;
	private static final int SETTINGS_MINE_CHANGE_AVATAR = 2;
	private static final int SETTINGS_MINE_CHANGE_COVER = 3;
	/**
	 * Indexes into R.array.profile_settings_other; openSettingsOther swaps the label at the block
	 * index at runtime.
	 */
	private static final int SETTINGS_OTHER_REPORT_PROFILE = 0;
	private static final int SETTINGS_OTHER_BLOCK_USER = 1;
	private static final int SETTINGS_OTHER_CANCEL = 2;

	/**
	 * Request code for the photo preview screen; its result carries the photo URL and the area
	 * ("avatar" or "bg") that postImage uploads.
	 */
	public static final int PROFILE_GET_PHOTO_REQUEST_CODE = 1338;

	/**
	 * Indexes into R.array.profile_report_chooser, in the same order as that array.
	 */
	private static final int REPORT_PROFILE_INAPPROPRIATE_PHOTOS = 0;
	private static final int REPORT_PROFILE_INAPPROPRIATE_COMMENTS = 1;
	private static final int REPORT_PROFILE_ABUSIVE_PRIVATE_MESSAGES = 2;
	private static final int REPORT_PROFILE_OTHER = 3;
	private static final int REPORT_PROFILE_CANCEL = 4;

	/**
	 * onSendBio only sends text shorter than this, so a bio of at most 249 characters is accepted.
	 */
	static final int BIO_MAX_LENGHT = 250;

	private UserObject userObject;
	/**
	 * Static, so it is shared by every instance. It is also written to the saved-instance bundle
	 * so the chosen upload area survives while the camera or gallery is in front.
	 */
	private static String currentArea;

	private ImageLoader imageLoader;
	private CacheableImageView ivUserPhoto;
	private CacheableImageView ivUserBg;
	private TextView tvTapToProfile;

	private TextView tvPhotosCount;
	private TextView tvFollowersCount;
	private TextView tvFollowingCount;
	private TextView tvFollowing;
	private TextView tvFollowers;
	private LayoutTextView tvAwesomeHeart;
	private CacheableImageView ivAwesomeHeart;

	private TextView tvBio;
	private EditText edBio;
	private ViewGroup profileView;
	private ViewGroup lAchievementsBlock;
	private ViewGroup lAchievements;
	/**
	 * Set by refreshListBroadcast and consumed once in onRestart.
	 */
	private boolean needToRefresh = false;
	private BadgeLineController mBadgesController;

	private TriangleView triangleAwesome;

	/**
	 * Set when ProgressActivity or ChangeBioReceiver asks for bio editing; onResume then opens the
	 * editor once and clears it.
	 */
	private boolean needAddBio;
	private CacheableImageView ivReport;

	private CacheableImageView ivSettingsMine;

	private TextView tvProgressTitle;

	private ProgressBar profileProgressBar;

	private ViewGroup lProgress;

	private ViewGroup lAnotherButtons;

	private TextView bSubscribe;

	private ViewGroup lPostingGlyph;

	private TextView tvAwesomeSettingsTop;

	private TextView tvAwesomeSettingsBottom;

	private CacheableImageView ivAwesomeSettings;

	private ListView listView;

	private PhotoAdapter mPhotoAdapter;

	/**
	 * Photos requested per page; offset grows by this amount after each successful page reply.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * -1 until initContentView resolves it; isMineProfile also treats -1 as the signed-in user.
	 */
	private long userID = -1;
	private PluralResources pluralResources;
	private DecimalFormat numberFormat;
	/**
	 * True while a photo page request is in flight; it blocks duplicate requests from repeated
	 * onScroll calls.
	 */
	private boolean loadingMore = false;
	/**
	 * Cleared when the server reports no more photos; onUploadFinished sets it again.
	 */
	private boolean canLoadMore = true;
	/**
	 * Total photo count from the last page reply.
	 */
	private int total = 0;
	/**
	 * Start index of the next photo page: 0, then 30, 60 and so on.
	 */
	private int offset = 0;
	private ViewGroup cView;
	private View footerView;
	private boolean justCreated = false;
	private TransparentDialog changeNameDialog;
	private Dialog postingGlyph;
	private View vSocialDivider;
	View tooLongGlyph;
	private AlphaAnimation showGlyphAnimation;
	private AlphaAnimation hideGlyphAnimation;
	private ChangeBioReceiver changeBioReceiver = null;
	/**
	 * True while edBio is shown for editing; refreshUserInfo then leaves the bio views alone so
	 * the typed text is kept.
	 */
	private boolean editMode;

	private static final String TAG = "whp.ProfileActivity";

	/**
	 * Set at the end of initContentView; refreshUserInfo and onResume do nothing with the views
	 * until the views have been looked up.
	 */
	private boolean populated = false;

	/**
	 * When set, the next successful photo page replaces the adapter contents instead of being
	 * appended.
	 */
	private boolean clearPhotosAfterUpdate = false;

	/**
	 * Only flags the need to refresh; the work happens in onRestart, when the activity comes back
	 * to the foreground.
	 */
	BroadcastReceiver refreshListBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			needToRefresh = true;
		}
	};
	
	/**
	 * Builds the inflated layouts, plural helper and number format before super.onCreate.
	 * initContentView reads profileView, cView, footerView and pluralResources, so they must exist
	 * before it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		imageLoader = ImageLoader.getWrappedInstance(this);
		enableCameraButton = false;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		profileView = (ViewGroup) inflater.inflate(
				R.layout.profile_lay, null);
		cView = (ViewGroup) inflater.inflate(R.layout.profile_list_lay, null);
		footerView = inflater.inflate(R.layout.list_loading_more, null, false);
		try {
			pluralResources = new PluralResources(getResources());
		} catch (SecurityException e) {
			WHPLog.w(TAG, "", e);
		} catch (NoSuchMethodException e) {
			WHPLog.w(TAG, "", e);
		}
		// Groups digits by thousands with a space, so 12345 is shown as "12 345".
		numberFormat = new DecimalFormat("###,###");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		numberFormat.setDecimalFormatSymbols(symbols);
		super.onCreate(savedInstanceState);
		setLabel(null);
		removeTopBarLogo();
		// Kept in a field; nothing shown here reads it.
		justCreated = true;
		// Registered for the whole lifetime of the activity and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				refreshListBroadcast,
				new IntentFilter(
						"com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS"));
	}

	/**
	 * Replaces the stored intent before recreating, so initContentView reads the new URI or
	 * EXTRA_UID and shows that user.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent " + this);
		Intents.logExtras(intent);
		setIntent(intent);
		recreateActivity();
	}

	/**
	 * Runs before onResume when returning from another screen. It drops ChangeBioReceiver, which
	 * is only needed while ProgressActivity is open.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");
		if (changeBioReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					changeBioReceiver);
			changeBioReceiver = null;
		}
		// Reloads the completion progress of the own profile each time the user comes back; the
		// reply is handled under request 97.
		if (isMineProfile()) {
			startService(Intents.getProfileProgressIntent(
					getApplicationContext(), getReceiver(),
					Storage.instance.getMyId()));
		}
		if (needToRefresh) {
			Log.v(TAG, "needToRefresh");
			refreshUserInfo();
			needToRefresh = false;
		}
	}

	/**
	 * On the own profile, userObject is re-read from Storage.instance so edits made on other
	 * screens show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		imageLoader.restoreImageViews();
		Log.v(TAG, "onResume");
		if (isMineProfile()) {
			userObject = Storage.instance.getUserInfo().user;
		}
		if (populated) {
			refreshUserInfo();
			// Storage flag raised when the user's photos changed elsewhere; it is consumed here,
			// and onUploadFinished reloads info and the first photo page.
			if (Storage.instance.userPhotosChanged) {
				Storage.instance.userPhotosChanged = false;
				onUploadFinished();
			}
		}
		// Checked after the refresh so the editor starts from the current bio text.
		if (needAddBio) {
			needAddBio = false;
			editBio();
		}
	}

	/**
	 * Unregisters both local receivers; changeBioReceiver may already be null if onRestart dropped
	 * it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				refreshListBroadcast);
		if (changeBioReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					changeBioReceiver);
			changeBioReceiver = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left_parent,
				R.anim.slide_out_right_parent);
	}

	/**
	 * Called to build the content view; returns cView, with profileView as the list header. The
	 * wait stub stays up (dontHide) until refreshUserInfo finishes drawing.
	 */
	@Override
	protected View initContentView() {
		showWaitStub();
		dontHide = true;
		// A deep-link URI carries the user id as its last path segment, so ".../42" gives 42;
		// otherwise the EXTRA_UID extra is used.
		if (getIntent().getData() != null) {
			Uri url = getIntent().getData();
			userID = Integer.valueOf(url.getLastPathSegment());
		} else
			userID = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		// With no URI and no extra the id is still -1, so the signed-in user's own profile is
		// shown.
		if (userID == -1)
			userID = Storage.instance.getMyId();
		ivReport = (CacheableImageView) profileView.findViewById(R.id.ivReport);
		// The report and options button is only for other users' profiles.
		if (isMineProfile()) {
			ivReport.setVisibility(View.GONE);
		} else {
			ivReport.setVisibility(View.VISIBLE);
			ivReport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openSettingsOther();
				}
			});
		}
		triangleAwesome = (TriangleView) profileView
				.findViewById(R.id.triangleAwesome);
		ivAwesomeHeart = (CacheableImageView) profileView
				.findViewById(R.id.ivAwesomeHeart);
		imageLoader.loadImage(getResources(), R.drawable.ic_awesome_rotated,
				ivAwesomeHeart);
		tvAwesomeHeart = (LayoutTextView) profileView
				.findViewById(R.id.tvAwesomeHeart);
		tvAwesomeHeart.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		// The highlight triangle and heart stay hidden until refreshUserInfo learns whether the
		// user has the awesome status.
		triangleAwesome.setVisibility(View.GONE);
		tvAwesomeHeart.setVisibility(View.GONE);
		ivAwesomeHeart.setVisibility(View.GONE);

		tvFollowing = (TextView) profileView.findViewById(R.id.tvFollowing);
		tvFollowingCount = (TextView) profileView
				.findViewById(R.id.tvFollowingCount);
		tvFollowing.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		tvFollowingCount.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		tvFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFollowingList();
			}
		});
		tvFollowingCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFollowingList();
			}
		});

		tvFollowers = (TextView) profileView.findViewById(R.id.tvFollowers);
		tvFollowersCount = (TextView) profileView
				.findViewById(R.id.tvFollowersCount);
		tvFollowers.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		tvFollowersCount.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		tvFollowers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFollowersList();
			}
		});
		tvFollowersCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFollowersList();
			}
		});

		ivUserPhoto = (CacheableImageView) profileView
				.findViewById(R.id.ivUserPhoto);

		ivUserBg = (CacheableImageView) profileView
				.findViewById(R.id.ivStoryBg);
		tvTapToProfile = (TextView) profileView.findViewById(R.id.tvTapToBg);
		tvTapToProfile.setVisibility(View.GONE);
		tvTapToProfile.setTypeface(Storage.instance.getTypefaceHelveticaNeueLight());

		tvBio = (TextView) profileView.findViewById(R.id.tvBio);
		tvBio.setTypeface(Storage.instance.getTypefaceHelvetica());
		edBio = (EditText) profileView.findViewById(R.id.edBio);
		edBio.setTypeface(Storage.instance.getTypefaceHelvetica());

		lAnotherButtons = (ViewGroup) profileView
				.findViewById(R.id.lAnotherButtons);
		// Follow and message buttons are hidden on the own profile.
		if (isMineProfile())
			lAnotherButtons.setVisibility(View.GONE);
		else
			lAnotherButtons.setVisibility(View.VISIBLE);
		bSubscribe = (TextView) profileView.findViewById(R.id.bFollowing);
		bSubscribe.setTypeface(Storage.instance.getTypefaceHelvetica());
		bSubscribe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubscribeClick(v);
			}
		});

		CacheableImageView bSendMessage = (CacheableImageView) profileView
				.findViewById(R.id.bMessage);
		bSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessageToUser(v);
			}
		});

		vSocialDivider = profileView.findViewById(R.id.dividerSocial);

		View vAwesomePromote = profileView
				.findViewById(R.id.lAwesomePromote);
		// The promote and awesome settings block exists only on the own profile, so
		// ivAwesomeSettings and its text views stay null for other users.
		if (!isMineProfile()) {
			vAwesomePromote.setVisibility(View.GONE);
		} else {
			vAwesomePromote.setVisibility(View.VISIBLE);
			View bAwesomeSettings = (View) profileView
					.findViewById(R.id.bAwesomeSettings);
			View bPromoteProfile = (View) profileView
					.findViewById(R.id.bPromote);
			bAwesomeSettings.setOnClickListener(awesomeClickListener);
			bPromoteProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					promoteProfile();
				}
			});

			tvAwesomeSettingsTop = (TextView) profileView
					.findViewById(R.id.tvAwesomeSettingsTop);
			tvAwesomeSettingsBottom = (TextView) profileView
					.findViewById(R.id.tvAwesomeSettingsBottom);
			TextView tvPromoteViews = (TextView) profileView
					.findViewById(R.id.tvPromoteViews);
			tvAwesomeSettingsTop.setTypeface(Storage.instance
					.getTypefaceHelveticaNeueLight());
			tvAwesomeSettingsBottom.setTypeface(Storage.instance
					.getTypefaceHelveticaNeue());

			// Shows the points of the "profile_promo" entry from the rewards map as "+N"; with no
			// rewards map the label is blank.
			if (Storage.instance.getSimpleRewards() != null) {
				RewardObject reward = (RewardObject) Storage.instance.getSimpleRewards().get(
						"profile_promo");
				tvPromoteViews.setText("+" + reward.getPoints());
			} else {
				tvPromoteViews.setText("");
			}

			ivAwesomeSettings = (CacheableImageView) profileView
					.findViewById(R.id.ivAwesomeSettings);
			CacheableImageView ivPromote = (CacheableImageView) profileView
					.findViewById(R.id.ivPromote);
			imageLoader.loadImage(getResources(), R.drawable.ic_promote,
					ivPromote);
		}

		lAchievementsBlock = (ViewGroup) profileView
				.findViewById(R.id.lAchievementsBlock);
		// Hidden until a badges reply finds at least one badge.
		lAchievementsBlock.setVisibility(View.GONE);
		TextView tvAchievementsTitle = (TextView) profileView
				.findViewById(R.id.tvAchievementsTitle);
		TextView tvSeeAll = (TextView) profileView
				.findViewById(R.id.tvSeeAll);

		tvAchievementsTitle.setTypeface(Storage.instance.getTypefaceHelveticaLight());
		tvSeeAll.setTypeface(Storage.instance.getTypefaceHelveticaNeue());
		tvSeeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAllAchievements();
			}
		});
		lAchievements = (ViewGroup) profileView
				.findViewById(R.id.lAchievements);
		
		tvPhotosCount = (TextView) profileView.findViewById(R.id.tvPhotosCount);
		tvPhotosCount.setTypeface(Storage.instance.getTypefaceHelveticaLight());
		
		CacheableImageView ivCategories = (CacheableImageView) profileView
				.findViewById(R.id.ivCategories);
		imageLoader.loadImage(getResources(), R.drawable.ic_categories,
				ivCategories);
		ivCategories.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAllCategories();
			}
		});

		// profileView becomes the first list row; footerView is added and removed as the "loading
		// more" row.
		listView = (ListView) cView.findViewById(R.id.listView);
		listView.addHeaderView(profileView);
		mPhotoAdapter = new PhotoAdapter(this);
		mPhotoAdapter.setOnPhotoClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhotoClick(v);
			}
		});
		listView.setAdapter(mPhotoAdapter);
		// Starts the next page as soon as the last row, which may be the header or footer, is on
		// screen. loadMorePhotos ignores the call while a request is pending.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (canLoadMore
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMorePhotos();
				}
			}
		});

		// The top-bar left icon lives in the base layout, not in cView, so it is looked up on the
		// activity.
		ivSettingsMine = (CacheableImageView) findViewById(R.id.ivTopBarLeft);

		lProgress = (ViewGroup) cView.findViewById(R.id.lProgress);
		lProgress.setVisibility(View.GONE);

		// Progress views are set up only for the own profile; refreshUserInfo looks them up again
		// if they are still null.
		if (isMineProfile()) {
			tvProgressTitle = (TextView) lProgress
					.findViewById(R.id.tvProgressTitle);
			setHelvetica(tvProgressTitle);
			TextView tvProgressDescription = (TextView) lProgress
					.findViewById(R.id.tvProgressDescription);
			setHelvetica(tvProgressDescription);
			profileProgressBar = (ProgressBar) lProgress
					.findViewById(R.id.profileProgressBar);
			
			lProgress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProfileProgress();
				}
			});
		}

		lPostingGlyph = (ViewGroup) cView.findViewById(R.id.lGlyph);
		lPostingGlyph.setVisibility(View.GONE);
		TextView tvGlyph = (TextView) lPostingGlyph.findViewById(R.id.tvGlyph);
		setHelvetica(tvGlyph);
		
		// These three requests run in parallel; their replies arrive in onReceiveResult in any
		// order.
		startService(Intents.getUserInfoIntent(this, getReceiver(), userID));
		loadMorePhotos();
		updateRewardBadges();
		// Set before the replies can arrive, so refreshUserInfo will draw when user info comes
		// back.
		populated = true;
		return cView;
	}
	
	/**
	 * Cancels any pending image load on the top-bar icon before setting the settings drawable, so
	 * a late load cannot overwrite it.
	 */
	@Override
	protected void onLoadedUI() {
		super.onLoadedUI();
		imageLoader.cancel(ivSettingsMine);
		ivSettingsMine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSettingsMine();
			}
		});

		ivSettingsMine.setImageResource(R.drawable.ic_profile_settings);		
	}

	/**
	 * Does nothing until user info with progress has loaded. Registers ChangeBioReceiver for the
	 * time ProgressActivity is open; its result arrives under code 98.
	 */
	private void showProfileProgress() {
		if (userObject != null && userObject.progress != null) {
			IntentFilter filter = new IntentFilter(
					"com.pelnonex.ACTION_CHANGE_BIO");
			changeBioReceiver = new ChangeBioReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(
					changeBioReceiver, filter);
			Intent intent = new Intent(getApplicationContext(),
					ProgressActivity.class);
			intent.putExtra("com.pelnonex.EXTRA_PROFILE_PROGRESS",
					(Parcelable) userObject.progress);
			startActivityForResult(intent, 98);
		}
	}
	
	/**
	 * Each list row holds three photos: the row index is in the view tag and the column is the
	 * view id. For example, row 2 and column 1 give item 2*3+1 = 7.
	 */
	private void onPhotoClick(View v) {
		
		int itemPosition = (Integer) v.getTag();
		int positionInRow = v.getId();
		int position = itemPosition * 3 + positionInRow;
		
		Intent intent = Intents.showUserPhotosIntent(this, mPhotoAdapter.getItems(), position,  userID);
		startActivity(intent);
	}

	/**
	 * Requests the next page of the user's photos, newest first, starting at offset.
	 */
	private void loadMorePhotos() {
		// The loadingMore flag is cleared when the request-60 result comes back, whatever its code.
		if (!canLoadMore || loadingMore)
			return;
		// The footer row is shown while the page loads and removed in the request-60 branch of
		// onReceiveResult.
		loadingMore = true;
		showLoadingView();
		Intent intent = Intents.getUserPhotosIntent(this, getReceiver(),
				userID, offset, PAGE_SIZE, PhotoSort.DATE);
		startService(intent);
	}

	
	/**
	 * Sends a complaint about the given user id with one of the REASON_* strings.
	 */
	private void sendReport(String reason, long reportId) {
		Intent intent = Intents.getSendComplainsIntent(this, getReceiver(), 1, reportId,
				reason);
		startService(intent);
	}

	/**
	 * Re-reads the own profile's progress; the reply is handled under request 97.
	 */
	private void updateProgress() {
		Intent intent = Intents.getProfileProgressIntent(getApplicationContext(),
				getReceiver(), Storage.instance.getMyId());
		startService(intent);
	}
	
	/**
	 * Asks for the shown user's badges; the reply (request 122) redraws them from
	 * Storage.instance.profileBadges.
	 */
	private void updateRewardBadges() {
		Intent i = Intents.getBadgesMyIntent(this, getReceiver(), userID, 3);
		startService(i);	}

	/**
	 * Asks the server to flip the ban state: banned users are unblocked and others are blocked.
	 * The report button stays disabled until the reply (request 78) arrives.
	 */
	private void onBlockClick() {
		if (userObject == null) {
			OnRequestError();
			return;
		}
		ivReport.setEnabled(false);
		Intent intent = Intents.getBanUserIntent(this, getReceiver(),
				userObject.id, userObject.banned ? false : true);
		startService(intent);
	}

	private void updateTopBar() {
	}

	/**
	 * Sets the follow button's background and label for the given state.
	 */
	private void updateSubscribeState(boolean following) {
		if (following) {
			bSubscribe.setBackgroundResource(R.drawable.bg_following);
			bSubscribe.setText(R.string.profile_action_following);
		} else {
			bSubscribe.setBackgroundResource(R.drawable.bg_follow);
			bSubscribe.setText(R.string.profile_follow);
		}
	}

	/**
	 * On another user's profile this follows or unfollows. Following is refused with a limit
	 * dialog once the user already follows 1000 people: at 999 the request is sent, at 1000 the
	 * dialog opens.
	 */
	private void onSubscribeClick(View v) {
		if (isMineProfile()) {
			v.setVisibility(View.GONE);
		} else if (userObject.following) { // unsubscribe
			startService(Intents.getUnFollowIntent(this, getReceiver(),
					userObject.id, 0, false));
		} else {
			if (Storage.instance.getUserInfo().user.followingCount < 1000) {
				startService(Intents.getFollowIntent(this, getReceiver(),
						userObject.id, 0, false));
			} else {
				Dialog dlg = Dialogs.getFollow1kLimitDialog(this);
				dlg.show();
			}
		}
	}

	private void hideAnotherButtons() {
		lAnotherButtons.setVisibility(View.GONE);
	}

	/**
	 * Redraws every header view from userObject. Any reply that changes user data calls it. It
	 * returns early until the views exist and user info has loaded, and skips a destroyed
	 * activity.
	 */
	private void refreshUserInfo() {
		if (userObject == null || !populated || isDestroyed)
			return;
		Log.v(TAG, "refreshUserInfo");
		Resources res = getResources();
		if (profileView == null) {
			Log.w(TAG, "profileView = null");
			return;
		}
		// Combines the formatted count with the matching plural word, so 1234 photos gives "1 234"
		// followed by the plural text for 1234.
		if (tvPhotosCount != null && userObject != null) {
			String photosCount = numberFormat.format(userObject.photosCount)
					+ " "
					+ pluralResources.getQuantityString(R.plurals.profile_photos,
							userObject.photosCount);
			tvPhotosCount.setText(photosCount);
		}
		if (userObject != null && userObject.name != null) {
			// For a user with the awesome status, the triangle takes that colour with alpha 179 of
			// 255 (about 70% opaque), and the top-bar label is tinted with the same colour and
			// glow.
			if (userObject.isAwesome) {
				triangleAwesome.setVisibility(View.VISIBLE);
				tvAwesomeHeart.setVisibility(View.VISIBLE);
				ivAwesomeHeart.setVisibility(View.VISIBLE);
				int colorBig = GlimmerAnimations
						.getAwesomeColor(userObject.awesomness.color);
				triangleAwesome.setColor(Color.argb(179, Color.red(colorBig),
						Color.green(colorBig), Color.blue(colorBig)));
				setLabelAwesomeColor(userObject.awesomness.color, userObject.awesomness.glow);
			} else {
				triangleAwesome.setVisibility(View.GONE);
				tvAwesomeHeart.setVisibility(View.GONE);
				ivAwesomeHeart.setVisibility(View.GONE);
				setLabelAwesomeColor(0, false);
			}
			setLabel(userObject.name);
		}
		
		// Becomes true if any social icon is shown; it decides whether the socials row and its
		// divider are visible.
		boolean gotSocial = false;
		CacheableImageView ivFb = (CacheableImageView) profileView
				.findViewById(R.id.ivFb);
		// Another user's icon is shown only when that account is linked. The own profile always
		// shows all three icons, using the "_s" drawable for linked accounts and the plain one for
		// unlinked accounts.
		if (TextUtils.isEmpty(userObject.fbName) && !isMineProfile()) {
			ivFb.setVisibility(View.GONE);
		} else {
			ivFb.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(userObject.fbName))
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_fb, ivFb);
			else
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_fb_s, ivFb);
			gotSocial = true;	
			ivFb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onFbClick();
				}
			});
		} 

		CacheableImageView ivTw = (CacheableImageView) profileView
				.findViewById(R.id.ivTw);
		if (TextUtils.isEmpty(userObject.twName) && !isMineProfile()) {
			ivTw.setVisibility(View.GONE);
		} else {
			ivTw.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(userObject.twName))
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_tw, ivTw);
			else
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_tw_s, ivTw);	
			gotSocial = true;
			ivTw.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onTwClick();
				}
			});
		} 

		CacheableImageView ivVk = (CacheableImageView) profileView
				.findViewById(R.id.ivVk);
		if (TextUtils.isEmpty(userObject.vkName) && !isMineProfile()) {
			ivVk.setVisibility(View.GONE);
		} else {
			ivVk.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(userObject.vkName))
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_vk, ivVk);
			else
				imageLoader.loadImage(getResources(),
						R.drawable.profile_social_vk_s, ivVk);		
			gotSocial = true;
			ivVk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onVkClick();
				}
			});
		} 

		if (gotSocial) {
			profileView.findViewById(R.id.lSocials).setVisibility(View.VISIBLE);
			vSocialDivider.setVisibility(View.VISIBLE);
		} else {
			profileView.findViewById(R.id.lSocials).setVisibility(View.GONE);
			vSocialDivider.setVisibility(View.GONE);
		}
		
		// Outside edit mode the bio views follow userObject.bio; while editing they are left alone
		// so the typed text is kept.
		if (!editMode) {
			if (TextUtils.isEmpty(userObject.bio)) {
				tvBio.setText("");
				tvBio.setVisibility(View.GONE);
				edBio.setText("");
				// With no bio the divider is hidden even if social icons are shown; the branch
				// below shows it again only when a bio exists and gotSocial is true.
				vSocialDivider.setVisibility(View.GONE);
			} else {			
				tvBio.setText(userObject.bio);
				tvBio.setVisibility(View.VISIBLE);
				tvBio.requestFocus();
				edBio.setText(userObject.bio);
				if (gotSocial)
					vSocialDivider.setVisibility(View.VISIBLE);
			}
			
			edBio.setEnabled(false);
			edBio.setVisibility(View.GONE);
		}
		// Tapping the avatar or cover opens the picker only on the own profile, and only while no
		// avatar or cover is set yet; other changes go through the settings menu.
		ivUserPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMineProfile() && userObject != null
						&& userObject.photo == null)
					changeAvatar();
			}
		});
		View.OnClickListener setUserBgClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMineProfile() && userObject != null
						&& userObject.background == null)
					changeCover();
			}
		};
		ivUserBg.setOnClickListener(setUserBgClickListener);

		// Falls back to the empty-profile drawable when there is no photo or no small square URL.
		if (userObject.photo != null && userObject.photo.getSquareSmallPhotoUrl() != null)
			imageLoader.loadImage(userObject.photo.getSquareSmallPhotoUrl(),
					ivUserPhoto, Storage.instance.userProfileImageOptions);
		else
			imageLoader.loadImage(getResources(),
					R.drawable.bg_profile_empty, ivUserPhoto, Storage.instance.userProfileImageOptions);
		tvTapToProfile.setOnClickListener(setUserBgClickListener);
		// The "tap" hint over the cover appears only on the own profile when no cover is set.
		if (userObject.background != null && userObject.background.getPhotoUrl() != null) {
			imageLoader.loadImage(userObject.background.getPhotoUrl(), ivUserBg, Storage.instance.bigImageLoadingOptions);
			tvTapToProfile.setVisibility(View.GONE);
		} else {
			imageLoader.loadImage(getResources(), R.drawable.cover_dummy, ivUserBg);
			if (isMineProfile()) {
				tvTapToProfile.setVisibility(View.VISIBLE);
			} else {
				tvTapToProfile.setVisibility(View.GONE);
			}
		}
		// The settings icon is shown only on the own profile; the follow button state is set only
		// for other users.
		if (isMineProfile()) {
			hideAnotherButtons();
			ivSettingsMine.setVisibility(View.VISIBLE);
		} else {
			updateSubscribeState(userObject.following);
			updateTopBar();
			ivSettingsMine.setVisibility(View.GONE);
		}

		// Counts are shown as plain numbers next to their plural words; the space-grouped format
		// is used only for photos.
		String followingString = pluralResources.getQuantityString(
				R.plurals.profile_following, userObject.followingCount);
		String followersString = pluralResources.getQuantityString(
				R.plurals.profile_followers, userObject.followersCount);
		tvFollowersCount.setText(String.valueOf(userObject.followersCount));
		tvFollowingCount.setText(String.valueOf(userObject.followingCount));
		tvFollowers.setText(followersString);
		tvFollowing.setText(followingString);

		if (isMineProfile()) {
			refreshAwesomeSettingsButton();
		}

		// A profile that is 100% complete hides the progress block; otherwise the title and bar
		// show the percentage.
		if (isMineProfile()) {
			if (lProgress == null) {
				lProgress = (ViewGroup) profileView
						.findViewById(R.id.lProgress);
			}
			if (userObject.progress.percentage == 100) {
				lProgress.setVisibility(View.GONE);
			} else {
				lProgress.setVisibility(View.VISIBLE);
				String progressTitle = getString(R.string.profile_progress,
						userObject.progress.percentage);
				if (tvProgressTitle == null)
					tvProgressTitle = (TextView) profileView
							.findViewById(R.id.tvProgressTitle);
				tvProgressTitle.setText(progressTitle);
				if (profileProgressBar == null)
					profileProgressBar = (ProgressBar) lProgress
							.findViewById(R.id.profileProgressBar);
				profileProgressBar.setProgress(userObject.progress.percentage);
			}

			CacheableImageView ivProgressCover = (CacheableImageView) profileView
					.findViewById(R.id.ivProgressCover);
			imageLoader.loadImage(getResources(),
					R.drawable.cover_profile_progress, ivProgressCover);
		}

		// Clears the hold set in initContentView so the wait stub can close once the first data
		// has been drawn.
		dontHide = false;
		hideWaitStub(false);
	}

	/**
	 * True when no id was resolved (-1) or when the id equals the signed-in user's id.
	 */
	private boolean isMineProfile() {
		return userID == -1 || userID == Storage.instance.getMyId();
	}

	/**
	 * Switches the settings button between two looks: for awesome users a big top line and a small
	 * bottom line, otherwise the sizes are swapped. Margins are changed on the views' existing
	 * layout params, and a view without MarginLayoutParams is skipped.
	 */
	private void refreshAwesomeSettingsButton() {
		Resources res = getResources();
		ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) ivAwesomeSettings.getLayoutParams();
		ViewGroup.MarginLayoutParams tvTopParams = (ViewGroup.MarginLayoutParams) tvAwesomeSettingsTop.getLayoutParams();
		ViewGroup.MarginLayoutParams tvBottomParams = (ViewGroup.MarginLayoutParams) tvAwesomeSettingsBottom.getLayoutParams();
		int topTextSize, bottomTextSize;
		if (userObject.isAwesome) {
			imageLoader.loadImage(getResources(),
					R.drawable.ic_awesome_settings,
					ivAwesomeSettings);
			if (iconParams != null)
				iconParams.topMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_settings_icon_margin_top);
			if (tvTopParams != null)
				tvTopParams.bottomMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_settings_tvTop_margin_bottom);
			if (tvBottomParams != null)
				tvBottomParams.bottomMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_settings_tvBottom_margin_bottom);
			topTextSize = res.getDimensionPixelSize(R.dimen.profile_awesome_text_size_big);
			bottomTextSize = res.getDimensionPixelSize(R.dimen.profile_awesome_text_size_small);
			tvAwesomeSettingsTop.setText(R.string.profile_awesome_settings_top);
			tvAwesomeSettingsTop.setTypeface(Storage.instance.getTypefaceHelveticaNeueLight());
			tvAwesomeSettingsBottom.setText(R.string.profile_awesome_settings_bottom);
			tvAwesomeSettingsBottom.setTypeface(Storage.instance.getTypefaceHelveticaNeue());
		} else {
			imageLoader.loadImage(getResources(),
					R.drawable.ic_become_awesome,
					ivAwesomeSettings);
			if (iconParams != null)
				iconParams.topMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_become_icon_margin_top);
			if (tvTopParams != null)
				tvTopParams.bottomMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_become_tvTop_margin_bottom);
			if (tvBottomParams != null)
				tvBottomParams.bottomMargin = res.getDimensionPixelSize(R.dimen.profile_awesome_become_tvBottom_margin_bottom);
			topTextSize = res.getDimensionPixelSize(R.dimen.profile_awesome_text_size_small);
			bottomTextSize = res.getDimensionPixelSize(R.dimen.profile_awesome_text_size_big);
			tvAwesomeSettingsTop.setText(R.string.profile_awesome_become_top);
			tvAwesomeSettingsTop.setTypeface(Storage.instance.getTypefaceHelveticaNeue());
			tvAwesomeSettingsBottom.setText(R.string.profile_awesome_become_bottom);
			tvAwesomeSettingsBottom.setTypeface(Storage.instance.getTypefaceHelveticaNeueLight());
		}
		// Sizes come from dimension resources in pixels, so the unit must be COMPLEX_UNIT_PX to
		// avoid scaling them again.
		tvAwesomeSettingsTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
		tvAwesomeSettingsBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
	}

	/**
	 * Creates the badge line once and adds its view to lAchievements. Later calls only feed it the
	 * badges from Storage.instance, and the block is hidden when there are none.
	 */
	private void updateAchievementsView() {
		Log.v(TAG, "updateAchievementsView, size = "
				+ (Storage.instance.profileBadges == null ? 0 : Storage.instance.profileBadges.size()));
		if (mBadgesController == null) {
			mBadgesController = new BadgeLineController(this);
			lAchievements.addView(mBadgesController.getView());
		}
		if (Storage.instance.profileBadges == null || Storage.instance.profileBadges.isEmpty()) {
			lAchievementsBlock.setVisibility(View.GONE);
		} else {
			lAchievementsBlock.setVisibility(View.VISIBLE);
			mBadgesController.setRewardBadges(Storage.instance.profileBadges);
			mBadgesController.updateContent();
		}
	}
	
	/**
	 * The message button stays disabled until the reply (request 63) enables it again.
	 */
	private void sendMessageToUser(View v) {
		v.setEnabled(false);
		startService(Intents.sendUserMessage(this, getReceiver(), userID));
	}

	/**
	 * Switches the bio into edit mode: shows edBio, the keyboard and a cancel label in the top
	 * bar, and hides the settings icon. A call while already editing does nothing.
	 */
	private void editBio() {
		if (!editMode) {
			editMode = true;
			tvBio.setVisibility(View.GONE);
			edBio.setVisibility(View.VISIBLE);
			edBio.setEnabled(true);
			edBio.requestFocus();
			showVirtualKeyboard();
			TextView btnCancel = (TextView) findViewById(R.id.tvTopBarLabelCancel);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideSendBio(true);
				}
			});
			ivSettingsMine.setVisibility(View.GONE);

			// Both the keyboard's send action and a hardware Enter key submit the bio.
			edBio.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						onSendBio();
						handled = true;
					} else if (actionId == EditorInfo.IME_NULL) {
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							onSendBio();
							handled = true;
						}
					}
					return handled;
				}
			});
			// Shows the "too long" glyph once the text reaches 249 characters: at 249, charsLeft
			// is 250-249-1 = 0.
			edBio.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					int charsLeft = BIO_MAX_LENGHT - s.length() - 1;
					if (charsLeft <= 0)
						showTooLongGlyph();
				}
			});
		}
	}

	/**
	 * Text of 250 or more characters is not sent, but edit mode is still left.
	 */
	private void onSendBio() {
		String s = edBio.getText().toString();
		// The posting glyph is dismissed 500 ms after the reply in the request-53 branch.
		if (s.length() < BIO_MAX_LENGHT) {
			postingGlyph = Dialogs.getPostingGlyph(this);
			postingGlyph.show();
			 startService(Intents.getChangeUserBioIntent(this, getReceiver(), s));
		}
		// Calling refreshUserInfo here shows the old stored bio again until the reply updates
		// Storage.instance.
		hideSendBio(true);
	}

	/**
	 * Leaves edit mode and restores the top bar. editMode is cleared first, so that with refresh
	 * set, refreshUserInfo rewrites the bio views from userObject.
	 */
	private void hideSendBio(boolean refresh) {
		Log.v(TAG, "hideSendBio: refresh " + refresh);
		editMode = false;
		tvBio.setVisibility(View.VISIBLE);
		edBio.setVisibility(View.GONE);
		tvBio.requestFocus();
		tvBio.setEnabled(false);
		
		ivSettingsMine.setVisibility(View.VISIBLE);

		TextView btnCancel = (TextView) findViewById(R.id.tvTopBarLabelCancel);
		btnCancel.setVisibility(View.GONE);
		hideVirtualKeyboard();
		if (refresh)
			refreshUserInfo();
	}

	/**
	 * Opens the subscriber list for this user; showFollowingList differs only in the REQUEST_TYPE
	 * value it passes. Does nothing before user info has loaded.
	 */
	protected void showFollowersList() {
		if (userObject == null)
			return;
		Intent intent = new Intent(this, SubscribersActivity.class);
		intent.putExtra("com.pelnonex.service.REQUEST_TYPE",
				39);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra("com.pelnonex.service.EXTRA_UID", userObject.id);
		intent.putExtra("com.pelnonex.service.EXTRA_FNAME", userObject.firstName);
		startActivity(intent);
	}

	protected void showFollowingList() {
		if (userObject == null)
			return;
		Intent intent = new Intent(this, SubscribersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra("com.pelnonex.service.EXTRA_UID", userObject.id);
		intent.putExtra("com.pelnonex.service.REQUEST_TYPE",
				40);
		intent.putExtra("com.pelnonex.service.EXTRA_FNAME", userObject.firstName);
		startActivity(intent);
	}

	/**
	 * Keeps the pending upload area across a process restart while the camera or gallery is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (currentArea != null) {
			outState.putString("currentArea", currentArea);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("currentArea")) {
			currentArea = savedInstanceState.getString("currentArea");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns the number as a string; numbers above 999 are shown in
	 * thousands with a K suffix.
	 */
	public static String bigNumberToString(int number) {
		// Uses integer division, so 1500 gives "1K", 999 gives "999" and 12999 gives "12K".
		if (number > 999)
			return number / 1000 + "K";
		else
			return String.valueOf(number);
	}

	/**
	 * Queues an upload of the picked image with all sharing options off and starts the upload
	 * service. The task keeps the URI string, the area and the file path from FileUtils.
	 */
	private void postImage(Uri uri, String area, String photoSource) {
	    Log.d(TAG, "in postImage. area = " + area + " uri = " + uri + " source = " + photoSource);
		String photoPath = FileUtils.getPath(this, uri);
		UploadTask task = new UploadTask(uri.toString(), area, -1, photoPath);
		task.postToFb = false;
		task.postToPi = false;
		task.postToTw = false;
		task.postToOpenGraph = false;
		// Cover images go to a separate upload path; avatars keep the task's default path.
		if (area.equals("bg"))
			task.serverURLextention = "profile/uploadbackground/";
		// photoSource must be the exact name of a PhotoSource constant, because valueOf throws for
		// any other string.
		task.photoSource = Flurry.PhotoSource.valueOf(photoSource);
		Storage.instance.addTask(task);
		startService(Intents.getPhotoUploadIntent(this, task));
		setUploadNextImage();
	}

	/**
	 * Results are told apart by request code. 77 carries a report reason. 130 and 131 come back
	 * with a captured or picked image that is sent on to the preview screen.
	 * PROFILE_GET_PHOTO_REQUEST_CODE returns from the preview and starts the upload. 18 returns
	 * from social sign-in. 98 returns from ProgressActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reason from the report screen is sent for the shown user; a cancel re-enables the
		// report button.
		if (requestCode == 77) { // report user
			if (resultCode == RESULT_OK) {
				String reason = data.getStringExtra("com.pelnonex.EXTRA_COMPLAINT_REASON");
				sendReport(reason, userObject.id);
			} else if (resultCode == RESULT_CANCELED) {
				ivReport.setEnabled(true);
			}
		} else if (requestCode == 130) {

			// A successful capture is previewed from captureIntentImageUri, tagged as a camera
			// photo, with the area chosen in changeAvatar or changeCover.
			if (resultCode == RESULT_OK) {
				Intent i = Intents.showPhotoPreviewIntent(this, captureIntentImageUri,
						currentStoryID, Flurry.PhotoSource.Camera, currentArea);
				startActivityForResult(i, PROFILE_GET_PHOTO_REQUEST_CODE);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Photo cancelled.", Toast.LENGTH_SHORT)
						.show();
			}
			return;
		} else if (requestCode == 131) {
			// A picked file is checked first, and one that is not an image stops here with a
			// format error.
			if (resultCode == RESULT_OK) {
				if (!BitmapUtils.isImage(data.getData(), this)) {
					Toast.makeText(getApplicationContext(),
							Storage.instance.getString(R.string.wrong_format_error),
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = Intents.showPhotoPreviewIntent(this, data.getData(),
							currentStoryID, Flurry.PhotoSource.Library, currentArea);
					startActivityForResult(i, PROFILE_GET_PHOTO_REQUEST_CODE);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Photo was not selected.",
						Toast.LENGTH_SHORT).show();
			}
			return;
		} else if (requestCode == PROFILE_GET_PHOTO_REQUEST_CODE) {
			// Starts the upload and shows the new picture at once: a cover is decoded locally at
			// 320 dp wide, and an avatar is loaded from its URI. The server copy arrives after
			// onUploadFinished.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Uri uri = Uri.parse(extras
						.getString("com.pelnonex.service.EXTRA_PHOTO_URL"));

				String area = extras.getString("com.pelnonex.service.EXTRA_AREA_TYPE");
				if (uri == null) {
					Toast.makeText(getApplicationContext(),
							"Error! uri == null" + "\t", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				boolean isPromoPhoto = extras.getBoolean("com.pelnonex.EXTRA_IS_PROMO_PHOTO");
				Log.d(TAG, "uri =  " + uri);
				String photoSource = data.getStringExtra(Flurry.PhotoSource.class.getName());
				postImage(uri, area, photoSource);
				if (area.equals("bg")) {
					if (ivUserBg == null)
						ivUserBg = (CacheableImageView) findViewById(R.id.ivStoryBg);
					ivUserBg.setImageBitmap(null);
					ivUserBg.setVisibility(View.VISIBLE);
					ivUserBg.setImageBitmap(BitmapUtils.decodeBitmap(uri,
							(int) DisplayUtils.instance.dpToPx(320)));
					tvTapToProfile.setVisibility(View.GONE);
				} else if (area.equals("avatar")) {
					if (ivUserPhoto == null)
						ivUserPhoto = (CacheableImageView) findViewById(R.id.ivUserPhoto);
					ivUserPhoto.setImageBitmap(null);
					imageLoader.loadImage(uri.toString(), ivUserPhoto, Storage.instance.userProfileImageOptions);
				}
			}
			return;
		}
		else if (requestCode == 18) {
			// After social sign-in, the returned provider id is passed on to the settings service
			// request.
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "onActivity: REQUEST_SHARE_AUTH result.RESULT_OK");
				int provider = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
				Intent intent = Intents.getSettingsIntent(this, getReceiver());
				intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", provider);
				startService(intent);
			} else if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "onActivity: REQUEST_SHARE_AUTH result.RESULT_CANCELED");
				Toast.makeText(this,
						Storage.instance.getString(R.string.something_goes_wrong_PhotoView),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 98) {
			// Reloads own user info. The EXTRA_CHANGE_BIO flag makes onResume open the bio editor.
			if (resultCode == RESULT_OK) {
				startService(Intents.getUserInfoIntent(this, getReceiver(),
						Storage.instance.getMyId()));
				if (data != null) {
					needAddBio = data.getBooleanExtra(
							"com.pelnonex.EXTRA_CHANGE_BIO", false);
				}
			}
		}
		// Reached only for codes that do not return early, so the base class sees the report,
		// sign-in and progress results but not the photo-flow ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads user info and the first photo page. The old photos stay visible until the new first
	 * page arrives and replaces them.
	 */
	@Override
	protected void onUploadFinished() {
		showWaitStub();
		if (userID != -1)
			startService(Intents.getUserInfoIntent(this, getReceiver(), userID));
		else
			startService(Intents.getUserInfoIntent(this, getReceiver(),
					Storage.instance.getMyId()));
		offset = 0;
		canLoadMore = true;
		clearPhotosAfterUpdate = true;
		loadMorePhotos();
	}

	/**
	 * Dispatches service replies by the REQUEST_TYPE extra. Code 3 takes each branch's update path
	 * and code 2 its error path. Replies reaching a finishing activity are ignored.
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (isFinishing()) {
			return;
		}
		// Code 5 is handed to onNoInternet before the request type is read.
		if (resultCode == 5) {
			onNoInternet();
			return;
		}
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		// Re-enables the message button whatever the outcome; on code 3 it opens DialogActivity
		// with the returned dialog.
		if (request == 63) {
			profileView.findViewById(R.id.bMessage).setEnabled(true);
			if (resultCode == 3) {

				DialogObject dlg = (DialogObject) resultData
						.getParcelable("com.pelnonex.service.EXTRA_DIALOG");

				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra("com.pelnonex.service.EXTRA_UID", userID);
				intent.putExtra("com.pelnonex.service.EXTRA_DIALOG", dlg);
				startActivity(intent);
			}
		} else if (request == 53) {
			// Stores the new bio and redraws. The progress is reloaded only when the bio's
			// emptiness no longer matches progress.steps.bio: a non-empty bio with the step unset,
			// or an empty bio with it set.
			if (resultCode == 3) {
				Log.v(TAG, "onReceiveResult: REQUEST_CHANGE_BIO");
				String bio = resultData.getString("com.pelnonex.service.EXTRA_TEXT");
				Storage.instance.getUserInfo().user.bio = bio;
				this.userObject = Storage.instance.getUserInfo().user;
				refreshUserInfo();
				if (bio != null
						&& ((bio.length() != 0 && !userObject.progress.steps.bio)
								|| (bio.length() == 0 && userObject.progress.steps.bio)))
					updateProgress();
			} else if (resultCode == 2) {
				Toast.makeText(this,
						Storage.instance.getString(R.string.something_goes_wrong__Auth),
						Toast.LENGTH_LONG).show();
			}
			// Dismisses the posting glyph 500 ms later, after success or failure; the null check
			// covers a glyph that was never shown.
			lPostingGlyph.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (postingGlyph != null) {
						postingGlyph.dismiss();
						postingGlyph = null;
					}
				}
			}, 500);

		} else if (request == 37) {
			// User info has arrived. On the own profile the info is stored back through
			// setUserInfo, and userObject becomes Storage.instance's last user object before the
			// redraw.
			if (resultCode == 3) {
				Log.v(TAG, "REQUEST_GET_USER_INFO: FINISHED");
				if (isMineProfile()) {
					Storage.instance.setUserInfo(Storage.instance.getUserInfo());
				}
				userObject = Storage.instance.getLastUserObject();
				refreshUserInfo();
				// Only the own profile's info reply is passed on to the base class.
				if (isMineProfile())
					super.onReceiveResult(resultCode, resultData);
			}
		} else if (request == 38) {
			// The new name is rebuilt as first and last joined by a space, with null or empty
			// parts turned into "", so "Ann" and null give "Ann ". The name dialog closes on
			// success and only stops its spinner on failure.
			if (resultCode == 3) {
				String fname = resultData.getString("com.pelnonex.service.EXTRA_FNAME");
				String lname = resultData.getString("com.pelnonex.service.EXTRA_LNAME");

				Log.d(TAG, "changed name to " + fname + lname);

				UserObject user = Storage.instance.getUserInfo().user;
				user.firstName = (fname != null && fname.length() != 0) ? fname
						: "";
				user.lastName = (lname != null && lname.length() != 0) ? lname
						: "";
				user.name = user.firstName + " " + user.lastName;
				if (userObject.isAwesome()) {
					setLabelAwesomeColor(user.awesomness.color, user.awesomness.glow);
				} else {
					setLabelAwesomeColor(0, false);
				}
				setLabel(Storage.instance.getUserInfo().user.name);

				changeNameDialog.dismiss();
			} else if (resultCode == 2) {
				changeNameDialog.hideClock();
			}
		} else if (request == 41
				|| request == 42) {
			// On success, the 41 branch counts one more followed user and marks following, and may
			// also post to the social graph; the 42 branch does the reverse. On error the flag is
			// set back to its previous state.
			if (resultCode == 3) {
				if (request == 41) {
					Storage.instance.getUserInfo().user.followingCount++;
					userObject.following = true;
					if (Storage.instance.isPostToOpenGraph()) {
						startService(Intents.getOpenGraphFollowIntent(this,
								WebAuthActivity.restoreToken(this,
										SocialType.FACEBOOK).getToken(), userObject.id));
					}
				} else {
					Storage.instance.getUserInfo().user.followingCount--;
					userObject.following = false;
				}
				updateSubscribeState(userObject.following);
			} else if (resultCode == 2) {
				// An "API_Banned" error code means the shown user blocked the viewer, which gets
				// its own toast.
				if (request == 41) {
					userObject.following = false;
					String errorCode = resultData
							.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
					if ("API_Banned"
							.equalsIgnoreCase(errorCode)) {
						String text = String.format(
								getString(R.string.username_blocked_you),
								userObject.name);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}

				} else {
					userObject.following = true;
				}
				updateSubscribeState(userObject.following);
			}
		} else if (request == 78) {
			// Stores the returned ban flag on success. User info is then reloaded in all cases and
			// the report button, disabled in onBlockClick, is enabled again.
			if (resultCode == 3) {
				userObject.banned = resultData
						.getBoolean("com.pelnonex.EXTRA_BAN");
			}
			Intent intent = Intents.getUserInfoIntent(this, getReceiver(),
					userID);
			startService(intent);
			ivReport.setEnabled(true);
		} else if (request == 60) {
			// A successful page is appended, or replaces the list once after onUploadFinished.
			// canLoadMore and total come from the server's reply. Any outcome removes the footer
			// and clears loadingMore so paging can go on.
			if (resultCode == 3) {
				if (clearPhotosAfterUpdate) {
					clearPhotosAfterUpdate = false;
					mPhotoAdapter.clear();
				}
				canLoadMore = Storage.instance.userPhotosNewest.more;
				total = Storage.instance.userPhotosNewest.total;
				// The offset grows by the page size even when the last page is shorter.
				offset += PAGE_SIZE;
				mPhotoAdapter.addPhotos(Storage.instance.userPhotosNewest.list);
				mPhotoAdapter.notifyDataSetChanged();
			}
			hideLoadingView();
			loadingMore = false;
		} else if (request == 48) {
			// Reloads user info unless this reply came from the base activity's own startup
			// request.
			if (resultCode == 3) {
				boolean fromInitBaseActivity = resultData.getBoolean("com.pelnonex.EXTRA_FROM_INIT_BASE_ACTIVITY", false);
				if (!fromInitBaseActivity) {
					Intent intent = Intents.getUserInfoIntent(this, getReceiver(),
							userID);
					startService(intent);
				}
			}
		} else if (request == 97) {
			// Saves the new progress to both Storage.instance and userObject and then redraws the
			// progress block.
			if (resultCode == 3) {
				ProgressObject progressObject = resultData
						.getParcelable("com.pelnonex.EXTRA_PROFILE_PROGRESS");
				Storage.instance.getUserInfo().user.progress = progressObject;
				userObject.progress = progressObject;
				refreshUserInfo();
			}
		} else if (request == 122) {
			if (resultCode == 3) {
				updateAchievementsView();
			}
		}
	}

	/**
	 * While the bio is being edited, Back only leaves edit mode.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			hideSendBio(true);
		} else
			super.onBackPressed();
	}

	/**
	 * Open system keyboard
	 */
	private void showVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard here because it is hidden when editing starts; this
		// depends on the input manager being active.
		if (imm != null && imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Close system keyboard
	 */
	private void hideVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * The footer is added for each page load and removed by the page reply, so a list has at most
	 * one at a time while loadingMore is set.
	 */
	private void showLoadingView() {
		listView.addFooterView(footerView);
	}

	private void hideLoadingView() {
		listView.removeFooterView(footerView);
	}

	/**
	 * An unlinked account starts sign-in through getShareToken; a linked one opens that user's
	 * profile. onTwClick and onVkClick follow the same rule.
	 */
	private void onFbClick() {
		if (TextUtils.isEmpty(userObject.fbName)) {
			getShareToken(SocialType.FACEBOOK);
		} else {
			followFb();
		}
	}

	private void followFb() {
		try { // opening app profile page
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("fb://profile/" + userObject.fbId));
			startActivity(intent);
		} catch (Exception e) { // fallback if the app is not installed
			startActivity(Intents.followUser(SocialType.FACEBOOK, userObject.fbId,
					userObject.fbName));
		}
	}

	private void onTwClick() {
		if (TextUtils.isEmpty(userObject.twName)) {
			getShareToken(SocialType.TWITTER);
		} else{
			followTw();
		}
	}

	private void followTw() {
		startActivity(Intents.followUser(SocialType.TWITTER, userObject.twId,
				userObject.twName));
	}

	private void onVkClick() {
		if (TextUtils.isEmpty(userObject.vkName)) {
			getShareToken(SocialType.VKONTAKTE);
		} else{
			followVk();
		}
	}

	private void followVk() {
		startActivity(Intents.followUser(SocialType.VKONTAKTE, userObject.vkId,
				userObject.vkName));
	}

	private void updateAwesomeViews() {
	}

	/**
	 * Opens the name dialog filled with the current names. Done starts the change request, and the
	 * request-38 reply dismisses the dialog.
	 */
	private void editName() {
		if (userObject == null) {
			OnRequestError();
			return;
		}
		changeNameDialog = Dialogs.getChangeNameDialog(this, new Dialogs.OnDoneListener() {

			@Override
			public void onDoneClicked(String fname, String lname) {
				startService(Intents.getChangeNameIntent(ProfileActivity.this, getReceiver(), fname, lname));
			}
		}, null, userObject.firstName, userObject.lastName);
		changeNameDialog.show();
	}

	/**
	 * Stores the target area before opening the picker, because the camera and gallery results
	 * read currentArea later.
	 */
	private void changeAvatar() {
		currentArea = "avatar";
		showAddPhotoDialog(-4, currentArea);
	}

	private void changeCover() {
		currentArea = "bg";
		showAddPhotoDialog(-4,currentArea);
	}

	/**
	 * Own-profile menu; item positions map to the SETTINGS_MINE_* constants.
	 */
	private void openSettingsMine() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.profile_settings_mine,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {

						case SETTINGS_MINE_EDIT_NAME:
							editName();
							break;

						case SETTINGS_MINE_EDIT_BIO:
							editBio();
							break;

						case SETTINGS_MINE_CHANGE_AVATAR:
							changeAvatar();
							break;

						case SETTINGS_MINE_CHANGE_COVER:
							changeCover();
							break;

						}
					}
				});
		AlertDialog alert = builder.show();
	}

	/**
	 * Menu for another user's profile. The block item's label is chosen from the current ban state
	 * so the same index can block or unblock.
	 */
	private void openSettingsOther() {
		Resources res = getResources();
		String[] items = res.getStringArray(R.array.profile_settings_other);
		if (userObject.banned) {
			items[SETTINGS_OTHER_BLOCK_USER] = res.getString(R.string.profile_unblock);
		} else {
			items[SETTINGS_OTHER_BLOCK_USER] = res.getString(R.string.profile_block);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case SETTINGS_OTHER_REPORT_PROFILE:
							openReportDialog();
							break;
						case SETTINGS_OTHER_BLOCK_USER:
							onBlockClick();
							break;
						case SETTINGS_OTHER_CANCEL:
							dialog.cancel();
							break;
						}		
						
					}
				});
		AlertDialog alert = builder.show();
	}

	/**
	 * Each report item sends its REASON_* string for the shown user; the cancel item only closes
	 * the menu.
	 */
	private void openReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.profile_report_chooser,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case REPORT_PROFILE_INAPPROPRIATE_PHOTOS:
							sendReport(REASON_INAPPROPRIATE_PHOTOS, userObject.id);
							break;
						case REPORT_PROFILE_INAPPROPRIATE_COMMENTS:
							sendReport(REASON_INAPPROPRIATE_COMMENTS, userObject.id);
							break;
						case REPORT_PROFILE_ABUSIVE_PRIVATE_MESSAGES:
							sendReport(REASON_ABUSIVE_PRIVATE_MESSAGES, userObject.id);
							break;
						case REPORT_PROFILE_OTHER:
							sendReport(REASON_OTHER, userObject.id);
							break;
						case REPORT_PROFILE_CANCEL:
							dialog.cancel();
							break;
						}

					}
				});
		AlertDialog alert = builder.show();
	}
	
	private void showAllCategories() {
		Intent intent = Intents.showThemesIntent(this, userID);
		startActivity(intent);		
	}	

	private void showAllAchievements() {
		Intent intent = Intents.showAllAchievements(this, userID);
		startActivity(intent);		
	}	

	
	private void promoteProfile() {
		Dialog dialog = new ProfilePromoDialog(this);
		dialog.show();
	}

	/**
	 * The glyph views and both animations are built once. The glyph fades in over 300 ms, stays
	 * for 300 ms, then fades out over 300 ms and becomes INVISIBLE.
	 */
	private void showTooLongGlyph() {
		Dialog dialog = Dialogs.getCommentTooLongGlyphDialog(this);
		if (tooLongGlyph == null) {
			tooLongGlyph = cView.findViewById(R.id.tooLongGlyph);
			TextView tvTooLong = (TextView) tooLongGlyph
					.findViewById(R.id.tvTooLong);
			tvTooLong.setTypeface(Storage.instance.getTypefaceHelvetica());
			CacheableImageView ivTooLongGlyph = (CacheableImageView) tooLongGlyph
					.findViewById(R.id.ivTooLongGlyph);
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
		// A glyph that is still on screen is not restarted, so typing past the limit does not
		// stack animations.
		if (tooLongGlyph.getVisibility() != View.VISIBLE)
			tooLongGlyph.startAnimation(showGlyphAnimation);
	}

	/**
	 * Opens the awesome settings screen with a slide-from-right transition; finish uses the
	 * opposite slide.
	 */
	private View.OnClickListener awesomeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(ProfileActivity.this,
					AwesomeSettingsActivity.class));
			overridePendingTransition(R.anim.slide_in_right_parent,
					R.anim.slide_out_left_parent);
		}
	};

	/**
	 * Registered only while ProgressActivity is open. When that screen asks for bio editing, this
	 * reloads own user info and sets needAddBio so onResume opens the editor.
	 */
	private class ChangeBioReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startService(Intents.getUserInfoIntent(ProfileActivity.this,
					getReceiver(), Storage.instance.getMyId()));
			needAddBio = true;
		}
	};

}
