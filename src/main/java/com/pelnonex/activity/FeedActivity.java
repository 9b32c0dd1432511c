/*
 * Runs the main feed screen. It is a pull-to-refresh list that switches between a photos tab and a
 * likes tab, topped by a strip of photos awaiting approval, a rotating promo banner pager and tab
 * counters. Data is requested by starting services with intents that carry the shared result
 * receiver. Each reply comes back through onReceiveResult, keyed by a request type, which then
 * calls the populate, counter, banner or approve-photo methods that read the cached results from
 * Storage.instance. The scroll listener drives paging once the last row is visible and no request
 * is pending, and it also lowers the unseen counters as rows come into view. Deep links open
 * effect purchase dialogs, queued until billing is set up, and the server-side confirmation of a
 * purchase is retried with growing delays.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.TapeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelnonex.Intents;
import com.pelnonex.OpenGraphChecker;
import com.pelnonex.OpenGraphChecker.OnCheckedListener;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.ApprovePhotoAdapter;
import com.pelnonex.adapters.BannerAdapter;
import com.pelnonex.adapters.FeedLikesAdapter;
import com.pelnonex.adapters.FeedPhotoAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.analytics.Flurry.LinkProv;
import com.pelnonex.analytics.Flurry.LinkScreen;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.application.PelnoNexApplication.ApplicationState;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.billing.SetupBillingObserver;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.dialogs.DialogBuilder;
import com.pelnonex.dialogs.DialogBuilderFactory;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.dialogs.Dialogs.OnDoneReturnListener;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.service.data.PhotoFeedItemObject;
import com.pelnonex.service.data.PhotoFeedObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.PromoObject;
import com.pelnonex.service.data.PromosObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.utils.UrlInterceptions;
import com.pelnonex.utils.ViewUtils;
import com.pelnonex.view.TabBarListView;
import com.pelnonex.view.TransparentDialog;
import com.pelnonex.view.animations.TextColorAnimation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends the async menu base; fields such as inflater, dontHide, notificationsPanel, billing,
 * setupBillingObservers and isPaused are used here but are not declared in this class.
 */
public class FeedActivity extends AsyncMenuBaseActivity {
	private static final String TAG = "whp." + FeedActivity.class.getSimpleName();

	/**
	 * Request code matched in onActivityResult for the Facebook app authorisation result; on
	 * RESULT_OK the returned access token is sent to a service for an open graph check.
	 */
	public static final int	FB_APP_AUTH_RETURN_CODE	= 125;

	/**
	 * True from refresh() until a photo feed reply, success or failure, arrives; while set, the
	 * scroll listener will not page, refreshLikesAdapter clears before adding, and both refresh
	 * methods invalidate instead of notifying a change.
	 */
	private boolean isRefreshing = false;

	private ImageLoader imageLoader;

	private FeedPhotoAdapter mPhotosAdapter;
	private FeedLikesAdapter mLikesAdapter;

	/**
	 * Set to -1 in onCreate and only logged there.
	 */
	private int userID;

	/**
	 * The two tab toggles; their checked state, not mCurrentAdapterId, decides which feed
	 * loadMore, refresh and onNoInternet act on.
	 */
	private CheckedTextView cPhotos;
	private CheckedTextView cLikes;

	/**
	 * Pull-to-refresh list holding the approve header, banner subhead, tab bar, feed rows and
	 * footers; getRefreshableView gives the inner ListView whose header and footer counts are used
	 * for position maths.
	 */
	private TabBarListView mListView;

	private ViewPager vpBanners;
	private BannerAdapter mBannerAdapter;
	private View vBanner;
	/**
	 * Posts mAnimationBannerCallback to advance the banner pager after BANNER_ANIMATION_DELAY;
	 * pending posts are removed in onDestroy and before every repost.
	 */
	private Handler mBannerHandler;
	private AnimationBannerCallback mAnimationBannerCallback;
	/**
	 * Last promo list read from Storage.instance by drawBanner.
	 */
	private PromosObject promos;

	private ViewGroup cView;
	private View vTabBar;

    /**
     * Created in onLoadedUI only when Storage says the open graph check has not run;
     * onActivityResult forwards results to it when it exists.
     */
    private OpenGraphChecker openGraphChecker;

	/**
	 * The open effect purchase dialog, or null once dismissed; product list and purchase updates
	 * refresh it only while it is set.
	 */
	private EffectBuyCardDialog effectBuyCardDialog;

    /**
     * Locked progress dialog shown while the server confirms a store purchase; dismissed and
     * nulled when the request-108 reply arrives.
     */
    private Dialog purchaseProgressDialog;
	/**
	 * Which adapter the list shows; populate methods attach a newly created adapter only when it
	 * matches, and the scroll listener picks which counter to reduce from it.
	 */
	private int mCurrentAdapterId = ADAPTER_ID_PHOTOS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getWrappedInstance(this);
		mBannerHandler = new Handler();
		mAnimationBannerCallback = new AnimationBannerCallback();
		// Asks for a 32-bit RGBA window surface with dithering before any content is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Log.i(TAG, "FeedActivity.onCreate");

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Root view that initContentView returns later; it is fully built here, before
		// super.onCreate runs.
		cView = (ViewGroup) inflater.inflate(R.layout.feed_lay, null);
		cView.setBackgroundColor(getResources().getColor(R.color.white));

		vTabBar = inflater.inflate(R.layout.feed_tab_bar, null);
		vApproveHeader = inflater.inflate(R.layout.feed_approve_header, null);
		mListView = (TabBarListView) cView.findViewById(R.id.list);
		// The pull gesture calls refresh(), which reloads counters, the checked tab, approve
		// photos, banners and the daily reward.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				FeedActivity.this.refresh();
			}
		});

		// The same detector wraps timeLineScrollListener and is handed to both feed adapters when
		// they are created.
		adapterScrollDetector = new AdapterScrollDetector(timeLineScrollListener);
		mListView.setOnScrollListener(adapterScrollDetector);
		
		cPhotos = (CheckedTextView) vTabBar.findViewById(R.id.cPhotos);
		cLikes = (CheckedTextView) vTabBar.findViewById(R.id.cLikes);
		
		setHelveticaBold(cPhotos);
		setHelvetica(cLikes);
		
		// Tab labels start with an empty count; updateCounters later supplies a "(n)" suffix.
		cPhotos.setText(getString(R.string.feed_photo, ""));
		cLikes.setText(getString(R.string.feed_likes, ""));
		
		// Photos is the starting tab, matching the ADAPTER_ID_PHOTOS default of mCurrentAdapterId.
		cPhotos.setChecked(true);
		cPhotos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhotosTabClick();
			}
		});

		cLikes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikesTabClick();
			}
		});

		mListView.getRefreshableView().setScrollingCacheEnabled(true);
		mListView.setAnimationCacheEnabled(true);

		View bannerHeader = inflater.inflate(R.layout.banners, null);
		vBanner = bannerHeader.findViewById(R.id.banner);
		footerView = inflater.inflate(R.layout.list_loading_more, null, false);
		// Decoration order is loading footer, approve header, banner subhead, then tab bar;
		// reduceLikeCounter subtracts the header and footer counts when mapping list rows to
		// likes-adapter rows.
		mListView.addFooterView(footerView);
        mListView.addHeaderView(vApproveHeader);
        mListView.addSubheadView(bannerHeader);
		mListView.setTabBar(vTabBar);
		
		vpBanners = (ViewPager) vBanner.findViewById(R.id.vpBanners);
		// The banner stays hidden until drawBanner finds a non-empty promo list.
		vBanner.setVisibility(View.GONE);

		// Makes the loading footer visible while the first feed loads.
		showLoadingView();

        // setup Approve header view
        lApprove = (TapeView) vApproveHeader.findViewById(R.id.lApprove);
        CacheableImageView bgApprove = (CacheableImageView) vApproveHeader.findViewById(R.id.bgApprove);
        // The approve header background is kept when the view detaches, and the image is loaded
        // once for the life of the activity.
        bgApprove.setFreeOnDetach(false);
        imageLoader.loadImage(getResources(), R.drawable.cover_watch_approve, bgApprove);
        mApprovePhotoAdapter = new ApprovePhotoAdapter(this);
        // The approve strip shows story icons but no add-photo cell.
        mApprovePhotoAdapter.setAddPhotoAbility(false);
        mApprovePhotoAdapter.setShowStoryIcons(true);
        lApprove.setAdapter(mApprovePhotoAdapter);
        mApproveProgress = (ProgressBar) vApproveHeader.findViewById(R.id.approveProgress);
        // The progress spinner stays until updateApprovePhotos runs after a request-117 reply or a
        // change broadcast.
        mApproveProgress.setVisibility(View.VISIBLE);
        lApproveEmpty = (ViewGroup) vApproveHeader.findViewById(R.id.lApproveEmpty);
        lApproveEmpty.setVisibility(View.GONE);
        // Tapping the empty placeholder opens the to-do screen.
        lApproveEmpty.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Intents.showToDoIntent(FeedActivity.this));
            }
        });

		// Gets the shared result receiver before super.onCreate; the service intents built with it
		// route their replies to onReceiveResult.
		getReceiver();
		super.onCreate(savedInstanceState);

        setLabel(null);

		userID = -1;
		Log.d(TAG, "userid = " + userID);
		
		// A change-password extra shows a dialog whose Done sends the code and the new password;
		// the outcome arrives as request 32 and closes the dialog.
		if (getIntent().getBooleanExtra("com.pelnonex.service.EXTRA_SHOW_CHANGE_PASS", false)) {
			final String code = getIntent().getStringExtra("com.pelnonex.service.EXTRA_CODE");
			changePasswordDialog = Dialogs.getChangePasswordDialog(this, Storage.instance.getEmail(), new OnDoneReturnListener() {
				@Override
				public boolean onDoneClicked(String email, String password) {
					startService(Intents.getChangePasswordIntent(FeedActivity.this, getReceiver(), code, password));
					return true;
				}
			});
			changePasswordDialog.show();
		}

		// The rest runs only for a logged-in user: update and crash checks, the settings and
		// owned-purchase requests (the latter answered as request 107), deep-link handling, the
		// approve-photo receiver and the help button.
		if (Storage.instance.isLogged()) {
			PelnoNexApplication.checkForUpdates(this);
			PelnoNexApplication.checkForCrashes(this);

            startService(Intents.getSettingsIntent(this, getReceiver()));
            startService(Intents.getPurchaseMyIntent(getApplicationContext(), getReceiver()));

            // Reuses onNewIntent so a launch URL is handled the same way as one delivered to a
            // running instance.
            onNewIntent(getIntent());

            mApprovePhotoChangedReceiver = new OnApprovePhotosChangedReceiver();
            IntentFilter intentFilter = new IntentFilter("com.pelnonex.service.ACTION_APPROVE_PHOTOS_CHANGED");
            // Approve-photo change broadcasts either update the strip at once or mark it stale
            // while paused.
            LocalBroadcastManager.getInstance(this).registerReceiver(mApprovePhotoChangedReceiver, intentFilter);

            // The top bar's left icon becomes a help button that scrolls to the top and queues the
            // feed help dialog.
            CacheableImageView ivHelp = (CacheableImageView) FeedActivity.this.findViewById(R.id.ivTopBarLeft);
            ivHelp.setVisibility(View.VISIBLE);
            imageLoader.loadImage(getResources(), R.drawable.ic_help, ivHelp);
            ivHelp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onHelpClick();
                }
            });
		}
	}

	@Override
	protected View initContentView() {
		Log.d(TAG, "initContentView");
		showWaitStub();
		dontHide = true;

		// Dialogs are requested unless the stored own id equals -3.
		if (Storage.instance.getMyId() != -3L) {
			askForDialogs();
		}

        // Simple rewards are fetched only when Storage has none cached.
        if (Storage.instance.getSimpleRewards() == null) {
            askForSimpleRewards();
        }

        askForCounters();

        // Both tabs are loaded up front, so switching tabs already has data; each reply builds its
        // own adapter but attaches only the current one.
        askForPhotos(true);
		askForLikes(true);

        // The approve-photo reply also decides whether the approve tutorials are queued.
        askForApprovePhotos();

		askForBanner();

		return cView;
	}

	@Override
	protected void onLoadedUI() {
		Log.i(TAG, "FeedActivity.onLoadedUI");
		if (Storage.instance.openGraphChecked) {
            Log.e(TAG, "og already checked");
		} else {
            Log.e(TAG, "checker created");
            openGraphChecker = new OpenGraphChecker(this, new OnCheckedListener() {

                @Override
                public void onCheckStarted() {
                }

                @Override
                public void onCheckFinished() {
                    startService(Intents.getChangeOpengraphIntent(FeedActivity.this, getReceiver(), true));
                }
            });
            openGraphChecker.check(false);
		}
		super.onLoadedUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getData() != null) {
            Uri url = intent.getData();
            handleUrl(url);
		}
	}

	private static final int PAGE_SIZE = 30;

	public static final int ADAPTER_ID_PHOTOS = 0;
	public static final int ADAPTER_ID_LIKES = 1;
	
	/**
	 * Set by each askForPhotos or askForLikes call and cleared by the photo feed reply or
	 * onNoInternet; while true the scroll listener does not page.
	 */
	private boolean waitingForAnswer = false;
	/**
	 * Set in loadMore and cleared by onLoadMoreComplete at the end of each populate, so only one
	 * page load runs at a time.
	 */
	private boolean loadingMore = false;
	/**
	 * Both come from the more flag of the stored feed after each reply; once false, the scroll
	 * listener stops paging that tab and the joined footer is shown.
	 */
	private boolean canLoadMorePhotos = true;
	private boolean canLoadMoreLikes = true;
	/**
	 * Cleared on the first onResume.
	 */
	private boolean isJustOpened = true; 

	
	/**
	 * Set while the server confirms a purchase so onBackPressed does nothing; cleared when the
	 * request-108 reply arrives, whatever its result.
	 */
	private boolean isBackButtonLockedByPhotoFeed = false;
    private AdapterScrollDetector adapterScrollDetector;


	@Override
	protected void onResume() {
		super.onResume();
		imageLoader.restoreImageViews();
		setSelectedMenuItem(R.id.tvFeed);
		isJustOpened = false;
        if (mApprovePhotosChanged) {
            updateApprovePhotos();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBannerHandler.removeCallbacks(mAnimationBannerCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApprovePhotoChangedReceiver);
        mApprovePhotoChangedReceiver = null;
    }

	@Override
	protected void onApplicationDeployed() {
		super.onApplicationDeployed();
		mListView.setRefreshing(true);
	}
	
	void askForDialogs() {
		startService(Intents.getDialogsIntent(this, getReceiver(), 30, 0));
	}

    /**
     * Guarded by mAskingCounters so repeated refreshes do not stack counter requests; the flag
     * resets when request 115 replies with any result code.
     */
    private void askForCounters() {
        if (!mAskingCounters) {
            mAskingCounters = true;
            Intent intent = Intents.getPhotoFeedCountersIntent(this, getReceiver());
            startService(intent);
        }
    }

	/**
	 * Builds a likes-block feed request. On refresh maxTimestamp stays -1; when paging it is the
	 * timestamp of the last cached block, e.g. blocks stamped 900, 850, 800 pass 800.
	 */
	private void askForLikes(boolean isRefreshing) {
		waitingForAnswer = true;
		Log.d(TAG, "askForLikes");
		int maxTimestamp = -1;
		if (!isRefreshing && likesObject != null && likesObject.blocks != null && likesObject.blocks.size() > 0) {
			int count = likesObject.blocks.size();
			maxTimestamp = likesObject.blocks.get(count - 1).timestamp;
		}
		Intent intent = Intents.getPhotoFeedIntent(this, getReceiver(), -1, maxTimestamp, new String[]{"user_likes"});
		startService(intent);
	}

	/**
	 * Same as askForLikes for the photo block: -1 on refresh, otherwise the timestamp of the last
	 * cached photo block.
	 */
	private void askForPhotos(boolean isRefreshing) {
		waitingForAnswer = true;
		Log.d(TAG, "askForPhotos");
		int maxTimestamp = -1;
		if (!isRefreshing && photosObject != null && photosObject.blocks != null && photosObject.blocks.size() > 0) {
			int count = photosObject.blocks.size();
			maxTimestamp = photosObject.blocks.get(count - 1).timestamp;
		}
		Intent intent = Intents.getPhotoFeedIntent(this, getReceiver(), -1, maxTimestamp, new String[]{"photo"});
		startService(intent);
	}
	
	private void askForBanner() {
		Intent intent = Intents.getPromoIntent(this, getReceiver());
		startService(intent);
	}

    private void askForApprovePhotos() {
        startService(Intents.getMyApprovePhotosIntent(this, getReceiver()));
    }

    private void askForSimpleRewards() {
        Intent intent = Intents.getSimpleRewardsIntent(this, getReceiver());
        startService(intent);
    }

	/**
	 * Runs on every scroll callback. It first pages the checked tab, then lowers the unseen
	 * counter of the current adapter.
	 */
	private final AbsListView.OnScrollListener timeLineScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Pages when the last row, headers and footers included, is on screen, the checked tab
			// has more, and no populate, request, refresh or page load is running; e.g. first 20
			// plus visible 6 reaching total 26 triggers it.
			if (totalItemCount > 0 && (canLoadMorePhotos && cPhotos.isChecked() || canLoadMoreLikes && cLikes.isChecked()) && !populating && !waitingForAnswer && !isRefreshing && (firstVisibleItem + visibleItemCount) >= totalItemCount
					&& !loadingMore) {
				loadMore();
			}
            if (mCurrentAdapterId == ADAPTER_ID_PHOTOS) {
                reducePhotoCounter(firstVisibleItem, visibleItemCount);
            } else {
                reduceLikeCounter(firstVisibleItem, visibleItemCount);
            }
		}
	};

    /**
     * Treats every row down to the screen bottom as seen. Remaining = original photos count minus
     * (firstVisible + visibleItemCount), clamped at 0, and applied only when lower than the shown
     * count, so scrolling back never raises it. Example: original 12, first 3, visible 5 gives 4.
     * Header rows count toward this sum.
     */
    private void reducePhotoCounter(int firstVisible, int visibleItemCount) {
        int lastCounter  = mCurrentCounters.photos;
        int newCounter = mOriginalCounters.photos - (firstVisible + visibleItemCount);
        if (newCounter < 0) {
            newCounter = 0;
        }
        if (newCounter < lastCounter) {
            mCurrentCounters.photos = newCounter;
            updateCounters(mCurrentCounters);
            // When photos reach zero while likes remain, the likes tab is animated.
            if (newCounter == 0 && mCurrentCounters.likes > 0) {
                animateUnwatched(cLikes);
            }
        }
    }

    /**
     * Maps the last visible row to a likes-adapter position by subtracting 1 and the header and
     * footer counts, e.g. first 10, visible 4, 3 headers, 1 footer gives 9. The adapter then
     * counts the likes between the previous high-water position and this one, and that sum is
     * subtracted from the shown count. The high-water mark advances only when the count actually
     * drops.
     */
    private void reduceLikeCounter(int firstVisible, int visibleItemCount) {
        int lastCounter  = mCurrentCounters.likes;
        int lastVisiblePosition = firstVisible + visibleItemCount - 1 - mListView.getRefreshableView().getHeaderViewsCount() - mListView.getRefreshableView().getFooterViewsCount();
        if (lastVisiblePosition > mLastVisiblePositionInLikesAdapter) {
            int newWatchedLikes = mLikesAdapter.getLikeCount(mLastVisiblePositionInLikesAdapter, lastVisiblePosition);
            int newCounter = lastCounter - newWatchedLikes;
            if (newCounter <= lastCounter) {
                if (newCounter < 0) {
                    newCounter = 0;
                }
                if (newCounter < lastCounter) {
                    mCurrentCounters.likes = newCounter;
                    mLastVisiblePositionInLikesAdapter = lastVisiblePosition;
                    updateCounters(mCurrentCounters);
                    if (newCounter == 0 && mCurrentCounters.photos > 0) {
                        animateUnwatched(cPhotos);
                    }
                }
            }
        }
    }

    private void animateUnwatched(final TextView textView) {
        Log.v(TAG, "animateUnwatched");
        // Passing false lets each child keep its own interpolator, so the colour animation keeps
        // its decelerate curve.
        AnimationSet animationSet = new AnimationSet(false);
        ScaleAnimation scaleAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.watch_tab_scale);
        animationSet.addAnimation(scaleAnimation);
        Resources res = getResources();
        int startColor = res.getColor(R.color.watch_start_anim);
        int endColor = res.getColor(R.color.watch_end_anim);
        TextColorAnimation colorAnimation = new TextColorAnimation(textView, startColor, endColor);
        // The colour runs from start to end over 1200 ms and then reverses once, with no fill, so
        // the text ends where it began.
        colorAnimation.setDuration(1200);
        colorAnimation.setInterpolator(new DecelerateInterpolator(3));
        colorAnimation.setRepeatMode(Animation.REVERSE);
        colorAnimation.setRepeatCount(1);
        colorAnimation.setFillEnabled(false);
        colorAnimation.setFillAfter(false);
        colorAnimation.setFillBefore(false);
        animationSet.addAnimation(colorAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On end the animation is cleared and the tab's colour state list is set back, so
                // checked and unchecked colours apply again.
                textView.clearAnimation();
                textView.setTextColor(getResources().getColorStateList(R.color.tab_text));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textView.startAnimation(animationSet);
    }

    /**
     * Pages whichever tab is checked; loadingMore stays true until the next populate completes.
     */
    private void loadMore() {
		Log.d(TAG, "loadMore()");
		loadingMore = true;
		
		if (cPhotos.isChecked()) {
			askForPhotos(false);
		} else {
			askForLikes(false);
		}
	}

	void onLoadMoreComplete() {
		loadingMore = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult "+requestCode+" @ "+resultCode);
		
		if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()){
			GoogleBilling ggb = (GoogleBilling)billing;
			if (ggb.handleActivityResult(requestCode, resultCode, data)) 
				return;
		}
	
		if (data != null && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
			
		if (openGraphChecker != null) {
			openGraphChecker.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == FB_APP_AUTH_RETURN_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "after app ret code");
				String error = data.getStringExtra("error");
				if (error != null) {
					Log.d(TAG, "Error ! " + error);
				}
				Flurry.onSocialLinked(LinkScreen.settings, LinkProv.Facebook);
				// The token is checked by a service; a valid reply, request 47, starts
				// WebAuthActivity with request code 17.
				startService(Intents.getOpenGraphCheckerIntent(getApplicationContext(), getReceiver(), data.getStringExtra("access_token")));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "in result cancelled");
				hideWaitStub(false);
			}
		} else if (requestCode == 17) {
			// result of WebAuthActivity
			if (resultCode == Activity.RESULT_OK) {
				int prov = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
				Log.d(TAG, "prov = " + prov);
				// Provider 2, 1 and 3 send the Facebook, Twitter and VK linked events; the
				// provider is then recorded as followed and settings are fetched again.
				if (prov == 2) {
					Flurry.onSocialLinked(LinkScreen.settings, LinkProv.Facebook);
				} else if (prov == 1) {
					Flurry.onSocialLinked(LinkScreen.settings, LinkProv.Twitter);
				} else if (prov == 3) {
					Flurry.onSocialLinked(LinkScreen.settings, LinkProv.VK);
				}
				Storage.instance.addFollowUsProvider(prov);
				startService(Intents.getSettingsIntent(getApplicationContext(), getReceiver()));

				hideWaitStub(false);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "in result cancelled");
				String error = null;
				String code = null;

				if (data != null) {
					error = data.getStringExtra("error");
					code = data.getStringExtra("com.pelnonex.service.EXTRA_ERROR_CODE");
				}
				Log.d(TAG, "code = " + code + "error " + error);

				// API_AlreadyInUse gets its own message, any other code is appended to a generic
				// one, and with no code the raw error text is shown.
				if (code != null) {
					if (code.equalsIgnoreCase("API_AlreadyInUse")) {
						Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_Settings), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.something_goes_wrong__Settings) + code, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Error durning auth. " + error, Toast.LENGTH_SHORT).show();
					Log.d(TAG, "In cancelled. Error ! " + error);

				}

				hideWaitStub(false);
			}
		} else if (requestCode == 80) {
			// Result carrying an edited photo. The item index is checked against the adapter count
			// (count 10, id 10 is rejected), and the item's photo is replaced only when exactly
			// one photo came back and the item already has a photo. These early returns skip the
			// base call.
			if (resultCode == Activity.RESULT_OK) {

				ArrayList<PhotoObject> photos = data.getParcelableArrayListExtra("com.pelnonex.service.EXTRA_PHOTO_LIST");
				int id = data.getIntExtra("com.pelnonex.EXTRA_PHOTO_FEED_ITEM_ID", -1);
				if (id == -1) {
					Log.w(TAG, "Illegal photo feed item id: " + id);
					return;
				}
				if (mPhotosAdapter != null) {
					if (mPhotosAdapter.getCount() <= id) {
						Log.w(TAG, "Illegal photo feed item id: " + id + " count of photo feed items = " + mPhotosAdapter.getCount());
						return;
					}
					PhotoFeedItemObject item = mPhotosAdapter.getItem(id);

					if (item.photo != null && photos != null && photos.size() == 1) {
						item.photo = photos.get(0);
						mPhotosAdapter.notifyDataSetChanged();
					}
				}
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Used only for logging in the photo feed reply. True when no photo feed is stored, Storage
	 * flags a change, or the photos adapter's first item differs from the stored feed's first
	 * block.
	 */
	private boolean isPhotoFeedChanged() {
		return getPhotoFeedObject() == null || Storage.instance.photoFeedChanged || mPhotosAdapter != null && mPhotosAdapter.getCount() > 0
				&& getPhotoFeedObject().blocks.size() > 0 && !mPhotosAdapter.getItem(0).equals(getPhotoFeedObject().blocks.get(0));
	}

	/**
	 * Local references to the stored watch feeds, renewed by each populate; askFor methods read
	 * their last block for paging, and the like-failure path edits photosObject in place.
	 */
	private PhotoFeedObject photosObject;
	private PhotoFeedObject likesObject;

	

    /**
     * mOriginalCounters holds the server counts from the last request-115 reply; mCurrentCounters
     * is the shown copy that scrolling lowers.
     */
    private PhotoFeedCountersObject mOriginalCounters = new PhotoFeedCountersObject();
    private PhotoFeedCountersObject mCurrentCounters = new PhotoFeedCountersObject();
    private boolean mAskingCounters = false;
    /**
     * High-water likes-adapter position already counted as seen; reset to the header count on each
     * likes reply.
     */
    private int mLastVisiblePositionInLikesAdapter = 0;

    /**
     * Set by the broadcast receiver while paused so onResume can refresh the approve strip.
     */
    private boolean mApprovePhotosChanged = false;

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// result codes: 3 success, 2 failure, 5 no internet, 0 cancelled
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
			// For the photo feed reply, the block name says which tab it belongs to; the feed data
			// itself is read from Storage.instance, not from resultData.
			if (request == 79) {
				// photo feed
				if (resultCode == 3) {
					if (resultData == null) {
						throw new IllegalStateException("Result data is null");
					}
					String[] blocks = resultData.getStringArray("com.pelnonex.service.EXTRA_PHOTO_FEED_BLOCKS");
					if (blocks == null) {
						throw new NullPointerException("blocks is null");
					}
					// Exactly one block is expected, since each askFor request asks for a single
					// block type.
					if (blocks.length != 1) {
						throw new IllegalArgumentException("Illegal block length: " + blocks.length);
					}
					String logRefreshing;
					if (isRefreshing) {
						logRefreshing = "Refreshing";
					} else {
						logRefreshing = "";
					}
					String logChanged;
					if (isPhotoFeedChanged()) {
						logChanged = "Changed";
					} else {
						logChanged = "";
					}
					String logBlock = "block: " + blocks[0];

					Log.d(TAG, String.format("got photo feed. %s %s %s", logBlock, logRefreshing, logChanged));

					if (blocks[0].equals("photo")) {
						canLoadMorePhotos = getWatchPhotosObject().more;
						populatePhotos();
					} else if (blocks[0].equals("user_likes")) {
						canLoadMoreLikes = getWatchLikesObject().more;
						// A fresh likes reply resets the seen baseline to the header count before
						// repopulating.
						mLastVisiblePositionInLikesAdapter = mListView.getRefreshableView().getHeaderViewsCount();
						populateLikes();
					} else {
						throw new IllegalStateException("Illegal block type: " + blocks[0]);
					}
                    Log.d(TAG, "populate - from GET_PHOTO_FEED");
					// A reply for either tab ends refreshing and waiting, so a refresh waits for a
					// single reply.
					dontHide = false;
					hideWaitStub(false);
					mListView.onRefreshComplete();
					isRefreshing = false;
					waitingForAnswer = false;

                    if (notificationsPanel != null) {
                        notificationsPanel.updateNotificationIcon();
                    }
                    showTutorialFeedDialogIfNeeded();

				} else if (resultCode == 2 || resultCode == 5) {
					// On failure or no internet the loading state is cleared so paging and refresh
					// can try again; only no-internet shows a dialog, skipped while finishing, and
					// any exception from showing it is logged.
					Log.e(TAG, "Error on get timeline!");
					Intents.logExtras(resultData);

					dontHide = false;
					waitingForAnswer = false;
					isRefreshing = false;
					hideWaitStub(false);
					if (resultCode == 5 && !isFinishing()) {
						try {
							Dialogs.getNoInternetDialog(this).show();
						} catch (Throwable ex) {
							Log.e(TAG, "Dialogs.getNoInternetDialog error: " + ex.toString());
						}
					}
				}
			} else if (request == 32) {
				// change password
				if (resultCode == 3) {
					// Each outcome shows a message in the dialog and closes it; these branches
					// return before the base handler.
					changePasswordDialog.showErrorAndClose(Storage.instance.getString(R.string.password_changed_TimeLine));
					return;
				} else if (resultCode == 2) {
					changePasswordDialog.showErrorAndClose(Storage.instance.getString(R.string.something_went_wrong_TimeLine));
					return;
				} else if (resultCode == 5) {
					changePasswordDialog.showErrorAndClose(Storage.instance.getString(R.string.no_internet_connection_TimeLine));
					return;
				}
			} else if (request == 7) {
				// like
				boolean isLiked;
				if (resultCode == 3) {
					// On success, with open graph posting enabled, the liked photo's page URL is
					// posted as a like with the stored Facebook token.
					if (Storage.instance.isPostToOpenGraph()) {
						long likedId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID", -1);

						if (likedId == -1) {
							Log.d(TAG, "ERROR! LikedId == -1");
							return;
						}
						String siteUrl = "http://photoshare.example/photo/" + likedId;
						startService(Intents.getOpenGraphLikeIntent(this, WebAuthActivity.restoreToken(this, SocialType.FACEBOOK).getToken(), siteUrl));
					}
				} else if (resultCode == 2 || resultCode == 5) {
					// On failure the local like is reverted, but only if the reported position
					// still holds the same photo id. isLiked is the attempted state, so with like
					// 10 and isLiked true the photo goes back to 9 with wasvote 0.
					isLiked = resultData.getBoolean("com.pelnonex.service.EXTRA_IS_LIKED");
					long likedId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
					int pos = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION", -1);
					Log.e(TAG, "error while liking. pos = " + pos + "isLiked = " + isLiked);

					if (photosObject != null && pos >= 0 && pos < photosObject.blocks.size() && photosObject.blocks.get(pos).photo.id == likedId) {
						// revert the like state
						if(isLiked) {
							photosObject.blocks.get(pos).photo.like--;
							photosObject.blocks.get(pos).photo.wasvote = 0;
						}
						else {
							photosObject.blocks.get(pos).photo.like++;
							photosObject.blocks.get(pos).photo.wasvote = 1;
						}
					
						refreshPhotosAdapter(photosObject.blocks);
					} else {
						Log.e(TAG, "photo.id != likedId. " + pos + " != " + likedId);

					}
					if (resultCode == 5 && !isFinishing()) {
						try {
							Dialogs.getNoInternetDialog(this).show();
						} catch (Throwable ex) {
							Log.e(TAG, "Dialogs.getNoInternetDialog error: " + ex.toString());
						}

					}

                    // API_Banned shows a toast naming the user from the reply's id-name object.
                    String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");

                    if ("API_Banned".equalsIgnoreCase(errorCode)) {
                        IdNameObject user = resultData.getParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT");
                        String name = user.name;
                        String text = String.format(getString(R.string.username_blocked_you), name);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                
			} else if (request == 48) {
				if (resultCode == 3) {
					// Success only redraws the photos adapter.
					if (mPhotosAdapter != null) {
						mPhotosAdapter.notifyDataSetChanged();
					}
				}
            } else if (request == 47) {
                // open graph token check
                if (resultCode == 3) {
                    // A valid token is passed to WebAuthActivity as a Facebook connect, and its
                    // result returns as request code 17 in onActivityResult.
                    String tokenString = resultData.getString("com.pelnonex.service.EXTRA_TOKEN");
                    boolean valid = resultData.getBoolean("com.pelnonex.service.EXTRA_OPENGRAPH");
                    Log.d(TAG, valid + " checked token");
                    if (valid) {
                        Intent intent = new Intent(getApplicationContext(), WebAuthActivity.class);
                        intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2); // provider 2 is Facebook
                        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", tokenString);
                        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
                        Log.d(TAG, "starting");
                        startActivityForResult(intent, 17);
                    } else {
                        hideWaitStub(false);
                    }
                } else if (resultCode == 0) {
                    // A cancelled check shows an error toast and lifts the wait stub.
                    Log.d(TAG, "in result cancelled");
                    Toast.makeText(getApplicationContext(), "Error during auth. ", Toast.LENGTH_SHORT).show();
                    hideWaitStub(false);
                }
			} else if (request == 107) {
                // my purchases
                if (resultCode == 3) {
                    // Owned SKUs unlock their matching effects.
                    ArrayList<String> purchases = resultData.getStringArrayList("com.pelnonex.EXTRA_PURCHASE_LIST");
                    onUpdateProductStates(purchases);
                }
            } else if (request == 108) {
                // purchase buy
                if (purchaseProgressDialog != null) {
                    // The progress dialog and back lock end on any confirmation reply, before its
                    // result is examined.
                    purchaseProgressDialog.dismiss();
                    purchaseProgressDialog = null;
                }
                isBackButtonLockedByPhotoFeed = false;
                if (resultCode == 3) {
                    Log.v(TAG, "request purchase buy success finished");
                    // On success the purchase is provisioned with the billing object and the
                    // effect mapped from the SKU is unlocked.
                    if (billing != null) {
                        String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                        String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
                        billing.onProductProvisioned(data, signature);
                    }
                    String sku = resultData.getString("com.pelnonex.EXTRA_PURCHASE");
                    Product product = ProductUtils.createByGooglePurchaseId(sku);
                    if (product != null) {
                        PhotoEffect processing = PhotoEffectUtils.getProcessingByProduct(product);
                        if (processing != null) {
                            Log.v(TAG, "filter " + processing.getProduct().getGooglePurchaseId() + " was purchased");
                            processing.setLocked(false);
                        }
                    }
                } else if (resultCode == 2) {
                    Log.v(TAG, "request purchase buy - error");
                    final String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                    String errorInfo = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
                    final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                    final String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
                    // A duplicate-receipt access violation is handled like success: the purchase
                    // is provisioned and the base handler skipped.
                    if ("API_AccessViolation".equalsIgnoreCase(errorCode) && "duplicate receipt".equalsIgnoreCase(errorInfo)) {
                        billing.onProductProvisioned(data, signature);
                        return;
                    } else if ("API_AccessViolation".equalsIgnoreCase(errorCode) || "API_AlreadyInUse".equalsIgnoreCase(errorCode)) {
                        // Other access violations and already-in-use are logged and not retried.
                        Log.w(TAG, "request purchase buy - error: code = " + errorCode + " info = " + errorInfo);
                    } else {
                        // retry with a growing delay until the timeout is reached
                        if (firstAttemptTime + REPEAT_TIMEOUT > System.currentTimeMillis() + repeatDelay) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Resending stops once the activity is finishing.
                                    if (!isFinishing()) {
                                        repeatDelay += INCREASE_DELAY;
                                        Intent intent = Intents.getPurchaseBuyIntent(getApplicationContext(), getReceiver(), data, signature);
                                        startService(intent);
                                    }
                                }
                            }, repeatDelay);
                        }
                        return;
                    }
                }

            } else if (request == 115) {
                // photo feed counters
                mAskingCounters = false;
                // mAskingCounters was cleared just above for any result code. On success the
                // server counts become the originals and are copied field by field into the shown
                // counters, which stay a separate object.
                if (resultCode == 3) {
                    PhotoFeedCountersObject countersObject = resultData.getParcelable("com.pelnonex.EXTRA_PHOTO_FEED_COUNTERS");
                    mOriginalCounters = countersObject;
                    mCurrentCounters.likes = mOriginalCounters. likes;
                    mCurrentCounters.photos = mOriginalCounters. photos;
                    updateCounters(countersObject);
                }
            } else if (request == 74) {
                // promo banners
                if (resultCode == 3) {
					// Banners are redrawn from Storage.instance on success.
					drawBanner();
				}
            } else if (request == 117) {
                // my approve photos
                if (resultCode == 3) {
                    // The strip is updated, then the approve tutorials are queued if their
                    // conditions hold.
                    updateApprovePhotos();
                    showTutorialApproveProgressDialogIfNeeded();
                    showTutorialApproveVerdictDialogIfNeeded();
                }
            }

        super.onReceiveResult(resultCode, resultData);
	}

	@Override
	protected void onNoInternet() {
		Log.i(TAG, "onNoInternet");
		if (cPhotos.isChecked() && getWatchPhotosObject() != null) {
			Log.i(TAG, "watchActivity was not null");
			waitingForAnswer = false;
			populatePhotos();
			dontHide = false;
			hideWaitStub(false);
		} else if (cLikes.isChecked() && getWatchLikesObject() != null) {
			Log.i(TAG, "watchActivity was not null");
			waitingForAnswer = false;
			populateLikes();
			dontHide = false;
			hideWaitStub(false);
		}
		super.onNoInternet();
	}

    /**
     * An empty or missing list shows the placeholder, and the adapter gets an empty list rather
     * than null. Otherwise the strip is shown and invalidated so it redraws from scratch. The
     * stale flag is cleared either way.
     */
    private void updateApprovePhotos() {
        mApproveProgress.setVisibility(View.GONE);
        ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotos();
        if (approvePhotos == null || approvePhotos.isEmpty()) {
            lApproveEmpty.setVisibility(View.VISIBLE);
            lApprove.setVisibility(View.GONE);
            if (approvePhotos == null) {
                mApprovePhotoAdapter.setPhotos(new ArrayList<PhotoObject>());
            } else {
                mApprovePhotoAdapter.setPhotos(approvePhotos);
            }
            mApprovePhotoAdapter.notifyDataSetChanged();
        } else {
            lApproveEmpty.setVisibility(View.GONE);
            lApprove.setVisibility(View.VISIBLE);
            mApprovePhotoAdapter.setPhotos(approvePhotos);
            Log. w(TAG, "updateApprovePhotos");
            mApprovePhotoAdapter.notifyDataSetInvalidated();
        }
        mApprovePhotosChanged = false;
    }

    /**
     * Zero gives an empty suffix, otherwise "(n)"; e.g. photos 5 gives "(5)".
     */
    private void updateCounters(PhotoFeedCountersObject countersObject) {
        String photoCount = countersObject.photos == 0 ? "" : "(" + countersObject.photos + ")";
        String likesCount = countersObject.likes == 0 ? "" : "(" + countersObject.likes + ")";
        cPhotos.setText(getString(R.string.feed_photo, photoCount));
        cLikes.setText(getString(R.string.feed_likes, likesCount));
    }

	/**
	 * Reloads counters, only the checked tab's feed, approve photos, banners and the daily reward;
	 * isRefreshing stays set until a photo feed reply.
	 */
	void refresh() {
		Log.d(TAG, "refresh()");
		isRefreshing = true;
        askForCounters();
		if (cPhotos.isChecked()) {
			askForPhotos(true);
		} else {
			askForLikes(true);
		}
        askForApprovePhotos();
		askForBanner();
		askForDailyReward();
	}

	/**
	 * The first non-empty promo list creates the adapter and shows the banner, and later calls
	 * pass in the new list. A NullPointerException from setAdapter hides the banner, logs the view
	 * tree, reports the trace and drops the adapter so the next call starts over. Each call
	 * restarts the rotation timer, and so does every page selection, so a swipe delays the next
	 * auto-advance.
	 */
	private void drawBanner() {
		Log.d(TAG, "drawBanner");
		promos = Storage.instance.promosObject;
		if (promos != null && promos.list != null && !promos.list.isEmpty()) {
			if (mBannerAdapter == null) {
				mBannerAdapter = new BannerAdapter(this, promos.list);
				vBanner.setVisibility(View.VISIBLE);

                if (vpBanners == null) {
                    vpBanners = (ViewPager) vBanner.findViewById(R.id.vpBanners);
                }
                try {
                    vpBanners.setAdapter(mBannerAdapter);
                } catch (NullPointerException e) {
                    Log.w(TAG, "NPE in vpBanners.setAdapter");
                    Log.w(TAG, "vBanner = " + vBanner + ", size = " + ((ViewGroup) vBanner).getChildCount());
                    ViewUtils.printViewHierarchy((ViewGroup)vBanner, "vBanner");
					mBannerAdapter = null;
					vBanner.setVisibility(View.GONE);
					PelnoNexApplication.sendStackTrace(e);
					return;
				}
			} else {
				mBannerAdapter.setPromos(promos.list);
				mBannerAdapter.notifyDataSetChanged();
			}

            vpBanners.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    mBannerHandler.removeCallbacks(mAnimationBannerCallback);
                    mBannerHandler.postDelayed(mAnimationBannerCallback, BANNER_ANIMATION_DELAY);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mBannerHandler.removeCallbacks(mAnimationBannerCallback);
            mBannerHandler.postDelayed(mAnimationBannerCallback, BANNER_ANIMATION_DELAY);
		} else {
			if (vBanner != null) {
				// With no promos the banner is hidden.
				vBanner.setVisibility(View.GONE);
			}
		}

	}

    /**
     * Advances the pager while the banner is visible and wraps to 0 after the last page: with 3
     * pages, item 2 goes to 0. It does not repost itself; onPageSelected reposts the callback when
     * the page changes.
     */
    private void showNextBannerPage() {
		if (vBanner.getVisibility() == View.VISIBLE) {
			int nextItem = vpBanners.getCurrentItem() + 1;
			int count = mBannerAdapter.getCount();
			if (nextItem >= count) {
				nextItem = 0;
			}
			vpBanners.setCurrentItem(nextItem);
		}
	}

	/**
	 * Null is not ongoing, and a promo missing either date is. Otherwise both dates are parsed as
	 * epoch milliseconds and accepted when start is on or before now and end is on or after it,
	 * same day counting as equal. A date that does not parse logs and returns false.
	 */
	@SuppressWarnings("unused")
	private boolean isOngoingPromo(PromoObject po) {
		if (po == null) {
			return false;
		}

		if (po.startdate == null || po.endate == null) {
			return true;
		}
		try {
			Calendar calstart = Calendar.getInstance();
			calstart.setTimeInMillis(Long.parseLong(po.startdate));
			Calendar calend = Calendar.getInstance();
			calend.setTimeInMillis(Long.parseLong(po.endate));
			Calendar calNow = Calendar.getInstance();
			// Zeroes the hour, minute and second fields of the current time before comparing.
			calNow.set(Calendar.HOUR, 0);
			calNow.set(Calendar.MINUTE, 0);
			calNow.set(Calendar.SECOND, 0);

			if ((isDateEqual(calstart.getTime(), calNow.getTime()) || (calstart.getTime().before(calNow.getTime())))
					&& ((isDateEqual(calend.getTime(), calNow.getTime()) || calend.getTime().after(calNow.getTime()))))

				return true;
		} catch (NumberFormatException ex) {
			Log.e(TAG, ex.toString());
		}
		return false;
	}

	/**
	 * Equal when year, month and day of month match in the default calendar, regardless of time of
	 * day.
	 */
	private static boolean isDateEqual(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);

		return (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
	}

	/**
	 * True while a populate runs; the scroll listener does not page meanwhile.
	 */
	private boolean populating = false;

	/**
	 * Takes the stored watch photos feed and adjusts newly added items. It then creates the
	 * adapter on first use, attaching it only if photos is the current tab, or refreshes it.
	 * Finally it records how many items were handled, ends the page load, adds the joined footer
	 * when no pages remain, and hides the empty text.
	 */
	private void populatePhotos() {
		Log.d(TAG, "populatePhotos started");
		populating = true;
		photosObject = getWatchPhotosObject();
		if (photosObject == null) {
			Log.e(TAG, "photosObject was null!");
			return;
		}
		Log.d(TAG, "photoObject items size " + photosObject.blocks.size());
		int size = photosObject.blocks.size();

		Log.d(TAG, "added to|photosObject size." + addedToPhotos + "|" + size);
		// Only items from addedToPhotos onward are visited: 30 handled with the feed now 60 visits
		// indexes 30 to 59.
		for (int j = addedToPhotos; j < size; j++) {
			PhotoFeedItemObject itemObject = photosObject.blocks.get(j);
			if ((itemObject.getTypeId() == 0) && itemObject.type.equalsIgnoreCase("photo")) {
				if (Storage.instance.isUSSRLocale()) {
					// When isUSSRLocale is true, photo items whose story id is 3 get a fixed story
					// name.
					if (itemObject.photo.story.id == 3) {
						itemObject.photo.story.name = "Фотография";
					}
				}
			}
		}

		Log.d(TAG, " photoFeedObject items size " + photosObject.blocks.size());
		if (mPhotosAdapter == null) {
			mPhotosAdapter = new FeedPhotoAdapter(this, photosObject.blocks, adapterScrollDetector);
            if (mCurrentAdapterId == ADAPTER_ID_PHOTOS) {
                mListView.setAdapter(mPhotosAdapter);
            }
			Log.d(TAG, "adapter created");
		} else {
			refreshPhotosAdapter(photosObject.blocks);
		}
		// Remembers how far this feed has been processed for the next populate.
		addedToPhotos = size;

		onLoadMoreComplete();
		
		if (!canLoadMorePhotos) {
			showJoinedView();
		}
		TextView view = (TextView) findViewById(R.id.tvEmpty);
		setHelveticaBold(view);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		populating = false;
		Log.d(TAG, "populate mCompleted");
	}

	/**
	 * Replaces the adapter contents unless they already equal the given list. API 11 and later use
	 * addAll; older ones add item by item with notify-on-change off, so only the single notify
	 * below redraws. A refresh invalidates rather than reporting a change.
	 */
	private void refreshPhotosAdapter(List<PhotoFeedItemObject> objects) {
		Log.d(TAG, "in refreshPhotosAdapter");
		if (mPhotosAdapter.objects.equals(objects)) {
			Log.d(TAG, "lists was equals");
		} else {
			mPhotosAdapter.clear();
			if (Build.VERSION.SDK_INT >= 11) {
				mPhotosAdapter.addAll(objects);
			} else {
				mPhotosAdapter.setNotifyOnChange(false);
				for (PhotoFeedItemObject tObject : objects) {
					mPhotosAdapter.add(tObject);
				}
			}
		}
		if (isRefreshing) {
			mPhotosAdapter.notifyDataSetInvalidated();
		} else {
			mPhotosAdapter.notifyDataSetChanged();
		}

		Log.d(TAG, "adapter count - " + mPhotosAdapter.getCount() + " list size " + objects.size());
	}

    /**
     * Appends the given likes; on refresh the adapter is cleared first so the list is replaced.
     */
    private void refreshLikesAdapter(List<PhotoFeedItemObject> objects) {
        Log.d(TAG, "in refreshLikesAdapter");
        if (isRefreshing) {
            mLikesAdapter.clear();
        }
        mLikesAdapter.addLikes(objects);
        if (isRefreshing) {
            mLikesAdapter.notifyDataSetInvalidated();
        } else {
            mLikesAdapter.notifyDataSetChanged();
        }

        Log.d(TAG, "adapter count - " + mLikesAdapter.getCount() + " list size " + objects.size());
    }

	/**
	 * Same flow as populatePhotos for likes, without the per-item adjustment; paging passes only
	 * the tail past Storage.instance.lastUpdatedLikesItem to the adapter.
	 */
	private void populateLikes() {
		Log.d(TAG, "populateLikes started");
		populating = true;
		likesObject = getWatchLikesObject();

		if (likesObject == null) {
			Log.e(TAG, "likesObject was null!");
			return;
		}

		Log.d(TAG, "photoObject items size " + likesObject.blocks.size());
		int size = likesObject.blocks.size();

		Log.d(TAG, "added to|likesObject size." + addedToLikes + "|" + size);



		Log.d(TAG, " photoFeedObject items size " + likesObject.blocks.size());
		List<PhotoFeedItemObject> items;
		if (isRefreshing) {
			items = likesObject.blocks;
		} else {
			// Paging passes only the items from Storage.instance.lastUpdatedLikesItem onward so already
			// shown likes are not added twice.
			items = likesObject.blocks.subList(Storage.instance.lastUpdatedLikesItem, size);
		}
		if (mLikesAdapter == null) {
			mLikesAdapter = new FeedLikesAdapter(this, adapterScrollDetector);
			// A new adapter gets the whole block list, not the paged slice.
			mLikesAdapter.addLikes(likesObject.blocks);
            if (mCurrentAdapterId == ADAPTER_ID_LIKES) {
                mListView.setAdapter(mLikesAdapter);
            }
			Log.d(TAG, "adapter created");
		} else {
			refreshLikesAdapter(items);
		}
		addedToLikes = size;

		onLoadMoreComplete();

		if (!canLoadMoreLikes) {
			showJoinedView();
		}
		TextView view = (TextView) findViewById(R.id.tvEmpty);
		setHelveticaBold(view);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		populating = false;
		Log.d(TAG, "populate mCompleted");
	}

	/**
	 * Count of stored feed items seen by the last populate of each tab.
	 */
	private int addedToPhotos = 0;
	private int addedToLikes = 0;


	/**
	 * Opens the profile for the Integer user id held in the clicked view's tag, with a slide
	 * transition; attached to the joined footer's user label.
	 */
	private final View.OnClickListener userClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			startActivity(Intents.showProfileIntent(FeedActivity.this, id));
			overridePendingTransition(R.anim.slide_in_right_parent,
					R.anim.slide_out_left_parent);
		}
	};
	
	/**
	 * Acts only if photos is not already checked. It saves the likes list position and top offset,
	 * swaps in the photos adapter, redraws the header adapters and restores the photo tab's saved
	 * position.
	 */
	private void onPhotosTabClick() {
		if (!cPhotos.isChecked()) {
			Log.d(TAG, "onPhotosTabClick");
			cPhotos.setChecked(true);
            cPhotos.clearAnimation();
			cLikes.setChecked(false);
			setHelveticaBold(cPhotos);
			setHelvetica(cLikes);

            mCurrentLikesPosition = mListView.getRefreshableView().getFirstVisiblePosition();
            if (mListView.getRefreshableView().getChildCount() > 0) {
                mCurrentLikesTop = mListView.getRefreshableView().getChildAt(0).getTop();
            }
            // The adapter is cleared, the loading footer added before setAdapter and removed right
            // after, so the list ends without the loading footer once the photos adapter is in
            // place.
            mListView.setAdapter(null);
            mListView.getRefreshableView().addFooterView(footerView);
			mListView.setAdapter(mPhotosAdapter);
            mListView.getRefreshableView().removeFooterView(footerView);
			if (mBannerAdapter != null) {
				mBannerAdapter.notifyDataSetChanged();
			}
			if (mApprovePhotoAdapter != null) {
				mApprovePhotoAdapter.notifyDataSetChanged();
			}			
			if (mPhotosAdapter != null) {
				mPhotosAdapter.notifyDataSetChanged();
			}
            mListView.getRefreshableView().setSelectionFromTop(mCurrentPhotoPosition, mCurrentPhotoTop);
            mCurrentAdapterId = ADAPTER_ID_PHOTOS;
		}
	}
	
	/**
	 * Mirror of onPhotosTabClick: saves the photo position and offset, swaps in the likes adapter
	 * and restores the likes position.
	 */
	private void onLikesTabClick() {
		if (!cLikes.isChecked()) {
			Log.d(TAG, "onLikeTabClick");
			cLikes.setChecked(true);
            cLikes.clearAnimation();
			cPhotos.setChecked(false);
			setHelveticaBold(cLikes);
			setHelvetica(cPhotos);

            mCurrentPhotoPosition = mListView.getRefreshableView().getFirstVisiblePosition();
            if (mListView.getRefreshableView().getChildCount() > 0) {
                mCurrentPhotoTop = mListView.getRefreshableView().getChildAt(0).getTop();
            }
            mListView.setAdapter(null);
            mListView.getRefreshableView().addFooterView(footerView);
			mListView.setAdapter(mLikesAdapter);
			footerView.setVisibility(View.VISIBLE);
            mListView.getRefreshableView().removeFooterView(footerView);
			if (mBannerAdapter != null) {
				mBannerAdapter.notifyDataSetChanged();
			}
			if (mApprovePhotoAdapter != null) {
				mApprovePhotoAdapter.notifyDataSetChanged();
			}			
			if (mLikesAdapter != null) {
				mLikesAdapter.notifyDataSetChanged();
			}
            // On the first switch the saved likes position and offset are 0, so the list opens at
            // the top.
            mListView.getRefreshableView().setSelectionFromTop(mCurrentLikesPosition, mCurrentLikesTop);
            mCurrentAdapterId = ADAPTER_ID_LIKES;
		}
	}

    private int mCurrentPhotoPosition;
    private int mCurrentPhotoTop;
    private int mCurrentLikesPosition;
    private int mCurrentLikesTop;

	@Override
	protected void onUploadFinished() {
		// Refreshes the feed 700 ms after an upload finishes.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		}, 700);
	}

	private View footerView;

	/**
	 * Inflated once by showJoinedView and kept for later calls.
	 */
	private View joinView;
	private final Handler mHandler = new Handler();
	/**
	 * Retry timing for purchase confirmation: each retry adds 500 ms to the delay, and retries
	 * stop once the next one would fall past 300000 ms after the first attempt.
	 */
	private static final long INCREASE_DELAY = 500;
	private static final long REPEAT_TIMEOUT = 300000;

	/**
	 * Both are reset by onBuyEffect when a new purchase confirmation starts.
	 */
	private long repeatDelay;

	private long firstAttemptTime;
	
	private void showLoadingView() {
		footerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inflates the joined footer once. Later calls remove and re-add it so it stays after any
	 * footer added since.
	 */
	private void showJoinedView() {
		if (joinView == null) {
			joinView = inflater.inflate(R.layout.photofeed_joined_item, null);
			TextView tvUser = (TextView) joinView.findViewById(R.id.tvUser);
			if (tvUser != null) { 
				tvUser.setText(Storage.instance.getString(R.string.you__TimeLine));
				setHelvetica(tvUser);
				// The label text size is set to 13 sp.
				tvUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

				tvUser.setOnClickListener(userClickListener);
			}
			mListView.getRefreshableView().addFooterView(joinView);
		} else {
			mListView.getRefreshableView().removeFooterView(joinView);
			mListView.getRefreshableView().addFooterView(joinView);
		}
	}
	
	private void hideLoadingView() {
		footerView.setVisibility(View.GONE);
	}

	PhotoFeedObject getPhotoFeedObject() {
		return Storage.instance.getPhotoFeed();
	}

	/**
	 * Thin accessors over the feeds cached in Storage.instance.
	 */
	PhotoFeedObject getWatchPhotosObject() {
		return Storage.instance.getWatchPhotos();
	}
	
	PhotoFeedObject getWatchLikesObject() {
		return Storage.instance.getWatchLikes();
	}

	@Override
	public void onBackPressed() {
		if (!isBackButtonLockedByPhotoFeed) {
			changeApplicationState(ApplicationState.LEFT);
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		changeApplicationState(ApplicationState.LEFT);
		super.finish();
	}

	@Override
	public void finishAffinity() {
		changeApplicationState(ApplicationState.LEFT);
		super.finishAffinity();
	}

	@Override
	public void finishActivity(int requestCode) {
		changeApplicationState(ApplicationState.LEFT);
		super.finishActivity(requestCode);
	}

	private void changeApplicationState(ApplicationState newState) {
		// onApplicationLeft runs only when the application's state change returns 4.
		if (PelnoNexApplication.changeApplicationState(newState) == 4) {
			onApplicationLeft();
		}
	}

    /**
     * Only URLs with the pelnonex scheme are handled. The showfilter and showlayout hosts open the
     * purchase dialog for the id in the last path segment, now or once billing is set up. Any
     * other host except timeline goes to UrlInterceptions.
     */
    private void handleUrl(Uri url) {
        String scheme = url.getScheme();
        String host = url.getHost();
        if ("pelnonex".equalsIgnoreCase(scheme)) {
            if ("showfilter".equalsIgnoreCase(host) || "showlayout".equalsIgnoreCase(host)) {
                final String idFromServer = url.getLastPathSegment();
                if (billing != null && billing.isSetup()) {
                    onEffectSelect(idFromServer);
                } else {
                    SetupBillingObserver observer = new SetupBillingObserver() {
                        @Override
                        public void onBillingSetup() {
                            onEffectSelect(idFromServer);
                        }
                    };
                    // Queued observers run at the end of setupBilling.
                    setupBillingObservers.add(observer);
                }
            } else if ("timeline".equalsIgnoreCase(host)){
                // already on the timeline
            } else {
                UrlInterceptions.handleUrl(this, url);
            }
        }
    }

    /**
     * Unlocks each owned SKU that maps to an effect, skipping unknown ones, then refreshes an open
     * purchase dialog.
     */
    private void onUpdateProductStates(ArrayList<String> purchases) {
        for (String sku: purchases) {
            Product product = ProductUtils.createByGooglePurchaseId(sku);
            if (product != null) {
                PhotoEffect processing = PhotoEffectUtils.getProcessingByProduct(product);
                if (processing != null) {
                    processing.setLocked(false);
                }
            }
        }
        if (effectBuyCardDialog != null) {
            effectBuyCardDialog.updateProductList();
        }
    }

    @Override
    protected void setupBilling() {
        super.setupBilling();
        List<Product.Type> types = PhotoEffectUtils.getProductTypeList();
        billing.getProductList(types, new OnGotProductListListener() {
            @Override
            public void onGotProductList(List<Product> products) {
                updateProductList(products);
            }
        });
        for (SetupBillingObserver observer : setupBillingObservers) {
            observer.onBillingSetup();
        }
    }

    /**
     * Copies the store title, description and price onto each effect's own product object, then
     * refreshes an open purchase dialog.
     */
    private void updateProductList(List<Product> products) {
        for (Product product : products) {
            PhotoEffect effect = PhotoEffectUtils.getProcessingByProduct(product);
            Product effectProduct = effect.getProduct();
            effectProduct.setTitle(product.getTitle());
            effectProduct.setDescription(product.getDescription());
            effectProduct.setPrice(product.getPrice());
        }
        if (effectBuyCardDialog != null) {
            effectBuyCardDialog.updateProductList();
        }
    }

	/**
	 * When billing is not ready, it queues itself to run again on setup, where the billing check
	 * is repeated.
	 */
	private void onEffectSelect(final String idFromServer) {
        if (billing != null && billing.isSetup()) {
            showBuyEffectDialog(idFromServer);
        } else {
            Log.w(TAG, "onEffectSelect: billing is not set");
            SetupBillingObserver observer = new SetupBillingObserver() {
                @Override
                public void onBillingSetup() {
                    onEffectSelect(idFromServer);
                }
            };
            setupBillingObservers.add(observer);
        }
	}

    /**
     * Maps the public id from the link to the effect's internal id for the dialog. The dismiss
     * listener clears the field so later updates skip a closed dialog.
     */
    private void showBuyEffectDialog(String idFromServer) {
        PhotoEffect effect = PhotoEffectUtils.getEffectByPublicId(idFromServer);
        Log.v(TAG, "showBuyEffectDialog: open filter dialog: effect: " + effect.getProduct().getType() + " is " + ((effect.isLocked()) ? "locked" : "unlocked"));
        int innerId = effect.getId();
        effectBuyCardDialog = new EffectBuyCardDialog(this, innerId, true, new EffectBuyCardDialog.ProcessingPurchaseListener() {
            @Override
            public void buyProcessing(PhotoEffect filter) {
                onBuyEffect(filter);
            }
        });
        effectBuyCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                effectBuyCardDialog = null;
            }
        });
        effectBuyCardDialog.setSliding(false);
        effectBuyCardDialog.show();
    }

    /**
     * After a successful store purchase, the receipt data and signature go to the server as
     * request 108 under a locked progress dialog with back disabled. The retry clock starts at
     * this moment.
     */
    private void onBuyEffect(PhotoEffect effect) {
        billing.purchase(effect.getProduct(), new OnPurchaseListener() {
            @Override
            public void onPurchase(IabResult result, String data, String signature) {
                if ((result != null) && result.isSuccess()) {
                    Log.v(TAG, "onPurchase success");
                    purchaseProgressDialog = Dialogs.getLockedProgressDialog(FeedActivity.this);
                    purchaseProgressDialog.show();
                    isBackButtonLockedByPhotoFeed = true;

                    repeatDelay = 0;
                    firstAttemptTime = System.currentTimeMillis();
                    Intent intent = Intents.getPurchaseBuyIntent(getApplicationContext(), getReceiver(), data, signature);
                    startService(intent);

                } else {
                    Log. v(TAG, "onPurchase fail");
                }
            }
        });
    }

    /**
     * Queues the feed tutorial and marks it shown, so it appears once.
     */
    private void showTutorialFeedDialogIfNeeded() {
        if (Storage.instance.isNeedShowTutorialFeed()) {
            DialogBuilder builder = DialogBuilderFactory.createTutorialFeed();
            addDialogBuilderToQueue(builder);
            Storage.instance.setTutorialFeedShown();
        }
    }

    /**
     * Finds the first photo whose status is inprogress, ignoring case, and points the tutorial at
     * that index with the left offset of the strip's first child; statuses approved, inprogress
     * give index 1. It is marked shown only when actually queued.
     */
    private void showTutorialApproveProgressDialogIfNeeded() {
        if (Storage.instance.isNeedShowTutorialApproveProgress()) {
            ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotos();
            if (approvePhotos == null || approvePhotos.isEmpty()) {
               return;
            }
            boolean hasPhotoInProgress = false;
            int i = 0;
            for (PhotoObject object: approvePhotos) {
                if ("inprogress".equalsIgnoreCase(object.approveStatus)) {
                    hasPhotoInProgress = true;
                    break;
                }
                i++;
            }

            if (hasPhotoInProgress) {
                int firstVisiblePosition = i;
                int leftOffset = 0;
                if (lApprove.getChildCount()  > 0) {
                    leftOffset = lApprove.getChildAt(0).getLeft();
                }
                DialogBuilder builder = DialogBuilderFactory.createTutorialApproveProgress(firstVisiblePosition, leftOffset, lApprove);
                addDialogBuilderToQueue(builder);
                Storage.instance.setTutorialApproveProgressShown();
            }
        }
    }

    /**
     * Like the progress tutorial, but it targets the first photo whose status is not inprogress.
     */
    private void showTutorialApproveVerdictDialogIfNeeded() {
        if (Storage.instance.isNeedShowTutorialApproveVerdict()) {
            ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotos();
            if (approvePhotos == null || approvePhotos.isEmpty()) {
                return;
            }
            boolean hasVerdict = false;
            int i = 0;
            for (PhotoObject object: approvePhotos) {
                if (!"inprogress".equalsIgnoreCase(object.approveStatus)) {
                    hasVerdict = true;
                    break;
                }
                i++;
            }

            if (hasVerdict) {
                int firstVisiblePosition = i;
                int leftOffset = 0;
                if (lApprove.getChildCount()  > 0) {
                    leftOffset = lApprove.getChildAt(0).getLeft();
                }
                DialogBuilder builder = DialogBuilderFactory.createHelpApprove(firstVisiblePosition, leftOffset, lApprove);
                addDialogBuilderToQueue(builder);
                Storage.instance.setTutorialApproveVerdictShown();
            }
        }
    }

    private void onHelpClick() {
        // Scrolls to the top first, then queues the help dialog with the shown counters and the
        // current tab.
        mListView.getRefreshableView().setSelectionFromTop(0, 0);
        DialogBuilder builder = DialogBuilderFactory.createHelpFeed(mCurrentCounters, mCurrentAdapterId);
        addDialogBuilderToQueue(builder);
    }

	/**
	 * A single instance is kept so removeCallbacks can cancel a pending rotation, which needs the
	 * same Runnable object.
	 */
	private class AnimationBannerCallback implements Runnable {
		@Override
		public void run() {
			showNextBannerPage();
		}
	}
	
	
	/**
	 * Created only when the change-password extra is present; request-32 replies report into it.
	 */
	private TransparentDialog changePasswordDialog;
	
	/**
	 * Delay in milliseconds between automatic banner page changes.
	 */
	private static final long BANNER_ANIMATION_DELAY = 4000;

    /**
     * While paused it only sets the stale flag for onResume; otherwise it updates the strip at
     * once.
     */
    private class OnApprovePhotosChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPaused) {
                mApprovePhotosChanged = true;
            } else {
                updateApprovePhotos();
            }
        }
    }

    /**
     * Approve strip views and adapter, set up in onCreate and filled by updateApprovePhotos.
     */
    private TapeView lApprove;
    private ViewGroup lApproveEmpty;
    private ProgressBar mApproveProgress;
    private ApprovePhotoAdapter mApprovePhotoAdapter;
    private BroadcastReceiver mApprovePhotoChangedReceiver;
    private View vApproveHeader;
}
