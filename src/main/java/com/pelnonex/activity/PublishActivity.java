/*
 * Lets the user edit one photo before publishing it: crop, rotate, a GPU filter, blur and tint
 * steps, and an overlay layout that shows the caption, place and year. The user can also pick a
 * story, caption, location and promo product, and the photo is then handed to a service as an
 * upload or enhance task. Each preview render goes through PerformFilterTask. It rebuilds
 * croppedBitmap from originalUri and the image view's visible rect, then produces filteredBitmap.
 * The shared task field lets only one render run at a time. Service replies arrive in
 * onReceiveResult, keyed by request type, and child screens reply through onActivityResult.
 * Location is filled by GeocodingTask, and most of the editing controls feed updateLayout.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.AsyncTask;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.ImageScaleType;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.fenteren.libraries.view.AbsTapeView;
import com.fenteren.libraries.view.HorizontalAdapterView;
import com.fenteren.libraries.view.TapeView;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.PhotoService;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.adapters.PromoProductAdapter;
import com.pelnonex.adapters.StoryListAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.Price;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.controllers.PublishShareController;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.processing.crop.ExifUtils;
import com.pelnonex.processing.filters.Filter;
import com.pelnonex.processing.filters.Filters;
import com.pelnonex.processing.filters.GPUImageOriginalFilter;
import com.pelnonex.processing.layouts.LayoutDescription;
import com.pelnonex.processing.layouts.Layouts;
import com.pelnonex.processing.layouts.WPLayout;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.PhotoTask;
import com.pelnonex.service.data.PurchaseList;
import com.pelnonex.service.data.PurchaseObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.utils.BitmapUtils;
import com.pelnonex.view.CheckedImageButton;
import com.pelnonex.view.LinearLayoutWithAdapter;
import com.pelnonex.view.TagsTextView;
import com.pelnonex.view.TransparentDialog;

import com.pelnonex.view.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.codehaus.jackson.JsonNode;

public class PublishActivity extends MenuBaseActivity {

	private static final String TAG = "whp." + PublishActivity.class.getSimpleName();

	/**
	 * Step added to repeatDelay each time a failed purchase-buy request is resent. The first
	 * resend is posted with a 0 ms delay, then 500 ms, then 1000 ms, and so on.
	 */
	private static final long INCREASE_DELAY = 500;
	/**
	 * Length of the purchase retry window, 300000 ms from firstAttemptTime. A resend is scheduled
	 * only while firstAttemptTime plus this window is still later than now plus the next delay.
	 */
	private final static long REPEAT_TIMEOUT = 5 * 60 * 1000; // millisec; retry purchase request during 5 minutes

	/**
	 * storyId values below -1 select special modes; -1 itself means no story is chosen yet.
	 * createUploadTask treats -1 and this value alike when choosing Take_photo as the camera
	 * source.
	 */
	public final static int STORYID_TIMELINE = -2;
	/**
	 * In this mode and in STORYID_PROFILE, the share, location, caption and story controls are
	 * hidden. Publishing then runs the enhance service and returns the resulting path to the
	 * caller with setResult instead of queuing an upload.
	 */
	public final static int STORYID_DIALOG = -3;
	public final static int STORYID_PROFILE = -4;

	/**
	 * Filled by updateFromLocation with latitude and longitude twice (once for the center, once
	 * for the marker) and the map size in pixels.
	 */
	private static final String STATIC_MAP_URL = "http://maps.google.com/maps/api/staticmap?center=%s,%s&zoom=15&markers=%s,%s&size=%dx%d&sensor=false";
	private ImageLoader imageLoader;

	private PluralResources mPluralResources;

	/**
	 * Filled by GeocodingTask with latitude, longitude and the default Locale's toString. The JSON
	 * reply is scanned for locality and country names.
	 */
	private static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=false&language=%s";
	/**
	 * Values of adjustmentControlMode, choosing whether the panel under the image shows the filter
	 * tools (contrast, blur, tint) or the layout tools.
	 */
	private static final int MODE_FILTER = 0;
	private static final int MODE_LAYOUT = 1;

	/**
	 * Field initializers, including the two-slot effects array, run before this body, so the array
	 * exists here. Slot order matters because PerformFilterTask applies the effects in array
	 * order: blur first, then tint.
	 */
	public PublishActivity() {
		effects[EFFECT_BLUR] = new BlurAdjustment();
		effects[EFFECT_TINT] = new TintAdjustment();
	}

	private ExpandableListView listView;

	private Button bMinus;
	private Button bPlus;

	CacheableImageView ivStorySelectionImage;
	CacheableImageView ivClearStorySelection;
	TextView tvSelectedCategory;

	TransparentDialog progressDialog;

	private CheckedImageButton ibTint;
	private CheckedImageButton ibBlur;
	private EditText etLocation;
	private TagsTextView etCaption;
	private CacheableImageView ivClearCaption;

	private View cView;
	private View categoriesHeader;
	private View footerView;
	private View bodyView;

	private ImageViewTouch ivCenter;
	View progressBar;

	TextView tvStorySelectionName;
	private int width;
	/**
	 * -1 means no story is selected. STORYID_DIALOG and STORYID_PROFILE switch the screen to
	 * simple publish. Any other value is a story id that findSelection looks up in Storage.
	 */
	private int storyId = -1;
	/**
	 * Together these gate loadMoreDaily. The first daily-stories response sets both to false, so
	 * after that reply the list asks for no more pages during this activity's life.
	 */
	private boolean loadingMore = false;
	private boolean canLoadMore = true;

	private int offset = 0;
	/**
	 * Local copies of the share settings in Storage. checkFb, checkTw and checkVk refresh them and
	 * push them into the share controllers.
	 */
	private boolean fbPressed;
	private boolean vkPressed;

	/**
	 * Decides whether locationObject is attached to the layout overlay and the upload task.
	 * updateFromLocation sets it to true and the location icon toggles it.
	 */
	private boolean locationEnabled;
	/**
	 * One shared object. Once it exists, the geocoder, the map and POI pickers and the manual name
	 * edit mostly update its fields in place rather than replace it, so the layout and the upload
	 * task see every change.
	 */
	private LocationObject locationObject;
	View vSelectedLay;
	private ViewGroup lAdjustment;
	private TextView tvAdjustTitle;
	private ViewGroup lAdjustmentFilter;
	private ViewGroup lAdjustmentLayout;

	private FilterAdapter filterAdapter;
	private FrameLayout lLayouts;
	private PublishShareController vkController;
	private PublishShareController fbController;
	private PublishShareController twController;
	private boolean twPressed;
	@Deprecated
	private StoryListAdapter exploreAdapter;
	private Handler handler;
	private WPLayout currentLayout;
	private TextView tvPromoTitle;
	private TextView tvPromoText;
	private TextView tvPromoOldPrice;
	private View ivPromoClose;
	private CacheableImageView ivSaleRibbon;
	private LinearLayoutWithAdapter lPromoProducts;
	private View lPromoPhotoBottom;

	/**
	 * Promo offers from billing, kept only when at least one arrives. updatePromoView sorts these
	 * and marks sales on them in place.
	 */
	private List<Product> mPromoProducts;
	private PromoProductAdapter mPromoProductAdapter;
	/**
	 * Offer chosen in the promo strip. When set, isPromoPhoto is true and the product type is
	 * copied into the UploadTask.
	 */
	private Product mSelectedPromoProduct;
	private boolean isPromoPhoto;
	private View promoProgress;
	private ViewGroup lPromo;

	private static final int EFFECT_BLUR = 0;
	private static final int EFFECT_TINT = 1;

	/**
	 * Whether the map picker could be opened. After one failure the state stays NOT_INSTALLED, and
	 * showMapListener shows no further error dialogs.
	 */
	private static enum MapState {
		NOT_CHECKED, ALLOWED, NOT_INSTALLED
	};

	/**
	 * Filter the preview is rendered with. getSafeBitmapWithFilterApplied rebuilds gpuImageFilter
	 * from it on every render.
	 */
	private Filter currentFilter = Filters.FILTERS[0];
	/**
	 * Active overlay layout. createUploadTask compares it by identity against
	 * Layouts.getLayoutNone() to decide whether a layout is used.
	 */
	private LayoutDescription currentLayoutDescription = Layouts.getLayoutNone();

	/**
	 * Purchase confirmation state. While the locked dialog is up, isBackButtonLocked makes
	 * onBackPressed ignore the back key; the 108 reply branch clears both.
	 */
	private Dialog purchaseProgressDialog = null;
	private boolean isBackButtonLocked = false;
	private long firstAttemptTime;
	private long repeatDelay;

	/**
	 * Slots are indexed by EFFECT_BLUR and EFFECT_TINT. Their values are copied into PhotoTask, so
	 * the server-side render matches the preview.
	 */
	private Adjustment[] effects = new Adjustment[2];

	/**
	 * Target of the plus and minus buttons. It is null whenever the adjustment panel is hidden,
	 * and both buttons log and do nothing then.
	 */
	private Adjustment visibleAdjustment;

	private EffectBuyCardDialog effectBuyCardDialog;

	private int adjustmentControlMode = MODE_FILTER;

	String selectedCategory;
	StoryObject selectedStoryObj;
	/**
	 * Running PerformFilterTask, or null. It acts as a busy flag: onFilter, onContrastButton and
	 * the apply path of onProcessingClick do nothing while it is set. onPostExecute clears it and
	 * then starts nextTask if one is queued.
	 */
	AsyncTask<?, ?, ?> task;
	/**
	 * At most one queued render. applyEffect overwrites it, so of several quick presses only the
	 * last one's task survives.
	 */
	AsyncTask<?, ?, ?> nextTask;

	/**
	 * Opens the theme chooser only while no story is selected. The chosen id comes back under
	 * request code 127.
	 */
	View.OnClickListener chooserStoriesClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (storyId == -1) {
				Intent intent = new Intent(getApplicationContext(), ThemesChoiceActivity.class);
				startActivityForResult(intent, 127);
			}
		}
	};

	boolean expanded = false;
	View ivStoryTapLay;
	/**
	 * Returns the header to the no-story state and empties the story list. It then calls
	 * setCategoryIcon, so the category label opens the chooser again.
	 */
	View.OnClickListener clearSelectiOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			expanded = false;
			storyId = -1;
			tvSelectedCategory.setText(R.string.category);
			tvStorySelectionName.setText(null);
			ivStoryTapLay.setVisibility(View.VISIBLE);
			ivStorySelectionImage.setImageDrawable(null);
			categoriesHeader.findViewById(R.id.ivStorySelectionTapText).setVisibility(View.VISIBLE);
			categoriesHeader.findViewById(R.id.ivStorySelectionTapImage).setVisibility(View.VISIBLE);
			categoriesHeader.findViewById(R.id.hoder_head).setVisibility(View.VISIBLE);
			vSelectedLay.setBackgroundResource(R.drawable.box_bg_full);
			exploreAdapter.clear();
			exploreAdapter.notifyDataSetChanged();
			setCategoryIcon();
		}
	};

	/**
	 * Cycles 0, 90, 180, 270. PerformFilterTask rotates a freshly decoded crop by it, and
	 * createPhotoTask sends it to the server.
	 */
	private int currentRotateDegree = 0;
	/**
	 * Source file for every decode. Camera and gallery results, the crop screen result and the
	 * service's processed-file reply replace it.
	 */
	private Uri originalUri;

	float[] viewMatrixValues = null;
	/**
	 * Display matrix saved when crop mode is left. It restores the same framing when crop mode is
	 * entered again, when a crop is cancelled, and in createPhotoTask. It is cleared for a new
	 * photo or when a pending rotation is applied to the file.
	 */
	private Matrix prevCropMatrix;
	private int year = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * True while crop mode is shown. The service-reply branch also reads it to re-enter crop mode
	 * after the file was rotated.
	 */
	boolean cropping = false;
	/**
	 * Degrees added by doRotate that are not yet written into the file. It is not wrapped, so four
	 * presses send 360 to the rotate service the next time crop mode opens.
	 */
	private int needToRotate = 0;
	/**
	 * Name of a Flurry.PhotoSource constant from the starting intent. createUploadTask turns it
	 * back with valueOf, and the dialog-mode result passes it back to the caller.
	 */
	private String photoSourceString;

	/**
	 * Recomputed by checkFiltersAvailability. When false, the filter tape is never built and
	 * filterAdapter stays null.
	 */
	boolean filtersEnabled = true;
	private String area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cached images are dropped from memory before the full-size photo is decoded.
		imageLoader = ImageLoader.getWrappedInstance(this);
		imageLoader.clearMemoryCache();
		handler = new Handler();
		enableCameraButton = false;
		enableNotificationButton = false;
		lockFinishIncompletePurchases = true;

		// The extras decide the screen's mode before any view is wired, because initContentView
		// and onLoadedUI branch on storyId.
		storyId = getIntent().getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
		photoSourceString = getIntent().getStringExtra(Flurry.PhotoSource.class.getName());
		area = getIntent().getStringExtra("com.pelnonex.service.EXTRA_AREA_TYPE");

		String imageUri = getIntent().getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL");
		// The screen cannot start without a photo, so a missing URL fails at once.
		if (imageUri == null) {
			throw new IllegalArgumentException();
		}
		originalUri = Uri.parse(imageUri);

		getWindow().getDecorView().setBackgroundResource(0);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		bodyView = inflater.inflate(R.layout.publish_list_lay, null);
		cView = inflater.inflate(R.layout.publish_lay, null);

		footerView = inflater.inflate(R.layout.publish_footer_lay, null);
		footerView.setBackgroundResource(0);
		categoriesHeader = inflater.inflate(R.layout.publish_categories_header, null);

		// The reflection-based plural helper can fail. In that case mPluralResources stays null,
		// and only the selected-product branch of updatePromoView reads it.
		try {
			mPluralResources = new PluralResources(getResources());
		} catch (SecurityException e) {
			WHPLog.w(TAG, "", e);
		} catch (NoSuchMethodException e) {
			WHPLog.w(TAG, "", e);
		}

		super.onCreate(savedInstanceState);
		findViewById(R.id.topBar).setVisibility(View.GONE);

		// initContentView must run before setContentView so bodyView already holds the list with
		// cView, categoriesHeader and footerView attached.
		initContentView();
		setContentView(bodyView);

		// Runs after setContentView because it resolves etLocation and etCaption through the
		// activity's findViewById. ListView's search also covers its header and footer views.
		onLoadedUI();
		// No location lookup in dialog or profile mode, where the location rows are hidden.
		// Otherwise EXIF GPS from the photo is tried first and the device location is the
		// fallback.
		if (storyId != STORYID_DIALOG && storyId != STORYID_PROFILE) {
			Location location = Storage.instance.getCurrentLocation();
			new GeocodingTask(this, originalUri, location).execute();
		}

		// The story tree is refetched when it was never loaded or when the daily story's countdown
		// has run out.
		if (Storage.instance.getStoryCategories() == null
				|| (Storage.instance.getDailyStory() != null && Storage.instance.getDailyStory().countdown < 1)) {
			startService(Intents.getStoriesTreeIntent(getApplicationContext(), getReceiver()));
		}

		if (Storage.instance.getDailyStory() == null || Storage.instance.getDailyStory().countdown < 1) {
			startService(Intents.getDailyStoryIntent(getApplicationContext(), getReceiver()));
		}

		// Purchased products are requested only when the device can render filters, since they
		// unlock effects on the filter tape.
		if (filtersEnabled) {
			startService(Intents.getPurchaseMyIntent(getApplicationContext(), getReceiver()));
		}
	}

	/**
	 * Only refreshes the story tree. The photo and the rest of the state from the first intent are
	 * kept.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Storage.instance.getStoryCategories() == null
				|| (Storage.instance.getDailyStory() != null && Storage.instance.getDailyStory().countdown < 1)) {
			startService(Intents.getStoriesTreeIntent(getApplicationContext(), getReceiver()));
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}

	/**
	 * The controllers exist only after initContentView, so the null checks guard against an early
	 * resume. The settings are read again in case another screen changed them.
	 */
	@Override
	protected void onResume() {
		if (fbController != null)
			checkFb();
		if (twController != null)
			checkTw();
		if (vkController != null)
			checkVk();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismiss may throw once the window is gone. The exception is swallowed so that
		// super.onDestroy still runs.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

	protected View initContentView() {
		Log.v(TAG, "initContentView");
		// The wait stub stays up until the reply with request type 48 reaches onReceiveResult,
		// which hides it and refreshes the share toggles.
		showWaitStub();

		View bCancelButton = bodyView.findViewById(R.id.ibCancel);
		bCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The screen starts in MODE_FILTER, matching the initial value of adjustmentControlMode.
		lAdjustmentLayout = (ViewGroup) bodyView.findViewById(R.id.lAdjustLayoutWrapper);
		lAdjustmentLayout.setVisibility(View.GONE);
		lAdjustmentFilter = (ViewGroup) bodyView.findViewById(R.id.lAdjustFiltersWrapper);
		lAdjustmentFilter.setVisibility(View.VISIBLE);

		ImageButton ibRotate = (ImageButton) bodyView.findViewById(R.id.ibRotate);
		ibRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRotate();
			}
		});

		// Auto contrast depends on GPU filters, so devices on the isFiltersSupported list never
		// see the button.
		if (isFiltersSupported()) {
			bodyView.findViewById(R.id.ivContrastButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onContrastButton(v);
				}
			});
		} else {
			bodyView.findViewById(R.id.ivContrastButton).setVisibility(View.GONE);
		}

		Log.d(TAG, "storyId = " + storyId);

		ImageButton bCropButton = (ImageButton) bodyView.findViewById(R.id.bCrop);
		bCropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCrop();
			}
		});

		ibTint = (CheckedImageButton) bodyView.findViewById(R.id.ibTint);
		ibTint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTintClick(v);
			}
		});

		ibBlur = (CheckedImageButton) bodyView.findViewById(R.id.ibBlur);
		// Blur is offered only when checkBlur could actually blur a test bitmap.
		if (checkBlur()) {
			ibBlur.setVisibility(View.VISIBLE);
			ibBlur.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBlurClick(v);
				}
			});
		} else {
			ibBlur.setVisibility(View.GONE);
		}

		ImageButton bRetake = (ImageButton) bodyView.findViewById(R.id.ibRetake);
		bRetake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddPhotoClick(storyId);

			}
		});

		tvAdjustTitle = (TextView) cView.findViewById(R.id.tvAdjustTitle);
		setHelveticaBold(tvAdjustTitle);

		lAdjustment = (ViewGroup) cView.findViewById(R.id.lBlurAdjust);
		lAdjustment.setVisibility(View.GONE);

		bMinus = (Button) cView.findViewById(R.id.bMinus);
		setHelveticaBold(bMinus);
		bMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustMinus();
			}
		});

		bPlus = (Button) cView.findViewById(R.id.bPlus);
		setHelveticaBold(bPlus);
		bPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustPlus();
			}
		});

		lLayouts = (FrameLayout) cView.findViewById(R.id.frameLayout);
		// Runs once after the first layout, then removes itself. It makes the layouts frame as
		// tall as it is wide, so overlays match the square photo.
		lLayouts.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < 16) {
					lLayouts.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					lLayouts.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// keep the layouts frame square
				ViewGroup.LayoutParams params = lLayouts.getLayoutParams();
				params.height = lLayouts.getMeasuredWidth();
			}
		});

		ivCenter = (ImageViewTouch) cView.findViewById(R.id.ivCenter);

		// Sizes ivCenter to a display-width square before the bitmap is shown, so the fit and crop
		// rect use the final size.
		updateImagePosition();

		ivCenter.setDoubleTapEnabled(false);
		// Outside crop mode the image does not respond to touch; doCrop switches this off and back
		// on.
		ivCenter.ignoreTouch = true;

		// The first decode waits for layout so ivCenter has a size and a display matrix.
		// displayBitmap and PerformFilterTask's visible rect depend on both.
		ivCenter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < 16) {
					ivCenter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					ivCenter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				displayBitmap(originalUri);
			}
		});

		bodyView.findViewById(R.id.bCropCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCrop();
			}
		});

		cView.findViewById(R.id.bCropDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked bCropDone");
				doCrop();
			}
		});

		// Availability must be known before the tape is built. When filters are off, the panels
		// are hidden and no FilterAdapter is created.
		checkFiltersAvailability();
		if (filtersEnabled) {
			initFiltersLay();
		}

		progressDialog = Dialogs.getBaseDialog(this, R.layout.working_glyph);
		progressDialog.setCancelable(true);

		// Only group 0 pages, and a request is made only when none is in flight and canLoadMore is
		// still true.
		StoryListAdapter.OnLoadMoreListener loadMoreListener = new StoryListAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int groupPosition) {
				if (groupPosition == 0 && canLoadMore == true && loadingMore == false) {
					loadMoreDaily();
				}
			}
		};

		exploreAdapter = new StoryListAdapter(this, loadMoreListener,
				true, false, true, Storage.instance.userStoriesObject,
				false, null, true);

		listView = (ExpandableListView) bodyView.findViewById(R.id.listView);
		listView.addHeaderView(cView);
		listView.addHeaderView(categoriesHeader);
		listView.addFooterView(footerView);
		listView.setAdapter(exploreAdapter);

		// Any scroll state change hides the blur or tint panel and unchecks both buttons.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isAdjustmentVisible()) {
					changeAdjustmentVisibility(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		// Each controller is created, synced from Storage and then marked with the local flag.
		// checkVk may also hide the VK row.
		View vTw = footerView.findViewById(R.id.shareTw);
		twController = new PublishShareController(this, vTw, SocialType.TWITTER);
		checkTw();
		twController.setSelected(twPressed);

		View vFb = footerView.findViewById(R.id.shareFb);
		fbController = new PublishShareController(this, vFb, SocialType.FACEBOOK);
		checkFb();
		fbController.setSelected(fbPressed);

		View vVk = footerView.findViewById(R.id.shareVk);
		vkController = new PublishShareController(this, vVk, SocialType.VKONTAKTE);
		checkVk();
		vkController.setSelected(vkPressed);

		lPromo = (ViewGroup) footerView.findViewById(R.id.lPromoPhoto);
		tvPromoTitle = (TextView) footerView.findViewById(R.id.tvPromoTitle);
		tvPromoText = (TextView) footerView.findViewById(R.id.tvPromoText);
		tvPromoOldPrice = (TextView) footerView.findViewById(R.id.tvPromoOldPrice);
		// Adds the strike-through flag on top of the existing paint flags, so the old price shows
		// crossed out.
		tvPromoOldPrice.setPaintFlags(tvPromoOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		ivPromoClose = footerView.findViewById(R.id.ivPromoClose);
		lPromoPhotoBottom = footerView.findViewById(R.id.lPromoPhotoBottom);
		promoProgress = footerView.findViewById(R.id.promoProgress);

		lPromoProducts = (LinearLayoutWithAdapter) footerView.findViewById(R.id.lPromoProducts);
		ivSaleRibbon = (CacheableImageView) footerView.findViewById(R.id.ivSaleRibbon);
		imageLoader.loadImage(getResources(), R.drawable.ribbon_sale, ivSaleRibbon);
		mPromoProductAdapter = new PromoProductAdapter(this);
		lPromoProducts.setAdapter(mPromoProductAdapter);
		// Choosing an offer only marks it as selected. No purchase happens here; the product type
		// rides along with the upload task.
		mPromoProductAdapter.setOnProductClickListener(new PromoProductAdapter.OnProductClickListener() {
			@Override
			public void onProductClick(Product product) {
				PublishActivity.this.onProductClick(product);
			}
		});

		View ibPost = footerView.findViewById(R.id.publish_photo_row);
		ibPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				publishPhoto();
			}
		});

		// Dialog and profile modes hide every sharing, location, caption and promo control.
		if (storyId == STORYID_DIALOG || storyId == STORYID_PROFILE) {
			setSimplePublish();
		}

		return bodyView;
	}

	/**
	 * doCrop and cancelCrop show the footer again and then repeat the first three hides, so these
	 * rows stay hidden in these modes.
	 */
	private void setSimplePublish() {
		footerView.findViewById(R.id.lShare).setVisibility(View.GONE);
		footerView.findViewById(R.id.vLocationNameLay).setVisibility(View.GONE);
		footerView.findViewById(R.id.vLocationMapLay).setVisibility(View.GONE);
		cView.findViewById(R.id.vCaptionLay).setVisibility(View.GONE);
		categoriesHeader.findViewById(R.id.vSelectedLay).setVisibility(View.GONE);
		lPromo.setVisibility(View.GONE);
	}

	private void initFiltersLay() {
		// Tape positions are the layouts first, then one divider, then the filters, as defined by
		// FilterAdapter.
		final TapeView filtersLay = (TapeView) cView.findViewById(R.id.filtersTape);
		filtersLay.setSelector(new ColorDrawable(0));

		filterAdapter = new FilterAdapter();
		filtersLay.setAdapter(filterAdapter);
		filterAdapter.notifyDataSetChanged();

		// Offset that centers one filter-width item on screen. With a 1080 px display and a 200 px
		// filter_w it is 540 − 100 = 440 px, so the divider item starts centered.
		int positionFromLeft = DisplayUtils.instance.getDisplayWidthPx() / 2
				- getResources().getDimensionPixelSize(R.dimen.filter_w) / 2;
		filtersLay.setSelectionFromLeft(Layouts.LAYOUTS.length, positionFromLeft);

		filtersLay.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(HorizontalAdapterView<?> parent, View view, int position,
					long id) {
				// The divider has no PhotoEffect (getItem returns null there), so taps on it are
				// ignored.
				if (filterAdapter.getItemViewType(position) == FilterAdapter.TYPE_DIVIDER) {
					return;
				}

				PhotoEffect filter = (PhotoEffect) parent.getItemAtPosition(position);
				onProcessingClick(filter);
			}
		});
		
		// Returns false, so the tape still gets the touch and scrolls; any open adjustment panel
		// is closed first.
		filtersLay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isAdjustmentVisible()) {
					changeAdjustmentVisibility(false);
				}
				return false;
			}
		});

		final View leftDivider = cView.findViewById(R.id.leftDivider);
		leftDivider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls two items past the divider on the layout side; the right divider does
				// the same on the filter side.
				filtersLay.smoothScrollToPosition(Layouts.LAYOUTS.length - 2);
			}
		});
		leftDivider.setVisibility(View.INVISIBLE);

		final View rightDivider = cView.findViewById(R.id.rightDivider);
		rightDivider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filtersLay.smoothScrollToPosition(Layouts.LAYOUTS.length + 2);
			}
		});
		rightDivider.setVisibility(View.INVISIBLE);

		// show and scale the side dividers depending on where the middle divider item is
		filtersLay.setOnScrollListener(new AbsTapeView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsTapeView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsTapeView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Maximum scale of a side divider, reached once the middle divider is fully off
				// screen.
				final float maxFactor = DIVIDER_SCALE_FACTOR;

				// First case: the middle divider is the last visible item or lies further right,
				// so filters are off screen to the right and only the right indicator can show.
				if (firstVisibleItem + visibleItemCount <= filterAdapter.getMiddle() + 1) {
					leftDivider.setVisibility(View.INVISIBLE);

					// The divider is exactly the last visible child, so its index among the
					// children is middle − firstVisibleItem.
					if (firstVisibleItem + visibleItemCount == filterAdapter.getMiddle() + 1) {
						final int count = filtersLay.getCount();
						final View vDivider = filterAdapter.getMiddle()
								- firstVisibleItem < count ? filtersLay
								.getChildAt(filterAdapter.getMiddle() - firstVisibleItem) : null;
						// The right indicator appears only after the divider's center has passed
						// the tape's right edge.
						if (vDivider != null
								&& vDivider.getRight() - vDivider.getWidth() / 2 > filtersLay
										.getWidth()) {
							rightDivider.setVisibility(View.VISIBLE);

							if (android.os.Build.VERSION.SDK_INT >= 11) {
								final float factor;
								if (vDivider.getLeft() > filtersLay.getWidth()) {
									factor = maxFactor;
								} else {
									final float dw = vDivider.getWidth();
									final float lw = filtersLay.getWidth();
									final float dl = vDivider.getLeft();
									// Grows linearly from 1 when the center sits on the edge.
									// Example: dw 100, lw 1000, dl 975 gives 1 + 0.1818 × (50 −
									// 25) / 100 ≈ 1.045.
									factor = 1f + 2f * (1f - 1f / maxFactor)
											* (dw / 2f - (lw - dl)) / dw;
								}
								rightDivider.setScaleX(factor);
								rightDivider.setScaleY(factor);
							}
						} else {
							rightDivider.setVisibility(View.INVISIBLE);
						}
					} else {
						rightDivider.setVisibility(View.VISIBLE);

						if (android.os.Build.VERSION.SDK_INT >= 11) {
							rightDivider.setScaleX(maxFactor);
							rightDivider.setScaleY(maxFactor);
						}
					}
				} else if (firstVisibleItem >= filterAdapter.getMiddle()) {
					rightDivider.setVisibility(View.INVISIBLE);

					if (firstVisibleItem == filterAdapter.getMiddle()) {
						final View vDivider = filtersLay.getChildAt(0);
						// While more than half of the divider is still visible, no left indicator
						// is shown.
						if (vDivider.getRight() > vDivider.getWidth() / 2) {
							leftDivider.setVisibility(View.INVISIBLE);
						} else {
							leftDivider.setVisibility(View.VISIBLE);

							if (android.os.Build.VERSION.SDK_INT >= 11) {
								final float factor;
								if (vDivider.getRight() < 0) {
									factor = maxFactor;
								} else {
									final float dw = vDivider.getWidth();
									final float dl = vDivider.getRight();
									factor = 1f + 2f * (1f - 1f / maxFactor)
											* (dw / 2f - dl) / dw;
								}
								leftDivider.setScaleX(factor);
								leftDivider.setScaleY(factor);
							}
						}
					} else {
						leftDivider.setVisibility(View.VISIBLE);

						if (android.os.Build.VERSION.SDK_INT >= 11) {
							leftDivider.setScaleX(maxFactor);
							leftDivider.setScaleY(maxFactor);
						}
					}
				} else {
					rightDivider.setVisibility(View.INVISIBLE);
					leftDivider.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * With no story, the category label opens the chooser and the clear icon is blank. With a
	 * story, only the cancel icon reacts, and it clears the selection.
	 */
	private void setCategoryIcon() {
		if (storyId == -1) {
			ivClearStorySelection.setImageDrawable(null);
			ivClearStorySelection.setOnClickListener(null);
			tvSelectedCategory.setOnClickListener(chooserStoriesClickListner);
		} else {
			ivClearStorySelection.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel));
			ivClearStorySelection.setOnClickListener(clearSelectiOnClickListener);
			tvSelectedCategory.setOnClickListener(null);
		}
	};

	/**
	 * Wires the story header, location row and caption. It needs the views from initContentView
	 * and a storyId that is already known.
	 */
	protected void onLoadedUI() {
		vSelectedLay = categoriesHeader.findViewById(R.id.vSelectedLay);
		ivStoryTapLay = categoriesHeader.findViewById(R.id.ivStoryTapLay);
		tvStorySelectionName = (TextView) categoriesHeader.findViewById(R.id.tvStorySelectionName);
		tvSelectedCategory = (TextView) categoriesHeader.findViewById(R.id.tvSelectedCategory);
		ivStorySelectionImage = ((CacheableImageView) categoriesHeader
				.findViewById(R.id.ivStorySelectionImage));
		ivClearStorySelection = ((CacheableImageView) categoriesHeader
				.findViewById(R.id.ivClearStorySelection));

		tvStorySelectionName.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		tvSelectedCategory.setTypeface(Storage.instance.getTypefaceHelvetica());
		setCategoryIcon();

		updateSelectedStory();

		CacheableImageView ivStorySelectionTap =
				((CacheableImageView) categoriesHeader.findViewById(R.id.ivStorySelectionTapImage));
		imageLoader.loadImage(getResources(), R.drawable.tap_to_choose_bg, ivStorySelectionTap);
		ivStorySelectionTap.setOnClickListener(chooserStoriesClickListner);

		footerView.findViewById(R.id.ivLocationMapDisabled).setOnClickListener(mapClickListener);

		footerView.findViewById(R.id.ivLocationIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With location off and none found yet, the icon acts like the map button and
				// tries to obtain a location instead of toggling.
				if (!locationEnabled && locationObject == null) {
					mapClickListener.onClick(null);
					return;
				}

				locationEnabled = !locationEnabled;
				updateMapVisibility();

				// The layout overlay is given the location or null, so toggling location removes
				// the place text from the rendered photo.
				if (currentLayout != null) {
					currentLayoutDescription.setLocation(locationEnabled ? locationObject : null);
					updateLayout(currentLayoutDescription, false);
				}
			}
		});

		etLocation = ((EditText) findViewById(R.id.etLocation));
		etLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Free-text place name editor. Its reply, request 87, sets locationObject.name and
				// creates the object if needed.
				Intent intent = new Intent(PublishActivity.this, EditTextActivity.class);
				intent.putExtra(Intent.EXTRA_TEXT, etLocation.getText().toString());
				startActivityForResult(intent, 87);
			}
		});

		footerView.findViewById(R.id.ivClearLocationName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text field is cleared. locationObject.name keeps its value, and
				// createUploadTask then uploads that name because the field is empty.
				etLocation.setText("");
				footerView.findViewById(R.id.ivClearLocationName).setVisibility(View.GONE);
				footerView.findViewById(R.id.ivChooseLocation).setVisibility(View.VISIBLE);
			}
		});

		footerView.findViewById(R.id.ivChooseLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// POI search is seeded with the current location when one exists; the pick comes
				// back as request 82.
				Intent intent = new Intent(PublishActivity.this, SearchPoiActivity.class);
				if (locationObject != null) {
					intent.putExtra("com.pelnonex.EXTRA_LOCATION", locationObject);
				}
				startActivityForResult(intent, 82);
			}
		});

		etLocation.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The clear icon and the choose icon are mutually exclusive; the text
						// length decides which one shows.
						if (s.length() > 0) {
							footerView.findViewById(R.id.ivClearLocationName).setVisibility(
									View.VISIBLE);
							footerView.findViewById(R.id.ivChooseLocation).setVisibility(View.GONE);
						} else {
							footerView.findViewById(R.id.ivClearLocationName).setVisibility(View.GONE);
							footerView.findViewById(R.id.ivChooseLocation).setVisibility(
									View.VISIBLE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

		((TextView) footerView.findViewById(R.id.tv_publish_photo)).setTypeface(Storage.instance
				.getTypefaceHelvetica());

		etCaption = ((TagsTextView) findViewById(R.id.etCaption));
		etCaption.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v(TAG, "onTouch");
				etCaption.setClickable(false);
				return false;
			}
		});

		// In dialog mode the caption is hidden and none of the caption wiring below is set up, so
		// ivClearCaption stays null.
		if (storyId == STORYID_DIALOG) {
			etCaption.setVisibility(View.GONE);
		} else {
			etCaption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posted so the list first scrolls back to the top. Then the full caption
					// text, including tags, goes to the editor, and its reply is request 83.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(0, 0);

							Intent intent = new Intent(PublishActivity.this, EditCaptionActivity.class);
							intent.putExtra(Intent.EXTRA_TEXT, etCaption.getOriginalText());
							startActivityForResult(intent, 83);
						}
					});
				}
			});

			ivClearCaption = (CacheableImageView) cView.findViewById(R.id.ivClearCaption);
			ivClearCaption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the editable and the text are cleared, then the overlay is redrawn
					// without a caption.
					etCaption.getEditableText().clear();
					etCaption.setText("");

					updateLayout(currentLayoutDescription, false);
					ivClearCaption.setVisibility(View.GONE);
				}
			});
			imageLoader.loadImage(getResources(), R.drawable.ic_cancel, ivClearCaption);

			etCaption.setMaxLines(4);
			etCaption.setTypeface(Storage.instance.getTypefaceHelvetica());
			etCaption.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						ivClearCaption.setVisibility(View.VISIBLE);
					} else {
						ivClearCaption.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Each caption edit redraws the layout overlay, which copies etCaption into both
				// the description and the view.
				@Override
				public void afterTextChanged(Editable s) {
					updateLayout(currentLayoutDescription, false);
				}
			});
			Log.v(TAG, "updatePromoView from onLoadedUI");
			// Does nothing until billing has delivered promo offers; updateProductList calls it
			// again when they arrive.
			updatePromoView();
		}
	}

	private void changeAdjustmentControlMode(int mode) {
		Log.v(TAG, "changeAdjustmentControlMode: curMode=" + adjustmentControlMode + " newMode="
				+ mode);

		// Repeating the current mode does nothing. Entering MODE_FILTER also closes any open blur
		// or tint panel.
		if (adjustmentControlMode != mode) {
			adjustmentControlMode = mode;

			switch (mode) {
				case MODE_FILTER:
					lAdjustmentFilter.setVisibility(View.VISIBLE);
					lAdjustmentLayout.setVisibility(View.GONE);
					changeAdjustmentVisibility(false);
					break;
				case MODE_LAYOUT:
					lAdjustmentFilter.setVisibility(View.GONE);
					lAdjustmentLayout.setVisibility(View.VISIBLE);
					break;
				default:
					throw new IllegalArgumentException("Illegal mode: " + mode);
			}
		}
	}

	private boolean isAdjustmentVisible() {
		return lAdjustment.getVisibility() == View.VISIBLE;
	}

	private void changeAdjustmentVisibility(boolean show) {
		Log.v(TAG, "changeAdjustmentVisibility: show = " + show);

		// Equivalent to show != isAdjustmentVisible(): show=true while hidden opens the panel,
		// show=false while visible closes it, and the other two pairs do nothing.
		if ((!show || !isAdjustmentVisible()) && (show || isAdjustmentVisible())) {
			if (show) {
				lAdjustment.setVisibility(View.VISIBLE);
				// visibleAdjustment must already be set, because this enables plus and minus from
				// its bounds.
				updateAdjustmentViewState();
			} else {
				lAdjustment.setVisibility(View.GONE);
				// Closing the panel unchecks both effect buttons and clears the target, so the
				// plus and minus handlers stop acting.
				ibTint.setChecked(false);
				ibBlur.setChecked(false);

				visibleAdjustment = null;
			}
		}
	}

	private void onTintClick(View tintButton) {
		// The button's checked state at click time decides the action: checked opens the tint
		// panel and unchecks blur, unchecked closes the panel.
		Checkable checkable = ((Checkable) tintButton);
		if (checkable.isChecked()) {
			// Assigned before the panel opens, since opening it reads this field to set the button
			// states.
			visibleAdjustment = effects[EFFECT_TINT];
			changeAdjustmentVisibility(true);

			ibBlur.setChecked(false);

			tvAdjustTitle.setText(R.string.preview_adjust_tint);
		} else {
			changeAdjustmentVisibility(false);
		}
	}

	private void onBlurClick(View blurButton) {
		Checkable checkable = ((Checkable) blurButton);
		if (checkable.isChecked()) {
			visibleAdjustment = effects[EFFECT_BLUR];
			changeAdjustmentVisibility(true);

			ibTint.setChecked(false);

			tvAdjustTitle.setText(R.string.preview_adjust_blur);
		} else {
			changeAdjustmentVisibility(false);
		}
	}

	private void adjustMinus() {
		if (visibleAdjustment == null) {
			Log.w(TAG, "adjustMinus: visibleAdjustment is null");
		} else {
			// A running render is cancelled and its reference dropped, so applyEffect starts a
			// fresh render at once instead of queuing one.
			if (task != null) {
				task.cancel(true);
				task = null;
				Log.w(TAG, "adjustMinus: task is busy");
			}

			// The value is clamped inside the adjustment, so at the bottom of the range nothing
			// changes but a render still runs.
			visibleAdjustment.minus();
			applyEffect();

			updateAdjustmentViewState();
		}
	}

	protected void adjustPlus() {
		if (visibleAdjustment == null) {
			Log.w(TAG, "adjustPlus: visibleAdjustment is null");
		} else {
			if (task != null) {
				task.cancel(true);
				task = null;
				Log.w(TAG, "adjustMinus: task is busy");
			}

			visibleAdjustment.plus();
			applyEffect();

			updateAdjustmentViewState();
		}
	}

	private void updateAdjustmentViewState() {
		if (visibleAdjustment == null) {
			Log.w(TAG, "updateAdjustmentViewState: visibleAdjustment is null");
		} else {
			// Buttons track the range. Tint or blur at 0 disables minus, and at 8 disables plus.
			bMinus.setEnabled(!visibleAdjustment.isMin());
			bPlus.setEnabled(!visibleAdjustment.isMax());
		}
	}

	private void checkFb() {
		// Dialog mode has no share row, so the sync is skipped.
		if (storyId == STORYID_DIALOG) {
			return;
		}

		// When Open Graph posting is on, the plain Facebook post toggle is hidden; setShareState
		// also turns postToFb off in that case.
		if (Storage.instance.isPostToOpenGraph()) {
			fbController.getView().setVisibility(View.GONE);
		} else {
			fbController.getView().setVisibility(View.VISIBLE);
			Log.d(TAG, "checkFb: isPostToFb:" + Storage.instance.isPostToFb() + " isLinkedFb:"
					+ Storage.instance.isLinkedFb());
			fbPressed = Storage.instance.isPostToFb();
			Log.v(TAG, "checkFb: fb set to " + fbPressed);
			fbController.setSelected(fbPressed);

		}
	}

	private void checkTw() {
		if (storyId == STORYID_DIALOG) {
			return;
		}

		twPressed = Storage.instance.isPostToTw();
		twController.setSelected(twPressed);
	}

	private void checkVk() {
		if (storyId == STORYID_DIALOG) {
			return;
		}

		// VK is offered for the locales Storage groups as USSR or once an account is linked.
		// Otherwise the row is hidden and posting is forced off.
		if (Storage.instance.isUSSRLocale() || Storage.instance.isLinkedVk()) {
			vkPressed = Storage.instance.isPostToVk();
			Log.v(TAG, "checkVk: vk set to " + vkPressed);
			vkController.setSelected(vkPressed);
		} else {
			vkController.getView().setVisibility(View.GONE);
			vkPressed = false;
		}
	}

	@Override
	protected void onStart() {
		// The same Open Graph visibility rule as checkFb, applied on every start once the
		// controller exists.
		if (fbController != null && storyId != STORYID_DIALOG) {
			if (Storage.instance.isPostToOpenGraph()) {
				fbController.getView().setVisibility(View.GONE);
			} else {
				fbController.getView().setVisibility(View.VISIBLE);
			}
		}
		super.onStart();

	}

	/**
	 * Shows either the empty header or the chosen story. The story object is looked up lazily, and
	 * only DAILY and STORY types set the name and cover image.
	 */
	private void updateSelectedStory() {
		if (storyId == -1) {
			tvSelectedCategory.setText(R.string.category);
			tvStorySelectionName.setText(null);
			ivStorySelectionImage.setImageDrawable(null);

			categoriesHeader.findViewById(R.id.hoder_head).setVisibility(View.VISIBLE);
			vSelectedLay.setBackgroundResource(R.drawable.box_bg_full);
		} else {
			// selectedStoryObj is cleared whenever a new id arrives from the chooser, forcing a
			// fresh lookup here.
			if (selectedStoryObj == null) {
				findSelection();
			}

			if (selectedStoryObj != null) {
				// For a daily story the category label is the daily-set string. For a regular
				// story it is the category name found by findSelection.
				if ("DAILY".equalsIgnoreCase(selectedStoryObj.type)) {
					selectedCategory = getString(R.string.daily_DailyStorySet);
					tvStorySelectionName.setText(selectedStoryObj.name);
					imageLoader.loadImage(selectedStoryObj.getPhotoUrl(),
							ivStorySelectionImage,
							Storage.instance.storySetCoverImageLoadingOptions);
				} else if ("STORY".equalsIgnoreCase(selectedStoryObj.type)) {
					tvStorySelectionName.setText(selectedStoryObj.name);
					imageLoader.loadImage(selectedStoryObj.getPhotoUrl(),
							ivStorySelectionImage,
							Storage.instance.storySetCoverImageLoadingOptions);
				}

				tvSelectedCategory.setText(selectedCategory);
				ivStoryTapLay.setVisibility(View.VISIBLE);

				categoriesHeader.findViewById(R.id.ivStorySelectionTapText)
						.setVisibility(View.GONE);
				categoriesHeader.findViewById(R.id.ivStorySelectionTapImage)
						.setVisibility(View.GONE);
				categoriesHeader.findViewById(R.id.hoder_head).setVisibility(View.VISIBLE);
				vSelectedLay.setBackgroundResource(R.drawable.box_bg_full);
			}
		}
	}

	private void findSelection() {
		// The daily story is checked first, but the category scan below still runs. A story with
		// the same id found there replaces it, and the last match wins.
		if (Storage.instance.getDailyStory() != null && Storage.instance.getDailyStory().id == storyId) {
			selectedStoryObj = Storage.instance.getDailyStory();
			selectedCategory = getString(R.string.daily_DailyStorySet);
		}

		ArrayList<StoryCategoryObject> allCategories = Storage.instance.getStoryCategories();
		if (allCategories == null) {
			// Thrown and caught locally so the error-report path runs. selectedStoryObj then keeps
			// whatever the daily check set.
			try {
				throw new IllegalStateException("Storage.instance.getStoryCategories returns null");
			} catch (IllegalStateException e) {
				PelnoNexApplication.sendStackTrace();
				showGoesWrongError();
				return;
			}
		}

		for (StoryCategoryObject categoryData : allCategories) {
			for (StoryObject story : categoryData.stories) {
				if (storyId == story.id) {
					selectedStoryObj = story;
					selectedCategory = categoryData.name;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "activity result. requestCode = " + requestCode + " resultCode = " + resultCode);

		// A set-up Google Play billing gets the first look at every result, and results it
		// consumes go no further.
		if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()) {
			GoogleBilling googleBilling = (GoogleBilling) billing;
			if (googleBilling.handleActivityResult(requestCode, resultCode, data))
				return;
		}

		// forward the result to a receiver passed along with the result, if any
		if(data != null && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null) {
			data.putExtra("com.pelnonex.service.REQUEST_TYPE", requestCode);
			((ResultReceiver) data.getParcelableExtra("com.pelnonex.service.RECEIVER"))
				.send((resultCode == RESULT_OK) ? 3 : resultCode,
						data.getExtras());
		}
		
		// New photo from the capture URI. The caption is cleared, the overlay redrawn and the crop
		// state reset, and old bitmaps are recycled before the new file is decoded.
		if (requestCode == 130) {
			if (resultCode == Activity.RESULT_OK) {
				etCaption.setText("");
				Log.v(TAG, "TAKE_PICTURE: location " + locationObject);
				updateLayout(currentLayoutDescription, false);
				viewMatrixValues = null;
				prevCropMatrix = null;
				originalUri = captureIntentImageUri;
				clearBitmaps();
				displayBitmap(captureIntentImageUri);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Photo cancelled.", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 131) {
			if (resultCode == Activity.RESULT_OK) {
				viewMatrixValues = null;
				prevCropMatrix = null;
				etCaption.setText("");
				Log.v(TAG, "SELECT_PICTURE, location " + locationObject);
				updateLayout(currentLayoutDescription, false);
				originalUri = data.getData();
				clearBitmaps();
				displayBitmap(originalUri);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Photo was not selected.", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				viewMatrixValues = data.getFloatArrayExtra("matrix");
				originalUri = data.getParcelableExtra("com.pelnonex.service.EXTRA_PHOTO_URL");
				Log.d(TAG, "orig uri = " + originalUri);
				currentRotateDegree = 0;
				displayBitmap(data.getData());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Photo was not selected.", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 123) {
			if (resultCode == Activity.RESULT_OK) {
				String error = data.getStringExtra("error");
				if (error != null) {
					Log.d(TAG, "Error ! " + error);
				}
				Log.d(TAG, "token = " + data.getStringExtra("access_token"));
				// The returned token, possibly null, is passed on to the web connect flow.
				connectFB(data.getStringExtra("access_token"));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled login turns Facebook posting off in both the controller and Storage.
				// Any error text is shown.
				if (data != null) {
					Log.v(TAG, "onActivityResult: FB_APP_AUTH_RETURN_CODE_CANCELED: fb set to false");

					fbController.setSelected(false);
					Storage.instance.setPostToFb(false);
					String error = data.getStringExtra("error");
					if (error != null) {
						Toast.makeText(
								getApplicationContext(),
								Storage.instance.getString(R.string.error_durning_auth__PhotoPreview)
										+ error, Toast.LENGTH_SHORT).show();
						Log.d(TAG, "In cancelled. Error ! " + error);
					}
				}
			}
		} else if (requestCode == 14) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "got result");
				// The chosen story and area replace the current ones before the upload is built.
				storyId = data.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
				String area = data.getStringExtra("com.pelnonex.service.EXTRA_AREA_TYPE");
				try {
				postImage(area, storyId);
				}
				catch (OutOfMemoryError error){

				}
			}
		} else if (requestCode == 81) {
			if (resultCode == RESULT_OK) {
				LocationObject object =
						(LocationObject) data.getParcelableExtra("com.pelnonex.EXTRA_LOCATION");

				Log.d(TAG, "REQUEST_LOCATION: location " + object);

				// The first location comes straight from the map pick. Later picks are reverse
				// geocoded without EXIF (null photo URI), and GeocodingTask copies the result into
				// the existing object.
				if (locationObject == null) {
					locationObject = object;
					updateFromLocation();
				} else if (object != null) {
					Location loc = new Location("");
					loc.setLatitude(object.latitude);
					loc.setLongitude(object.longitude);
					new GeocodingTask(this, null, loc).execute();
				}
			}
		} else if (requestCode == 82) {
			if (resultCode == RESULT_OK) {
				LocationObject object =
						(LocationObject) data.getParcelableExtra("com.pelnonex.EXTRA_LOCATION");
				// A POI pick sets the visible place name and the layout's POI. When no location
				// existed yet, the pick becomes locationObject, so the copies below assign the
				// object to itself.
				if (object != null) {
					etLocation.setText(object.name);

					Log.d(TAG, "REQUEST_POI: location " + object);

					if (locationObject == null) {
						locationObject = object;
					}

					if (currentLayout != null) {
						currentLayout.setPoi(object.name);
					}

					locationObject.name = object.name;
					locationObject.latitude = object.latitude;
					locationObject.longitude = object.longitude;

					Location loc = new Location("");
					loc.setLatitude(object.latitude);
					loc.setLongitude(object.longitude);
					// Reverse geocoding fills city, country and address for the picked
					// coordinates; when that finishes, updateFromLocation turns location on.
					new GeocodingTask(this, null, loc).execute();
				}
			}
		} else if (requestCode == 83) {
			// Applied whatever the result code, and the layout view gets the caption before
			// updateLayout redraws it.
			String text = data.getStringExtra(Intent.EXTRA_TEXT);
			etCaption.setText(text);
			if (currentLayout != null) {
				currentLayout.setCaption(etCaption.getText());
			}
			Log.v(TAG, "REQUEST_CAPTION: location " + locationObject);
			updateLayout(currentLayoutDescription, false);
		} else if (requestCode == 87) {
			String text = data.getStringExtra(Intent.EXTRA_TEXT);
			etLocation.setText(text);
			// A typed name without coordinates still creates a LocationObject, so the name reaches
			// the layout POI and the upload task.
			if (locationObject == null) {
				locationObject = new LocationObject();
			}
			locationObject.name = text;

			Log.d(TAG, "REQUEST_EDIT_TEXT: location " + locationObject);
			updateLayout(currentLayoutDescription, false);
		} else if (requestCode == 105) {
			// On return from request 105, the signed-in user's info is fetched again through the
			// service.
			Intent intent =
					Intents.getUserInfoIntent(getApplicationContext(), getReceiver(),
							Storage.instance.getMyId());
			startService(intent);
		} else if (requestCode == 127) {
			if (resultCode == RESULT_OK) {
				// This branch requires the chooser to return data.
				if (data == null) {
					throw new NullPointerException("data in result is null");
				}
				storyId = data.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
				selectedStoryObj = null;
				Log.d(TAG, "choose theme: story id = " + storyId);

				setCategoryIcon();
				updateSelectedStory();
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Each field is nulled before its bitmap is recycled, so no later read through the field sees
	 * a recycled bitmap. The view's own bitmap is recycled too, and the view is left black.
	 */
	private void clearBitmaps() {
		if (croppedBitmap != null) {
			Bitmap tmp = croppedBitmap;
			croppedBitmap = null;
			if (!tmp.isRecycled()) {
				tmp.recycle();
			}
		}
		if (filteredBitmap != null) {
			Bitmap tmp = filteredBitmap;
			filteredBitmap = null;
			if (!tmp.isRecycled()) {
				tmp.recycle();
			}
		}
		if (ivCenter.getDrawable() != null) {
			// Assumes the drawable held by ivCenter is a FastBitmapDrawable.
			Bitmap currentBitmap = ((FastBitmapDrawable) ivCenter.getDrawable()).getBitmap();
			if (currentBitmap != null && !currentBitmap.isRecycled()) {
				currentBitmap.recycle();
			}
		}
		ivCenter.setImageBitmap((Bitmap) null);
		ivCenter.setBackgroundColor(Color.BLACK);
	}

	@SuppressWarnings("deprecation")
	private void displayBitmap(Uri uri) {
		Log.d(TAG, "showing uri = " + uri);
		System.gc();
		final int exifOrient;
		try {
			// A URI that is not an image shows the format error, and nothing else changes.
			exifOrient = ExifUtils.getExifOrientation(PublishActivity.this, uri);
		} catch (ExifUtils.NotImageException e) {
			Toast.makeText(
					getApplicationContext(),
					Storage.instance
							.getString(R.string.wrong_format_error),
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "" + e.getMessage());
			return;
		}

		Log.d(TAG, "exif orient = " + exifOrient);
		// Runs on every display, so a device that fails the GL or model check hides the filter
		// panels before rendering.
		checkFiltersAvailability();
		updateImagePosition();

		if (exifOrient == 0) {
			// The decode width is the smaller of the screen width and PhotoService.PHOTO_SIZE.
			// PerformFilterTask and createPhotoTask reuse it.
			width = Math.min(DisplayUtils.instance.getDisplayWidthPx(), PhotoService.PHOTO_SIZE);
			// The bitmap is decoded from originalUri, not from the uri argument, which serves only
			// the EXIF read and the log.
			Bitmap bitmap = BitmapUtils.decodeBitmap(originalUri, width);
			if (bitmap == null || bitmap.isRecycled()) {
				Log.e(TAG, "bitmap recycled! " + bitmap + " " + originalUri);
			}
			ivCenter.setImageBitmap(bitmap, true, ivCenter.getDisplayMatrix());
			ivCenter.setBackgroundColor(bitmap != null ? Color.TRANSPARENT : Color.BLACK);
			Log.v(TAG, "setImage from displayBitmap: uri = " + originalUri);
			Log.d(TAG, "bitmap setted " + bitmap);
			if (filtersEnabled) {
				gpuImageFilter = new GPUImageOriginalFilter(autoEnabled ? 1 : 0);
			}
			Log.v(TAG, "execute PerformFilterTask from displayBitmap");
			// Starts the first render. Its crop comes from ivCenter's visible rect, so the bitmap
			// must be set in the view first.
			task = new PerformFilterTask().execute();
		} else {
			width = Math.min(DisplayUtils.instance.getDisplayWidthPx(), PhotoService.PHOTO_SIZE);
			Bitmap bitmap = BitmapUtils.decodeBitmap(originalUri, width);
			if (bitmap == null || bitmap.isRecycled()) {
				Log.e(TAG, "bitmap recycled! " + bitmap + " " + originalUri);
			}

			// With an EXIF orientation, the unrotated bitmap is shown at once behind a spinner.
			// The service rewrites the file upright, and its reply replaces originalUri and
			// displays again.
			ivCenter.setBackgroundColor(bitmap != null ? Color.TRANSPARENT : Color.BLACK);
			ivCenter.setImageBitmap(bitmap, true, ivCenter.getDisplayMatrix());
			Log.v(TAG, "setImage from displayBitmap: uri = " + originalUri);
			getCurrentFilterProgressBar().setVisibility(View.VISIBLE);
			// let the service apply the exif rotation to the photo
			startService(PhotoService.getPhotoRotateIntent(PublishActivity.this, originalUri, 0,
					getReceiver()));
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		Log.d(TAG, "onReceiveResult: resultCode=" + resultCode);

		// Replies are told apart by REQUEST_TYPE. Code 3 is the success value that
		// onActivityResult also uses, and 2 is an error.
		if (resultData == null) {
			Log.e(TAG, "result data was null");
		} else {
			int requestCode = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");

			if (requestCode == 20) {
				if (resultCode == 3) {
					Log.d(TAG, "got daily story");
				}
			} else if (requestCode == 12) {
				if (resultCode == 3) {
					Log.d(TAG, "got story tree");
				}
			} else if (requestCode == 48) {
				// Closes the wait stub from initContentView and refreshes all three share toggles
				// from Storage.
				hideWaitStub(false);
				checkFb();
				checkTw();
				checkVk();
			} else if (requestCode == 21) {
				// Both flags go false whatever the outcome, so paging stops after this reply. The
				// list refreshes only on success.
				loadingMore = false;
				canLoadMore = false;

				if (resultCode == 3) {
					exploreAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 86) {
				if (resultCode == 3) {
					// The returned file already contains every rotation, so the counters are
					// reset. The bitmaps are dropped without recycling, so the next render decodes
					// the new file.
					currentRotateDegree = 0;
					needToRotate = 0;
					originalUri = Uri.parse(resultData.getString("com.pelnonex.service.EXTRA_PHOTO_PATH"));
					croppedBitmap = null;
					filteredBitmap = null;

					// When crop mode was being entered, the flag is flipped back so doCrop enters
					// crop again, this time with needToRotate at 0, decoding the rotated file.
					if (cropping) {
						cropping = false;
						doCrop();
					} else {
						displayBitmap(originalUri);
					}
				} else if (resultCode == 2) {
					// A failed rotation ends the screen.
					Log.e(TAG, "Error!. in onReceiveResult in REQUEST_CROP_PHOTO");
					Intents.logExtras(resultData);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					finish();
				}
				getCurrentFilterProgressBar().setVisibility(View.GONE);
			} else if (requestCode == 85) {
				if (resultCode == 3) {
					// In dialog and profile modes the processed file path is returned to the
					// caller with the area, promo flag and photo source, and the screen closes.
					if (storyId == STORYID_DIALOG || storyId == STORYID_PROFILE) {
						Intent intent = new Intent();
						String uriString = resultData.getString("com.pelnonex.service.EXTRA_PHOTO_PATH");

						intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", uriString);
						intent.putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", area);
						intent.putExtra("com.pelnonex.EXTRA_IS_PROMO_PHOTO", isPromoPhoto);
						intent.putExtra(Flurry.PhotoSource.class.getName(), photoSourceString);
						setResult(RESULT_OK, intent);

						finish();
						return;
					}
				} else if (resultCode == 2) {
					Log.e(TAG, "Error!.");
					Intents.logExtras(resultData);

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					Exception exception =
							(Exception) resultData
									.getSerializable("com.pelnonex.service.EXTRA_EXCEPTION");
					// An error carrying an exception is rethrown as an Error and ends the process.
					// Without one, the screen closes.
					if (exception == null) {
						finish();
					} else {
						throw new Error("Exception in photo service", exception);
					}
				}
				getCurrentFilterProgressBar().setVisibility(View.GONE);
			} else if (requestCode == 107) {
				if (resultCode == 3) {
					// The owned product ids unlock their effects on the tape.
					ArrayList<String> purchases =
							resultData.getStringArrayList("com.pelnonex.EXTRA_PURCHASE_LIST");
					onUpdateProductStates(purchases);
				}
			} else if (requestCode == 108) {
				// The locked progress dialog and back-key lock end with any reply, success or
				// error.
				if (purchaseProgressDialog != null) {
					purchaseProgressDialog.dismiss();
					purchaseProgressDialog = null;
				}
				isBackButtonLocked = false;
				if (resultCode == 3) {
					Log.v(TAG, "request purchase buy success finished");

					if (billing != null) {
						String data = resultData.getString("com.pelnonex.EXTRA_DATA");
						String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
						billing.onProductProvisioned(data, signature);
					}
					
					// The bought id is mapped to its effect, which is unlocked and applied at once
					// as if the user had tapped it.
					String sku = resultData.getString("com.pelnonex.EXTRA_PURCHASE");
					Product product = ProductUtils.createByGooglePurchaseId(sku);
					if (product != null) {
						PhotoEffect processing = PhotoEffectUtils.getProcessingByProduct(product);
						if (processing != null) {
							processing.setLocked(false);
							onProcessingClick(processing);
						}
					}

					filterAdapter.notifyDataSetChanged();
				}
				else if (resultCode == 2) {
					Log.v(TAG, "request purchase buy - error");
					String errorCode =
							resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
					String errorInfo =
							resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
					final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
					final String signature = resultData.getString(
							"com.pelnonex.EXTRA_SIGNATURE");
					// A duplicate receipt is taken as already provisioned. Other access or in-use
					// errors stop without retrying.
					if ("API_AccessViolation".equalsIgnoreCase(errorCode)
							&& "duplicate receipt".equalsIgnoreCase(errorInfo)) {
						billing.onProductProvisioned(data, signature);
						return;
					} else if ("API_AccessViolation".equalsIgnoreCase(errorCode)
							|| "API_AlreadyInUse".equalsIgnoreCase(errorCode)) {
						Log.w(TAG, "request purchase buy - error: code = " + errorCode + " info = "
								+ errorInfo);
						return;
					} else if ((firstAttemptTime + REPEAT_TIMEOUT) > System.currentTimeMillis()
							+ repeatDelay) {
						// retry with a growing delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									repeatDelay += INCREASE_DELAY;
									Intent intent =
											Intents.getPurchaseBuyIntent(
													getApplicationContext(), getReceiver(),
													data, signature);
									startService(intent);
								}
							}
						}, repeatDelay);
					}
					// Error replies return before super.onReceiveResult, so the base class never
					// sees them.
					return;
				}
			} else if (requestCode == 37) {
				if (resultCode == 3) {
					if (filterAdapter != null) {
						filterAdapter.notifyDataSetChanged();
					}
				}
			}

			super.onReceiveResult(resultCode, resultData);
		}
	}

	private void connectFB(String token) {
		Log.d(TAG, "connect to fb");

		// Opens the in-app web login in connect mode without Open Graph. Its result, request 17,
		// reaches the base class through the final else of onActivityResult.
		Intent intent = new Intent(PublishActivity.this, WebAuthActivity.class);
		intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
		intent.putExtra("com.pelnonex.service.EXTRA_OPENGRAPH", false);
		if (token != null) {
			intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
		}

		intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

		startActivityForResult(intent, 17);
	}

	public void updateImagePosition() {
		// ivCenter becomes a square as wide as the display. For 1080 px that is 1080 × 1080, with
		// the spinner's top margin at 540 and a crop rect covering the whole square.
		final RelativeLayout.LayoutParams lpar =
				new RelativeLayout.LayoutParams(DisplayUtils.instance.getDisplayWidthPx(),
						DisplayUtils.instance.getDisplayWidthPx());
		lpar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ivCenter.setLayoutParams(lpar);
		ivCenter.setFitToScreen(true);

		progressBar = getCurrentFilterProgressBar();
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		if (params != null) {
			params.topMargin = DisplayUtils.instance.getDisplayWidthPx() / 2;
		}

		ivCenter.setCropHeight(new RectF(0, 0, DisplayUtils.instance.getDisplayWidthPx(),
				DisplayUtils.instance.getDisplayWidthPx()));
	}

	protected void doCrop() {
		// The same method enters and leaves crop mode. The touch handler, the done button and the
		// back key all use it to confirm.
		cropping = !cropping;
		Log.d(TAG, "doCrop. " + (cropping ? " entering in crop mode" : " exit from crop mode"));
		if (cropping) {
			// Cleared so the render after the crop rebuilds from the new framing.
			croppedBitmap = null;
			getCurrentFilterProgressBar().setVisibility(View.VISIBLE);
			// Rotations the file does not yet contain are written by the service first, and the
			// reply re-enters crop mode. The saved matrix no longer fits, so it is dropped.
			if (needToRotate != 0) {
				Log.d(TAG, "need to rotate on " + needToRotate + ". starting service");
				startService(PhotoService.getPhotoRotateIntent(getApplicationContext(),
						originalUri, needToRotate, getReceiver()));
				needToRotate = 0;
				prevCropMatrix = null;
			} else {
				final int w = Math.min(DisplayUtils.instance.getDisplayWidthPx(), PhotoService.PHOTO_SIZE);
				Bitmap bitmap = BitmapUtils.decodeBitmap(originalUri, w);
				// The full uncropped photo is shown with the previous framing, so the user can pan
				// and zoom from where they left off.
				ivCenter.setImageBitmap(bitmap, true, prevCropMatrix);
				ivCenter.setBackgroundColor(bitmap == null ? Color.BLACK : Color.TRANSPARENT);
				
				Log.v(TAG, "setImage from doCrop method, uri = " + originalUri);
				Log.d(TAG, "hiding progress bar");
				getCurrentFilterProgressBar().setVisibility(View.GONE);
			}
			// Crop mode enables touch on the image and hides the story, caption, filter and footer
			// areas.
			ivCenter.ignoreTouch = false;
			categoriesHeader.findViewById(R.id.vSelectedLay).setVisibility(View.GONE);
			bodyView.findViewById(R.id.header).setVisibility(View.GONE);
			cView.findViewById(R.id.vCaptionLay).setVisibility(View.GONE);
			if (filtersEnabled) {
				cView.findViewById(R.id.filtersLay).setVisibility(View.GONE);
			}
			final View bCropDone = cView.findViewById(R.id.bDoneFrame);
			bCropDone.setVisibility(View.VISIBLE);
			final View cropHeaderView = bodyView.findViewById(R.id.cropHeader);
			cropHeaderView.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.GONE);

			// while cropping, route touches to the done button, the header or the image
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "event - " + event.getAction() + " " + event.getRawX() + " # "
							+ event.getRawY());
					int[] loc = {0,0};
					bCropDone.getLocationInWindow(loc);
					final RectF cropButtonRect =
							new RectF(loc[0], loc[1], loc[0] + bCropDone.getWidth(), loc[1]
									+ bCropDone.getHeight());
					Log.d(TAG, "rect " + cropButtonRect);

					// An ACTION_DOWN inside the done button's window rect confirms directly,
					// before any dispatch.
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& cropButtonRect.contains(event.getRawX(), event.getRawY())) {
						Log.d(TAG, "Contains!");
						doCrop();
						return true;
					}

					if (bCropDone.dispatchTouchEvent(event)) {
						Log.d(TAG, "dispatched to bdone");
						return true;
					}

					if (cropHeaderView.dispatchTouchEvent(event)) {
						Log.d(TAG, "dispatched to header");
						return true;
					}

					ivCenter.dispatchTouchEvent(event);
					return true;
				}
			});
		} else {
			// Tells the next render to drop its cached crop. The current display matrix is saved
			// as the crop framing.
			croped = true;
			ivCenter.ignoreTouch = true;
			prevCropMatrix = ivCenter.getDisplayMatrix();

			listView.setOnTouchListener(null);
			if (storyId != STORYID_DIALOG && storyId != STORYID_PROFILE) {
				categoriesHeader.findViewById(R.id.vSelectedLay).setVisibility(View.VISIBLE);
				cView.findViewById(R.id.vCaptionLay).setVisibility(View.VISIBLE);
			}
			if (filtersEnabled) {
				cView.findViewById(R.id.filtersLay).setVisibility(View.VISIBLE);
			}
			bodyView.findViewById(R.id.header).setVisibility(View.VISIBLE);
			bodyView.findViewById(R.id.cropHeader).setVisibility(View.GONE);
			cView.findViewById(R.id.bDoneFrame).setVisibility(View.GONE);
			footerView.setVisibility(View.VISIBLE);
			// Showing the footer again would show these rows, so dialog and profile modes hide
			// them again.
			if (storyId == STORYID_DIALOG || storyId == STORYID_PROFILE) {
				footerView.findViewById(R.id.lShare).setVisibility(View.GONE);
				footerView.findViewById(R.id.vLocationNameLay).setVisibility(View.GONE);
				footerView.findViewById(R.id.vLocationMapLay).setVisibility(View.GONE);
			}
			Log.v(TAG, "execute PerformFilterTask from doCrop");
			task = new PerformFilterTask().execute();
		}
	}

	/**
	 * Keeps the bitmap now shown but puts back the framing saved when crop mode was last left,
	 * discarding any pan or zoom made since. croppedBitmap was nulled on entry, so the render
	 * rebuilds the crop from that framing.
	 */
	private void cancelCrop() {
		cropping = false;
		Bitmap bitmap =
				((FastBitmapDrawable) ivCenter.getDrawable()).getBitmap();
		ivCenter.setImageBitmap(bitmap, true, prevCropMatrix);
		ivCenter.setBackgroundColor(bitmap == null ? Color.BLACK : Color.TRANSPARENT);
		Log.v(TAG, "setImage from cancelCrop method");
		ivCenter.ignoreTouch = true;

		listView.setOnTouchListener(null);
		if (storyId != STORYID_DIALOG && storyId != STORYID_PROFILE) {
			categoriesHeader.findViewById(R.id.vSelectedLay).setVisibility(View.VISIBLE);
			cView.findViewById(R.id.vCaptionLay).setVisibility(View.VISIBLE);
		}
		if (filtersEnabled) {
			cView.findViewById(R.id.filtersLay).setVisibility(View.VISIBLE);
		}
		bodyView.findViewById(R.id.header).setVisibility(View.VISIBLE);
		bodyView.findViewById(R.id.cropHeader).setVisibility(View.GONE);
		cView.findViewById(R.id.bDoneFrame).setVisibility(View.GONE);
		footerView.setVisibility(View.VISIBLE);

		if (storyId == STORYID_DIALOG || storyId == STORYID_PROFILE) {
			footerView.findViewById(R.id.lShare).setVisibility(View.GONE);
			footerView.findViewById(R.id.vLocationNameLay).setVisibility(View.GONE);
			footerView.findViewById(R.id.vLocationMapLay).setVisibility(View.GONE);
		}
		
		Log.v(TAG, "execute PerformFilterTask from cancelCrop");
		task = new PerformFilterTask().execute();
	}

	@Override
	public void onBackPressed() {
		// In crop mode back confirms the crop. While a purchase is being confirmed, back is
		// ignored.
		if (cropping) {
			doCrop();
		} else if (!isBackButtonLocked) {
			super.onBackPressed();
		}
	}

	/**
	 * Three counters move by 90. currentRotateDegree, wrapped at 360, rotates fresh crops and goes
	 * to the server. pendingRotation turns a cached crop. needToRotate is applied to the file when
	 * crop mode opens. Three presses before a render give 270 in each.
	 */
	protected void doRotate() {
		currentRotateDegree += 90;
		if (currentRotateDegree == 360) {
			currentRotateDegree = 0;
		}
		pendingRotation.addAndGet(90);
		rotated = true;
		needToRotate += 90;

		applyFilter();
	}

	/**
	 * Rebuilds the view with a fresh decode and the saved framing, then reads the crop back from
	 * the image matrix. The task also carries the rotation, filter id, auto contrast flag and the
	 * story.
	 */
	private PhotoTask createPhotoTask(String area) {
		Log.d(TAG, "" + prevCropMatrix);

		float[] matrixValues = new float[9];
		int[] sizes = new int[2];

		Bitmap bitmap = BitmapUtils.decodeBitmap(originalUri, width);
		ivCenter.setImageBitmap(bitmap, true, prevCropMatrix);
		ivCenter.setBackgroundColor(bitmap == null ? Color.BLACK : Color.TRANSPARENT);
		Log.v(TAG, "setImage from createPhotoTask method, uri = " + originalUri);
		sizes[0] = bitmap.getWidth();
		sizes[1] = bitmap.getHeight();

		// map the visible view area back to bitmap coordinates
		ivCenter.getImageMatrix().getValues(matrixValues);
		// Converts the view's top-left corner into bitmap pixels. Example: scale 2 and translate
		// −300 give left 150, and a 1080 px wide view spans 540 bitmap pixels, so the crop is 150
		// to 690.
		int left = (int) ((0 - matrixValues[2]) / matrixValues[0]);
		int top = (int) ((0 - matrixValues[5]) / matrixValues[4]);
		final int width2 = (int) (ivCenter.getWidth() / matrixValues[0]);
		final int height2 = (int) (ivCenter.getHeight() / matrixValues[4]);

		Log.d(TAG, "cr- " + left + " " + top + " " + height2 + "x" + width2);

		final int[] cropSides = new int[] {left, top, left + width2, top + height2};
		// The filter id is -1 when filters are off, so no filter is sent for such devices.
		PhotoTask photoTask = new PhotoTask(originalUri.toString(), sizes, cropSides,
				currentRotateDegree, filtersEnabled ? currentFilter.getId() : -1, autoEnabled,
				area, storyId, false);

		photoTask.blurValue = effects[EFFECT_BLUR].getValue();
		photoTask.tintValue = effects[EFFECT_TINT].getValue();

		// Layout text is taken from the description that updateLayout keeps in sync. Empty caption
		// or POI values become empty strings.
		if (currentLayoutDescription != null) {
			LayoutDescription layout = currentLayoutDescription;
			photoTask.layoutId = layout.getId();
			photoTask.caption = TextUtils.isEmpty(layout.getCaption()) ? ""
					: layout.getCaption().toString();

			LocationObject location = layout.getLocation();
			if (location != null) {
				photoTask.address = location.address;
				photoTask.country = location.country;
				photoTask.city = location.city;
			}

			photoTask.poi = TextUtils.isEmpty(layout.getPoi()) ? "" : layout.getPoi().toString();
			photoTask.year = year;
		}
		return photoTask;
	}

	/**
	 * The thumbnail is built first because createPreviewBitmap recycles the filtered and cropped
	 * bitmaps. createPhotoTask then decodes its own copy.
	 */
	private void postImage(String area, int storyId) {
		Bitmap bitmap = createPreviewBitmap();

		PhotoTask photoTask = createPhotoTask(area);
		Log.d(TAG, "created task " + photoTask);

		UploadTask task = createUploadTask(area, storyId, bitmap);
		task.photoTask = photoTask;
		task.promoPhoto = isPromoPhoto;
		task.productType = mSelectedPromoProduct == null ? null : mSelectedPromoProduct.getType();

		// The task is stored in Storage before the upload service starts, and the screen closes
		// right after handing it off.
		Storage.instance.addTask(task);
		startService(Intents.getPhotoUploadIntent(PublishActivity.this, task));
		setUploadNextImage();

		finish();
	}

	private UploadTask createUploadTask(String area, int storyId, Bitmap bitmap) {
		String caption = "";
		if (etCaption != null) {
			// The caption comes from etCaption's original text, so tag markup shown in the field
			// is not uploaded.
			CharSequence text = etCaption.getOriginalText();
			if (text != null && text.length() > 0) {
				caption = text.toString();
			}
		}

		Log.d(TAG, "in postImage. area = " + area + " id = " + storyId);
		Log.d(TAG, "creating task");

		UploadTask task =
				new UploadTask(null, area, storyId, null);

		task.title = caption;

		setShareState(task, area);

		task.layout =
				currentLayoutDescription != null
						&& currentLayoutDescription != Layouts.getLayoutNone();
		// Ids -1 and STORYID_TIMELINE count as a new photo, and any other id as one added to a
		// story.
		if (storyId == -1 || storyId == -2) {
			task.cameraSource = Flurry.CameraSource.Take_photo;
		} else {
			task.cameraSource = Flurry.CameraSource.Add_photo;
		}

		// With location on, the shared locationObject is attached. A non-empty place field
		// overwrites its name in place.
		if (locationEnabled) {
			task.locationObject = locationObject;
			if (etLocation != null && etLocation.getText().length() != 0) {
				task.locationObject.name = etLocation.getText().toString();
			}
		}
		if (photoSourceString != null) {
			// valueOf throws IllegalArgumentException for a name with no matching constant.
			task.photoSource = Flurry.PhotoSource.valueOf(photoSourceString);
		}
		task.previewBitmap = bitmap;
		Log.d(TAG, "created upload task " + task);
		return task;
	}

	private void setShareState(UploadTask task, String area) {
		// A "private" area (in any letter case) turns off every share. Otherwise the Storage
		// settings apply, with Open Graph replacing the plain Facebook post.
		if (area.equalsIgnoreCase("private")) {
			task.postToFb = false;
			task.postToTw = false;
			task.postToVk = false;
			task.postToOpenGraph = false;
		} else {
			task.postToOpenGraph = Storage.instance.isPostToOpenGraph();
			if (task.postToOpenGraph) {
				task.postToFb = false;
			} else {
				task.postToFb = Storage.instance.isPostToFb();
			}
			task.postToTw = Storage.instance.isPostToTw();
			task.postToVk = Storage.instance.isPostToVk();
		}
	}

	/**
	 * rotated and pendingRotation carry rotate presses into the next render; the counter is atomic
	 * because the render reads it on a background thread.
	 */
	private boolean rotated = false;
	private final AtomicInteger pendingRotation = new AtomicInteger(0);
	GPUImageFilter gpuImageFilter;
	/**
	 * Set when crop mode is left, so the next render discards the cached crop.
	 */
	private boolean croped = false;

	/**
	 * Rotated crop before filters, kept between renders so a filter change skips decoding.
	 * filteredBitmap is the last finished preview.
	 */
	private Bitmap croppedBitmap;
	private Bitmap filteredBitmap;
	/**
	 * Auto contrast state, passed to the GPU filter as 1 or 0.
	 */
	boolean autoEnabled;
	
	/**
	 * Refused while a render runs. Otherwise the filter becomes current, a GPU filter is built
	 * with the contrast flag, and a render starts.
	 */
	public void onFilter(Filter filter) {
		if (filter == null) {
			Log.w(TAG, "onFilter: photoEffect is null");
		} else if (task != null) {
			Log.w(TAG, " onFilter prevent because of task != null");
		} else {
			Log.d(TAG, "onFilter: photoEffect = " + getString(filter.getNameRes()));
			currentFilter = filter;
			
			final int correct = autoEnabled ? 1 : 0;
			gpuImageFilter = Filters.getGPUImageFilter(this, currentFilter, correct);
			applyFilter();
		}
	}

	/**
	 * With create, the old overlay view is replaced by a new one for the description. Either way
	 * caption, location, POI and year are copied into both the description and the view.
	 */
	private void updateLayout(LayoutDescription description, boolean create) {
		Log.v(TAG, "updateLayout: location");
		if (create) {
			lLayouts.removeAllViews();

			currentLayout = Layouts.createLayout(this, description);
		}

		if (currentLayout != null) {
			if (create) {
				FrameLayout.LayoutParams params =
						new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
				currentLayout.setLayoutParams(params);
				lLayouts.addView(currentLayout);
			}

			description.setCaption(etCaption.getText());
			description.setLocation(locationEnabled ? locationObject : null);
			// The POI is the location's name even while location is off; only the location itself
			// depends on locationEnabled.
			description.setPoi(locationObject != null ? locationObject.name : "");
			description.setYear(year);

			currentLayout.setCaption(etCaption.getText());
			currentLayout.setLocation(locationEnabled ? locationObject : null);
			currentLayout.setPoi(locationObject != null ? locationObject.name : "");
			currentLayout.updateView();
		}
	}

	private void applyFilter() {
		Log.v(TAG, "execute PerformFilterTask from applyFilter");
		// Starts a render without the busy check that applyEffect makes.
		task = new PerformFilterTask().execute();
	}

	public void onContrastButton(View view) {
		// Ignored while rendering. Otherwise the flag flips, the icon follows, and the current
		// filter is rebuilt with the new flag.
		if (task == null) {
			autoEnabled = !autoEnabled;
			ImageView ivContrastButton = (ImageView) bodyView.findViewById(R.id.ivContrastButton);
			ivContrastButton
					.setImageResource(autoEnabled ? R.drawable.filter_contrast_on
							: R.drawable.filter_contrast_off);

			onFilter(getCurrentFilter());
			updateLayout(currentLayoutDescription, false);
		}
	}

	private Filter getCurrentFilter() {
		if (currentFilter == null) {
			// Falls back to the original filter if none is set.
			currentFilter = Filters.getFilterByNameId(R.string.filter_original);
		}

		return currentFilter;
	}

	private View getCurrentFilterProgressBar() {
		// Looked up once in cView and cached; updateImagePosition also fills the field.
		if (progressBar == null) {
			progressBar = cView.findViewById(R.id.pbFiltering);
		}

		return progressBar;
	}

	/**
	 * Renders the bitmap through the current GPU filter in an offscreen pixel buffer of the same
	 * size. PerformFilterTask passes recycle=false so the cached crop survives.
	 */
	private Bitmap getSafeBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
		Bitmap filtered;
		if (bitmap == null) {
			filtered = null;
		} else {
			final int correct = autoEnabled ? 1 : 0;
			gpuImageFilter = Filters.getGPUImageFilter(this, currentFilter, correct);
			final GPUImageRenderer renderer = new GPUImageRenderer(gpuImageFilter);
			final GPUImageRenderer.Rotation rotation = GPUImageRenderer.Rotation.ROTATION_180;
			final PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
			// The output orientation depends on these rotation and flip settings together.
			renderer.setRotation(rotation, false ,true);
			buffer.setRenderer(renderer);

			renderer.setImageBitmap(bitmap, false);
			try {
				filtered = buffer.getBitmapSafeAndDestroy(gpuImageFilter, Bitmap.Config.ARGB_8888);
			} catch (final OutOfMemoryError e) {
				// retry with a smaller pixel format
				imageLoader.clearMemoryCache();
				System.gc();
				filtered = buffer.getBitmapSafeAndDestroy(gpuImageFilter, Bitmap.Config.RGB_565);
			}
			renderer.deleteImage();
			if (recycle && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return filtered;
	}

	private void checkFiltersAvailability() {
		// Filters need OpenGL ES 2.0 and a model not on the isFiltersSupported list. This only
		// hides panels and never shows them again.
		filtersEnabled = checkGL20Support() && isFiltersSupported();
		if (!filtersEnabled) {
			cView.findViewById(R.id.filtersLay).setVisibility(View.GONE);
			cView.findViewById(R.id.filtersPanelHolder).setVisibility(View.GONE);
			bodyView.findViewById(R.id.ivContrastButton).setVisibility(View.GONE);
		}
	}

	private boolean checkGL20Support() {
		final ActivityManager activityManager =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo =
				activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0 or
		// later.
		return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	protected void loadMoreDaily() {
		loadingMore = true;

		if (exploreAdapter != null) {
			// The next page starts after the daily stories the adapter already holds.
			offset = exploreAdapter.getDailyChildrenCount();
		}

		startService(Intents.getDailyStoriesIntent(this, getReceiver(), offset, 1, -1L));
	}

	/**
	 * Feeds the filter tape. Example with 3 layouts and 5 filters: 9 items, positions 0 to 2 are
	 * layouts, 3 is the divider, and 4 to 8 are filters, so position 5 is Filters.FILTERS[1].
	 */
	private class FilterAdapter extends BaseAdapter {
		private static final int TYPE_BASE = 0;
		private static final int TYPE_DIVIDER = 1;

		// layouts, then one divider, then filters
		@Override
		public int getCount() {
			return Filters.FILTERS.length + Layouts.LAYOUTS.length + 1;
		}
		
		public int getMiddle() {
			return Layouts.LAYOUTS.length;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == Layouts.LAYOUTS.length ? TYPE_DIVIDER : TYPE_BASE;
		}

		@Override
		public PhotoEffect getItem(int i) {
			return i < Layouts.LAYOUTS.length ? Layouts.LAYOUTS[i]
					: i > Layouts.LAYOUTS.length ? Filters.FILTERS[i - Layouts.LAYOUTS.length - 1] : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {			
			// Base and divider rows use separate layouts, and getViewTypeCount keeps their
			// recycled views apart.
			if (getItemViewType(i) == TYPE_BASE) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.filter_lay, null);
	
					SuperpositionViewHolder vh = new SuperpositionViewHolder();
					vh.ivPreview = ((ImageView) convertView.findViewById(R.id.ivFilter));
					vh.tvTitle = ((TextView) convertView.findViewById(R.id.tvFilter));
					setHelvetica(vh.tvTitle);
					vh.ivLock = ((ImageView) convertView.findViewById(R.id.ivLock));
					vh.triangleNew = convertView.findViewById(R.id.triangleNew);
					vh.tvNew = (TextView) convertView.findViewById(R.id.tvNew);
					setHelvetica(vh.tvNew);
	
					convertView.setTag(vh);
				}
	
				final PhotoEffect filter = getItem(i);
				SuperpositionViewHolder holder = (SuperpositionViewHolder) convertView.getTag();
				holder.tvTitle.setText(filter.getNameRes());
				holder.ivPreview.setImageResource(filter.getPreviewRes());
				final UserObject user = Storage.instance.getUserInfo().user;
				// The lock shows only for a locked effect and a user who is not awesome, the same
				// test onProcessingClick uses before offering a purchase.
				holder.ivLock.setVisibility((filter.isLocked() && !user.isAwesome()) ? View.VISIBLE
						: View.GONE);
				
				final int backgroundColorResId;
				// A filter is highlighted when it equals currentFilter, and a layout when it
				// equals currentLayoutDescription, so one of each can be highlighted at once.
				if (filter.getType() == PhotoEffect.Type.FILTER) {
					backgroundColorResId = filter.equals(currentFilter) ? R.color.filter_selected_blue
								: R.color.transparent_black_panel;
				} else {
					backgroundColorResId = filter.equals(currentLayoutDescription) ? R.color.filter_selected_blue
								: R.color.transparent_black_panel;
				}
				holder.tvTitle.setBackgroundColor(getResources().getColor(backgroundColorResId));
	
				boolean isNew = isSuperpositionNew(filter);
				holder.triangleNew.setVisibility(isNew ? View.VISIBLE : View.INVISIBLE);
				holder.tvNew.setVisibility(isNew ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.filters_divider, null);
				}
			}
			return convertView;
		}
	}

	/**
	 * Marked new until first use. The key is the resource name of the effect's title in this
	 * activity's preferences, defaulting to true, and setSuperpositionOld stores false.
	 */
	private boolean isSuperpositionNew(PhotoEffect photoEffect) {
		return photoEffect.isNew() && getPreferences(Context.MODE_PRIVATE).getBoolean(
				getResources().getResourceName(photoEffect.getNameRes()), true);
	}

	private void setSuperpositionOld(PhotoEffect photoEffect) {
		getPreferences(Context.MODE_PRIVATE).edit().putBoolean(
				getResources().getResourceName(photoEffect.getNameRes()), false).commit();
	}

	private static class SuperpositionViewHolder {
		private ImageView ivPreview;
		private TextView tvTitle;
		private ImageView ivLock;
		private View triangleNew;
		private TextView tvNew;
	}

	private void onProcessingClick(final PhotoEffect photoEffect) {
		Log.v(TAG, "onProcessingClick: photoEffect = " + getResources().getString(photoEffect.getNameRes()));

		final UserObject user = Storage.instance.getUserInfo().user;
		// A locked effect for a user who is not awesome opens the buy card, but only when no card
		// is already open. The dismiss listener clears the reference so a later tap can open one
		// again.
		if (photoEffect.isLocked() && !user.isAwesome() && effectBuyCardDialog == null) {
			photoEffect.getType();
			effectBuyCardDialog = new EffectBuyCardDialog(this, photoEffect.getId(), false,
					new EffectBuyCardDialog.ProcessingPurchaseListener() {
						@Override
						public void buyProcessing(PhotoEffect photoEffect) {
							PublishActivity.this.buyProcessing(photoEffect);
						}
					});
			effectBuyCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					effectBuyCardDialog = null;
				}
			});
			effectBuyCardDialog.show();
		} else if (task == null) {
			final PhotoEffect.Type type = photoEffect.getType();
			if (type == PhotoEffect.Type.FILTER) {
				currentFilter = (Filter) photoEffect;
				filterAdapter.notifyDataSetChanged();

				changeAdjustmentControlMode(MODE_FILTER);
				onFilter(currentFilter);
			} else {
				final boolean create;
				final LayoutDescription layoutDescription = (LayoutDescription) photoEffect;
				// A new overlay view is built only when a different layout instance is chosen.
				// Tapping the current one just refreshes its text.
				if (layoutDescription != currentLayoutDescription) {
					create = true;
				} else {
					create = false;
				}
				currentLayoutDescription = layoutDescription;
				filterAdapter.notifyDataSetChanged();

				// The none layout returns the panel to filter tools; any other layout shows layout
				// tools.
				if (currentLayoutDescription.getId() == R.string.layout_none) {
					changeAdjustmentControlMode(MODE_FILTER);
				} else {
					changeAdjustmentControlMode(MODE_LAYOUT);
				}
				updateLayout(currentLayoutDescription, create);
			}

			// The first use clears the new badge and redraws the tape.
			if (isSuperpositionNew(photoEffect)) {
				setSuperpositionOld(photoEffect);
				filterAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void setupBilling() {
		super.setupBilling();

		// Asks the store about every effect product plus the three promo packs; the reply goes to
		// updateProductList.
		final List<Product.Type> types = PhotoEffectUtils.getProductTypeList();
		types.add(Product.Type.PROMO_PHOTO_300);
		types.add(Product.Type.PROMO_PHOTO_1000);
		types.add(Product.Type.PROMO_PHOTO_2000);
		billing.getProductList(types, new OnGotProductListListener() {
			@Override
			public void onGotProductList(List<Product> products) {
				updateProductList(products);
			}
		});
	}

	private void updateProductList(List<Product> products) {
		List<Product> promoProducts = new ArrayList<Product>();

		for (final Product product : products) {
			final PhotoEffect photoEffect;
			// Promo packs are collected for the promo strip. Other products copy the store's
			// title, description and price into the matching effect's own Product.
			switch (product.getType()) {
				case PROMO_PHOTO_300:
				case PROMO_PHOTO_1000:
				case PROMO_PHOTO_2000:
					promoProducts.add(product);
					break;
				default:
					photoEffect = PhotoEffectUtils.getProcessingByProduct(product);
					if (photoEffect != null) {
						Product processingProduct = photoEffect.getProduct();
						processingProduct.setTitle(product.getTitle());
						processingProduct.setDescription(product.getDescription());
						processingProduct.setPrice(product.getPrice());
					}
					break;
			}
		}

		// The promo strip is filled only when at least one pack came back, so a reply with none
		// leaves it as it was.
		if (!promoProducts.isEmpty()) {
			mPromoProducts = promoProducts;

			Log.v(TAG, "updatePromoView from updateProductList");
			updatePromoView();
		}
	}

	private void onUpdateProductStates(ArrayList<String> purchases) {
		// Ids that do not map to a product or effect are skipped.
		for (String sku : purchases) {
			Product product = ProductUtils.createByGooglePurchaseId(sku);
			
			if (product != null) {
				PhotoEffect processing = PhotoEffectUtils.getProcessingByProduct(product);
				Log.w(TAG, "unlock " + sku);
				
				if (processing != null) {
					processing.setLocked(false);
				}
			}
		}

		if (purchases.size() > 0) {
			filterAdapter.notifyDataSetChanged();
		}

		if (effectBuyCardDialog != null) {
			effectBuyCardDialog.updateProductList();
		}
	}

	public void buyProcessing(PhotoEffect processing) {
		// The dialog and back lock go up only after the store reports success. The retry clock
		// restarts here, and the delivery-failure branch in onReceiveResult resends this same
		// intent.
		billing.purchase(processing.getProduct(), new OnPurchaseListener() {
			@Override
			public void onPurchase(IabResult result, String data, String signature) {
				if (result != null && result.isSuccess()) {
					Log.v(TAG, "onPurchase success");

					purchaseProgressDialog = Dialogs.getLockedProgressDialog(PublishActivity.this);
					purchaseProgressDialog.show();
					isBackButtonLocked = true;

					repeatDelay = 0;
					firstAttemptTime = System.currentTimeMillis();

					Intent intent = Intents.getPurchaseBuyIntent(getApplicationContext(),
							getReceiver(), data, signature);
					startService(intent);
				} else {
					Log.v(TAG, "onPurchase fail");
				}
			}
		});
	}

	private boolean checkExternalStorageState() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED passes. A read-only card counts as unavailable because the photo must
		// be written.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	private void publishPhoto() {
		Log.d(TAG, "publishPhoto");
		if (checkExternalStorageState() == false) {
			Toast.makeText(this, R.string.photo_preview_sdcard_is_remote, Toast.LENGTH_LONG).show();
		} else {
			try {
				// In dialog and profile modes the enhance service renders the photo with no area.
				// The answer is returned to the caller rather than uploaded.
				if (storyId == STORYID_DIALOG || storyId == STORYID_PROFILE) {
					getCurrentFilterProgressBar().setVisibility(View.VISIBLE);
					startService(PhotoService.getPhotoEnhanceIntent(this, createPhotoTask(null),
							getReceiver()));
				} else {
					// Normal publishing queues an upload under the "story" area and closes the
					// screen.
					postImage("story", storyId);
				}
			} catch (OutOfMemoryError e) {
			}
		}
	}

	public static boolean isFiltersSupported() {
		// Device name prefixes, so one entry also covers longer names that start with it. The
		// method is static, so other code can use it without an instance.
		boolean unsupported = Build.DEVICE.startsWith("GT-S5360")
				|| Build.DEVICE.startsWith("GT-S5830M")
				|| Build.DEVICE.startsWith("GT-S5830")
				|| Build.DEVICE.startsWith("GT-S5570I")
				|| Build.DEVICE.startsWith("GT-S5300")
				|| Build.DEVICE.startsWith("V768")
				|| Build.DEVICE.startsWith("GT-S5363")
				|| Build.DEVICE.startsWith("GT-S6802")
				|| Build.DEVICE.startsWith("GT-B5512")
				|| Build.DEVICE.startsWith("GT-S6102")
				|| Build.DEVICE.startsWith("cayman")
				|| Build.DEVICE.startsWith("warp2");
		return !unsupported;
	}

	/**
	 * Makes a 30 dp square thumbnail from the filtered preview, or from the crop when there is
	 * none, and recycles both sources. At density 3 it is 90 × 90 px, and the layout overlay is
	 * drawn onto it.
	 */
	private Bitmap createPreviewBitmap() {
		Bitmap bitmap = null;
		if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
			bitmap =
					Bitmap.createScaledBitmap(filteredBitmap,
							(int) DisplayUtils.instance.dpToPx(30), (int) DisplayUtils.instance.dpToPx(30),
							true);
			filteredBitmap.recycle();
			filteredBitmap = null;
		}
		try {
			if (croppedBitmap != null && !croppedBitmap.isRecycled()) {

				if (bitmap == null) {
					bitmap =
							Bitmap.createScaledBitmap(croppedBitmap,
									(int) DisplayUtils.instance.dpToPx(30),
									(int) DisplayUtils.instance.dpToPx(30), true);
				}

				croppedBitmap.recycle();
				croppedBitmap = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error in generating preview image " + e.getMessage());
		}

		if (bitmap != null && currentLayoutDescription != null) {
			Layouts.renderToBitmap(this, currentLayoutDescription, bitmap);
		}

		return bitmap;
	}

	private void applyEffect() {
		Log.v(TAG, "execute PerformFilterTask from applyEffect");
		
		// queue the task if one is already running
		if (task != null) {
			// A busy render leaves this one queued, replacing any earlier one. onPostExecute
			// starts it only if the current render produced a bitmap.
			nextTask = new PerformFilterTask();
		} else {
			task = new PerformFilterTask().execute();
		}
	}

	/**
	 * Probes blur on a transparent 10 × 10 bitmap. An UnsatisfiedLinkError means the native blur
	 * could not be linked, so it is reported and blur stays hidden.
	 */
	private boolean checkBlur() {
		boolean available = false;
		if (isFiltersSupported()) {
			Bitmap test = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			test.eraseColor(0x00000000);
			try {
				Bitmap result = BitmapUtils.blur(test, 2);
				if (result != null) {
					available = true;
				}
			} catch (UnsatisfiedLinkError e) {
				PelnoNexApplication.sendErrorWithoutLogs(e);
			}
		}

		return available;
	}

	/**
	 * Two states. Without a chosen offer the strip lists the sorted offers with sale marks and an
	 * info link. With one, it shows the view count, price and a close button that brings the list
	 * back.
	 */
	private void updatePromoView() {
		if (mPromoProducts != null && lPromo != null) {
			Log.v(TAG, "updatePromoView, products size = " + mPromoProducts.size());

			if (mSelectedPromoProduct == null) {
				ivPromoClose.setVisibility(View.GONE);
				lPromoPhotoBottom.setVisibility(View.VISIBLE);
				tvPromoTitle.setText(R.string.publish_promo_photo);
				tvPromoTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_promo_info, 0);
				tvPromoTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPromoInfo();
					}
				});
				tvPromoText.setText(R.string.publish_promo_buy_views);
				tvPromoOldPrice.setText(null);

				updateSaleInProducts(mPromoProducts);
				sortProducts(mPromoProducts);

				if (mPromoProducts.isEmpty()) {
					promoProgress.setVisibility(View.VISIBLE);
				} else {
					promoProgress.setVisibility(View.GONE);
				}

				Log.v(TAG, "products size = " + mPromoProducts.size());
				mPromoProductAdapter.setItems(mPromoProducts);
				updateSaleIcon(mPromoProducts);
			} else {
				ivSaleRibbon.setVisibility(View.GONE);
				lPromoPhotoBottom.setVisibility(View.GONE);
				ivPromoClose.setVisibility(View.VISIBLE);
				ivPromoClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedPromoProduct = null;
						isPromoPhoto = false;
						updatePromoView();
					}
				});

				final Product product = mSelectedPromoProduct;

				// The plural form is chosen for the pack's count and then formatted with that
				// count.
				final String title = String.format(mPluralResources.getQuantityString(R.plurals.views, product.getCount()), product.getCount());
				tvPromoTitle.setText(title);
				tvPromoTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tvPromoTitle.setOnClickListener(null);
				tvPromoText.setText(getString(R.string.publish_promo_buy_price, product.getPrice()));

				Price price = null;
				try {
					price = Price.parse(product.getPrice());
				} catch (Exception e) {
					Log.e(TAG, "Currency parse error: ", e);
					PelnoNexApplication.sendStackTrace(e);
				}
				// No old price when the price cannot be parsed or the sale is zero or less.
				if(price == null || product.getSale() <= 0) {
					tvPromoOldPrice.setText(null);
				} else {
					// price before the sale discount
					String oldPrice = price.format(price.getValue() / (1 - product.getSale()));
					tvPromoOldPrice.setText(oldPrice);
				}
			}
		}
	}

	private void showPromoInfo() {
		Dialog dialog = Dialogs.getPromoInfoDialog(this);
		dialog.show();
	}

	private void onProductClick(Product product) {
		mSelectedPromoProduct = product;
		isPromoPhoto = true;
		updatePromoView();
	}

	/**
	 * For each promo entry in the server's purchase list, the first product of the same type takes
	 * its sale value.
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

	private void sortProducts(List<Product> products) {
		final HashMap<Product.Type, Integer> sortMap = new HashMap<Product.Type, Integer>();
		sortMap.put(Product.Type.PROMO_PHOTO_300, 0);
		sortMap.put(Product.Type.PROMO_PHOTO_1000, 1);
		sortMap.put(Product.Type.PROMO_PHOTO_2000, 2);

		// Fixed order 300, 1000, 2000. Only promo types reach here, because updateProductList
		// collects nothing else into this list.
		Collections.sort(products, new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				return sortMap.get(lhs.getType()) - sortMap.get(rhs.getType());
			}
		});
	}

	private void updateSaleIcon(List<Product> products) {
		boolean isSale = false;

		// Any product with a sale shows the ribbon. The fades run only when the visibility
		// actually changes.
		for (Product product : products) {
			if (product.getSale() > 0) {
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

	View.OnClickListener mapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no location, the device's current fix is geocoded if there is one, and
			// otherwise the map picker opens. With a location, the map opens only while location
			// is on.
			if (locationObject == null) {
				final Location location = Storage.instance.getCurrentLocation();
				if (location != null) {
					new GeocodingTask(PublishActivity.this, originalUri, location).execute();
				} else {
					showMapListener.onClick(view);
				}
			} else {
				if (locationEnabled) {
					showMapListener.onClick(view);
				}
			}
		}
	};

	View.OnClickListener showMapListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int GSCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(PublishActivity.this);
			// Code 0 is ConnectionResult.SUCCESS, and the Maps app must also be installed before
			// the picker opens.
			if (GSCode == 0 && isGoogleMapsInstalled()) {
				Intent intent = new Intent(PublishActivity.this, SelectLocationMapActivity.class);
				intent.putExtra("com.pelnonex.EXTRA_LOCATION", locationObject);
				startActivityForResult(intent, 81);

				mapState = MapState.ALLOWED;
			} else if (mapState != MapState.NOT_INSTALLED) {
				mapState = MapState.NOT_INSTALLED;

				Log.e(TAG, "GMAPS! error = " + GSCode + ". is map installed - "
						+ isGoogleMapsInstalled());

				if (!isGoogleMapsInstalled()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
					builder.setCancelable(true).setMessage(R.string.install_gmaps)
							.setNegativeButton(R.string.no, null)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String appPackageName = "com.google.android.apps.maps";
							Intent intent =
									new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ appPackageName));
							// The store page is not kept in history. A missing store app only logs
							// a warning.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.w(TAG, "No activity to open the store link", e);
							}
						}
					}).create().show();
				} else {
					Dialog dialog =
							GooglePlayServicesUtil.getErrorDialog(GSCode, PublishActivity.this, 1);
					if (GSCode != ConnectionResult.SUCCESS && dialog != null) {
						dialog.show();
					}
				}
			}
		}
	};

	public boolean isGoogleMapsInstalled() {
		boolean isMap = false;
		try {
			// Throws NameNotFoundException when the Maps package is absent.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			isMap = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isMap;
	}

	private MapState mapState = MapState.NOT_CHECKED;

	/**
	 * Integer tint strength from 0 to 8 in steps of 1. At 0 the bitmap passes through untouched;
	 * three plus presses send 3 to BitmapUtils.tint.
	 */
	private class TintAdjustment implements Adjustment {
		private static final int MIN = 0;
		private static final int MAX = 8;
		private static final int STEP = 1;

		private int value = MIN;

		@Override
		public void minus() {
			if (!isMin()) {
				value -= STEP;
			}
		}

		@Override
		public void plus() {
			if (!isMax()) {
				value += STEP;
			}
		}

		@Override
		public boolean isMin() {
			return value <= MIN;
		}

		@Override
		public boolean isMax() {
			return value >= MAX;
		}

		@Override
		public int getValue() {
			return value;
		}

		public int getInt() {
			return this.value;
		}

		@Override
		public Bitmap process(Bitmap bitmap) {
			Log.v(TAG, "TintAdjustment: process value = " + value);

			if (bitmap == null) {
				Log.w(TAG, "TintAdjustment.process: bitmap is null");
				bitmap = null;
			} else {
				if (value != MIN) {
					bitmap = BitmapUtils.tint(bitmap, value);
				}
			}

			return bitmap;
		}
	}

	/**
	 * Blur radius from 0 to 8. The constants are floats, but the compound assignments convert the
	 * result back to int, so the value stays whole.
	 */
	private class BlurAdjustment implements Adjustment {
		private static final float MIN = 0;
		private static final float MAX = 8;
		private static final float STEP = 1;

		private int value = (int) MIN;

		@Override
		public void minus() {
			if (!isMin()) {
				value -= STEP;
			}
		}

		@Override
		public void plus() {
			if (!isMax()) {
				value += STEP;
			}
		}

		@Override
		public boolean isMin() {
			return value <= MIN;
		}

		@Override
		public boolean isMax() {
			return value >= MAX;
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public Bitmap process(Bitmap bitmap) {
			Log.v(TAG, "BlurAdjustment: process value = " + value);

			if (bitmap == null) {
				Log.w(TAG, "BlurAdjustment.process: bitmap is null");
				bitmap = null;
			} else {
				if (value != MIN) {
					bitmap = BitmapUtils.blur(bitmap, value);
				}
			}

			return bitmap;
		}
	}

	/**
	 * Contract shared by blur and tint. minus and plus clamp at the bounds, isMin and isMax drive
	 * the button states, getValue goes into PhotoTask, and process must accept null.
	 */
	private interface Adjustment {
		void minus();

		void plus();

		boolean isMin();

		boolean isMax();

		int getValue();

		Bitmap process(Bitmap bitmap);
	}

	/**
	 * Renders the preview off the UI thread. It decodes and crops when no crop is cached, rotates
	 * a cached crop for pending turns, applies the GPU filter and the adjustments, and shows the
	 * result.
	 */
	private class PerformFilterTask extends AsyncTask<Void, Void, Bitmap> {
		View progressBar;
		/**
		 * Retry number. Each failure posts a new task with attempt + 1 until a task at 3 fails;
		 * the retries are not stored in task.
		 */
		private int attempt = 0;
		
		public PerformFilterTask(int attempt) {
			this.attempt = attempt;
		}
		
		public PerformFilterTask() {
		}

		@Override
		protected void onPreExecute() {
			if (!isFinishing()) {
				progressBar = getCurrentFilterProgressBar();
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			try {
				Log.v(TAG, "PerformFilterTask: start");

				// Leaving crop mode set this flag, so the cached crop is recycled and rebuilt with
				// the new framing.
				if (croped) {
					croped = false;
					if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
						croppedBitmap.recycle();
					}
					croppedBitmap = null;
				}
				
				// Each rotate press adds one 90 degree turn to the pending turns; a cached cropped
				// bitmap is turned incrementally rather than by currentRotateDegree.
				if (rotated) {
					rotated = false;
					// Pending turns are taken and reset atomically. A cached crop turns by their
					// sum mod 360: two presses turn it 180, and a full 360 leaves it as is.
					final int turns = pendingRotation.getAndSet(0);
					if (croppedBitmap != null && turns % 360 != 0) {
						Log.d(TAG, "rotate currentbitmap to " + currentRotateDegree);
						croppedBitmap = BitmapUtils.rotate(croppedBitmap, turns % 360);
					}
				}
				
				if (croppedBitmap == null) {
					
					// The crop comes from the part of the bitmap the view shows, in bitmap
					// coordinates.
					final RectF tmp = ivCenter.getVisibleRect();
					final Rect rect = new Rect((int) tmp.left, (int) tmp.top, (int) tmp.right,
							(int) tmp.bottom);

					Log.d(TAG, currentRotateDegree + " @ " + rect);
					final Bitmap bitmap = BitmapUtils.decodeBitmap(originalUri, width);
					final int curWidth = rect.width();
					
					// make the crop width even
					if(curWidth % 2 == 1) {
						Log.e(TAG, "bitmap width " + curWidth + " not % 2 ! changing");
						// A 301 px wide rect grows to 302 on the right when the bitmap is wider
						// than 302. Otherwise it moves its left edge one pixel left if that stays
						// at 0 or more.
						if(bitmap.getWidth() > rect.width() + 1) {
							rect.right = rect.right + 1;
						} else {
							if(rect.left - 1 >= 0) {
								rect.left = rect.left - 1;
							}
						}
						Log.d(TAG, "changed to " + rect.width());
					}
					
					Log.d(TAG, "bitmap w#h = " + bitmap.getWidth() + "#" + bitmap.getHeight());

					Log.d(TAG, "croped rect = " + rect.toShortString());
					

					// An empty rect falls back to a centered square sized from the scale. Display
					// 1080 and scale 1.5 on a 1080 × 1440 bitmap give left 180, right 900, top
					// 360, bottom 1080.
					if (rect.width() == 0) {
						float[] matrixValues = new float[9];
						Matrix imageMatrix = ivCenter.getImageMatrix();
						Log.d(TAG, "PerformFilterTask: imageMatrix = " + imageMatrix.toShortString());
						ivCenter.getImageMatrix().getValues(matrixValues);
						int rectHeight = (int) (DisplayUtils.instance.getDisplayWidthPx() / matrixValues[4]);
						int rectWidth = (int) (DisplayUtils.instance.getDisplayWidthPx() / matrixValues[0]);
						rect.left = bitmap.getWidth() / 2 - rectWidth / 2;
						rect.right = bitmap.getWidth() / 2 + rectWidth / 2;
						rect.top = bitmap.getHeight() / 2 - rectHeight / 2;
						rect.bottom = bitmap.getHeight() / 2 + rectHeight / 2;
					}

					// A rect wider than the bitmap or past its right edge becomes the full width;
					// heights are treated the same way.
					if (rect.width() > bitmap.getWidth() || rect.right > bitmap.getWidth()) {
						rect.left = 0;
						rect.right = bitmap.getWidth();
					}

					if (rect.height() > bitmap.getHeight() || rect.bottom > bitmap.getHeight()) {
						rect.top = 0;
						rect.bottom = bitmap.getHeight();
					}

					Log.d(TAG, "corrected croped rect = " + rect.toShortString());

					final Matrix matrix = new Matrix();
					matrix.setRotate(currentRotateDegree, ivCenter.getWidth() / 2,
							ivCenter.getHeight() / 2);
					
					// Crops and rotates in one step by currentRotateDegree, so a fresh crop
					// already includes every rotation so far.
					croppedBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
					
					Log.d(TAG, "croppedbitmap h#W" + croppedBitmap.getHeight() + "#"
							+ croppedBitmap.getWidth());
				}
				
				if (filtersEnabled) {
					// The GPU output is processed blur first, then tint, in effects order.
					filteredBitmap = getSafeBitmapWithFilterApplied(croppedBitmap, false);
					for (final Adjustment effect : effects) {
						filteredBitmap = effect.process(filteredBitmap);
					}
					
					return filteredBitmap;
				} else {
					// The adjustments work on a copy, so the cached base bitmap stays as it was.
					Bitmap processed = croppedBitmap == null ? null : croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
					for (final Adjustment effect : effects) {
						processed = effect.process(processed);
					}
					filteredBitmap = processed;
					return processed;
				}
			} catch (final OutOfMemoryError e) {
				Log.e("whp.PerformFilterTask", e.toString());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						imageLoader.clearMemoryCache();
						
						// Retries wait for the image view's queue after clearing the image cache;
						// after the third retry fails, the view stays as it was.
						if(ivCenter != null && attempt < 3) {
							ivCenter.post(new Runnable() {
								@Override
								public void run() {
									Log.v(TAG, "execute PerformFilterTask from OutOfMemory catcher, attempt " + attempt);
									new PerformFilterTask(++attempt).execute();
								}
							});
						}
					}
				});

			} catch (final Throwable ex) {
				Log.e("whp.PerformFilterTask", "error occurred: " + ex);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						imageLoader.clearMemoryCache();
						
						if(ivCenter != null && attempt < 3) {
							ivCenter.post(new Runnable() {
								@Override
								public void run() {
									Log.v(TAG, "execute PerformFilterTask from Throwable catcher, attempt " + attempt);
									new PerformFilterTask(++attempt).execute();
								}
							});
						}
					}
				});
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			Log.v(TAG, "whp.PerformFilterTask cancelled");
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A finishing activity skips the view update, but the busy flag is still released
			// below.
			if (!isFinishing()) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				
				Log.v(TAG, "setImage from PerformFilterTask");
				ivCenter.setImageBitmap(result, true);
				ivCenter.setBackgroundColor(result == null ? Color.BLACK : Color.TRANSPARENT);
			}
			
			task = null;
			// The queued render starts only after a successful one; after a failure it stays
			// queued until the next render finishes.
			if (result != null && nextTask != null) {
				task = nextTask;
				nextTask = null;
				task.execute();
			}
		}
	}

	/**
	 * Finds a place for the photo: EXIF GPS first, then the given Location. It then fills city,
	 * country and address by reverse geocoding, and merges the result into locationObject on the
	 * UI thread.
	 */
	private class GeocodingTask extends AsyncTask<Void, Void, LocationObject> {

		Uri photoUri;
		Context mContext;
		Location location;

		public GeocodingTask(Context context, Uri photoUri, Location location) {
			mContext = context;
			this.photoUri = photoUri;
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.pbGeocoding).setVisibility(View.VISIBLE);
		}

		@Override
		protected LocationObject doInBackground(Void... arg0) {
			LocationObject location = null;
			if (photoUri != null) {
				try {
					location = ExifUtils.getExifLocation(mContext, photoUri);
				} catch (Exception e) {
					WHPLog.e(TAG, "Error when get exif location", e);
				}
			}
			if (location != null) {
				Log.d(TAG, "got location from exif " + location);
			} else {
				Log.d(TAG, "no location in exif");
			}

			// The passed Location is used only when the photo has no EXIF position.
			if (this.location != null && location == null) {
				location = new LocationObject();
				location.longitude = this.location.getLongitude();
				location.latitude = this.location.getLatitude();
			}
			
			if (location == null) {
				Log.e(TAG, "failed to get location from any source");
				location = null;
			} else {
				String city = null;
				String country = null;

				try {
					// The decimal point is fixed and there are up to six fraction digits, so the
					// URL is the same in every locale: 48.8566 stays 48.8566 and 0.5 becomes .5.
					DecimalFormatSymbols dfs = new DecimalFormatSymbols();
					dfs.setDecimalSeparator('.');
					DecimalFormat df = new DecimalFormat(".######", dfs);

					String urlGeo = String.format(GEOCODE_URL, df.format(location.latitude),
							df.format(location.longitude), Locale.getDefault());
					URL url = new URL(urlGeo);

					JsonNode rootNode = JacksonParcer.getAddress(url);
					// Every result and component is scanned, so later matches overwrite earlier
					// ones. The type test is a substring match on the JSON text of the types
					// array.
					if (rootNode != null && rootNode.get("status").getTextValue().equals("OK")) {
						Iterator<JsonNode> it = rootNode.get("results").getElements();
						while (it.hasNext()) {
							JsonNode address = it.next();
							Iterator<JsonNode> addrs = address.get("address_components").getElements();
							while(addrs.hasNext()) {
								JsonNode addressComponent = addrs.next();
								final String ln = addressComponent.get("long_name").getTextValue();
								String types = addressComponent.get("types").toString();
								if(types.contains("locality")) {
									city = ln;
								} else if(types.contains("country")) {
									country = ln;
								}
							}
						}
					}

					// The address reads "country, city": France and Lyon give "France, Lyon", and
					// only one of them gives just that name.
					if(city != null || country != null) {
						location.country = country;
						location.city = city;
						location.address = country != null ? country : "";
						if(city != null) {
							if (location.address.length() > 0) {
								location.address += ", ";
							}
							location.address += city;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}

			return location;
		}

		@Override
		protected void onPostExecute(LocationObject result) {
			Log.d(TAG, "GeocodingTask: location " + result);

			// An existing object keeps its name and only gets the new place and coordinates; the
			// first result becomes the object itself.
			if (!isFinishing() && result != null) {
				if (locationObject == null) {
					locationObject = result;
				}
				else {
					locationObject.city = result.city;
					locationObject.country = result.country;
					locationObject.address = result.address;	
					locationObject.latitude = result.latitude;
					locationObject.longitude = result.longitude;
				}
				updateFromLocation();
			}

			// The spinner is hidden even when no location was found or the screen is closing.
			if (findViewById(R.id.pbGeocoding) != null) {
				findViewById(R.id.pbGeocoding).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns location on and redraws the overlay. It then shows the recognized address and loads a
	 * static map image for the coordinates.
	 */
	private void updateFromLocation() {
		Log.v(TAG, "updateFromLocation");

		if (locationObject != null) {
			if (currentLayout != null) {
				updateLayout(currentLayoutDescription, false);
			}

			final TextView city =
					(TextView) footerView.findViewById(R.id.tvLocationCity);
			if (!TextUtils.isEmpty(locationObject.address)) {
				city.setText(getString(R.string.location_recognized, locationObject.address));
			} else {
				city.setText(null);
			}
			
			// Any new location turns location on, even if the user had switched it off.
			locationEnabled = true;

			((ImageView) footerView.findViewById(R.id.ivLocationIcon))
					.setImageResource(R.drawable.ic_location_photo_enabled);
			footerView.findViewById(R.id.ivLocationMapDisabled).setVisibility(View.GONE);

			CacheableImageView ivMap =
					(CacheableImageView) footerView.findViewById(R.id.ivLocationMap);
			ivMap.setOnClickListener(showMapListener);

			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat(".######", dfs);
			// The map is the display width minus 40 dp, by 106 dp. At 1080 px and density 3 it is
			// 960 × 318 px.
			int mapWidth =
					(int) (DisplayUtils.instance.getDisplayWidthPx() - DisplayUtils.instance.dpToPx(40));
			int mapHeight = (int) DisplayUtils.instance.dpToPx(106);

			// Missing coordinates are drawn at 0,0.
			double latitude =
					locationObject.latitude == null ? 0 : locationObject.latitude;
			double longitude =
					locationObject.longitude == null ? 0 : locationObject.longitude;

			String urlStaticMap =
					String.format(STATIC_MAP_URL, df.format(latitude), df.format(longitude),
							df.format(latitude), df.format(longitude), mapWidth, mapHeight);

			Log.v(TAG, "urlStaticMap = " + urlStaticMap);

			DisplayImageOptions displayImageOptions =
					new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.POWER_OF_2)
							.showStubImage(R.drawable.stories_set_stub).cacheOnDisc().build();

			imageLoader.loadImage(urlStaticMap, ivMap, displayImageOptions);
		}
	}

	/**
	 * Shows the enabled or disabled icon and text color and the disabled-map cover; the
	 * coordinates and address are left unchanged.
	 */
	private void updateMapVisibility() {
		ImageView ivMapActive = ((ImageView) footerView.findViewById(R.id.ivLocationIcon));
		TextView city = (TextView) footerView.findViewById(R.id.tvLocationCity);
		
		if (locationEnabled) {
			ivMapActive.setImageResource(R.drawable.ic_location_photo_enabled);
			footerView.findViewById(R.id.ivLocationMapDisabled).setVisibility(View.GONE);
			city.setTextColor(getResources().getColor(R.color.grey_timeline_item_text));
		} else {
			ivMapActive.setImageResource(R.drawable.ic_location_photo_disabled);
			footerView.findViewById(R.id.ivLocationMapDisabled).setVisibility(View.VISIBLE);
			city.setTextColor(getResources().getColor(R.color.disabled_text));
		}
	}

	/**
	 * Largest scale of the side dividers. In the onScroll formula it gives the slope 2 × (1 −
	 * 1/1.1) ≈ 0.18, and the slope grows with this value.
	 */
	private static final float DIVIDER_SCALE_FACTOR = 1.1f;
}
