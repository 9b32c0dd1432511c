/*
 * Shows a swipeable gallery of photos, with the selected photo's author, caption, location, likers
 * and comments below it, and lets the user like, comment, send smiles, share, report, download,
 * move, delete or promote it. onCreate takes the photo list from the intent or from Storage,
 * chosen by the EXTRA_CODE source. initContentView stacks a header, comments and likers in one
 * MergeAdapter list. Each page change runs onItemSelected, which starts GetPhoto; its result
 * reaches showFullInfo, which fills the header and starts GetLikes and GetComments. Service
 * replies come back through onReceiveResult by request type.
 */
package com.pelnonex.activity;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.LikersAdapter;
import com.pelnonex.adapters.PhotoGalleryAdapter;
import com.pelnonex.adapters.PromoProductAdapter;
import com.pelnonex.adapters.SmilePackAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnFinishIncompletePurchasesListener;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.controllers.MentionController;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.loader.LoadContentTaskFactory;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.PurchaseList;
import com.pelnonex.service.data.PurchaseObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.TimelineItemObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.handlers.HttpUriBuilder;
import com.pelnonex.utils.PhotoSort;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.GalleryListView;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.LinearLayoutWithAdapter;
import com.pelnonex.view.SupportGridView;
import com.pelnonex.view.SwipeToDeleteView;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.content.CacheableComposeContent;
import com.pelnonex.view.overscroll.ListViewOverscroll;
import com.pelnonex.view.support.ViewPager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the swipe-to-delete delegate for comment rows: each inflated comment view is given
 * this activity through setDeleteCommentDelegate, and deleteItem turns a swiped comment into a
 * delete request.
 */
public class PhotoViewActivity extends MenuBaseActivity implements SwipeToDeleteView.DeleteDelegate {
	private static final String TAG = "whp." + PhotoViewActivity.class.getSimpleName();

	public static final String EXTRA_PHOTO_URL = "EXTRA_PHOTO_URL";
	public static final String EXTRA_PHOTO_POINT = "EXTRA_PHOTO_POINT";
	/**
	 * Source codes read from EXTRA_CODE. They decide where onCreate gets the photo list, which
	 * cache deletePhoto edits and how preloadNextPhotos pages. Any other value, including the
	 * ID_EXPLORE default, is handled as a story gallery.
	 */
	public static final int ID_EXPLORE = -6;
	public static final int ID_NOTIFICATION = -3;
	public static final int ID_POPULAR = -1;
	public static final int ID_SINGLE = -4;
	public static final int ID_TIMELINE = -2;
	public static final int ID_USER = -5;
	private GalleryListView listView;
	private PhotoGalleryAdapter adapter;
	private View cView;
	private SmileyParser mSmileyParser;
	private ToggleButton bHeartCounter;
	private Button bSwipeCounter;
	private ViewGroup header;
	private GetComments getComments;
	private GetLikes getLikes;
	private GetPhoto getPhoto;
	private TextView tvTimestamp;
	private TextView tvAuthor;
	private TextView tvStoryName;
	/**
	 * Index into the adapter's list of the shown photo, after getRealPosition maps the pager
	 * position. It feeds the swipe counter, preloading, the scrolling glyph page number and the
	 * position restored after a delete.
	 */
	private int selectedItemPosition;
	private ArrayList<PhotoObject> photos;
	private int type;
	private int storyId;
	/**
	 * Number of photos the source holds, not how many are loaded. preloadNextPhotos stops fetching
	 * once the adapter holds this many, and the swipe counter shows it after the slash.
	 */
	private int totallPhotos;
	/**
	 * Raised while updateLikeCounter sets the heart button from the model, so heartCheckedListener
	 * leaves the like count and the server alone for those programmatic changes.
	 */
	private boolean ignoreBHeartCheck;
	private View shareLay;
	private InputMethodManager imm;
	private ViewGroup lPostingGlyph;
	/**
	 * Exclusive upper bound on comment length in sendComment: a 999-character comment is sent, a
	 * 1000-character one is not.
	 */
	static final int COMMENT_MAX_LENGHT = 1000;
	public static final int FB_APP_AUTH_RETURN_CODE = 125;
	private Dialog purchaseProgressDialog;
	private ViewGroup lPromo;
	private View vPromoMarginTop;
	private View lPromoSubtitle;
	private TextView tvPromoTitle;
	private TextView tvPromoText;
	private TextView tvPromoOldPrice;
	private CacheableImageView ivSaleRibbon;
	private LinearLayoutWithAdapter lPromoProducts;
	private PromoProductAdapter mPromoProductAdapter;
	private View promoProgress;
	private List<Product> mPromoProducts;

	/**
	 * Milliseconds the share panel stays open after a successful report before it closes itself,
	 * provided it is still visible then.
	 */
	private final static int DELAY_SHARE_CLOSE = 2000;
	/**
	 * Comments that arrived while the gallery was being dragged. The gallery touch listener
	 * applies them on finger up or cancel, and showComments sets the field back to null once they
	 * are shown.
	 */
	private ArrayList<CommentObject> commentsResult = null;
	private List<UserObject> likersResult = null;
	private CacheableImageView ivShare;
	private CacheableImageView ivShareFb;
	private CacheableImageView ivShareTw;
	private CacheableImageView ivShareVk;
	private CacheableImageView ivReport;
	private Button bShareFb;
	private Button bShareTw;
	private Button bShareVk;
	private Button bReport;
	private TextView tvCaption;
	/**
	 * Set for story galleries in onCreate; onItemSelected then leaves the "n/total" counter text
	 * untouched.
	 */
	private boolean dontShowSwipeCounter;
	private View eventMessage;
	private TextView tvEventMessage;
	private CacheableImageView ivEventMessage;
	private View reportFromInternetPanel;
	private View photoMoveDelPanel;
	private CommentsAdapter commentsAdapter;
	private LikersAdapter likersAdapter;
	List<UserObject> likersObjects = new ArrayList<UserObject>();

	private MergeAdapter mergeAdapter;
	private MentionController mentionController;

	private List<CommentObject> commentsObjects = new ArrayList<CommentObject>();

	private CacheableImageView ivSendComment;
	private TransparentDialog likeGlyphDialog;
	private TextView tvBy;
	private ImageLoader imageLoader;
	private CacheableImageView ivComposeAvatar;
	private View vMentionButtonPanel;

	private View smilePanel;
	private CacheableImageView ivSmile;
	private CacheableImageView ivSmile2;
	private EditText etComment;
	private SupportGridView smilesGrid;
	private int categoryId;
	private PhotoSort sortBy;
	private long userId;

	private LocationManager mLocationManager = null;

	private boolean mGpsListening = false;
	private ListView lvSubscriptions;
	private ListView lvHashTags;
	/**
	 * Ids of photos reported as taken from the internet during this activity. showFullInfo shows
	 * the done icon and removes the click listener for them. The map lives only as long as the
	 * activity.
	 */
	private Map<Long, Boolean> reportedPhotoId;
	private TransparentDialog deleteGlyphDialog;
	/**
	 * Target of a pending move, set from the story picker result in onActivityResult and read by
	 * movePhoto once the server confirms the move. A picker result without an area becomes
	 * "story".
	 */
	private String moveToArea;
	private int moveToStoryId;
	private TransparentDialog mProgressDialog;
	private PluralResources mPluralResources;
	/**
	 * Set when a single-photo launch carries no photo list. onCreate then shows the wait stub and
	 * asks the service for the photo by id, and request type 75 adds it to photos.
	 */
	private boolean needLoadPhoto = false;
	/**
	 * While true, onBackPressed returns at once. It is raised when incomplete purchases start
	 * being finished and lowered when the finish callback runs.
	 */
	private boolean isBackButtonLockedByPhotoView = false;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the gallery. While it is set,
	 * comment and liker results are buffered instead of applied, and the loading rows of
	 * GetComments and GetLikes are not added.
	 */
	protected boolean isGalleryDragging;
	/**
	 * canLoadMore mirrors the server's "more" flag for user photos. loadingMore keeps a second
	 * page request from starting while one is pending, and it is reset when request type 60
	 * returns with any result code.
	 */
	private boolean canLoadMore = true;
	private boolean loadingMore = false;
	private int defaultUserNameColor;
	private String hashTag;
	private PhotoObject currentPhotoObject;
	private ViewPager gallery;
	boolean prevent = true;
	boolean keyboardVisible = false;

	/**
	 * Inflates the share panel from its ViewStub on the first click only and wires the email,
	 * social, report and download rows with their icons; later clicks just show the existing
	 * panel. The VK row is hidden unless the locale check passes or a VK account is linked. On API
	 * 11 and up visibility is switched directly, while older releases get a slide animation
	 * through AnimUtils.
	 */
	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (shareLay == null) {
				shareLay = ((ViewStub) cView.findViewById(R.id.shareStub)).inflate();
				shareLay.findViewById(R.id.bEmailLay).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						shareEmail();
					}
				});
				bShareFb = (Button) shareLay.findViewById(R.id.bFb);
				shareLay.findViewById(R.id.bFbLay).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						shareViaFB();
					}
				});
				bShareTw = (Button) shareLay.findViewById(R.id.bTw);
				shareLay.findViewById(R.id.bTwLay).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						shareViaTW();
					}
				});
				bShareVk = (Button) shareLay.findViewById(R.id.bVk);
				View lShareVk = shareLay.findViewById(R.id.bVkLay);
				if (!Storage.instance.isUSSRLocale() && !Storage.instance.isLinkedVk()) {
					lShareVk.setVisibility(View.GONE);
				} else {
					lShareVk.setVisibility(View.VISIBLE);
					lShareVk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							shareViaVK();
						}
					});
				}
				bReport = (Button) shareLay.findViewById(R.id.bReport);
				shareLay.findViewById(R.id.bReportLay).setOnClickListener(reportListener);
				shareLay.findViewById(R.id.bDownloadLay).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadPhoto();
					}
				});
				ivShareFb = (CacheableImageView) shareLay.findViewById(R.id.ivFb);
				ivShareTw = (CacheableImageView) shareLay.findViewById(R.id.ivTw);
				ivShareVk = (CacheableImageView) shareLay.findViewById(R.id.ivVk);
				ivReport = (CacheableImageView) shareLay.findViewById(R.id.ivReport);
				CacheableImageView ivShareEmail = (CacheableImageView) shareLay.findViewById(R.id.ivEmail);
				CacheableImageView ivDownload = (CacheableImageView) shareLay.findViewById(R.id.ivDownload);
				imageLoader.loadImage(getResources(), R.drawable.share_b_fb_n, ivShareFb);
				imageLoader.loadImage(getResources(), R.drawable.share_b_tw_n, ivShareTw);
				imageLoader.loadImage(getResources(), R.drawable.share_b_vk_s, ivShareVk);
				imageLoader.loadImage(getResources(), R.drawable.share_b_email_n, ivShareEmail);
				imageLoader.loadImage(getResources(), R.drawable.share_b_report_n, ivReport);
				imageLoader.loadImage(getResources(), R.drawable.download_b_n, ivDownload);
				CacheableImageView ivShareClose = (CacheableImageView) shareLay.findViewById(R.id.ivShareClose);
				imageLoader.loadImage(getResources(), R.drawable.ic_collapse_bottom_menu, ivShareClose);
				ivShareClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing the panel brings back the notifications panel that was hidden
						// when the panel opened.
						showNotificationsPanel();
						if (Build.VERSION.SDK_INT >= 11) {
							shareLay.setVisibility(View.GONE);
						} else {
							AnimUtils.hide(shareLay, R.anim.slide_out_bottom_parent);
						}
					}
				});
				CacheableImageView ivBgGradient = (CacheableImageView) shareLay.findViewById(R.id.ivStoryBg);
				imageLoader.loadImage(getResources(), R.drawable.share_bg_gradient, ivBgGradient);
			}
			hideNotificationsPanel();
			if (Build.VERSION.SDK_INT >= 11) {
				shareLay.setVisibility(View.VISIBLE);
			} else {
				AnimUtils.show(shareLay, R.anim.slide_in_bottom_parent);
			}
		}
	};

	/**
	 * Handles toggles of the heart button: it sends a like or unlike request, shows a liking glyph
	 * for 500 ms and moves the local count by one. A request is sent only while no glyph dialog is
	 * open, so a toggle within those 500 ms changes the local count without a new request. The
	 * server's answer returns as request type 7.
	 */
	CompoundButton.OnCheckedChangeListener heartCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(TAG, "onCheckedChanged " + isChecked);
			if (!ignoreBHeartCheck) {
				if (likeGlyphDialog == null) {
					likeGlyphDialog = Dialogs.getImageLikingGlyphDialog(PhotoViewActivity.this);
					startService(Intents.getLikeIntent(PhotoViewActivity.this, getReceiver(), currentPhotoObject.user, currentPhotoObject.id, isChecked));
					likeGlyphDialog.show();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (likeGlyphDialog != null && !isFinishing()) {
								likeGlyphDialog.dismiss();
								likeGlyphDialog = null;
							}
						}
					}, 500);
				}
				// Example: with like at 12, a check gives 13 and wasvote 1; unchecking again gives
				// 12 and wasvote 0.
				if (isChecked) {
					currentPhotoObject.like++;
					currentPhotoObject.wasvote = 1;
				} else {
					currentPhotoObject.like--;
					currentPhotoObject.wasvote = 0;
				}
				likersAdapter.notifyDataSetChanged(currentPhotoObject);
			}
			updateLikeCounter();
		}
	};

	/**
	 * Disables the report button before opening the complaint screen, so a second tap does
	 * nothing. It is enabled again when that screen is cancelled (request 77) or the complaint
	 * fails (request type 76 with code 2).
	 */
	View.OnClickListener reportListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (bReport.isEnabled()) {
				bReport.setEnabled(false);
				Intent intent = new Intent(PhotoViewActivity.this, ComplainsActivity.class);
				intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", 0);
				intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID", currentPhotoObject.id);
				startActivityForResult(intent, 77);
			}
		}
	};

	/**
	 * Handed to the likers adapter. It goes through performClick, so heartCheckedListener treats
	 * it like a tap on the heart itself.
	 */
	View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			bHeartCounter.performClick();
		}
	};

	/**
	 * A double tap on the gallery flips the heart button, which then runs through
	 * heartCheckedListener like a tap.
	 */
	GestureDetector doubleTouchDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			bHeartCounter.setChecked(!bHeartCounter.isChecked());
			return super.onDoubleTap(e);
		}
	});

	/**
	 * Settles the photo source and list before super.onCreate and content setup. A view intent
	 * with data is treated as a single-photo link whose last path segment is parsed as a long
	 * photo id. Otherwise the launch extras are read, and with no extras every value stays at its
	 * default.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getWrappedInstance(this);
		mSmileyParser = SmileyParser.getInstance();
		reportedPhotoId = new HashMap<Long, Boolean>();

		enableCameraButton = false;
		enableNotificationButton = true;

		defaultUserNameColor = getResources().getColor(R.color.red_author_text);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Bundle bundle;
		if (getIntent() != null && getIntent().getData() != null) {
			bundle = new Bundle();
			Uri url = getIntent().getData();
			long photoId = Long.valueOf(url.getLastPathSegment());
			bundle.putLong("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
			bundle.putInt("com.pelnonex.service.EXTRA_CODE", ID_SINGLE);
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = new Bundle();
		}

		// Defaults: an absent code means ID_EXPLORE and so the story path, absent ids are -1, an
		// absent total is 120 and an absent sort is DATE.
		type = bundle.getInt("com.pelnonex.service.EXTRA_CODE", ID_EXPLORE);
		userId = bundle.getLong("com.pelnonex.service.EXTRA_UID", -1);
		storyId = bundle.getInt("com.pelnonex.service.EXTRA_STORY_ID", -1);
		categoryId = bundle.getInt("com.pelnonex.service.EXTRA_STORY_CATEGORY", -1);
		hashTag = bundle.getString("com.pelnonex.service.EXTRA_HASHTAG");
		totallPhotos = bundle.getInt("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", 120);
		sortBy = (PhotoSort) bundle.getSerializable("com.pelnonex.service.EXTRA_STORY_SORT");
		if (sortBy == null)
			sortBy = PhotoSort.DATE;
		Intents.logExtras(getIntent(), true);
		// Popular galleries reuse Storage's popular list, and with no such list the activity
		// finishes right away. The total falls back to Storage's popular count when the intent
		// gives none.
		if (type == ID_POPULAR) {
			if (Storage.instance.getPopularPhotos() == null) {
				Log.e(TAG, "empty popular list");
				finish();
			} else {
				photos = Storage.instance.getPopularPhotos();
				totallPhotos = bundle.getInt("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", Storage.instance.popularPhotosCount);
			}

		} else if (type == ID_TIMELINE || type == ID_NOTIFICATION || type == ID_USER) {
			getFromList();
		} else if (type == ID_SINGLE) {
			// A single photo comes from the intent list when one is present, otherwise from a load
			// by id after super.onCreate. Either way the counter total ends as 1.
			photos = (ArrayList<PhotoObject>) getIntent().getExtras().get("com.pelnonex.service.EXTRA_PHOTO_LIST");
			totallPhotos = getIntent().getIntExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", 0);
			if (photos == null) {
				photos = new ArrayList<PhotoObject>(1);
				needLoadPhoto = true;
			}
			totallPhotos = 1;
		} else {
			// Story galleries read the cached page for this story, user, category and sort.
			// Without a cache the list starts empty with a total of 0.
			PhotoList photoList = Storage.instance.getStoryPhotos(storyId, userId, categoryId, sortBy);
			if (photoList != null) {
				photos = photoList.list;
				totallPhotos = photoList.total;
			} else {
				photos = new ArrayList<PhotoObject>();
				totallPhotos = 0;
			}
			dontShowSwipeCounter = true;
		}

		cView = getLayoutInflater().inflate(R.layout.photo_view_lay, null);

		// If the plural helper cannot be built, the failure is only logged and mPluralResources
		// stays null.
		try {
			mPluralResources = new PluralResources(getResources());
		} catch (SecurityException e1) {
			WHPLog.w(TAG, "", e1);
		} catch (NoSuchMethodException e1) {
			WHPLog.w(TAG, "", e1);
		}

		super.onCreate(savedInstanceState);

		if (needLoadPhoto) {
			showWaitStub();
			long photoId = bundle.getLong("com.pelnonex.service.EXTRA_PHOTO_ID");
			startService(Intents.getPhotoIntent(this, photoId, getReceiver()));
		}
		header = (ViewGroup) getLayoutInflater().inflate(R.layout.photo_view_header_lay, null, false);
		prevent = false;

		final View activityRootView = findViewById(R.id.baseparent);
		// Treats the soft keyboard as open when the root view is more than 100 px taller than the
		// content view. Each layout pass reports visible or invisible.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) {
					onKeyboardVisible();
				} else {
					onKeyboardInvisible();
				}
			}
		});
		setLabel(null);
		lPostingGlyph = (ViewGroup) cView.findViewById(R.id.lGlyph);
		lPostingGlyph.setVisibility(View.GONE);
		setContentView(initContentView());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}

	/**
	 * Sends a complaint with the given reason for a photo id through the service. The reply
	 * arrives as request type 76: reason FROM_INTERNET updates the footer row, other reasons
	 * update the share panel.
	 */
	private void sendReport(String reason, long reportId) {
		Intent intent = Intents.getSendComplainsIntent(this, getReceiver(), 0, reportId, reason);
		startService(intent);
	}

	/**
	 * Binds the comments adapter to commentsObjects, so clearing or filling that list and
	 * notifying the adapter updates the rows. Being added before the likers adapter, comments sit
	 * above likers in the merged list.
	 */
	private void addCommentsAdapter(UserClickListener userClickListener) {
		commentsAdapter = new CommentsAdapter(this, inflater, commentsObjects, scrollDetector);
		mergeAdapter.addAdapter(commentsAdapter);
	}

	/**
	 * The likers adapter works on likersObjects, opens profiles through the given listener and
	 * gets likeClickListener for its heart control.
	 */
	private void addLikesAdapter(LikersAdapter.ButtonClickListener userClickListener) {
		likersAdapter = new LikersAdapter(this, inflater, likersObjects, userClickListener, likeClickListener);
		mergeAdapter.addAdapter(likersAdapter);
	}

	private AdapterScrollDetector scrollDetector;
	/**
	 * Runs when the server confirms a move. A timeline target marks the photo feed for reload, and
	 * a story target appends to that story's cached list if one is cached. The returned photo then
	 * becomes current and is shown.
	 */
	private void movePhoto(PhotoObject photoObject) {
		if (moveToArea.equals("timeline")) {
			Storage.instance.photoFeedChanged = true;
		} else if (moveToArea.equals("story")) {
			PhotoList photoList = Storage.instance.getStoryPhotos(moveToStoryId, storyId, categoryId, sortBy);
			if (photoList != null)
				photoList.list.add(currentPhotoObject);
		}
		currentPhotoObject = photoObject;
		showFullInfo(currentPhotoObject);
	}

	/**
	 * Runs when the server confirms a delete. It removes the current photo from the Storage caches
	 * that belong to the gallery source, then from photos, gives the pager a fresh adapter and
	 * selects the same index again, or finishes when nothing is left. A daily story cache is
	 * cleared outright, and the approve list is saved back only when it held the photo.
	 */
	private void deletePhoto(long id) {
		Log.d(TAG, "in delete photo storyId " + storyId + " in adapter = " + adapter.objects.size());

		if (currentPhotoObject != null) {
			Storage.instance.changedStoryId = currentPhotoObject.story.id;
			if (currentPhotoObject.story.type.equalsIgnoreCase("DAILY")) {
				Storage.instance.clearDailyStory();
			}
			ArrayList<PhotoObject> myApprovePhotos = Storage.instance.getMyApprovePhotos();
			if (myApprovePhotos.contains(currentPhotoObject)) {
				myApprovePhotos.remove(currentPhotoObject);
				Storage.instance.setMyApprovePhotos(myApprovePhotos);
			}
			// Case order does not matter in a Java switch: default covers story and explore
			// galleries even though ID_TIMELINE and later cases come after it.
			switch (type) {
			case ID_POPULAR:
				Storage.instance.getPopularPhotos().remove(currentPhotoObject);
				break;
			case ID_SINGLE:
				finish();
				break;
			default:
				if (currentPhotoObject.story != null) {
					PhotoList photoList = Storage.instance.getStoryPhotos(currentPhotoObject.story.id, -1, categoryId, sortBy);
					if (photoList != null && photoList.list != null)
						photoList.list.remove(currentPhotoObject);
				}
				break;
			case ID_TIMELINE:
				Storage.instance.photoFeedChanged = true;
				Log.d(TAG, "id = " + id);
				if (Storage.instance.getTimeLine() != null && Storage.instance.getTimeLine().objects != null) {
					// timeline item of type 1 holds a photo
					TimelineItemObject found = null;
					for (TimelineItemObject object : Storage.instance.getTimeLine().objects) {
						if (object.typeId == 1 && object.photo != null && object.photo.id == id) {
							found = object;
							break;
						}
					}
					if (found == null)
						break;
					Log.d(TAG, " " + Storage.instance.getTimeLine().objects.remove(found));
					// Example: with three photos the matching one is removed and the activity
					// stays open; with one photo the list is cleared and the activity finishes;
					// with none it finishes.
					if (photos.size() > 1) {
						for (PhotoObject photoObject : photos) {
							if (photoObject.id == id) {
								photos.remove(photoObject);
								Log.d(TAG, "removed from photos");
								break;
							}
						}
					} else if (photos.size() == 1) {
						photos.clear();
						finish();
						Log.d(TAG, "photos cleared");
					} else
						finish();
				}

				break;
			case ID_NOTIFICATION:
				Storage.instance.notificationPhoto = null;
				break;
			case ID_USER:
				adapter.objects.remove(currentPhotoObject);
				break;
			}
			// Matching by id removes the entry even when the list holds a different object with
			// the same id.
			Log.d(TAG, "deleting from photos = " + deleteFromList(photos, currentPhotoObject.id));
			// The pager gets a fresh adapter over the shortened list. With items left, the old
			// index is selected again and the total drops by one, so a counter reading 3/10
			// becomes 3/9.
			int lastpos = this.selectedItemPosition;
			adapter = new PhotoGalleryAdapter(getSupportFragmentManager(), photos);
			gallery.setAdapter(adapter);
			if (adapter.getCount() <= 0) {
				finish();
			} else {
				setCurrentItem(lastpos);
				totallPhotos--;
			}
		}
	}

	/**
	 * Removes the first photo with the given id and returns the result of that removal, or false
	 * when no photo matches. Returning inside the loop means the iteration never continues after
	 * the list changes.
	 */
	private boolean deleteFromList(List<PhotoObject> list, long id) {
		for (PhotoObject photoObject : list) {
			if (photoObject.id == id) {
				return list.remove(photoObject);
			}
		}
		return false;
	}

	/**
	 * Takes the photo list and total from the current intent's extras. The extras must be present,
	 * and a missing total becomes 0.
	 */
	private void getFromList() {
		@SuppressWarnings("unchecked")
		ArrayList<PhotoObject> phot = (ArrayList<PhotoObject>) getIntent().getExtras().get("com.pelnonex.service.EXTRA_PHOTO_LIST");
		photos = phot;
		totallPhotos = getIntent().getIntExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", 0);
	}

	/**
	 * Builds the list that carries the whole screen: the header view with pager, author, caption,
	 * location and promo block, then comments, then likers, all in one MergeAdapter. It also wires
	 * the gallery's touch and page listeners, header clicks, the comment input and the promo
	 * product list, and returns cView for setContentView.
	 */
	@TargetApi(11)
	protected View initContentView() {
		listView = (GalleryListView) cView.findViewById(R.id.lvPhotoView);
		scrollDetector = new AdapterScrollDetector(null);

		listView.setOnScrollListener(scrollDetector);
		scrollDetector = new AdapterScrollDetector(null);

		listView.setOnScrollListener(scrollDetector);
		mergeAdapter = new MergeAdapter();
		mergeAdapter.addView(header);

		LikersAdapter.ButtonClickListener likeClickListener = new LikersAdapter.ButtonClickListener() {
			@Override
			public void onUserClick(long uid) {
				startActivity(Intents.showProfileIntent(PhotoViewActivity.this, uid));
				overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
			}
		};

		UserClickListener commentClickListener = new UserClickListener() {
			@Override
			public void onUserClick(UserObject user) {
				mentionController.appendUser(user);
				etComment.requestFocus();
			}
		};

		addCommentsAdapter(commentClickListener);
		addLikesAdapter(likeClickListener);
		// A footer is added before setAdapter and removed after it. ListView before API 19 accepts
		// footers added later only if one was present when setAdapter ran, and showFullInfo adds
		// footers later.
		View v = inflater.inflate(R.layout.photo_my_actions, null);
		listView.addFooterView(v);
		listView.setAdapter(mergeAdapter);
		listView.removeFooterView(v);

		gallery = (ViewPager) header.findViewById(R.id.photoGallery);
		// An adapter built earlier is kept; otherwise the pager pages over photos.
		if (adapter == null)
			adapter = new PhotoGalleryAdapter(getSupportFragmentManager(), photos);
		gallery.setAdapter(adapter);

		// Makes the pager square, with both sides equal to the display width.
		gallery.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.instance.getDisplayWidthPx(), DisplayUtils.instance.getDisplayWidthPx()));

		// Tracks dragging so that list changes wait until the finger lifts; on up or cancel,
		// buffered comments and likers are shown. The event is then passed to the double-tap
		// detector, and its return value says whether the event was consumed.
		gallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isGalleryDragging = true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isGalleryDragging = false;
					if (commentsResult != null)
						showComments(commentsResult);
					if (likersResult != null)
						showLikers(likersResult);
					break;
				}
				return doubleTouchDetector.onTouchEvent(event);
			}
		});

		// Calls showScrollingGlyph once per swipe with the page number the user is heading to: a
		// growing offset means the next page, a shrinking one the previous. The once-per-swipe
		// flag resets when the pager returns to state 0.
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private float prevV = 0f;
			boolean showed = false;
			private int currentPos = -1;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (!showed && prevV != 0) {
					if (positionOffset > prevV)
						showScrollingGlyph(getPos(true));
					else if (positionOffset < prevV)
						showScrollingGlyph(getPos(false));
					showed = true;
				}
				prevV = positionOffset;
			}

			// Gives a 1-based page number with wrap-around. With 10 photos: going next from index
			// 9 gives 1 and from index 3 gives 5; going back from index 0 gives 10 and from index
			// 3 gives 3.
			private int getPos(boolean next) {
				currentPos = selectedItemPosition;
				int pos;
				if (next) {            	
					if (currentPos == totallPhotos - 1)
						pos = 1;
					else
						pos = currentPos + 2;
				} else {
					if (currentPos == 0)
						pos = totallPhotos;
					else
						pos = currentPos;
				}
				return pos;
			}

			private void showScrollingGlyph(int pos) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == 0) {
					showed = false;
				}
			}

			// Page changes are the main route into onItemSelected.
			@Override
			public void onPageSelected(int pos) {
				onItemSelected(pos);
			}
		});

		bSwipeCounter = (Button) header.findViewById(R.id.bSwipeCounter);

		tvTimestamp = (TextView) header.findViewById(R.id.tvTimestamp);
		tvTimestamp.setTypeface(Storage.instance.getTypefaceHelvetica());

		tvAuthor = (TextView) header.findViewById(R.id.tvAuthor);
		// The author name opens the author's profile, but only when the current photo has a user.
		header.findViewById(R.id.tvAuthor).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (currentPhotoObject != null)
					if (currentPhotoObject.user != null) {
						startActivity(Intents.showProfileIntent(PhotoViewActivity.this, currentPhotoObject.user.id));
						overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
					}
			}
		});

		tvStoryName = (TextView) header.findViewById(R.id.tvConcursLabel);
		// The story label opens the story unless the story's name is "timeline", ignoring case.
		tvStoryName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!currentPhotoObject.story.name.equalsIgnoreCase("timeline"))
					startActivity(Intents.showStoryIntent(PhotoViewActivity.this, currentPhotoObject.story.id));
			}
		});
		tvCaption = (TextView) header.findViewById(R.id.tvCaption);
		tvCaption.setTypeface(Storage.instance.getTypefaceHelvetica());
		tvCaption.setSelected(true);
		tvBy = (TextView) header.findViewById(R.id.tvBy);

		tvAuthor.setTypeface(Storage.instance.getTypefaceHelvetica());
		tvBy.setTypeface(Storage.instance.getTypefaceHelvetica());
		tvStoryName.setTypeface(Storage.instance.getTypefaceHelvetica());

		initInputViews();
		// On API 16 and up the root's layout transition also animates CHANGING, so children that
		// resize are animated. The root view must already carry a LayoutTransition.
		if (Build.VERSION.SDK_INT >= 16) {
			((ViewGroup) cView).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}
		// The promo block starts hidden; onItemSelected and showFullInfo show it only for the
		// user's own photos.
		lPromo = (ViewGroup) header.findViewById(R.id.lPromoPhoto);
		lPromo.setVisibility(View.GONE);

		vPromoMarginTop = header.findViewById(R.id.promoMarginTop);
		vPromoMarginTop.setVisibility(View.GONE);

		tvPromoTitle = (TextView) header.findViewById(R.id.tvPromoTitle);
		lPromoSubtitle = header.findViewById(R.id.lPromoSubtitle);
		tvPromoText = (TextView) header.findViewById(R.id.tvPromoText);

		tvPromoOldPrice = (TextView) header.findViewById(R.id.tvPromoOldPrice);
		// Draws the old price struck through by adding the strike-through paint flag to the
		// existing flags.
		tvPromoOldPrice.setPaintFlags(tvPromoOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		View button = header.findViewById(R.id.ivPromoClose);
		button.setVisibility(View.GONE);
		lPromoPhotoBottom = header.findViewById(R.id.lPromoPhotoBottom);

		promoProgress = header.findViewById(R.id.promoProgress);
		lPromoProducts = (LinearLayoutWithAdapter) header.findViewById(R.id.lPromoProducts);
		ivSaleRibbon = (CacheableImageView) header.findViewById(R.id.ivSaleRibbon);
		imageLoader.loadImage(getResources(), R.drawable.ribbon_sale, ivSaleRibbon);

		mPromoProductAdapter = new PromoProductAdapter(this);
		lPromoProducts.setAdapter(mPromoProductAdapter);
		// Tapping a promo product starts buying that product type for the current photo.
		mPromoProductAdapter.setOnProductClickListener(new PromoProductAdapter.OnProductClickListener() {
			@Override
			public void onProductClick(Product product) {
				PhotoViewActivity.this.onProductClick(product);
			}
		});
		return cView;
	}

	/**
	 * Wires the comment box. The send icon and the keyboard send key both send the
	 * mentionController text, focusing or clicking the field switches to keyboard mode, and both
	 * smile icons toggle the smile panel. runOnUiThread runs its block at once when already on the
	 * UI thread, so the start position from the intent is selected and the mention controller is
	 * built right here.
	 */
	private void initInputViews() {
		int selectedPos;
		if (getIntent() != null)
			selectedPos = getIntent().getIntExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", 0);
		else
			selectedPos = 0;

		CacheableImageView ivShade = (CacheableImageView) cView.findViewById(R.id.ivShade);
		imageLoader.loadImage(getResources(), R.drawable.photo_view_comment_box_shade, ivShade);

		ivShare = (CacheableImageView) cView.findViewById(R.id.ivShare);
		imageLoader.loadImage(getResources(), R.drawable.ic_expand_bottom_menu, ivShare);
		ivShare.setOnClickListener(shareClickListener);

		ivSendComment = (CacheableImageView) cView.findViewById(R.id.ivSendComment);

		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_send, ivSendComment);
		ivSendComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence text = mentionController.getText();
				sendComment(text.toString());
			}
		});
		etComment = (EditText) cView.findViewById(R.id.etComment);
		etComment.setTypeface(Storage.instance.getTypefaceHelvetica());

		etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME send action and a hardware Enter (IME_NULL with an Enter key event)
				// send the comment; any other action falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String text = mentionController.getText().toString();
					sendComment(text);
					return true;
				} else if (actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					String text = mentionController.getText().toString();
					sendComment(text);
					return true;
				}
				return false;
			}
		});

		etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					changeInput(false, true);
			}
		});
		etComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeInput(false, true);
			}
		});
		final int initialPos = selectedPos;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhotoViewActivity.this.setCurrentItem(initialPos);

				CacheableImageView cbMention = (CacheableImageView) cView.findViewById(R.id.cbMention);
				imageLoader.loadImage(getResources(), R.drawable.mention_n, cbMention);

				CacheableImageView cbHashTag = (CacheableImageView) cView.findViewById(R.id.cbHashTag);
				imageLoader.loadImage(getResources(), R.drawable.hashtag_n, cbHashTag);
				lvSubscriptions = (ListViewOverscroll) cView.findViewById(R.id.lvMentions);
				lvHashTags = (ListViewOverscroll) cView.findViewById(R.id.lvHastags);
				mentionController = new MentionController.Builder(PhotoViewActivity.this).setEditText(etComment).setMentionButton(cbMention).setHashTagButton(cbHashTag).setHashTagsListView(lvHashTags)
						.setSubscriptionsListView(lvSubscriptions).build();
			}
		});
		vMentionButtonPanel = cView.findViewById(R.id.mentionButtonPanel);
		vMentionButtonPanel.setVisibility(View.GONE);
		ivSmile = (CacheableImageView) cView.findViewById(R.id.ivSmile);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_smile, ivSmile);
		ivSmile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSmilePanel();
			}
		});
		ivSmile2 = (CacheableImageView) cView.findViewById(R.id.ivSmile2);
		imageLoader.loadImage(getResources(), R.drawable.dialog_text_mode, ivSmile2);
		ivSmile2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSmilePanel();
			}
		});
		smilePanel = cView.findViewById(R.id.smilesLay);
		// Awesome users get the smile tab strip and a taller panel; all other users see only the
		// inline smileys.
		boolean isAwesome = Storage.instance.getUserInfo() != null && Storage.instance.getUserInfo().user.isAwesome();
		updateAwesomeState(isAwesome);
		smilePanel.findViewById(R.id.smilesTabPanel).setVisibility(isAwesome ? View.VISIBLE : View.GONE);
		LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
		int tabCount = tabLay.getChildCount();
		// Every tab child gets the same click handler, and onTabClick tells the tabs apart by view
		// id.
		for (int i = 0; i < tabCount; i++) {
			View v = tabLay.getChildAt(i);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClick(v);
				}
			});
		}
		smilesGrid = (SupportGridView) smilePanel.findViewById(R.id.smile_grid);
		smilesGrid.setFocusable(true);
		smilesGrid.setEnabled(true);
	}

	/**
	 * GPS updates run only while the activity is in the foreground. enableNotificationButton is
	 * false while the activity is resumed and true again after pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mGpsListening) {
			startReceivingLocationUpdates();
		}
		enableNotificationButton = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		enableNotificationButton = true;
		if (mGpsListening) {
			stopReceivingLocationUpdates();
		}
	}

	/**
	 * For timeline launches, copies the comment count, like count and vote of the current photo
	 * into its entry in photos. The whole list and the feed item id are returned as the result, so
	 * the caller can refresh that item. Other sources finish without setting a result.
	 */
	@Override
	public void finish() {
		if (type == ID_TIMELINE) {
			for (PhotoObject photo : photos) {
				PhotoObject expandedPhoto = null;
				if (currentPhotoObject != null && photo.id == currentPhotoObject.id) {
					expandedPhoto = currentPhotoObject;
				}
				if (expandedPhoto != null) {
					photo.commentsCount = expandedPhoto.commentsCount;
					photo.like = expandedPhoto.like;
					photo.wasvote = expandedPhoto.wasvote;
				}
			}

			int id = getIntent().getIntExtra("com.pelnonex.EXTRA_PHOTO_FEED_ITEM_ID", -1);
			Intent result = new Intent();
			result.putExtra("com.pelnonex.EXTRA_PHOTO_FEED_ITEM_ID", id);
			result.putExtra("com.pelnonex.service.EXTRA_PHOTO_LIST", photos);

			setResult(RESULT_OK, result);
		}
		super.finish();
	}

	/**
	 * True when the photo's user id equals the signed-in id, and false whenever getMyId returns
	 * -3. photoObject.user must not be null.
	 */
	private boolean isMine(PhotoObject photoObject) {
		boolean isMine = Storage.instance.getMyId() != -3 && photoObject.user.id == Storage.instance.getMyId();
		return isMine;
	}

	/**
	 * Google Play billing sees the result first; when billing consumes it, the method returns
	 * without calling super. Otherwise the request code selects the handling below, and super runs
	 * afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()) {
			GoogleBilling googleBilling = (GoogleBilling) billing;
			if (googleBilling.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		// 18: social account linking for sharing
		if (requestCode == 18) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "onActivity result.RESULT_OK");
				// Provider codes are the same as in request type 48: 2 for Facebook, 1 for
				// Twitter, 3 for VK. An unknown provider is logged and the result is dropped
				// without calling super.
				int provider = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
				if (provider == 2) {
					Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.Facebook);
				} else if (provider == 1) {
					Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.Twitter);
				} else if (provider == 3) {
					Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.VK);
				} else {
					Log.e(TAG, "WTF?!");
					return;
				}
				Intent intent = Intents.getSettingsIntent(this, getReceiver());
				intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", provider);
				startService(intent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled link enables the three share buttons again, which the shareVia
				// methods had disabled.
				Log.d(TAG, "onActivity result.RESULT_CANCELED");
				bShareFb.setEnabled(true);
				bShareTw.setEnabled(true);
				bShareVk.setEnabled(true);
				Toast.makeText(this, Storage.instance.getString(R.string.something_goes_wrong_PhotoView), Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 127) {
			// 127: target story chosen for moving the photo
			if (resultCode == RESULT_OK) {
				moveToStoryId = data.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
				moveToArea = data.getStringExtra("com.pelnonex.service.EXTRA_AREA_TYPE");
				// A picker result without an area type is taken as a story move.
				if (moveToArea == null)
					moveToArea = "story";

				// The posting glyph is shown while the move request runs; request type 11 reports
				// the result.
				Dialogs.getImagePostingGlyphDialog(this, "").show();

				startService(Intents.getPhotoMoveIntent(this, getReceiver(), currentPhotoObject.id, moveToArea, moveToStoryId));
			}
		} else if (requestCode == 77) {
			// 77: complaint reason chosen
			if (resultCode == RESULT_OK) {
				String reason = data.getStringExtra("com.pelnonex.EXTRA_COMPLAINT_REASON");
				sendReport(reason, currentPhotoObject.id);
			} else if (resultCode == RESULT_CANCELED) {
				bReport.setEnabled(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back does nothing while purchases are being finished. Otherwise it closes the share panel
	 * first, then the smile panel, and only then leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "back pressed");
		if (isBackButtonLockedByPhotoView) {
			return;
		}
		if (shareLay != null && shareLay.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= 11) {
				shareLay.setVisibility(View.GONE);
			} else {
				AnimUtils.hide(shareLay, R.anim.slide_out_bottom_parent);
			}
		} else if (smilePanel != null && smilePanel.getVisibility() == View.VISIBLE) {
			changeInput(false, false);
		} else
			super.onBackPressed();
	}

	/**
	 * With the keyboard up, the input collapses to the share icon and the keyboard is hidden
	 * before the base toggle runs with 200; otherwise the base toggle runs unchanged.
	 */
	@Override
	protected void toggleMenu() {
		if (keyboardVisible) {
			etComment.clearFocus();
			ivSendComment.setVisibility(View.GONE);
			if (vMentionButtonPanel != null)
				vMentionButtonPanel.setVisibility(View.GONE);
			if (lvHashTags != null)
				lvHashTags.setVisibility(View.GONE);
			if (lvSubscriptions != null)
				lvSubscriptions.setVisibility(View.GONE);
			ivShare.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
			super.toggleMenu(200);
		} else
			super.toggleMenu();
	}

	/**
	 * When the keyboard goes away, the input collapses to the share state, but only on the change
	 * from visible to hidden.
	 */
	protected void onKeyboardInvisible() {
		if (keyboardVisible) {
			changeInput(false, false);
		}
		keyboardVisible = false;
	}

	/**
	 * A GONE share icon becomes INVISIBLE, so it keeps its place in the row while the keyboard is
	 * up.
	 */
	protected void onKeyboardVisible() {
		if (ivShare != null && ivShare.getVisibility() != View.VISIBLE) {
			ivShare.setVisibility(View.INVISIBLE);
		}
		keyboardVisible = true;
	}

	/**
	 * Resets the header for a newly selected page. It loads the compose avatar once, maps the
	 * pager position, preloads more photos and updates the counter. It then clears author,
	 * caption, comments and likers and starts a fresh GetPhoto through updatePhotoInfo. If the
	 * adapter has no photo at the index, the method stops right after the counter.
	 */
	protected void onItemSelected(int position) {
		Log.i(TAG, "onItemSelected @ " + position);
		tvTimestamp.setVisibility(View.GONE);
		if (ivComposeAvatar == null) {
			ivComposeAvatar = (CacheableImageView) cView.findViewById(R.id.ivCommentAva);

			if (Storage.instance.getUserInfo() != null && Storage.instance.getUserInfo().user.photo != null && !TextUtils.isEmpty(Storage.instance.getUserInfo().user.photo.getPhotoUrl106())) {
				imageLoader.loadImage(Storage.instance.getUserInfo().user.photo.getPhotoUrl106(), ivComposeAvatar);
			} else {
				imageLoader.loadImage(getResources(), R.drawable.subscr_photo_stub_n, ivComposeAvatar);
			}
		}
		selectedItemPosition = adapter.getRealPosition(position);
		Log.v(TAG, "gallery selected changed. Position = " + selectedItemPosition + " of " + adapter.objects.size());
		preloadNextPhotos(selectedItemPosition);
		// The int sum is computed before the text is joined: index 4 with 120 in total shows
		// 5/120.
		if (!dontShowSwipeCounter)
			bSwipeCounter.setText(selectedItemPosition + 1 + "/" + totallPhotos);
		if (adapter.getPhoto(selectedItemPosition) == null) {
			Log.e(TAG, "adapter.getPhoto(" + selectedItemPosition + ") returned null!");
			return;
		}
		currentPhotoObject = adapter.getPhoto(selectedItemPosition);
		// Once the share panel exists, its social icons and buttons return to the not-yet-shared
		// state for the new photo.
		if (bShareFb != null) {
			imageLoader.loadImage(getResources(), R.drawable.share_b_tw_n, ivShareTw);
			imageLoader.loadImage(getResources(), R.drawable.share_b_fb_n, ivShareFb);
			imageLoader.loadImage(getResources(), R.drawable.share_b_vk_n, ivShareVk);
			bShareFb.setEnabled(true);
			bShareTw.setEnabled(true);
			bShareVk.setEnabled(true);
		}
		if (tvAuthor != null) {
			tvAuthor.setText("");
			tvCaption.setVisibility(View.GONE);
			tvStoryName.setText("");
			tvBy.setVisibility(View.GONE);
			updatePhotoInfo();

			commentsObjects.clear();
			// A comments fetch still running belongs to the last photo.
			if (getComments != null) {
				getComments.cancel(true);
			}
			likersAdapter.setCollapsed(true);
			likersObjects.clear();

			if (currentPhotoObject.caption != null && currentPhotoObject.caption.length() != 0) {
				tvCaption.setVisibility(View.VISIBLE);
				tvCaption.setText(currentPhotoObject.caption);
			} else {
				tvCaption.setVisibility(View.GONE);
			}
			// The promo block is shown only for the user's own photos.
			if (lPromo != null) {
				if (currentPhotoObject.user != null && isMine(currentPhotoObject)) {
					lPromo.setVisibility(View.VISIBLE);
					vPromoMarginTop.setVisibility(View.VISIBLE);
				} else {
					lPromo.setVisibility(View.GONE);
					vPromoMarginTop.setVisibility(View.GONE);
				}
			}
			mergeAdapter.notifyDataSetChanged();
			Log.d(TAG, "onitemselected done");
		}
	}

	private void onProductClick(Product product) {
		buyPromo(currentPhotoObject, product.getType());
	}

	/**
	 * Cancels a GetPhoto still running for an earlier photo, redraws the heart from the current
	 * object and fetches the full photo; the result goes to showFullInfo.
	 */
	private void updatePhotoInfo() {
		if (getPhoto != null) {
			getPhoto.cancel(true);
		}
		updateLikeCounter();
		getPhoto = new GetPhoto();
		getPhoto.execute(currentPhotoObject.id);
	}

	/**
	 * Asks for more photos when fewer than 5 remain after the selected index and fewer than
	 * totallPhotos are loaded. Popular pages are 30 long and stop at 90 loaded. User photos page
	 * by offset, with loadingMore preventing overlapping requests. Single and notification sources
	 * never page. Everything else uses the story request, bounded by the last photo's timestamp,
	 * or -1 when nothing is loaded.
	 */
	private void preloadNextPhotos(int selectedpos) {
		int nSize = adapter.objects.size();
		if (nSize >= totallPhotos)
			return;
		if (adapter.objects.size() - selectedpos < 5) {
			if (type == ID_POPULAR && adapter.objects.size() < 90) {
				// Example: with 60 loaded, page = 60 / 30 - 1 = 1.
				int page = adapter.objects.size() / 30;
				page--;
				startService(Intents.getPopularPhotosIntent(this, getReceiver(), page));
			} else if (type == ID_USER) {
				if (canLoadMore && !loadingMore) {
					startService(Intents.getUserPhotosIntent(this, getReceiver(), userId, adapter.objects.size(), 30, sortBy));
					loadingMore = true;
				}
			} else if (type == ID_SINGLE || type == ID_NOTIFICATION || type == ID_POPULAR) {
			} else {
				// Example: with 60 of 200 loaded, 30 more are requested starting at offset 60.
				int maxTimestamp = -1;
				if (nSize > 0) {
					maxTimestamp = adapter.objects.get(nSize - 1).timestamp;
				}
				int i = nSize - 30 < totallPhotos ? 30 : totallPhotos - nSize;
				startService(Intents.getStoryPhotosIntent(this, getReceiver(), storyId, getStoryUserId(), adapter.objects.size(), i, sortBy, categoryId, hashTag, -1, maxTimestamp));
			}
		}
	}

	private long getStoryUserId() {
		return userId;
	}

	/**
	 * Timeline launches rebuild the pager from the new intent's list and show its first photo.
	 * Other sources keep their list and only jump to the given position, with story id and total
	 * taken from the new intent (a missing total is 120).
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "on new  intent");
		// getFromList and later reads of getIntent take the new intent's photos.
		setIntent(intent);
		int selectedPos = intent.getIntExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", 0);
		storyId = intent.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
		totallPhotos = intent.getIntExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", 120);
		if (type == ID_TIMELINE) {
			getFromList();
			adapter = new PhotoGalleryAdapter(getSupportFragmentManager(), photos);
			gallery.setAdapter(adapter);
			setCurrentItem(0);
		} else {
			Log.d(TAG, "position = " + selectedPos + ". storyId = " + storyId);
			if (gallery == null)
				gallery = (ViewPager) findViewById(R.id.photoGallery);
			setCurrentItem(selectedPos);
		}
		super.onNewIntent(intent);
	}

	/**
	 * Finds the heart button on first use, in the header when there is one, and attaches the
	 * listener. It then sets the checked state from wasvote with the guard raised and writes the
	 * formatted like count. The count is white when liked and red otherwise, and the likers
	 * adapter is refreshed last.
	 */
	private void updateLikeCounter() {
		if (bHeartCounter == null) {
			if (header == null)
				bHeartCounter = (ToggleButton) findViewById(R.id.bHeart);
			else
				bHeartCounter = (ToggleButton) header.findViewById(R.id.bHeart);
			bHeartCounter.setOnCheckedChangeListener(heartCheckedListener);
			bHeartCounter.setTypeface(Storage.instance.getTypefaceHelvetica());
		}
		ignoreBHeartCheck = true;
		bHeartCounter.setChecked(currentPhotoObject.wasvote != 1);
		bHeartCounter.setChecked(currentPhotoObject.wasvote == 1 ? true : false);
		ignoreBHeartCheck = false;
		// The same text is used as the on, off and current text, so toggling never replaces it
		// with the button's default labels.
		String number = ProfileActivity.bigNumberToString(currentPhotoObject.like);
		bHeartCounter.setTextOn(number);
		bHeartCounter.setTextOff(number);
		bHeartCounter.setText(number);
		if (bHeartCounter.isChecked()) {
			bHeartCounter.setTextColor(getResources().getColor(R.color.white));
		} else {
			bHeartCounter.setTextColor(getResources().getColor(R.color.red_text));
		}
		likersAdapter.notifyDataSetChanged(currentPhotoObject);
	}

	// result codes: 3 - finished, 2 - error, 5 - network error
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Every service reply lands here with its request type in the bundle, and any type or code
		// not handled below goes on to super. A few error branches return early and skip super.
		int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE", -1);
		Log.d(TAG, "request = " + requestType + " result " + resultCode);
		if (requestType == 7) {
			// like
			if (resultCode == 3) {
				if (Storage.instance.isPostToOpenGraph()) {
					// With posting to Open Graph enabled, a successful like is also posted using
					// the stored Facebook token and the photo's site URL.
					startService(Intents.getOpenGraphLikeIntent(this, WebAuthActivity.restoreToken(this, SocialType.FACEBOOK).getToken(), currentPhotoObject.siteUrl));
				}
			} else if (resultCode == 2) {
				// A failed like undoes the local change made by the heart listener; for a ban, a
				// toast names the user who blocked this one.
				currentPhotoObject.like--;
				currentPhotoObject.wasvote = 0;
				updateLikeCounter();
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				if ("API_Banned".equalsIgnoreCase(errorCode)) {
					IdNameObject user = resultData.getParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT");
					String name = user.name;
					String text = String.format(getString(R.string.username_blocked_you), name);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (requestType == 4) {
			// add comment
			if (resultCode == 3) {
				if (Storage.instance.isPostToOpenGraph()) {
					Log.d(TAG, "start in og");
					startService(Intents.getOpenGraphCommentIntent(this, WebAuthActivity.restoreToken(this, SocialType.FACEBOOK).getToken(), currentPhotoObject.siteUrl));
				}
				lPostingGlyph.setVisibility(View.GONE);
				// After a comment is added, comments are reloaded and the list scrolls to the
				// newest one.
				populateComments(currentPhotoObject.id, true);
			} else if (resultCode == 2 || resultCode == 5) {
				lPostingGlyph.setVisibility(View.GONE);
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				if ("API_Banned".equalsIgnoreCase(errorCode)) {
					IdNameObject user = resultData.getParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT");
					String text = String.format(getString(R.string.username_blocked_you), user.name);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				} else if ("API_OK".equalsIgnoreCase(errorCode)) {
					// An error whose code reads API_OK shows the short failure banner.
					showFailMessage();
					return;
				}
			}
		} else if (requestType == 15) {
			// Facebook share
			if (resultCode == 3) {
				imageLoader.loadImage(getResources(), R.drawable.share_b_fb_ok_n, ivShareFb);
			} else if (resultCode == 2 || resultCode == 5) {
				bShareFb.setEnabled(true);
			}
		} else if (requestType == 52) {
			// VK share
			if (resultCode == 3) {
				imageLoader.loadImage(getResources(), R.drawable.share_b_vk_ok_n, ivShareVk);
			} else if (resultCode == 2 || resultCode == 5) {
				bShareVk.setEnabled(true);
			}
		} else if (requestType == 16) {
			// Twitter share
			if (resultCode == 3) {
				imageLoader.loadImage(getResources(), R.drawable.share_b_tw_ok_n, ivShareTw);
			} else if (resultCode == 2 || resultCode == 5) {
				bShareTw.setEnabled(true);
			}
		} else if (requestType == 3) {
			// popular photos page
			if (resultCode == 3) {
				Log.i(TAG, "REQUEST_GET_POPULAR_PHOTO STATUS_FINISHED");
				// Storage appends the newly fetched popular page before the gallery adapter is
				// notified.
				Storage.instance.addNewestPopularPhotoToTotallPhoto();
				adapter.notifyDataSetChanged();
			} else if (resultCode == 2) {
				hideWaitStub(false);
				Log.i(TAG, "REQUEST_GET_POPULAR_PHOTO STATUS_ERROR done");
			}
		} else if (requestType == 9) {
			// photo deleted
			if (resultCode == 3) {
				Log.i(TAG, "photo deleted");
				Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS");
				Storage.instance.userPhotosChanged = true;
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				long id = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID");
				// A reply without a photo id (-1) shows a generic error instead of deleting.
				if (id != -1)
					deletePhoto(id);
				else
					showGoesWrongError();
			}
		} else if (requestType == 11) {
			// photo moved
			if (resultCode == 3) {
				PhotoObject photoObject = resultData.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
				if (photoObject != null)
					movePhoto(photoObject);

			} else if (resultCode == 2) {
				Log.i(TAG, "photo move error STATUS_ERROR");
			}
		} else if (requestType == 22) {
			if (resultCode == 3) {
				adapter.notifyDataSetChanged();
			} else if (resultCode == 2) {
				Log.i(TAG, "photo move error STATUS_ERROR");
			}
		} else if (requestType == 75) {
			// single photo loaded
			if (resultCode == 3) {
				hideWaitStub(false);
				PhotoObject photoObject = resultData.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
				// The loaded photo is appended to photos and shown as item 0; an adapter is
				// created only if none exists yet.
				photos.add(photoObject);
				if (adapter == null)
					adapter = new PhotoGalleryAdapter(getSupportFragmentManager(), photos);
				adapter.notifyDataSetChanged();
				setCurrentItem(0);
			} else if (resultCode == 2 || resultCode == 5) {
				hideWaitStub(false);
				Log.i(TAG, "single photo load error");
			}
		} else if (requestType == 76) {
			// complaint sent
			if (resultCode == 3) {
				String reason = resultData.getString("com.pelnonex.EXTRA_COMPLAINT_REASON");
				// A FROM_INTERNET report is remembered by photo id, and the footer row, if
				// present, switches to the done icon and stops taking clicks.
				if (reason != null && reason.equals("FROM_INTERNET")) {
					long photoID = resultData.getLong("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID");
					reportedPhotoId.put(photoID, true);
					if (reportFromInternetPanel != null) {
						TextView report = (TextView) reportFromInternetPanel.findViewById(R.id.tvPhotoFromInet);
						report.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_from_inet_ok, 0, 0, 0);
						report.setOnClickListener(null);
					}
				} else {
					imageLoader.loadImage(getResources(), R.drawable.share_b_report_ok_n, ivReport);
					// Other reasons mark the report icon as done and close the share panel after
					// DELAY_SHARE_CLOSE if it is still visible.
					shareLay.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (shareLay.getVisibility() == View.VISIBLE) {
								if (Build.VERSION.SDK_INT >= 11) {
									shareLay.setVisibility(View.GONE);
								} else {
									AnimUtils.hide(shareLay, R.anim.slide_out_bottom_parent);
								}
							}
						}
					}, DELAY_SHARE_CLOSE);
				}
			} else if (resultCode == 2) {
				bReport.setEnabled(true);
			}
		} else if (requestType == 48) {
			// social account linked, retry the share
			if (resultCode == 3) {
				int provider = resultData.getInt("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
				// Retries the share for the provider in the reply, using the same codes as
				// onActivityResult: 2, 1 and 3.
				if (provider != -1) {
					if (provider == 2)
						shareViaFB();
					else if (provider == 1)
						shareViaTW();
					else if (provider == 3)
						shareViaVK();
				}
			}
		} else if (requestType == 60) {
			// next page of user photos
			if (resultCode == 3) {
				// Appends the new page straight to the adapter's list; canLoadMore takes the
				// server's flag, so paging stops once nothing more is available.
				canLoadMore = Storage.instance.userPhotosNewest.more;
				for (PhotoObject photo : Storage.instance.userPhotosNewest.list) {
					adapter.objects.add(photo);
				}
				adapter.notifyDataSetChanged();
			}
			loadingMore = false;
		}
		super.onReceiveResult(resultCode, resultData);
	}

	/**
	 * After a promo purchase the photo is fetched again, so the view count shown is current.
	 */
	@Override
	protected void onPromoBought() {
		super.onPromoBought();
		updatePhotoInfo();
	}

	/**
	 * Shows the failure banner with its icon and hides it again after 1 s.
	 */
	private void showFailMessage() {
		getEventMessage().setVisibility(View.VISIBLE);
		tvEventMessage.setText(R.string.common_failed);
		imageLoader.loadImage(getResources(), R.drawable.ic_failed, ivEventMessage);
		eventMessage.postDelayed(new Runnable() {
			@Override
			public void run() {
				getEventMessage().setVisibility(View.GONE);
			}
		}, 1000);
	}

	/**
	 * Inflates the banner from its stub the first time and caches the view and its text and icon.
	 * A stub can be inflated only once, so every later call reuses the cached view.
	 */
	private View getEventMessage() {
		if (eventMessage == null) {
			eventMessage = ((ViewStub) cView.findViewById(R.id.stubEventMessage)).inflate();
			tvEventMessage = (TextView) eventMessage.findViewById(R.id.tvText);
			ivEventMessage = (CacheableImageView) eventMessage.findViewById(R.id.ivIcon);
		}
		return eventMessage;
	}

	/**
	 * Only one comments fetch runs at a time: the previous task is cancelled before a new one
	 * starts for the given photo id.
	 */
	private void populateComments(long id, boolean goToLastComment) {
		if (getComments != null) {
			getComments.cancel(true);
		}
		getComments = new GetComments();
		getComments.goToLastComment = goToLastComment;
		getComments.execute(id);
	}

	private void populateLikes(final PhotoObject PhotoObject) {
		if (getLikes != null) {
			getLikes.cancel(true);
		}
		getLikes = new GetLikes();
		getLikes.execute(PhotoObject);
	}

	/**
	 * Moves the pager and calls onItemSelected when the pager then reports item i, so the header
	 * is filled even if the pager raises no page-change event.
	 */
	private void setCurrentItem(int i) {
		Log.d(TAG, "setCurrentItem " + i);
		if (gallery != null) {
			gallery.setCurrentItem(i);
			if (gallery.getCurrentItem() == i)
				onItemSelected(i);
		}
	}

	/**
	 * Builds an HTML body: caption and story name, plus a link to the author's page for other
	 * users' photos, then the photo's site URL and a closing line. The subject differs for own
	 * photos, and a chooser lets the user pick a mail app.
	 */
	private void shareEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		String subject;
		StringBuilder body = new StringBuilder();
		if (isMine(currentPhotoObject)) {
			subject = Storage.instance.getString(R.string.check_my_photo_on_we_heart_pics_PhotoView);
			body.append("<p>" + currentPhotoObject.caption + " - " + currentPhotoObject.story.name + "</p>");
		} else {
			subject = Storage.instance.getString(R.string.check_photo_on_we_heart_pics_PhotoView);
			body.append("<p>" + currentPhotoObject.caption + " - " + currentPhotoObject.story.name + Storage.instance.getString(R.string._by__PhotoView)
					+ "<a href=\"http://pics.example/user/" + currentPhotoObject.user.id + "\">" + currentPhotoObject.user.name + "</a>" + "</p>");
		}
		body.append("<p><a href=\"" + currentPhotoObject.siteUrl + "\">" + currentPhotoObject.siteUrl + "</a></p>");
		body.append(Storage.instance.getString(R.string.plike_or_comment_this_photo_on_we_heart_pics_p_PhotoView));
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
		startActivity(Intent.createChooser(i, Storage.instance.getString(R.string.choose_email_client_PhotoView)));
		Flurry.onSharePhoto(Flurry.ShareDest.Email);
	}

	/**
	 * Each social share disables its button until the service replies (request types 15, 16 and
	 * 52) or linking is cancelled. Without a linked account, getShareToken is called with the
	 * network type instead.
	 */
	private void shareViaFB() {
		bShareFb.setEnabled(false);
		if (Storage.instance.isLinkedFb()) {
			Intent intent = Intents.getFBShareIntent(this, getReceiver(), currentPhotoObject.id);
			startService(intent);
		} else
			getShareToken(SocialType.FACEBOOK);
	}

	private void shareViaTW() {
		bShareTw.setEnabled(false);
		if (Storage.instance.isLinkedTw()) {
			Intent intent = Intents.getTWShareIntent(this, getReceiver(), currentPhotoObject.id);
			startService(intent);
		} else
			getShareToken(SocialType.TWITTER);
	}

	private void shareViaVK() {
		bShareVk.setEnabled(false);
		if (Storage.instance.isLinkedVk()) {
			Intent intent = Intents.getVKShareIntent(this, getReceiver(), currentPhotoObject.id);
			startService(intent);
		} else
			getShareToken(SocialType.VKONTAKTE);
	}

	/**
	 * Asks for confirmation, then sends the delete request and shows a deleting glyph for 500 ms;
	 * a dismiss that throws IllegalArgumentException is ignored. The delete completes in request
	 * type 9.
	 */
	private void onDeletePhotoClick() {
		Dialogs.getShureDeleteDialog(PhotoViewActivity.this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteGlyphDialog = Dialogs.getImageDeletingGlyphDialog(PhotoViewActivity.this);

				startService(Intents.getPhotoDeleteIntent(PhotoViewActivity.this, currentPhotoObject.id, getReceiver()));
				deleteGlyphDialog.show();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (deleteGlyphDialog != null && deleteGlyphDialog.isShowing()) {
							try {
								deleteGlyphDialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
					}
				}, 500);

				dialog.dismiss();

			}
		}).show();
	}

	/**
	 * The theme picker's result comes back through request code 127.
	 */
	private void onMovePhotoClick() {
		Intent intent = new Intent(getApplicationContext(), ThemesChoiceActivity.class);
		startActivityForResult(intent, 127);
	}

	/**
	 * Formats metres: below 1000 as whole metres, below 5000 as kilometres with one decimal,
	 * otherwise as whole kilometres with spaces between digit groups; null gives an empty string.
	 * Examples: 750 gives 750 plus the metre unit, 2345 gives 2.3 km with the default locale's
	 * decimal mark, and 1234567 gives 1 234 km.
	 */
	public static String formatDistance(Double cost) {
		String s;
		if (cost == null) {
			s = "";
		} else
			if (cost < 1000.) {
				s = String.format("%.0f", cost) + Storage.instance.getString(R.string.dist_m);
			} else
				if (cost < 5000.) {
					s = String.format("%.1f", cost / 1000.) + Storage.instance.getString(R.string.dist_km);
				} else {
					DecimalFormat _nf = (DecimalFormat) NumberFormat.getNumberInstance();
					DecimalFormatSymbols _nfs = new DecimalFormatSymbols();
					_nfs.setGroupingSeparator(' ');
					_nf.setDecimalFormatSymbols(_nfs);
					_nf.setParseIntegerOnly(true);

					// The cast truncates, so 12999 m becomes 12.
					int nVal = (int) (cost / 1000);
					s = _nf.format(nVal) + Storage.instance.getString(R.string.dist_km);
				}

		return s;
	}

	/**
	 * Fills the header from a fully loaded photo and makes it current. The list footer is swapped
	 * by ownership: own photos get the move/delete row, other photos the report-from-internet row,
	 * each created the first time it is needed. Location, author, timestamp, caption and promo
	 * follow, and likers and comments load only when their counts are positive.
	 */
	private void showFullInfo(final PhotoObject photoObject) {
		currentPhotoObject = photoObject;
		if (isMine(photoObject)) {
			if (reportFromInternetPanel == null)
				reportFromInternetPanel = (View) listView.findViewById(R.id.report_from_internet_row);
			if (reportFromInternetPanel != null) {
				boolean deleted = listView.removeFooterView(reportFromInternetPanel);
				Log.d(TAG, "report panel deleted " + deleted);
			} else {
				Log.d(TAG, "report panel was null");
			}
			if (photoMoveDelPanel == null)
				photoMoveDelPanel = (View) findViewById(R.id.move_del_row);
			// When no move/delete row exists yet, one is inflated and added as a footer;
			// initContentView set the adapter with a footer present, which allows this.
			if (photoMoveDelPanel == null) {
				View footerView = inflater.inflate(R.layout.photo_my_actions, null);
				listView.addFooterView(footerView);
				photoMoveDelPanel = footerView;
			}
			if (photoMoveDelPanel != null) {
				TextView move = (TextView) photoMoveDelPanel.findViewById(R.id.tvMovePhoto);
				move.setTypeface(Storage.instance.getTypefaceHelvetica());
				move.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMovePhotoClick();
					}
				});
				TextView del = (TextView) photoMoveDelPanel.findViewById(R.id.tvDeletePhoto);
				del.setTypeface(Storage.instance.getTypefaceHelvetica());
				del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onDeletePhotoClick();
					}
				});
			} else
				Log.e(TAG, "ERROR! photoMoveDelPanel was null!");
			Log.d(TAG, "delmove panel added");
		} else {
			if (photoMoveDelPanel != null) {
				boolean deleted = listView.removeFooterView(photoMoveDelPanel);
				Log.d(TAG, "delmove panel hided " + deleted);
			}
			if (reportFromInternetPanel == null)
				reportFromInternetPanel = (View) findViewById(R.id.report_from_internet_row);
			if (reportFromInternetPanel == null) {
				listView.addFooterView(inflater.inflate(R.layout.photo_view_taken_from_internet, null));
				reportFromInternetPanel = (View) findViewById(R.id.report_from_internet_row);
			}

			if (reportFromInternetPanel != null) {
				TextView report = (TextView) reportFromInternetPanel.findViewById(R.id.tvPhotoFromInet);
				// A photo already reported keeps the done icon and takes no clicks.
				if (isReported(photoObject)) {
					report.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_from_inet_ok, 0, 0, 0);
					report.setOnClickListener(null);
				} else {
					report.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_from_inet, 0, 0, 0);
					report.setOnClickListener(reportPhotoFromInternetListener);
				}
			} else
				Log.e(TAG, "ERROR! reportFromInternetPanel was null!");
		}

		if (header != null) {
			if (photoObject.location != null) {
				View locLay = header.findViewById(R.id.vLocationLay);
				if (locLay == null) {
					return;
				}
				locLay.setVisibility(View.VISIBLE);
				TextView tv = (TextView) header.findViewById(R.id.tvLocationTitle);
				if (tv == null) {
					return;
				}

				if (TextUtils.isEmpty(photoObject.location.name)) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(photoObject.location.name);
					tv.setVisibility(View.VISIBLE);
				}

				tv = (TextView) header.findViewById(R.id.tvLocationCity);
				if ((TextUtils.isEmpty(photoObject.location.address)))
					tv.setVisibility(View.GONE);
				else {
					tv.setText(photoObject.location.address);
					tv.setVisibility(View.VISIBLE);
				}

				final View streetView = header.findViewById(R.id.ivLocationIcon);
				// The street view icon hides when no app answers the street view intent, and a
				// failed launch on click shows a toast.
				if (!Intents.isIntentAvailable(this, Intents.getStreetViewIntent(currentPhotoObject.location.latitude, currentPhotoObject.location.longitude)))
					streetView.setVisibility(View.GONE);

				streetView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							startActivity(Intents.getStreetViewIntent(currentPhotoObject.location.latitude, currentPhotoObject.location.longitude));
						} catch (Exception e) {
							Toast toast = Toast.makeText(getApplicationContext(), "Error Loading StreetView ", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});

				// Distance appears only when Storage holds a current location; the distance part
				// of the string is coloured at the span found with indexOf.
				Location location = Storage.instance.getCurrentLocation();
				if (location != null) {
					Location poi = new Location("0");
					poi.setLatitude(photoObject.location.latitude);
					poi.setLongitude(photoObject.location.longitude);
					String distance = formatDistance((double) location.distanceTo(poi));
					TextView textView = (TextView) header.findViewById(R.id.tvLocation);
					String text = getString(R.string.photo_taken, distance);
					textView.setText(text, TextView.BufferType.SPANNABLE);

					int start = text.indexOf(distance);
					int end = start + distance.length();
					((Spannable) textView.getText()).setSpan(new ForegroundColorSpan(getResources().getColor(R.color.photview_distance_text)), start, end, 0);
					header.findViewById(R.id.tvLocationDelimiter).setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
				}
				CacheableImageView ivMap = (CacheableImageView) header.findViewById(R.id.ivLocationMap);
				// Tapping the map opens BasicMapActivity only when Play services are available and
				// the maps app is installed. Without the maps app, tapping the location offers its
				// store page; with the app but no services, the services error dialog is offered.
				int GSCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (GSCode == ConnectionResult.SUCCESS && isGoogleMapsInstalled()) {
					ivMap.setOnClickListener(showMapListener);
				} else {
					Log.e(TAG, "GMAPS! error = " + GSCode + ". is map installed - " + isGoogleMapsInstalled());
					if (!isGoogleMapsInstalled()) {
						View.OnClickListener installMapsClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(PhotoViewActivity.this).setCancelable(true).setMessage(R.string.install_gmaps).setNegativeButton(R.string.no, null)
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												String appPackageName = "com.google.android.apps.maps";
												Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
												marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
												try {
													startActivity(marketIntent);
												} catch (ActivityNotFoundException e) {
													Log.w(TAG, "No activity to open the store link", e);
												}
											}
										}).create().show();
							}
						};
						header.findViewById(R.id.vLocationLay).setOnClickListener(installMapsClickListener);
					} else if (GSCode != ConnectionResult.SUCCESS) {
						OnClickListener gserviceClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GSCode, PhotoViewActivity.this, 1);
								if (dialog != null) {
									dialog.show();
								}
							}
						};
						header.findViewById(R.id.vLocationLay).setOnClickListener(gserviceClickListener);
					} else {
						ivMap.setOnClickListener(null);
						header.findViewById(R.id.vLocationLay).setOnClickListener(null);
					}
				}
				// The static map is sized to the display width minus 40 dp by 106 dp, with a
				// marker at the photo and the app locale. Example: a 1080 px display at 3x density
				// asks for 960x318.
				String locString = photoObject.location.latitude + "," + photoObject.location.longitude;
				String staticMapUri = "http://maps.google.com/maps/api/staticmap?center=" + locString + "&zoom=15&size="
						+ (int) (DisplayUtils.instance.getDisplayWidthPx() - DisplayUtils.instance.dpToPx(40)) + "x" + (int) DisplayUtils.instance.dpToPx(106) + "&sensor=false" + "&markers=size:medium%7C"
						+ locString + "&language=" + Storage.instance.getLocale();
				Log.d(TAG, "map uri = " + staticMapUri);

				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				imageLoader.loadImage(staticMapUri, ivMap, builder.resetViewBeforeLoading().showStubImage(0).build());
			} else {
				View view = header.findViewById(R.id.vLocationLay);
				if (view != null)
					view.setVisibility(View.GONE);
				view = header.findViewById(R.id.tvLocationDelimiter);
				if (view != null)
					view.setVisibility(View.GONE);
				view = header.findViewById(R.id.tvLocation);
				if (view != null)
					view.setVisibility(View.GONE);
			}
		}
		tvStoryName.setText(currentPhotoObject.story.name);
		tvAuthor.setText(currentPhotoObject.user.name);

		if (currentPhotoObject.user.isAwesome)
			GlimmerAnimations.startTextViewGlimEffect(null, tvAuthor, currentPhotoObject.user.awsomness, defaultUserNameColor);
		else
			GlimmerAnimations.stopTextViewGlimEffect(tvAuthor, defaultUserNameColor);

		tvBy.setVisibility(View.VISIBLE);

		currentPhotoObject.wasvote = photoObject.wasvote;
		currentPhotoObject.like = photoObject.like;
		updateLikeCounter();
		// Likers are fetched only when the like count is positive. Comments load only when the
		// comment count is positive; otherwise a launch asking to scroll to comments focuses the
		// empty input and opens the keyboard.
		if (photoObject.like > 0) {
			populateLikes(photoObject);
		}
		if (photoObject.commentsCount > 0) {
			populateComments(photoObject.id, false);
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getBooleanExtra("com.pelnonex.service.EXTRA_SCROLL_TO_COMMENTS", false)) {
				if (commentsObjects.isEmpty()) {
					etComment.requestFocus();
					etComment.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) PhotoViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							hideNotificationsPanel();
							imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			}
		}
		tvTimestamp.setVisibility(View.VISIBLE);
		tvTimestamp.setText(PelnoNexApplication.timestampToString(photoObject.timestamp, true) + getResources().getString(R.string.photo_date_time_ago));

		if (tvCaption != null) {
			if (photoObject.caption != null && photoObject.caption.length() != 0) {
				tvCaption.setVisibility(View.VISIBLE);
				tvCaption.setText(photoObject.caption);
			} else {
				tvCaption.setVisibility(View.GONE);
			}
		}
		// The promo block and its product list are shown only for own photos.
		if (isMine(photoObject)) {
			lPromo.setVisibility(View.VISIBLE);
			vPromoMarginTop.setVisibility(View.VISIBLE);
			updatePromoView();
		} else {
			lPromo.setVisibility(View.GONE);
			vPromoMarginTop.setVisibility(View.GONE);

		}
	}

	/**
	 * Only a stored true counts as reported; ids never stored give false.
	 */
	private boolean isReported(PhotoObject photoObject) {
		Boolean isReported = reportedPhotoId.get(photoObject.id);
		return isReported != null && isReported;
	}

	OnClickListener reportPhotoFromInternetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendReport("FROM_INTERNET", currentPhotoObject.id);
		}
	};

	/**
	 * Checks for the maps package through the package manager; NameNotFoundException means it is
	 * not installed.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	OnClickListener showMapListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent = new Intent(PhotoViewActivity.this, BasicMapActivity.class);
			intent.putExtra("PHOTO", currentPhotoObject);
			startActivity(intent);
		}
	};

	/**
	 * Saves the current photo's full image as <millis>.jpg into a PelnoNex folder under external
	 * storage, creating the folder when missing. The listener shows the saving dialog and reports
	 * failure.
	 */
	private void downloadPhoto() {

		String url = currentPhotoObject.getPhotoUrl();

		mProgressDialog = Dialogs.getSavePhotoDialog(this);

		String path = Environment.getExternalStorageDirectory().toString();
		File dir = new File(path, "/PelnoNex/");
		if (!dir.isDirectory())
			dir.mkdirs();

		File dstFile = new File(dir, System.currentTimeMillis() + ".jpg");
		String dstPath = dstFile.getAbsolutePath();

		SaveListener listener = new SaveListener(dstPath);
		imageLoader.saveImage(url, dstPath, listener);
	}

	/**
	 * Callbacks for one save. onPreExecute slides the phone image in, fades the text in when that
	 * ends, and shows mProgressDialog. doInBackgroundAfterSave asks the media scanner to index the
	 * new file and then waits 1 s off the UI thread. onImageSaved closes the dialog and shows a
	 * toast when the save failed or the file is missing.
	 */
	private class SaveListener implements ImageLoader.OnImageSavedListener {

		private Animation fadeIn;

		private Animation trans;

		private String dstPath;

		public SaveListener(String dstPath) {
			super();
			this.dstPath = dstPath;
		}

		@Override
		public void onPreExecute() {

			fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(400);
			fadeIn.setFillAfter(true);
			trans = new TranslateAnimation(0, 0, -100, 0);
			trans.setDuration(600);
			trans.setInterpolator(new AccelerateInterpolator(1.0f));
			trans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					TextView tv = (TextView) mProgressDialog.findViewById(R.id.ivText);
					tv.setVisibility(View.VISIBLE);
					tv.startAnimation(fadeIn);
				}
			});
			ImageView iv = (ImageView) mProgressDialog.findViewById(R.id.ivPhone);
			iv.startAnimation(trans);

			mProgressDialog.show();
		}

		@Override
		public void onImageSaved(boolean isSaved) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
			File f = new File(dstPath);
			if (!isSaved || !f.exists()) {
				Toast.makeText(PhotoViewActivity.this, R.string.cannot_save_photo, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void doInBackgroundAfterSave() {
			MediaScannerConnection.scanFile(Storage.instance.getContext(), new String[] { dstPath }, null, null);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				WHPLog.w(TAG, "", e);
			}
		}

	}

	/**
	 * Requests GPS fixes at most every 60 s or 100 m, delivered to the first shared listener in
	 * Storage. A missing permission or provider is only logged, and the flag is set either way, so
	 * onPause still calls stop.
	 */
	private void startReceivingLocationUpdates() {
		if (mLocationManager != null) {
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, Storage.instance.mLocationListeners[0]);
			} catch (SecurityException ex) {
				Log.i(TAG, "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "provider does not exist " + ex.getMessage());
			}
			mGpsListening = true;
		}
	}

	/**
	 * Removes every shared listener, not only the first, logging each failure separately.
	 */
	private void stopReceivingLocationUpdates() {
		if (mLocationManager != null) {
			for (int i = 0; i < Storage.instance.mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(Storage.instance.mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
			mGpsListening = false;
		}
	}

	/**
	 * Posts text of 1 to 999 characters and shows the posting glyph until request type 4 replies;
	 * empty text or text of 1000 characters or more is not sent. Either way the input collapses
	 * and the field is cleared. The glyph view is looked up and set up on first use.
	 */
	protected void sendComment(String string) {
		if (string.length() > 0 && string.length() < COMMENT_MAX_LENGHT) {
			if (lPostingGlyph == null) {
				lPostingGlyph = (ViewGroup) findViewById(R.id.lGlyph);
				setUpPostingGlyph();
			}
			lPostingGlyph.setVisibility(View.VISIBLE);
			Intent intent = Intents.getCommentAddIntent(this, getReceiver(), currentPhotoObject.user, currentPhotoObject.id, string);
			startService(intent);
		}
		changeInput(false, false);
		etComment.getText().clear();
	}

	/**
	 * Fetches a photo's comments off the UI thread with pagination arguments 0 and 999. Before the
	 * fetch, a placeholder comment with id -1 is added so the adapter shows a loading row, unless
	 * the gallery is being dragged. A parse failure returns null and leaves the list as it is;
	 * otherwise showComments replaces the list.
	 */
	private class GetComments extends AsyncTask<Long, Void, ArrayList<CommentObject>> {
		public boolean goToLastComment = true;

		@Override
		protected void onPreExecute() {
			if (!isGalleryDragging) {
				CommentObject commentObject = new CommentObject();
				commentObject.id = -1;
				commentsObjects.add(commentObject);
				commentsAdapter.notifyDataSetChanged();
			}
			super.onPreExecute();
		}

		@Override
		protected ArrayList<CommentObject> doInBackground(Long... params) {
			HttpUriBuilder uriBuilder = new HttpUriBuilder("photo/comments/", true).addPagination(0, 999);
			uriBuilder.add("photo", params[0].longValue());
			ArrayList<CommentObject> commentObject;
			try {
				Log.d(TAG, "starting = " + uriBuilder.getURL());
				commentObject = JacksonParcer.getCommentsObjects(uriBuilder.getURL());
				return commentObject;
			} catch (JacksonParcer.WHPParceException e) {
				Log.e(TAG, "error + " + e.code + e.info);
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<CommentObject> result) {
			if (result != null) {
				Log.d(TAG, "comments got. " + result.size());
				showComments(result, goToLastComment);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Loads the full photo by id off the UI thread, and a parse failure returns null. The result
	 * is shown only when it is non-null and the activity is not finishing.
	 */
	private class GetPhoto extends AsyncTask<Long, Void, PhotoObject> {
		@Override
		protected PhotoObject doInBackground(Long... params) {
			HttpUriBuilder uriBuilder = new HttpUriBuilder("photo/", true);
			uriBuilder.add("photo", params[0].longValue());
			PhotoObject photoObject = null;
			try {
				Log.d(TAG, "starting = " + uriBuilder.getURL());
				photoObject = JacksonParcer.getPhotoObject(uriBuilder.getURL());
			} catch (JacksonParcer.WHPParceException e) {
				Log.e(TAG, "error + " + e.code + e.info);
			}
			return photoObject;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(PhotoObject result) {
			if (result != null && !isFinishing()) {
				Log.d(TAG, "photo got. ");
				showFullInfo(result);
			}
			super.onPostExecute(result);
		}
	}

	private void showComments(ArrayList<CommentObject> result) {
		showComments(result, false);
	}

	/**
	 * While dragging, the result is only stored and is applied on finger up. Otherwise it replaces
	 * commentsObjects, which also drops the loading placeholder. A launch asking to scroll to
	 * comments focuses the input when there are none, or selects list row 1, the first row after
	 * the header.
	 */
	private void showComments(ArrayList<CommentObject> result, boolean goToLastComment) {
		Log.d(TAG, "in show comments. " + isGalleryDragging);
		if (isGalleryDragging) {
			commentsResult = result;
		} else {
			commentsObjects.clear();
			commentsObjects.addAll(result);
			commentsResult = null;
			commentsAdapter.notifyDataSetChanged();
		}
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("com.pelnonex.service.EXTRA_SCROLL_TO_COMMENTS", false)) {
			if (commentsObjects.isEmpty()) {
				etComment.requestFocus();
			} else {
				listView.setSelection(1);
			}
		}

		if (goToLastComment) {
			scrollToLastComment();
		}
	}

	/**
	 * Finds the row holding the last comment by identity and scrolls to it. The search starts at
	 * the comment's own index, because the header added first shifts every comment row down by at
	 * least one.
	 */
	private void scrollToLastComment() {
		if (!commentsAdapter.isEmpty()) {
			CommentObject lastComment = commentsAdapter.getItem(commentsAdapter.getCount() - 1);
			for (int i = commentsAdapter.getCount() - 1; i < listView.getCount(); i++) {
				Object object = listView.getItemAtPosition(i);
				if (lastComment == object) {
					listView.smoothScrollToPosition(i);
					return;
				}
			}
		}
	}

	/**
	 * Works like GetComments but for likers: adds a placeholder user with id -1 unless dragging
	 * and fetches the likers off the UI thread. On completion, the likers are shown only when the
	 * list arrived and its photo id still matches the current photo, so a late result for a page
	 * already left is dropped.
	 */
	private class GetLikes extends AsyncTask<PhotoObject, Void, GetLikes.ResultObject> {
		@Override
		protected void onPreExecute() {
			if (!isGalleryDragging) {
				UserObject waitUserObject = new UserObject();
				waitUserObject.id = -1;
				likersObjects.add(waitUserObject);
				likersAdapter.notifyDataSetChanged(currentPhotoObject);
			}
		}

		@Override
		protected ResultObject doInBackground(PhotoObject... params) {
			HttpUriBuilder uriBuilder = new HttpUriBuilder("photo/likers/", true).addPagination(0, 999);
			uriBuilder.add("photo", params[0].id);
			List<UserObject> userInfo;
			try {
				userInfo = JacksonParcer.getUserInfoList(uriBuilder.getURL());
			} catch (JacksonParcer.WHPParceException e) {
				userInfo = null;
				Log.e(TAG, "error + " + e.code + e.info);
			}
			ResultObject resultObject = new ResultObject();
			resultObject.id = params[0].id;
			resultObject.userList = userInfo;
			return resultObject;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ResultObject result) {
			if (result != null && result.userList != null && result.id == currentPhotoObject.id) {
				Log.d(TAG, "likers got. " + result.userList.size());
				showLikers(result.userList);
			}
		}

		class ResultObject {
			long id;
			List<UserObject> userList;
		}
	}

	/**
	 * Buffers the result while dragging; otherwise it replaces likersObjects. The like count is
	 * then set to the size of likersObjects and the heart redrawn.
	 */
	public void showLikers(List<UserObject> result) {
		Log.d(TAG, "in show likers. " + isGalleryDragging);
		if (isGalleryDragging) {
			likersResult = result;
		} else {
			likersObjects.clear();
			likersObjects.addAll(result);
			likersResult = null;
			likersAdapter.notifyDataSetChanged(currentPhotoObject);
		}
		currentPhotoObject.like = likersObjects.size();
		updateLikeCounter();
	}

	/**
	 * Called by a swiped comment row; sends a delete request carrying the comment's id and text.
	 */
	@Override
	public void deleteItem(Object object) {
		CommentObject comment = (CommentObject) object;
		Intent intent = Intents.getDeleteCommentIntent(getApplicationContext(), getReceiver(), comment.id, comment.text);
		startService(intent);
	}

	public interface UserClickListener {
		void onUserClick(UserObject user);
	}

	/**
	 * Returns -1 when there is no current photo or it has no user.
	 */
	public long getPhotoUserId() {
		return currentPhotoObject != null && currentPhotoObject.user != null ? currentPhotoObject.user.id : -1;
	}

	/**
	 * Turns commentsObjects into swipe-to-delete rows. A comment with id -1 is the loading
	 * placeholder drawn from list_loading_more; real comments reuse a view holder stored in the
	 * view's tag.
	 */
	public class CommentsAdapter extends ArrayAdapter<CommentObject> {
		public static final int WAIT_OBJECT = -1;
		CommentObject commentObject;
		CommentViewHolder viewHolder;
		int defaultUserNameColor = 0;
		private final List<CommentObject> objects;
		private final LayoutInflater inflater;
		private ImageLoader imageLoader;
		private AdapterScrollDetector scrollDetector;

		public CommentsAdapter(Activity context, LayoutInflater inflater, List<CommentObject> objects, AdapterScrollDetector scrollDetector) {
			super(context.getApplicationContext(), R.layout.subscribers_item, objects);
			imageLoader = ImageLoader.getWrappedInstance(context);
			this.inflater = inflater;
			this.objects = objects;
			this.scrollDetector = scrollDetector;
			defaultUserNameColor = context.getResources().getColor(R.color.red_author_text);
		}

		private HashMap<View, Integer> positionsMap = new HashMap<View, Integer>();

		/**
		 * The placeholder reports type -1 and real comments type 0; getView branches on this, and
		 * background selection compares neighbours by it.
		 */
		@Override
		public int getItemViewType(int position) {
			CommentObject commentObject = objects.get(position);
			if (commentObject != null && commentObject.id == WAIT_OBJECT)
				return WAIT_OBJECT;
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Row backgrounds form one box. A lone first comment gets a standalone background with
		 * delimiters, a first comment with more after it gets the top piece, middle rows get the
		 * center piece, and the last row gets the bottom piece plus delimiters. With three
		 * comments: top, center, bottom.
		 */
		@Override
		public android.view.View getView(final int position, android.view.View convertView, ViewGroup parent) {
			commentObject = objects.get(position);
			View view;
			int nType = getItemViewType(position);
			if (nType == WAIT_OBJECT) {
				view = inflater.inflate(R.layout.list_loading_more, null);
			} else {
				// A view without a holder tag is inflated fresh. Its swipe view is tied to the
				// list, this adapter, the merge adapter and the activity as delete delegate, and
				// only then is the holder stored in the tag.
				if (convertView==null||convertView.getTag()==null) {
					convertView=inflater.inflate(R.layout.comment_item, null);
					SwipeToDeleteView commentItemView = (SwipeToDeleteView)convertView;
					commentItemView.setListView(listView);
					commentItemView.setInnerAdapter(this);
					commentItemView.setMergeAdapter(mergeAdapter);
					commentItemView.setDeleteCommentDelegate(PhotoViewActivity.this);
				
					viewHolder = new CommentViewHolder();
					viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvAuthor);
					viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
					viewHolder.ivPhoto = (CacheableImageView) convertView.findViewById(R.id.ivAvatar);
					viewHolder.ivSmile = (ContentView) convertView.findViewById(R.id.ivSmile);
					viewHolder.rowContent = convertView.findViewById(R.id.move_del_row);
					viewHolder.rowContentDelimiter = convertView.findViewById(R.id.row_content_delimiter);
					viewHolder.rowContentDelimiter2 = convertView.findViewById(R.id.row_content_space);
					viewHolder.rowContentDelimiter3 = convertView.findViewById(R.id.row_content_space2);

					viewHolder.tvUser.setTypeface(Storage.instance.getTypefaceHelvetica());
					viewHolder.tvText.setTypeface(Storage.instance.getTypefaceHelvetica());
					viewHolder.tvTime.setTypeface(Storage.instance.getTypefaceHelvetica());

					OnClickListener mentionClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							onCommentUserClick((UserObject) v.getTag());
						}
					};
					viewHolder.ivPhoto.setOnClickListener(mentionClickListener);

					convertView.setTag(viewHolder);
				}else
				{
					viewHolder=(CommentViewHolder)convertView.getTag();
				}
				viewHolder.rowContentDelimiter.setVisibility(View.GONE);
				viewHolder.rowContentDelimiter2.setVisibility(View.GONE);
				viewHolder.rowContentDelimiter3.setVisibility(View.GONE);
				if (position == 0) {
					if (position + 1 < getCount() && getItemViewType(position + 1) == nType)
						viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_top_normal);
					else {
						viewHolder.rowContent.setBackgroundResource(R.drawable.timeline_item_bg);
						viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
						viewHolder.rowContentDelimiter2.setVisibility(View.VISIBLE);
						viewHolder.rowContentDelimiter3.setVisibility(View.VISIBLE);
					}
				} else if (position + 1 < getCount() && getItemViewType(position + 1) == nType)
					viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_center_normal);
				else {
					viewHolder.rowContent.setBackgroundResource(R.drawable.box_item_bg_bottom_normal);
					viewHolder.rowContentDelimiter.setVisibility(View.VISIBLE);
					viewHolder.rowContentDelimiter2.setVisibility(View.VISIBLE);
					viewHolder.rowContentDelimiter3.setVisibility(View.VISIBLE);
				}

				// The comment's user is stored on the name and avatar views; the avatar click
				// reads it back to add a mention.
				viewHolder.tvUser.setTag(commentObject.user);
				viewHolder.ivPhoto.setTag(commentObject.user);

				PhotoObject photo = commentObject.user.photo;

				if (photo != null && !TextUtils.isEmpty(photo.getPhotoUrl106()))
					imageLoader.loadImage(photo.getPhotoUrl106(), viewHolder.ivPhoto, Storage.instance.smallImageLoadingOptions);
				else {
					imageLoader.loadImage(getResources(), R.drawable.subscr_photo_stub_n, viewHolder.ivPhoto);
				}

				viewHolder.tvUser.setText(commentObject.user.name);

				final long uid = commentObject.user.id;

				viewHolder.tvUser.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(Intents.showProfileIntent(PhotoViewActivity.this, uid));
						overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
					}
				});
				if (commentObject.user.isAwesome())
					GlimmerAnimations.startTextViewGlimEffect(scrollDetector, viewHolder.tvUser, commentObject.user.awesomness, defaultUserNameColor);
				else
					GlimmerAnimations.stopTextViewGlimEffect(viewHolder.tvUser, defaultUserNameColor);

				viewHolder.ivSmile.setBackgroundDrawable(null);
                viewHolder.ivSmile.setTag(null);
				// Smile comments show their small smile image through a content load task; text
				// comments show their text with smiley spans.
				if (commentObject.isSmile()) {
					viewHolder.tvText.setVisibility(View.GONE);
					viewHolder.ivSmile.setVisibility(View.VISIBLE);
					SmileyParser parser = SmileyParser.getInstance();
					String smileUrl = parser.getSmallSmileUrl(commentObject.text);
					ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(getContext(), smileUrl);
					builder.setView(viewHolder.ivSmile);
					builder.setOptions(Storage.instance.smileImageOptions);
					imageLoader.loadContent(builder.build());
				} else {
					viewHolder.tvText.setVisibility(View.VISIBLE);
					viewHolder.ivSmile.setVisibility(View.GONE);
					SmileyParser parser = SmileyParser.getInstance();
					viewHolder.tvText.setText(parser.addSmileySpans(commentObject.text));
				}
				// The date string is parsed as an integer timestamp before formatting.
				viewHolder.tvTime.setText(PelnoNexApplication.timestampToString(Integer.parseInt(commentObject.date), true));
				
				// Records the row's position for getPosition and enables swiping only when the
				// comment may be deleted.
				positionsMap.put(convertView, position);
				SwipeToDeleteView commentItemView = (SwipeToDeleteView) convertView;
				commentItemView.setSwipeEnable(isCommentDeleteable(commentObject));
				view = convertView;
			}
			return view;
		}

		/**
		 * Returns the last position bound to this view, or -1 for a view that was never bound.
		 */
		public int getPosition(View v) {
			Integer position = positionsMap.get(v);
			return position == null ? -1 : position;
		}

	}

	private static class CommentViewHolder {
		public TextView tvUser;
		public TextView tvText;
		public TextView tvTime;
		public CacheableImageView ivPhoto;
		public ContentView ivSmile;
		public int position;
		public View rowContentDelimiter;
		public View rowContentDelimiter2;
		public View rowContentDelimiter3;
		public View rowContent;
	}


	/**
	 * A comment can be deleted by its author or by the owner of the photo.
	 */
	private boolean isCommentDeleteable(CommentObject commentObject) {
		return commentObject.user.id == Storage.instance.getMyId() || getPhotoUserId() == Storage.instance.getMyId();
	}

	private void onCommentUserClick(UserObject user) {
		mentionController.appendUser(user);
		etComment.requestFocus();
	}

	TransparentDialog smileAlertDialog;
	private View lPromoPhotoBottom;

	/**
	 * Grid of the default smileys with a delete cell at the end. With N smileys there are N+1
	 * cells: positions 0 to N-1 map to DEFAULT_SMILEY_RES_IDS and position N to the delete image.
	 */
	private class SmilePickerAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			if (position == getCount() - 1)
				return R.drawable.smile_delete;
			else if (position >= SmileyParser.DEFAULT_SMILEY_RES_IDS.length)
				return 0;
			return SmileyParser.DEFAULT_SMILEY_RES_IDS[position];
		}

		@Override
		public int getCount() {
			return SmileyParser.DEFAULT_SMILEY_RES_IDS.length + 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cells are built in code with 10 dp padding on each side and are reused when recycled.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CacheableImageView imageView;
			if (convertView == null) {
				imageView = new CacheableImageView(getApplicationContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				int padding = (int) DisplayUtils.instance.dpToPx(10);
				imageView.setPadding(padding, padding, padding, padding);
			} else {
				imageView = (CacheableImageView) convertView;
			}
			Integer resId = (Integer) getItem(position);
			imageLoader.loadImage(getResources(), resId.intValue(), imageView);
			return imageView;
		}

	}

	private void becomeAwesome() {
		smileAlertDialog.dismiss();
		startActivity(new Intent(this, AwesomeSettingsActivity.class));
		overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
	}

	/**
	 * Redraws every tab with its pressed or normal image. Tab 0 is the inline tab, and the others
	 * map to packs by view id. A resource id of 0 or less leaves that tab unchanged.
	 */
	private void setSmileTabsIcon(int activeTab) {
		if (smilePanel != null) {
			LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
			int tabCount = tabLay.getChildCount();
			for (int i = 0; i < tabCount; i++) {
				View v = tabLay.getChildAt(i);
				int resId;
				if (i == 0) {
					if (activeTab == i) {
						resId = R.drawable.smile_tab_inline_pressed;
					} else {
						resId = R.drawable.smile_tab_inline_normal;
					}
				} else {
					int packNo = getPackNoByViewId(v.getId());
					if (activeTab == i) {
						resId = mSmileyParser.getTabPressedResId(packNo);
					} else {
						resId = mSmileyParser.getTabNormalResId(packNo);
					}
				}
				if (resId > 0) {
					// the tab of pack 5 is a ContentView, the others are plain images
					if (i == getSmileOrder(5)) {
						ContentView contentView = (ContentView) v;
						ContentLoadTask.Builder<CacheableComposeContent> builder = SmileyParser.createLoadTaskBuilder(this, contentView, resId);
						imageLoader.loadContent(builder.build());
					} else {
						CacheableImageView iv = (CacheableImageView) v;
						imageLoader.loadImage(getResources(), resId, iv);
					}
				}
			}
		}
	}

	/**
	 * The inline tab loads the default smiley grid; every other tab loads the grid of its pack and
	 * highlights the tab at that pack's order.
	 */
	public void onTabClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.ivInline) {
			setSmileTabsIcon(0);
			setInlineSmilesAdapter();
		} else {
			int packNo = getPackNoByViewId(viewId);
			int order = getSmileOrder(packNo);
			setSmileTabsIcon(order);
			setSmilesPackAdapter(packNo);
		}
	}

	/**
	 * Shows the inline grid with 6 columns, send visible and share hidden. The last cell deletes
	 * one character by sending a DEL key to the input when it has text; every other cell appends
	 * the smiley text and a space.
	 */
	private void setInlineSmilesAdapter() {
		if (smilesGrid != null) {
			setSmileTabsIcon(0);
			ivSmile2.setVisibility(View.GONE);
			ivSmile.setVisibility(View.VISIBLE);
			ivShare.setVisibility(View.INVISIBLE);
			ivSendComment.setVisibility(View.VISIBLE);
			cView.findViewById(R.id.ivDevider).setVisibility(View.VISIBLE);
			smilesGrid.setNumColumns(6);
			smilesGrid.setVerticalSpacing(0);
			SmilePickerAdapter imagePickerAdapter = new SmilePickerAdapter();
			smilesGrid.setAdapter(imagePickerAdapter);
			smilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id) {
					if (position == parentView.getCount() - 1) {
						int len = etComment.getEditableText().length();
						if (len > 0) {
							etComment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						}
					} else if (position < SmileyParser.DEFAULT_SMILEY_RES_IDS.length) {
						String smiley = SmileyParser.getInstance().getSmileText(position);
						etComment.append(smiley);
						etComment.append(" ");
					}
				}
			});
		}
	}

	/**
	 * Pack grids use 4 columns and hide send and share. Tapping a pack smile sends it at once as
	 * its own comment through sendSmile, with the item id as the smile number.
	 */
	private void setSmilesPackAdapter(final int packNo) {
		if (smilesGrid != null) {
			ivSmile2.setVisibility(View.VISIBLE);
			ivSmile.setVisibility(View.GONE);
			ivSendComment.setVisibility(View.GONE);
			ivShare.setVisibility(View.GONE);
			cView.findViewById(R.id.ivDevider).setVisibility(View.GONE);
			smilesGrid.setNumColumns(4);
			smilesGrid.setVerticalSpacing(6);
			SmilePackAdapter imagePickerAdapter = new SmilePackAdapter(smilesGrid, packNo);
			smilesGrid.setAdapter(imagePickerAdapter);
			smilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id) {
					sendSmile(packNo, (int) id);
				}
			});
			imagePickerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Negative pack or smile numbers are ignored. Awesome users get a smile comment request and
	 * the posting glyph; other users get a dialog whose button opens the awesome settings.
	 */
	private void sendSmile(int packNo, int smileNo) {
		if (packNo >= 0 && smileNo >= 0) {
			if (Storage.instance.getUserInfo().user.isAwesome) {
				if (lPostingGlyph == null) {
					lPostingGlyph = (ViewGroup) findViewById(R.id.lGlyph);
					setUpPostingGlyph();
				}
				lPostingGlyph.setVisibility(View.VISIBLE);
				Intent intent = Intents.getCommentSmileAddIntent(getApplicationContext(), getReceiver(), currentPhotoObject.user, currentPhotoObject.id, packNo, smileNo);
				startService(intent);
			} else {
				smileAlertDialog = Dialogs.getBaseDialog(this, R.layout.dlg_need_awesome_account);
				smileAlertDialog.setCancelable(true);
				View ivClose = smileAlertDialog.findViewById(R.id.ivClose);
				ivClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						smileAlertDialog.dismiss();
					}
				});
				TextView textView = (TextView) smileAlertDialog.findViewById(R.id.ivText);
				textView.setTypeface(Storage.instance.getTypefaceHelvetica());

				textView = (TextView) smileAlertDialog.findViewById(R.id.ivBecomeAwesome);
				textView.setTypeface(Storage.instance.getTypefaceHelvetica());

				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						becomeAwesome();
					}
				});
				smileAlertDialog.show();
			}
		}
	}

	/**
	 * A missing or visible smile panel switches to keyboard input, and a hidden one switches to
	 * smiles.
	 */
	private void toggleSmilePanel() {
		if (smilePanel == null || smilePanel.getVisibility() == View.VISIBLE) {
			changeInput(false, true);
		} else {
			changeInput(true, false);
		}
	}

	/**
	 * Central switch between the smile panel and keyboard modes; it does nothing once the activity
	 * is finishing. showSmiles opens the panel, otherwise hideInput closes it, and
	 * showSoftKeyboard picks typing mode over the fully collapsed state.
	 */
	private void changeInput(boolean showSmiles, boolean showSoftKeyboard) {
		if (!isFinishing()) {
			ivSmile2.setVisibility(View.GONE);
			if (showSmiles) {
				hideNotificationsPanel();
				showSmilePanel();
			} else {
				hideInput(showSoftKeyboard);
			}
		}
	}

	/**
	 * With the keyboard up, the panel appears after 100 ms, or 500 ms before API 11, while the
	 * keyboard is hidden at once; with the keyboard down, the panel appears immediately. The
	 * inline grid is loaded when the panel was hidden, and the keyboard is hidden in every case.
	 */
	private void showSmilePanel() {
		if (smilePanel.getVisibility() == View.GONE) {
			if (keyboardVisible) {
				long delay = 100;
				if (Build.VERSION.SDK_INT < 11) {
					delay = 500;
				}
				smilePanel.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideNotificationsPanel();
						smilePanel.setVisibility(View.VISIBLE);
						ivSmile.setVisibility(View.VISIBLE);

						imageLoader.loadImage(getResources(), R.drawable.dialog_text_mode, ivSmile);

						ivSendComment.setVisibility(View.VISIBLE);
						vMentionButtonPanel.setVisibility(View.GONE);
						ivShare.setVisibility(View.INVISIBLE);
					}
				}, delay);
			} else {
				smilePanel.setVisibility(View.VISIBLE);
				ivSmile.setVisibility(View.VISIBLE);
				imageLoader.loadImage(getResources(), R.drawable.dialog_text_mode, ivSmile);

				ivSendComment.setVisibility(View.VISIBLE);
				vMentionButtonPanel.setVisibility(View.GONE);
				lvSubscriptions.setVisibility(View.GONE);
				lvHashTags.setVisibility(View.GONE);
				ivShare.setVisibility(View.INVISIBLE);
			}
			setInlineSmilesAdapter();
		}
		imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
	}

	/**
	 * Hides the smile panel and restores the smile icon. Typing mode shows send and the mention
	 * buttons and forces the keyboard open; collapsed mode shows share and the notifications
	 * panel, hides the suggestion lists and closes the keyboard if it was open.
	 */
	private void hideInput(boolean showSoftKeyboard) {
		smilePanel.setVisibility(View.GONE);
		imageLoader.loadImage(getResources(), R.drawable.ic_dialog_smile, ivSmile);
		if (showSoftKeyboard) {
			hideNotificationsPanel();
			ivShare.setVisibility(View.INVISIBLE);
			ivSmile.setVisibility(View.VISIBLE);
			ivSendComment.setVisibility(View.VISIBLE);
			vMentionButtonPanel.setVisibility(View.VISIBLE);
			etComment.requestFocus();
			imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
		} else {
			showNotificationsPanel();
			ivShare.setVisibility(View.VISIBLE);
			ivSmile.setVisibility(View.VISIBLE);
			vMentionButtonPanel.setVisibility(View.GONE);
			lvSubscriptions.setVisibility(View.GONE);
			lvHashTags.setVisibility(View.GONE);
			ivSendComment.setVisibility(View.GONE);
			if (keyboardVisible) {
				imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Maps each pack tab id to its pack number from 0 to 6; any other id gives -1.
	 */
	public int getPackNoByViewId(int viewId) {
		int packNo;
		switch (viewId) {
		case R.id.ivGirl:
			packNo = 0;
			break;
		case R.id.ivPictorial:
			packNo = 1;
			break;
		case R.id.ivBobrobelka:
			packNo = 2;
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
		case R.id.ivFriends:
			packNo = 6;
			break;
		default:
			packNo = -1;
			break;
		}
		return packNo;
	}

	/**
	 * Returns the index of the first tab whose pack matches, scanning the tab strip in order. A
	 * pack with no tab falls back to 0, the inline tab.
	 */
	public int getSmileOrder(int packNo) {
		LinearLayout tabLay = (LinearLayout) smilePanel.findViewById(R.id.smile_tabs);
		int i = 0;
		int childCount = tabLay.getChildCount();
		for (; i < childCount; i++) {
			View v = tabLay.getChildAt(i);
			int viewId = v.getId();
			if (packNo == getPackNoByViewId(viewId)) {
				break;
			}
		}
		if (i == childCount)
			i = 0;
		return i;
	}

	/**
	 * Sets the posting icon, text, typeface and pixel text size on the glyph; lPostingGlyph must
	 * already be set.
	 */
	private void setUpPostingGlyph() {
		TextView tvGlyph = (TextView) lPostingGlyph.findViewById(R.id.tvGlyph);
		tvGlyph.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_posting, 0, 0);
		tvGlyph.setText(R.string.posting);
		setHelvetica(tvGlyph);
		int textSize = getResources().getDimensionPixelSize(R.dimen.posting_text_size);
		tvGlyph.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Picks the smile panel height by awesome state and leaves the panel hidden.
	 */
	private void updateAwesomeState(boolean isAwesome) {
		Resources res = getResources();
		int heightRes = isAwesome ? R.dimen.smile_panel_height_with_awesome : R.dimen.smile_panel_height_without_awesome;
		smilePanel.getLayoutParams().height = res.getDimensionPixelSize(heightRes);
		smilePanel.setVisibility(View.GONE);
	}

	private void showPromoInfo() {
		Dialog dialog = Dialogs.getPromoInfoDialog(this);
		dialog.show();
	}

	/**
	 * Requests product details for the effect products plus the three promo tiers; the list
	 * callback keeps only the promo products for the promo block. Unfinished purchases are then
	 * completed behind a locked progress dialog, and back stays disabled until the finish callback
	 * runs.
	 */
	@Override
	protected void setupBilling() {
		List<Product.Type> types = PhotoEffectUtils.getProductTypeList();
		types.add(Product.Type.PROMO_PHOTO_300);
		types.add(Product.Type.PROMO_PHOTO_1000);
		types.add(Product.Type.PROMO_PHOTO_2000);

		billing.getProductList(types, new OnGotProductListListener() {
			@Override
			public void onGotProductList(List<Product> products) {
				updateProductList(products);
			}
		});

		billing.finishIncompletePurchases(new OnFinishIncompletePurchasesListener() {
			@Override
			public void onStartFinishingPurchases() {
				Log.v(TAG, "purchaseProgressDialog: show from onStartFinishingPurchases");
				purchaseProgressDialog = Dialogs.getLockedProgressDialog(PhotoViewActivity.this);
				purchaseProgressDialog.show();
				isBackButtonLockedByPhotoView = true;
			}

			@Override
			public void onFinishedIncompletePurchases() {
				if (purchaseProgressDialog != null) {
					Log.v(TAG, "purchaseProgressDialog: dismiss from onFinishedIncompletePurchases");
					purchaseProgressDialog.dismiss();
					purchaseProgressDialog = null;
				}
				isBackButtonLockedByPhotoView = false;
			}
		});
	}

	/**
	 * An empty promo list leaves the earlier products and the promo view as they were.
	 */
	private void updateProductList(List<Product> products) {
		List<Product> promoProducts = new ArrayList<Product>();
		for (Product product : products) {
			switch (product.getType()) {
			case PROMO_PHOTO_300:
			case PROMO_PHOTO_1000:
			case PROMO_PHOTO_2000:
				promoProducts.add(product);
				break;
			default:
				break;
			}
		}

		if (!promoProducts.isEmpty()) {
			mPromoProducts = promoProducts;
			Log.v(TAG, "updatePromoView from updateProductList");
			updatePromoView();
		}
	}

	/**
	 * Runs only when products are loaded and the current photo belongs to the user. It applies
	 * sale values, orders products 300, 1000, 2000, feeds the adapter and updates the sale ribbon.
	 * With no promo views left, the title offers promotion with an info link; otherwise it shows a
	 * plural views-left text, e.g. rateViews 250 picks the plural form for 250 and formats 250
	 * into it.
	 */
	private void updatePromoView() {
		if (mPromoProducts != null &&
				lPromo != null &&
				currentPhotoObject != null &&
				currentPhotoObject.user != null &&
				isMine(currentPhotoObject)) {
			Log.v(TAG, "updatePromoView, products size = " + mPromoProducts.size());

			updateSaleInProducts(mPromoProducts);
			sortProducts(mPromoProducts);

			if (mPromoProducts.isEmpty()) {
				promoProgress.setVisibility(View.VISIBLE);
			} else {
				promoProgress.setVisibility(View.GONE);
			}
			Log.v(TAG, "products size = " + mPromoProducts.size());
			((PromoProductAdapter) mPromoProductAdapter).setItems(mPromoProducts);
			updateSaleIcon(mPromoProducts);
			if (currentPhotoObject.rateViews == 0) {
				tvPromoTitle.setText(R.string.publish_promo_photo);
				tvPromoTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_promo_info, 0);
				tvPromoTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPromoInfo();
					}
				});

				lPromoSubtitle.setVisibility(View.VISIBLE);
				tvPromoText.setText(R.string.publish_promo_buy_views);
				tvPromoOldPrice.setText(null);
			} else {
				String title = mPluralResources.getQuantityString(R.plurals.photo_promo_views_left, currentPhotoObject.rateViews);
				tvPromoTitle.setText(String.format(title, currentPhotoObject.rateViews));
				tvPromoTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tvPromoTitle.setOnClickListener(null);

				lPromoSubtitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For each promo purchase in Storage, the purchase id is mapped to a product type, and its
	 * sale value is copied onto the first product of that type.
	 */
	private void updateSaleInProducts(List<Product> products) {
		PurchaseList purchaseList = Storage.instance.getPurchaseList();
		if (purchaseList != null && purchaseList.photopromo != null) {
			for (PurchaseObject purchase : purchaseList.photopromo) {
				Product.Type type = ProductUtils.getTypeByGooglePurchaseId(purchase.purchaseId);
				for (Product product : products) {
					if (type == product.getType()) {
						product.setSale(purchase.sale);
						break;
					}
				}
			}
		}
	}

	/**
	 * The list holds only the three promo types, each with a rank, so the subtraction compares
	 * ranks 0 to 2 and sorts 300, 1000, 2000.
	 */
	private void sortProducts(List<Product> products) {
		final HashMap<Product.Type, Integer> sortMap = new HashMap<Product.Type, Integer>();
		sortMap.put(Product.Type.PROMO_PHOTO_300, 0);
		sortMap.put(Product.Type.PROMO_PHOTO_1000, 1);
		sortMap.put(Product.Type.PROMO_PHOTO_2000, 2);

		Collections.sort(products, new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				return sortMap.get(lhs.getType()) - sortMap.get(rhs.getType());
			}
		});
	}

	/**
	 * Any product with a sale above zero fades the ribbon in; with none it fades out. The
	 * visibility checks keep the animation from replaying when the state has not changed.
	 */
	private void updateSaleIcon(List<Product> products) {
		boolean isSale = false;
		for (Product product : products) {
			if (product.getSale() > 0.00f) {
				isSale = true;
			}
		}

		if (isSale) {
			if (ivSaleRibbon.getVisibility() != View.VISIBLE) {
				AnimUtils.show(ivSaleRibbon, R.anim.fade_in);
			}
		} else {
			if (ivSaleRibbon.getVisibility() != View.GONE) {
				AnimUtils.hide(ivSaleRibbon, R.anim.fade_out);
			}
		}
	}

}
