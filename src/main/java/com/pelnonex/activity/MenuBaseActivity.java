/*
 * Base activity that wraps each subclass screen in shared chrome: a top bar, a side menu that
 * opens by sliding the content aside, a camera button, a notification panel fragment, an upload
 * progress bar, and wait, no-internet and error stubs. onCreate checks login and application init,
 * then inflates the base layout and starts the background service requests. Those results come
 * back through DetachableResultsReceiver objects, are moved onto the main thread, and are routed
 * by request type in onReceiveResult. The class also reports a three-state lifecycle to the
 * application to detect when the app opens or returns, drives billing setup and promo purchases,
 * listens to local broadcasts for upload progress, event counts, rate points and badges, and
 * queues notification dialogs so only one shows at a time. Subclasses set the protected enable and
 * draw flags before this class's onCreate runs, because that is where they are read.
 */
package com.pelnonex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.adapters.ApprovePhotoAdapter;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.BillingFactory;
import com.pelnonex.billing.OnFinishIncompletePurchasesListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.OnSetupFinishedListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.SetupBillingObserver;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.dialogs.DialogBuilder;
import com.pelnonex.dialogs.DialogBuilderFactory;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.dialogs.FeedbackDialog;
import com.pelnonex.dialogs.ProgressCongratsDialog;
import com.pelnonex.fragments.NotificationsPanel;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SignInObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.handlers.DailyRewardObject;
import com.pelnonex.utils.BitmapUtils;
import com.pelnonex.view.Glim.GlimmerAnimations;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class MenuBaseActivity extends FragmentActivity implements ApprovePhotoAdapter.OnAddPhotoClickListener {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    private final String TAG = "whp." + getClass().getSimpleName();

    /**
     * Preferences file and key used to keep the chosen story id on disk while the camera or
     * gallery app is in front, since the activity may be recreated before the result arrives.
     */
    private static final String PREFERENCES_BASE_ACTIVITY = "base_activity";
    private static final String PREF_CURRENT_STORY_ID = "current_story_id";

    /**
     * Menu slide durations in milliseconds; the 1 ms variant is used by hideMenu(true) so the
     * content snaps back with no visible motion.
     */
    private static final int MENU_ANIMATION_DURATION = 350;
    private static final int MENU_ANIMATION_DURATION_FAST = 1;

    /**
     * Promo provisioning retries stop once now plus the next delay passes firstAttemptTime plus
     * 300000 ms, which is five minutes; each retry adds INCREASE_DELAY (500 ms) to the wait, so
     * waits run 0, 500, 1000, 1500 ms and so on.
     */
    protected static final long REPEAT_TIMEOUT = 300000L;
    protected static final long INCREASE_DELAY = 500L;

    // own preferences
    protected boolean enableCameraButton = true;
    /**
     * Read in onCreate and initServices; subclasses must change them before that point, since
     * views and services are set up only once per activity.
     */
    protected boolean enableNotificationButton = true;
    protected boolean enableTopBar = true;
    protected boolean enableMenu = true;
    protected boolean enableBilling = true;
    /**
     * When false, onCreate skips the base layout, menu, camera button and upload bar, and
     * setContentView passes the subclass view straight to the window.
     */
    protected boolean drawMenu = true;

    /**
     * Frame inside the base layout that receives the subclass content view in setContentView.
     */
    protected FrameLayout cLayout;

    /**
     * Built once when the class loads, so Storage.instance must already be able to supply strings
     * by then; the item order matters because the click handler compares the chosen index with
     * TAKE_PICTURE (0) and SELECT_PICTURE (1).
     */
    public static final CharSequence[] selectPhotoItems = new CharSequence[]{Storage.instance.getString(R.string.camera_SelectAndCropImage), Storage.instance.getString(R.string.photo_gallery_SelectAndCropImage)};

    /**
     * Positions in selectPhotoItems, not request codes; the camera and gallery requests use 130
     * and 131.
     */
    protected static final int SELECT_PICTURE = 1;
    protected static final int TAKE_PICTURE = 0;
    protected static final int CROP_PICTURE = 2;

    /**
     * True from onPause or onDestroy until the next onResume; rate-point toasts, the congrats
     * dialog and badge dialogs are not shown while it is set.
     */
    protected boolean isPaused;

    /*
     *   Информация на время выполнения
     * */
    protected NotificationsPanel notificationsPanel = null;

    private ImageLoader imageLoader;
    /**
     * Starts at LEFT so the first onResume counts as the application being opened; see
     * changeActivityState.
     */
    private ActivityState activityState = ActivityState.LEFT;
    /**
     * Set while a purchase is being provisioned so onBackPressed ignores back and the locked
     * progress dialog cannot be left.
     */
    boolean isBackButtonLocked = false;

    /**
     * нужно ли блокировать проверку и проведение завершённых покупок до явного разрешения
     */
    protected boolean lockFinishIncompletePurchases = false;

    /**
     * выполняется ли проведение завершённых покупок в настоящее время
     */
    private boolean isFinishIncompletePurchasesInProgress = false;

    /**
     * Created on the thread that builds the activity, the main thread in normal use, so runnables
     * posted to it run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Множество undone'ых task'ов, запускаемых при таком событии, как инициализация или переинициализация объекта billing,
     * которые надо выполнить при следующей инициализации/переинициализации объекта billing
     */
    protected HashSet<SetupBillingObserver> setupBillingObservers = new HashSet<SetupBillingObserver>();

    /**
     * Дополнительный прогресс-диалог для блокирования экрана после покупки, но до проведения покупки
     */
    private Dialog purchaseProgressDialog;

    /**
     * Отметка начала первой попытки покупки
     */
    private long firstAttemptTime;
    /**
     * Время, через которое выполнить очередную попытку проведения покупки
     */
    private long repeatDelay;

    private LogoutReceiver mLogoutReceiver;
    /**
     * While true, LogoutReceiver ignores the logout broadcast; logOut sets it around its own
     * finish call.
     */
    private boolean logoutInProgress = false;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;

    /**
     * Story the next photo is taken for; -1 means none. It is also written to preferences so
     * onActivityResult can restore it after the activity is recreated.
     */
    protected int currentStoryID = -1;
    /**
     * Keeps rate-point toasts one at a time; cleared only when the hide animation ends.
     */
    private boolean isRatePointsInShow = false;
    /**
     * Built on the first showAddPhotoDialog call and reused afterwards; the item handler hides it
     * rather than dismissing it.
     */
    protected AlertDialog addPhotoDialog;
    /**
     * Dismissed and cleared in onStop so it does not outlive the visible activity.
     */
    AlertDialog errorDialog = null;

    /**
     * Cleared by hideMenu; no other code shown reads it.
     */
    boolean bHideMenu = false;

    /**
     * commit writes synchronously, so the id is on disk before the camera or gallery activity
     * starts and the process may be stopped.
     */
    private void saveCurrentStoryId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_BASE_ACTIVITY, MODE_MULTI_PROCESS);
        prefs.edit().putInt(PREF_CURRENT_STORY_ID, currentStoryID).commit();
    }

    /**
     * Called after each camera or gallery result, so a later result with no saved id restores -1
     * rather than an old story.
     */
    private void clearCurrentStoryId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_BASE_ACTIVITY, MODE_MULTI_PROCESS);
        prefs.edit().putInt(PREF_CURRENT_STORY_ID, -1).commit();
    }

    /**
     * Falls back to -1 when nothing was saved, the same value meaning no story.
     */
    private void restoreCurrentStoryId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_BASE_ACTIVITY, MODE_MULTI_PROCESS);
        currentStoryID = prefs.getInt(PREF_CURRENT_STORY_ID, -1);
    }

    LayoutInflater inflater;

    /**
     * Root of the base layout; menu code reorders its children with bringChildToFront to choose
     * whether the menu or the content is on top.
     */
    RelativeLayout parent;

    /**
     * Content container that slides left and right when the menu opens or closes; initMenu throws
     * when it is null, which is the case when drawMenu is false or onCreate logged out.
     */
    RelativeLayout contentView;

    /**
     * Full-size overlay behind the menu; it swallows every touch and is shown only while the menu
     * is opening or open.
     */
    private View menuLay;

    /**
     * Menu root, looked up once in initMenu; null means the menu has not been built yet.
     */
    ViewGroup menu;

    protected TextView topLabel;
    private CacheableImageView topBarLogo;
    protected TextView topFilter;

    protected RelativeLayout topBar;

    /**
     * Found lazily in showWaitStub; hideWaitStub does nothing while it is null.
     */
    protected RelativeLayout waitLayout;
    private ViewGroup lNoInternetStub;
    private ViewGroup lGoesWrongStub;

    protected Uri captureIntentImageUri;

    private boolean receiverRegistered = false;

    /**
     * Brought to the front after content is added so subclass views cannot cover it; hidden when
     * the no-internet stub shows and shown again on a successful generic result.
     */
    protected CacheableImageView cameraButton;

    /**
     * When true, hideWaitStub leaves the wait stub visible; the no-internet path forces it false
     * so the stub can be replaced.
     */
    protected boolean dontHide = false;
    private CacheableImageView ivUser;
    private TextView tvNotificationCount;
    private TextView tvMessageCount;
    private TextView tvNoticationViews;

    private ViewGroup lMenu;
    private ViewGroup bDialogs;
    private GestureDetector dialogsGestureDetector;
    /**
     * Id of the menu entry for the current screen; taps on it are ignored and it keeps the
     * selected styling.
     */
    private int selectedMenuViewId;

    /**
     * Upload status strip; its tag holds the UploadTask being shown, which the progress receiver
     * compares to tell when a different task has started.
     */
    private View uploadBar;
    private CacheableImageView bRetryUpload;
    private CacheableImageView bCancellUpload;
    /**
     * Its tag is set to true once a thumbnail has been decoded for the current task, so
     * showUploadProgress decodes the file only once per task.
     */
    private CacheableImageView ivUploadingImage;
    private ProgressBar pbUpload;
    private CacheableImageView ivUploadingNextImage;
    private TextView tvUploadText;

    /**
     * Container of the notifications panel fragment; it stays null when enableNotificationButton
     * is false.
     */
    protected ViewGroup notificationFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The logout receiver is registered before any early exit, so onDestroy always has a
        // receiver to unregister.
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("com.pelnonex.ACTION_LOGOUT");
        mLogoutReceiver = new LogoutReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutReceiver, filter);
        imageLoader = ImageLoader.getWrappedInstance(this);

        final PelnoNexApplication application = (PelnoNexApplication) getApplication();

        // A null properlyInited flag sends the user back to SplashActivity with CLEAR_TOP and
        // finishes this activity.
        if ((null == application.properlyInited)) {
            Log.w(TAG, "activity in not properly inited");

            Intent reLaunchMain;
            reLaunchMain = new Intent(this, SplashActivity.class);
            reLaunchMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(reLaunchMain);
            finish();

        }

        // A missing login or missing user info ends in logOut, and none of the views below are
        // looked up, so view fields stay null for this instance.
        if (!Storage.instance.isLogged()) {
            logOut();
        } else if (Storage.instance.getUserInfo() == null) {
            logOut();

        } else {

            // Without the menu only the services start; the subclass installs its own content
            // through the plain branch of setContentView.
            if (!drawMenu) {
                initServices();

            } else {
                // Calls the super version directly because the override in this class would try to
                // add the layout to cLay, which does not exist yet.
                super.setContentView(R.layout.base_lay);

                // The base layout fills the window, so the window's own background is removed and
                // not drawn underneath it.
                getWindow().setBackgroundDrawable(null);

                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // init content view
                contentView = (RelativeLayout) findViewById(R.id.content);

                // Initialize the parent view
                parent = (RelativeLayout) findViewById(R.id.baseparent);

                topLabel = (TextView) findViewById(R.id.tvTopBarLabel);
                topFilter = (TextView) findViewById(R.id.tvTopBarFilter);
                topBarLogo = (CacheableImageView) findViewById(R.id.ivTopBarLogo);
                imageLoader.loadImage(getResources(), R.drawable.logo_top_bar, topBarLogo);

                CacheableImageView ivRefresh = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
                imageLoader.loadImage(getResources(), R.drawable.ic_refresh, ivRefresh);

                // Saved before any glim animation changes the label, so setLabelAwesomeColor
                // always has the original color to return to.
                defaultTopBarTextColor = getResources().getColor(R.color.black_text);

                initTopBar();

                // The panel fragment is added under a fixed tag; callers later check
                // notificationsPanel for null and detachment before touching it.
                if (enableNotificationButton) {
                    notificationFrame = (ViewGroup) findViewById(R.id.notificationFrame);
                    notificationsPanel = new NotificationsPanel();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.notificationFrame, notificationsPanel, "whp.NotificationPanel");
                    ft.commit();
                }

                cLayout = (FrameLayout) findViewById(R.id.cLay);

                cameraButton = (CacheableImageView) findViewById(R.id.ibCamera);

                // The camera button opens the photo source dialog with story id -1, meaning the
                // photo is not tied to a story.
                if (enableCameraButton) {
                    cameraButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onAddPhotoClick(-1);
                        }
                    });

                    imageLoader.loadImage(getResources(), R.drawable.ic_camera_button, cameraButton);

                } else {
                    cameraButton.setVisibility(View.GONE);
                }

                // The field receiver is created at construction with a main-thread Handler; this
                // attaches the listener that forwards results to onReceiveResult.
                serviceReceiver.setListener(registrationListener);

                tvNoticationViews = (TextView) findViewById(R.id.tvNotificationViews);
                // Kept hidden until a rate-point toast slides it in.
                tvNoticationViews.setVisibility(View.GONE);

                // Must run after the base layout is set, because it looks up the upload strip
                // views by id.
                initUploadProgressBar();

                initServices();

                // Rate-point and badge broadcasts are handled in onHandleIntent; this receiver is
                // unregistered in onDestroy.
                mLocalBroadcastReceiver = new LocalBroadcastReceiver();
                IntentFilter localFilter = new IntentFilter();
                localFilter.addAction("com.wehearpics.ACTION_RECEIVED_RATE_POINTS");
                localFilter.addAction("com.pelnonex.ACTION_RECEIVED_BADGE");
                LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, localFilter);

            }
        }

    }

    /**
     * Starts the background requests each screen needs. The story tree is requested when
     * categories are missing or the daily story's countdown is below 1, the daily story when it is
     * missing or expired, and settings always, marked as coming from this init. With billing
     * enabled, finishIncompletePurchasesTask is queued before billing is created so setupBilling
     * runs it once setup succeeds; a failed setup nulls billing, and every later billing path
     * checks that.
     */
    private void initServices() {
        if (Storage.instance.getStoryCategories() == null ||
                (Storage.instance.getDailyStory() != null && Storage.instance.getDailyStory().countdown < 1)) {
            startService(Intents.getStoriesTreeIntent(this, getReceiver()));
        }
        if (Storage.instance.getDailyStory() == null || Storage.instance.getDailyStory().countdown < 1)
            startService(Intents.getDailyStoryIntent(this, getReceiver()));

        Intent getSettingsIntent = Intents.getSettingsIntent(this, serviceReceiver);
        getSettingsIntent.putExtra("com.pelnonex.EXTRA_FROM_INIT_BASE_ACTIVITY", true);
        startService(getSettingsIntent);

        if (enableBilling) {
            setupBillingObservers.add(finishIncompletePurchasesTask);

            billing = BillingFactory.createBilling(this, new OnSetupFinishedListener() {

                @Override
                public void onSetupFinished(boolean success) {

                    if (success && billing != null) {
                        setupBilling();
                    } else {

                        billing = null;
                        Log.w(TAG, "Billing setup was unsuccessful");
                    }
                }
            });
        }

    }

    /**
     * Looks the upload strip up only once, while uploadBar is null, then refreshes the next-image
     * thumbnail on every call. Retry restarts the upload of Storage's current task only when the
     * device is online; cancel sends the command broadcast. Nothing happens when drawMenu is
     * false, so the strip fields stay null then.
     */
    protected void initUploadProgressBar() {
        if (drawMenu) {
            if (uploadBar == null) {
                uploadBar = findViewById(R.id.progressBarLay);

                bRetryUpload = (CacheableImageView) uploadBar.findViewById(R.id.ivRetry);
                bRetryUpload.setVisibility(View.GONE);
                imageLoader.loadImage(getResources(), R.drawable.ic_progressbar_retry_n, bRetryUpload);
                bRetryUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Storage.instance.isOnline()) {
                            startService(Intents.getPhotoUploadIntent(MenuBaseActivity.this, Storage.instance.getCurrentTask()));
                            setUploadNextImage();
                        }
                    }
                });

                bCancellUpload = (CacheableImageView) uploadBar.findViewById(R.id.ivCancel);
                imageLoader.loadImage(getResources(), R.drawable.ic_progressbar_cancel_n, bCancellUpload);
                bCancellUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCancellBroadcast();
                        Log.d(TAG, "cancell sended");
                    }
                });

                ivUploadingImage = (CacheableImageView) uploadBar.findViewById(R.id.ivImage);
                ivUploadingNextImage = (CacheableImageView) uploadBar.findViewById(R.id.ivNextUploadImage);
                tvUploadText = (TextView) uploadBar.findViewById(R.id.tvUploadText);
                pbUpload = (ProgressBar) uploadBar.findViewById(R.id.pbUpload);
            }

            setUploadNextImage();
        }
    }

    /**
     * Sends a command broadcast with EXTRA_ACTION -1 and returns the broadcast manager's result;
     * the cancel button ignores that value.
     */
    private boolean sendCancellBroadcast() {
        Intent cancellIntent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_COMMAND");
        cancellIntent.putExtra("com.pelnonex.service.EXTRA_ACTION", -1);
        return LocalBroadcastManager.getInstance(this).sendBroadcast(cancellIntent);
    }

    @Override
    protected void onResume() {
        // isPaused is cleared first so nextRatePointNotification at the end of this method is
        // allowed to show a toast.
        isPaused = false;

        // Closes a menu left open when the user navigated away, using the normal-speed animation.
        hideMenu(false);

        updateEventCount();
        updateMessageCountView();

        // Registered here and unregistered in onPause, so upload progress is only received while
        // the activity is in front; receiverRegistered keeps the pair balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(getProgressBroadcastReceiver(), new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_PROGRESS"));
        receiverRegistered = true;

        // The upload strip appears only when the menu, top bar and menu button are all enabled and
        // Storage holds at least one task; otherwise an existing strip is hidden.
        if ((Storage.instance.getUploadTasksSize()) != 0 && drawMenu && enableTopBar && enableMenu) {
            Log.d(TAG, Storage.instance.getUploadTasksSize() + " have upload task in stack");
            showUploadTask(Storage.instance.getCurrentTask());
        } else {
            if (uploadBar != null) {
                uploadBar.setVisibility(View.GONE);
            }
        }

        if (Storage.instance.getUserInfo() != null) {
            UserObject user = Storage.instance.getUserInfo().user;
            // ivUser exists only after initMenu, so the avatar refresh is skipped until the menu
            // has been built.
            if (ivUser != null)
                updateUserPhoto(user.getSquareSmallPhotoUrl());
        }

        // Moving to OPENED may report the application as opened or brought back and trigger
        // onApplicationOpened or onApplicationDeployed.
        changeActivityState(ActivityState.OPENED);

        nextRatePointNotification();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Progress updates stop arriving once the receiver is unregistered, so the progress bar is
        // hidden rather than left frozen.
        isPaused = true;
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getProgressBroadcastReceiver());
            receiverRegistered = false;

            if(pbUpload != null) {
                pbUpload.setVisibility(View.GONE);
            }
        }

        // Only an OPENED activity moves to MINIMIZED; one that is starting another activity is
        // already LEFT, so in-app navigation is not reported as minimizing the app.
        changeActivityState(ActivityState.MINIMIZED);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "on destroy");

        // isDestroyed is read by the result listener's posted runnable, which drops results that
        // arrive after teardown.
        isPaused = true;
        isDestroyed = true;

        super.onDestroy();

        // The base view is looked up after super.onDestroy, then all listeners and drawables under
        // it are detached.
        View base = findViewById(R.id.baseparent);

        if (base == null)
            Log.e(TAG, "BaseView was null!");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver);
        mLogoutReceiver = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        mLocalBroadcastReceiver = null;

        // Billing is closed and nulled so any later check of billing skips it.
        if (billing != null) {
            billing.close();
            billing = null;
        }
        unbindReferences(this, base);

    }

    /**
     * Strips listeners and drawable callbacks from the view tree depth first, then requests a
     * garbage collection. Every Throwable is swallowed, so teardown never throws out of onDestroy;
     * a null view only triggers the collection.
     */
    public static void unbindReferences(Activity activity, View view) {
        try {
            if (view != null) {
                unbindViewReferences(view);
                if (view instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup) view);
                }
            }

            System.gc();
        } catch (Throwable e) {
        }
    }

    /**
     * Each child is unbound before recursing into it, and the group is emptied afterwards, so
     * views are detached from their parents only once their own references are cleared.
     */
    private static void unbindViewGroupReferences(ViewGroup viewGroup) {
        int nrOfChildren = viewGroup.getChildCount();
        for (int i = 0; i < nrOfChildren; i++) {
            View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);
            if (view instanceof ViewGroup)
                unbindViewGroupReferences((ViewGroup) view);
        }
        try {
            viewGroup.removeAllViews();
        } catch (Throwable mayHappen) {
        }
    }

    /**
     * Each listener reset sits in its own try block so one failure does not skip the rest.
     * Clearing drawable callbacks stops drawables, which may be cached and shared, from keeping
     * this view and its activity reachable; WebViews are also destroyed.
     */
    private static void unbindViewReferences(View view) {
        /* clears the resources referenced from the view */

        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnKeyListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }

        Drawable d = view.getBackground();
        if (d != null)
            d.setCallback(null);
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            d = imageView.getDrawable();
            if (d != null)
                d.setCallback(null);
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        } // if
        if (view instanceof WebView) {
            ((WebView) view).destroyDrawingCache();
            ((WebView) view).destroy();
        }
    }

    /**
     * Set once the subclass content is added to cLay; a second setContentView call then throws.
     */
    boolean isContentAdded;

    protected boolean isDestroyed;

    /**
     * The camera writes to captureIntentImageUri, and the activity can be recreated while the
     * camera is in front, so the uri is saved for the request 130 branch of onActivityResult.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("actv", "onSaveInstanceState " + outState);

        if (captureIntentImageUri != null) {
            outState.putParcelable("captureIntentImageUri", captureIntentImageUri);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("actv", "onRestoreInstanceState" + savedInstanceState);

        // Restored only when present, so a bundle saved without a capture keeps the current value.
        if (savedInstanceState.containsKey("captureIntentImageUri")) {
            captureIntentImageUri = (Uri) savedInstanceState.getParcelable("captureIntentImageUri");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Adapter callback; the same dialog serves the camera button, which passes -1.
     */
    @Override
    public void onAddPhotoClick(final int storyId) {
        showAddPhotoDialog(storyId, null);
    }

    /**
     * Stores and persists the story id first, so onActivityResult can recover it even if this
     * activity is recreated. The camera choice saves a timestamp-named JPEG in the public DCIM
     * folder through EXTRA_OUTPUT and keeps its uri in captureIntentImageUri, request 130; the
     * gallery choice opens a chooser for image content, request 131. The result handlers read
     * currentStoryID and restore it from preferences when it is -1.
     */
    public void showAddPhotoDialog(final int storyId, final String area) {
        Log.d(TAG + hashCode(), "storyId = " + storyId + " area = " + area);

        currentStoryID = storyId;
        saveCurrentStoryId();

        if (addPhotoDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Storage.instance.getString(R.string.pick_a_source_MenuBase));
            builder.setItems(selectPhotoItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == TAKE_PICTURE) {
                        Log.d(TAG, "user choose take photo from camera, storyId = " + storyId);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // File name is the current time in milliseconds, e.g. 1700000000000.jpg,
                        // so each capture gets a new file.
                        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), System.currentTimeMillis() + ".jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

                        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
                        if (area != null) {
                            intent.putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", area);

                        }

                        captureIntentImageUri = Uri.fromFile(photo);
                        startActivityForResult(intent, 130);

                    } else if (item == SELECT_PICTURE) {
                        Log.d(TAG, "user choose select photo from gallery, storyId = " + storyId);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // Show only images, no videos or anything else
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
                        if (area != null) {
                            intent.putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", area);
                        }

                        startActivityForResult(Intent.createChooser(intent, Storage.instance.getString(R.string.pick_a_source_MenuBase)), 131);
                    }
                    // hide rather than dismiss keeps the dialog object for reuse on the next call.
                    addPhotoDialog.hide();

                }

            });
            addPhotoDialog = builder.create();
        }

        addPhotoDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("actv", "onNewIntent " + intent);
        Log.i(TAG, "onNewIntent");

        super.onNewIntent(intent);

        // Refreshes the avatar only when the menu has already been built.
        if (enableMenu) {
            if (menu != null) {
                updateUserInfoView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.onStart(this);
        if (drawMenu) {

            Log.d(TAG, "Parent - onStart");

            // onStop nulls serviceReceiver, so it is rebuilt here with a main-thread handler
            // before any new request uses it.
            if (serviceReceiver == null) {
                serviceReceiver = new DetachableResultsReceiver(new Handler());
                serviceReceiver.setListener(registrationListener);
            }
        }
    }

    @Override
    protected void onStop() {
        Flurry.onStop(this);

        // Dropping the receiver here means no request started after onStop can use the old one;
        // onStart or getReceiver creates a new one.
        serviceReceiver = null;

        if (errorDialog != null) errorDialog.dismiss();
        errorDialog = null;
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        // Asks for a 32-bit window format once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    protected void setLabel(int resId) {
        String label = getString(resId);
        setLabel(label);
    }

    /**
     * A non-null label replaces the logo in the top bar; null hides the label and shows the logo
     * again. Views that are null, such as when drawMenu is false, are skipped.
     */
    protected void setLabel(String label) {
        if (label != null) {
            if (topLabel != null) {
                topLabel.setText(label);
                topLabel.setVisibility(View.VISIBLE);
            }
            if (topBarLogo != null) {
                topBarLogo.setVisibility(View.GONE);
            }
        } else {
            if (topLabel != null) {
                topLabel.setVisibility(View.GONE);
            }
            if (topBarLogo != null) {
                topBarLogo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initial text color in top bar
     */
    private int defaultTopBarTextColor;

    /**
     * Starts glim animation of the top bar label.
     */
    protected void setLabelAwesomeColor(int colorPosition, boolean glow) {
        if (topLabel != null) {
            GlimmerAnimations.startTextViewGlimEffect (null, topLabel, colorPosition, defaultTopBarTextColor, glow);
        }
    }

    /**
     * Assumes the top bar was set up in onCreate; topBarLogo is null when drawMenu is false or the
     * user was logged out.
     */
    protected void removeTopBarLogo() {
        topBarLogo.setVisibility(View.GONE);
    }

    /**
     * Handles results of service requests.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        final int reqType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        Log.d(TAG, "onReceiveResult " + reqType + resultCode);

        if (reqType == 114) {
            if (purchaseProgressDialog != null) {
                purchaseProgressDialog.dismiss();
                purchaseProgressDialog = null;
            }
            Log.v(TAG, "purchaseProgressDialog: dismiss from receive REQUEST_PROMO_BUY");
            isBackButtonLocked = false;

            if (resultCode == 3) {

                if (billing != null) {
                    String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                    String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
                    billing.onProductProvisioned(data, signature);
                }
                onPromoBought();
            } else if (resultCode == 2) {
                String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                String info = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
                final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                final String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");

                // A duplicate-receipt rejection is treated as already provisioned, so billing is
                // told the product is provisioned instead of retrying.
                if ("API_AccessViolation".equalsIgnoreCase(code)
                        && "duplicate receipt".equalsIgnoreCase(info)) {
                    billing.onProductProvisioned(data, signature);

                } else if (!"API_AccessDenied".equalsIgnoreCase(code)
                        && !"API_AlreadyInUse".equalsIgnoreCase(code)
                        && !"API_Rejected".equalsIgnoreCase(code)
                        && (firstAttemptTime + REPEAT_TIMEOUT) > (System.currentTimeMillis() + repeatDelay)) {
                    // retry provisioning with a growing delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry is skipped once the activity is finishing; each run raises
                            // repeatDelay before resending, so the next failure waits 500 ms
                            // longer.
                            if (!isFinishing()) {
                                repeatDelay += INCREASE_DELAY;

                                Intent intent = Intents.getPurchaseBuyIntent(MenuBaseActivity.this.getApplicationContext(), getReceiver(), data, signature);
                                startService(intent);
                            }
                        }
                    }, repeatDelay);
                }
                return;
            }
        }
        if (reqType == 61) {
            if (resultCode == 3) {
                // Refresh the notification icon.
                if (notificationsPanel != null && !notificationsPanel.isDetached())
                    notificationsPanel.updateNotificationIcon();
            }
        } else if (reqType == 96) {
            if (resultCode == 3) {
                // The new count is stored in Storage before the view update so the menu and the
                // panel read the same value.
                int eventCount = resultData.getInt("com.pelnonex.EXTRA_EVENT_COUNT");
                Log.d("NotificationPanel", "MenuBaseActivity.onGotNewEventCount: " + eventCount);
                Storage.instance.setEventCount(eventCount);

                updateEventCountView(eventCount);

                if (notificationsPanel != null && !notificationsPanel.isDetached())
                    notificationsPanel.updateNotificationIcon();

            }

        } else if (reqType == 48) {
            if (resultCode == 3) {
                // For each social provider whose token status is above 2 and whose sign-in the
                // user has not cancelled, WebAuthActivity is opened with request 17 to reconnect.
                // Provider ids are 1, 2 and 3, matching the mapping in getShareToken.
                if (Storage.instance.getUserInfo().social != null) {
                    if (!Storage.instance.authFbCancelled
                            && Storage.instance.getUserInfo().social.facebook != null
                            && Storage.instance.getUserInfo().social.facebook.tokenStatus > 2) {
                        Intent intent = new Intent(this, WebAuthActivity.class);

                        intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
                        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

                        startActivityForResult(intent, 17);
                    }

                    if (!Storage.instance.authTwCancelled
                            && Storage.instance.getUserInfo().social.twitter != null
                            && Storage.instance.getUserInfo().social.twitter.tokenStatus > 2) {
                        Intent intent = new Intent(this, WebAuthActivity.class);

                        intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
                        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

                        startActivityForResult(intent, 17);
                    }

                    if (!Storage.instance.authVkCancelled
                            && Storage.instance.getUserInfo().social.vkontakte != null
                            && Storage.instance.getUserInfo().social.vkontakte.tokenStatus > 2) {
                        Intent intent = new Intent(this, WebAuthActivity.class);

                        intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
                        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

                        startActivityForResult(intent, 17);
                    }
                }
            }
        } else if (reqType == 99 || reqType == 37) {
            if (resultCode == 3) {
                long uid = resultData.getLong("com.pelnonex.service.EXTRA_UID", -1L);
                // The congrats dialog is only for the signed-in user's own profile, or when the
                // result carries no uid (-1), and only when the server set the congrats flag.
                if (uid == Storage.instance.getMyId() || uid == -1) {
                    if (Storage.instance.getUserInfo().user.progress.congrats) {
                        showProgressCongratsDialog();
                    }
                }
            }
        } else if (reqType == 126) {
            if (resultCode == 3) {
                showNewAchievementDialog();
            }
        } else if (reqType == 124) {
            if (resultCode == 3) {
                showDailyRewardDialog();
            }
        } else {
            if (resultCode == 5) {
                onNoInternet();
            } else {
                if (resultCode == 2) {
                    String code = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                    String info = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");

                    // An auth failure while logged in logs the user out; the error is still logged
                    // and passed to OnRequestError afterwards.
                    if ("API_AuthFailed".equalsIgnoreCase(code) && Storage.instance.isLogged()) {
                        logOut();
                    }
                    Log.w(TAG, "on receive error: req = " + reqType + " error: code = " + code + " info = " + info);

                    OnRequestError();
                } else if (resultCode == 3) {
                    // A successful generic result clears any no-internet or error stub left by an
                    // earlier failure and brings the camera button back when it is enabled.
                    if (lNoInternetStub != null)
                        lNoInternetStub.setVisibility(View.GONE);
                    if (lGoesWrongStub != null)
                        lGoesWrongStub.setVisibility(View.GONE);
                    if (cameraButton != null && enableCameraButton)
                        cameraButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Runs on the main thread for broadcasts delivered through LocalBroadcastReceiver. Rate points
     * show the next queued toast, and badges drain the badge queue into dialogs.
     */
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        Intents.logExtras(intent, true);

        String action = intent.getAction();
        if ("com.wehearpics.ACTION_RECEIVED_RATE_POINTS".equalsIgnoreCase(action)) {
            nextRatePointNotification();
        } else if ("com.pelnonex.ACTION_RECEIVED_BADGE".equalsIgnoreCase(action)) {
            showNewAchievementDialog();
        }
    }

    /**
     * Finishes this activity on the logout broadcast unless this activity's own logOut is running,
     * which finishes it itself.
     */
    private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!logoutInProgress) {
                finish();
            }
        }
    }

    /**
     * Ignores broadcasts once the activity is finishing and moves delivery to the UI thread when
     * it arrives on another thread, since onHandleIntent touches views.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (!isFinishing()) {
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    onHandleIntent(intent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onHandleIntent(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onReceiverRestored(DetachableResultsReceiver serviceReceiver) {
        // To override
    }

    /**
     * The view is looked up on the calling thread and shown on the UI thread; the empty click
     * listener makes the stub consume taps so the content beneath cannot be used while waiting.
     */
    protected void showWaitStub() {
        Log.i(TAG, "showWaitStub");

        if (waitLayout == null)
            waitLayout = (RelativeLayout) findViewById(R.id.rlWaitStub);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                waitLayout.setVisibility(View.VISIBLE);
                waitLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        });
    }

    /**
     * With dontHide set, or before the stub was ever shown, nothing happens. withDelay waits 100
     * ms through the view's own queue, so onStubHided then runs on the UI thread; the immediate
     * path runs on the caller's thread.
     */
    protected void hideWaitStub(boolean withDelay) {
        Log.i(TAG, "hideWaitStub: dontHide = " + dontHide);

        if (!dontHide && waitLayout != null) {
            if (withDelay) {
                waitLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    waitLayout.setVisibility(View.GONE);
                    waitLayout.setOnClickListener(null);
                    onStubHided();
                }
                }, 100L);
            }

            else
            {
                waitLayout.setVisibility(View.GONE);
                waitLayout.setOnClickListener(null);
                onStubHided();
            }
        }
    }

    /**
     * Call this method in main thread !
     */
    protected void onStubHided() {

    }

    public interface OnWaitStubHidedListener {
        void onWaitStubHided();
    }

    /**
     * With the menu, subclass content is added into cLay exactly once; a second call throws
     * IllegalAccessError. cameraButton and the rate-point toast are then raised above the new
     * content. Only the View overload is handled here.
     */
    @Override
    public void setContentView(View view) {
        Log.i(TAG, "setContentView");

        if (!drawMenu) {
            super.setContentView(view);
            getWindow().setBackgroundDrawable(null);
        } else if (view != null) {
            if (isContentAdded)
                throw new IllegalAccessError("already added! what are you trying to do ?");

            if (cLayout == null) {
                cLayout = (FrameLayout) findViewById(R.id.cLay);
            }

            if (cLayout != null) {
                cLayout.addView(view);
                isContentAdded = true;
            }

            cameraButton.bringToFront();
            tvNoticationViews.bringToFront();

        }
    }

    /**
     * The menu button always gets its listener; with enableMenu false it is only made invisible,
     * and initMenu and toggleMenu then do nothing.
     */
    private void initTopBar() {
        topBar = (RelativeLayout) findViewById(R.id.topBar);

        if (topBar != null) {
            if (!enableTopBar)
                topBar.setVisibility(View.GONE);

            ImageButton menuButton = (ImageButton) findViewById(R.id.ibTopBarMenu);

            if (!enableMenu)
                menuButton.setVisibility(View.INVISIBLE);

            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initMenu();
                    toggleMenu();
                }

            });
        }
    }

    /**
     * Starts three independent requests for user info, purchase list and simple rewards; each uses
     * a fresh receiver from getReceiver, and the answers arrive through onReceiveResult.
     */
    protected void updateMyUserInfo() {
        Intent intent = Intents.getMyUserInfoIntent(getApplicationContext(), getReceiver());
        startService(intent);

        intent = Intents.getPurchaseListIntent(getApplicationContext(), getReceiver());
        startService(intent);

        intent = Intents.getSimpleRewardsIntent(getApplicationContext(), getReceiver());
        startService(intent);
    }

    /**
     * Logs out, sends the task to the background and then kills this process, so nothing after the
     * last call runs.
     */
    private void killApp() {
        Storage.instance.logOut();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * On the first call initMenu builds the menu and calls back here with menu set; later calls
     * refresh the counters, reapply the selected entry and reload the avatar.
     */
    private void populateMenu() {
        if (menu == null) {
            initMenu();
        } else {
            updateEventCountView(Storage.instance.getEventCount());

            updateMessageCountView();

            setSelectedMenuItem(selectedMenuViewId);

            updateUserInfoView();
        }
    }

    /**
     * Unread messages go through onMessagesClick; otherwise the dialogs list opens, unless this
     * screen already is that list.
     */
    private void onDialogsClick() {
        if (getDialogNewCount() != 0) {
            onMessagesClick();
        } else {
            if (!(this instanceof DialogListActivity)) {
                Intent intent = Intents.showDialogsIntent(this);
                startActivity(intent);
            }
        }
    }

    /**
     * isOnlyOneNewDialog returns -1 unless a single dialog is unread; in that case the dialog
     * opens directly, otherwise the list opens, again skipped when already on it.
     */
    private void onMessagesClick() {
        long dlgId = Storage.instance.isOnlyOneNewDialog();
        if (dlgId == -1) {
            if (!(this instanceof DialogListActivity)) {
                startActivity(new Intent(this, DialogListActivity.class));
            }
        } else {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dlgId);
            startActivity(intent);
        }
    }

    private void updateUserInfoView() {
        SignInObject signInObject = Storage.instance.getUserInfo();
        if (signInObject != null) {
            UserObject user = signInObject.user;
            updateUserPhoto(user.getSquareSmallPhotoUrl());
        }
    }

    /**
     * ivUser exists only after initMenu; the image options come from Storage.
     */
    private void updateUserPhoto(String uri) {
        imageLoader.loadImage(uri, ivUser, Storage.instance.userProfileImageOptions);
    }

    /**
     * Only asks the service; the new count is shown when its result reaches onReceiveResult.
     */
    private void updateEventCount() {
        Intent intent = Intents.getNewEventCountIntent(getApplicationContext(), getReceiver());
        startService(intent);
    }

    /**
     * Updates event counter in the menu.
     */
    private void updateEventCountView(int newCount) {
        // tvNotificationCount exists only after initMenu, so updates before the menu is built are
        // dropped; populateMenu refreshes it later.
        if (tvNotificationCount != null) {
            tvNotificationCount.setText(String.valueOf(newCount));
            setNotificationTextSize(newCount);
        }
    }

    /**
     * Shrinks the text as the digit count grows: 42 uses the _100 size, 250 the _1000 size, and
     * 1500 the _10000 size. Pixel units are used because getDimensionPixelSize has already
     * converted the dimension.
     */
    private void setNotificationTextSize(int newCount) {
        //set different sizes of text in counter
        Resources res = getResources();

        int textSize;
        if (newCount < 100) {
            textSize = res.getDimensionPixelSize(R.dimen.menu_notification_count_text_size_100);
        } else if (newCount < 1000) {
            textSize = res.getDimensionPixelSize(R.dimen.menu_notification_count_text_size_1000);
        } else {
            textSize = res.getDimensionPixelSize(R.dimen.menu_notification_count_text_size_10000);
        }

        tvNotificationCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * bDialogs is null before initMenu, so nothing changes then. With no unread messages the icon
     * shows; otherwise the icon is hidden and the count replaces it.
     */
    private void updateMessageCountView() {
        if (bDialogs != null) {
            int count = getDialogNewCount();
            Log.d(TAG, "updateMessageCountView: count = " + count);
            if (count == 0) {
                ivDialogs.setVisibility(View.VISIBLE);
                tvMessageCount.setVisibility(View.GONE);
            } else {
                ivDialogs.setVisibility(View.GONE);
                tvMessageCount.setVisibility(View.VISIBLE);
                tvMessageCount.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Uses Storage's unread dialog count and only falls back to counting new events of type 6 when
     * that count is 0. With a stored count of 0 and two type-6 events among three, the result is
     * 2.
     */
    private int getDialogNewCount() {
        int nCount = Storage.instance.getDialogNewCount();
        if (nCount == 0) {
            for (EventObject eo : Storage.instance.newEvents) {
                // count new dialog message events
                if (eo != null && eo.type == 6) {
                    nCount++;
                }
            }
        }
        return nCount;
    }

    /**
     * Built once from the menu's width at the time, so it needs a laid-out menu. The names
     * describe the menu: closeAnimation moves the content left by the menu width, e.g. from 0 to
     * -300 px for a 300 px menu, which reveals the menu; openAnimation brings the content back.
     * fillAfter keeps the content at the end position after the animation.
     */
    private void createAnimation() {
        openAnimation = new TranslateAnimation(-menu.getWidth(), 0, 0, 0);

        openAnimation.setDuration(MENU_ANIMATION_DURATION);
        openAnimation.setFillAfter(true);
        openAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));

        openAnimation.setAnimationListener(openAnimationListener);

        fastOpenAnimation = new TranslateAnimation(-menu.getWidth(), 0, 0, 0);
        fastOpenAnimation.setDuration(MENU_ANIMATION_DURATION_FAST);
        fastOpenAnimation.setFillAfter(true);
        fastOpenAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));

        fastOpenAnimation.setAnimationListener(openAnimationListener);

        closeAnimation = new TranslateAnimation(0, -menu.getWidth(), 0, 0);
        closeAnimation.setDuration(MENU_ANIMATION_DURATION);
        closeAnimation.setFillAfter(true);
        closeAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));

        closeAnimation.setAnimationListener(closeAnimationListener);
    }


    /**
     * Handles the header shortcuts; any other child id does nothing.
     */
    private View.OnClickListener onMenuHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bFeedback:
                    showFeedbackDialog();
                    break;

                case R.id.bSearch:
                    showSearch();
                    break;

                case R.id.bInvite:
                    startActivity(new Intent(MenuBaseActivity.this, InviteActivity.class));
                    break;

                case R.id.bSettings:
                    startActivity(Intents.showSettingsIntent(MenuBaseActivity.this));
                    break;

            }
        }
    };

    /**
     * Taps on the entry for the current screen are ignored, so no duplicate screen is started;
     * unknown ids leave intent null and nothing opens.
     */
    private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() != selectedMenuViewId) {
                Intent intent = null;

                switch (v.getId()) {
                    case R.id.tvFeed:
                        intent = Intents.showFeedIntent(getApplicationContext());
                        break;

                    case R.id.tvTasks:
                        intent = Intents.showToDoIntent(getApplicationContext());
                        break;

                    case R.id.tvTribunal:
                        intent = Intents.showTribunalIntent(getApplicationContext());
                        break;

                    case R.id.tvTops:
                        intent = Intents.showTopsIntent(getApplicationContext());
                        break;
                }

                if (intent != null)
                    startActivity(intent);
            }
        }
    };

    /**
     * Copies the pressed state to the children by hand because the parent no longer takes child
     * states. It always consumes the touch and feeds it to the gesture detector, whose single tap
     * calls performClick on bDialogs.
     */
    private View.OnTouchListener onDialogsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            ViewGroup parent = (ViewGroup) v;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    parent.setPressed(true);
                    setDialogsChildrenPressed(parent, true);
                    break;

                case MotionEvent.ACTION_UP:
                    parent.setPressed(false);
                    setDialogsChildrenPressed(parent, false);
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    setDialogsChildrenPressed(parent, false);
                    break;

            }

            dialogsGestureDetector.onTouchEvent(event);
            return true;

        }
    };

    /**
     * Null children are skipped; only the direct children are updated.
     */
    private void setDialogsChildrenPressed(ViewGroup parent, boolean isPressed) {
        View child;
        for (int i = 0; i < parent.getChildCount(); i++) {
            child = parent.getChildAt(i);
            if (child != null) {
                child.setPressed(isPressed);
            }
        }
    }

    /**
     * The tag lookup keeps a second tap from stacking another feedback dialog.
     */
    private void showFeedbackDialog() {
        if (getSupportFragmentManager().findFragmentByTag("whp.FeedbackDialog") == null) {
            DialogFragment dialog = new FeedbackDialog();
            dialog.show(getSupportFragmentManager(), "whp.FeedbackDialog");
        }
    }

    /**
     * The id is stored even when the menu does not exist yet, so populateMenu can apply it later;
     * the entry gets the regular typeface and the selector background color.
     */
    public void setSelectedMenuItem(int idView) {
        selectedMenuViewId = idView;

        if (lMenu != null) {
            TextView tvItem = (TextView) lMenu.findViewById(idView);
            if (tvItem != null) {
                setHelvetica(tvItem);
                tvItem.setBackgroundColor(getResources().getColor(R.color.menu_selector));
            }
        }
    }

    protected void showSearch() {
        startActivity(Intents.showSearchIntent(this));
    }

    protected void showProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        // NEW_TASK is set on the profile intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void showNotifications() {
        startActivity(Intents.showNotificationsIntent(this));
    }


    /**
     * Replaced by getReceiver on each request and nulled in onStop, so this reference is only the
     * receiver handed out most recently.
     */
    private DetachableResultsReceiver serviceReceiver = new DetachableResultsReceiver(new Handler());

    /**
     * Shared by every receiver this activity hands out. Results for a finishing activity are
     * dropped, and a null bundle is replaced with an empty one so onReceiveResult can read extras.
     * Off the main thread, delivery is posted to the UI thread and checked again there, because
     * the activity may have finished and been destroyed meanwhile.
     */
    private final DetachableResultsReceiver.OnReceiveResultListener registrationListener = new DetachableResultsReceiver.OnReceiveResultListener() {

        @Override
        public void onReceiveResult(final int resultCode, Bundle resultData) {
            if (isFinishing()) {
                Log.w(TAG, "onReceiveResult: activity has been finished");
            } else {
                if (resultData == null) {
                    Log.e(getClass().getName(), "result data was null");
                    resultData = new Bundle();
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    MenuBaseActivity.this.onReceiveResult(resultCode, resultData);
                } else {
                    final Bundle finalBundle = resultData;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            //крайне важно проверить на isDestroyed
                            if ((isFinishing()) && (isDestroyed)) {
                                Log.w(TAG, "onReceiveResult: activity has been finished and destroyed");
                            } else {
                                MenuBaseActivity.this.onReceiveResult(resultCode, finalBundle);
                            }

                        }
                    });
                }
            }
        }

    };

    /**
     * Always builds a new receiver with no handler, attaches the shared listener, stores it in
     * serviceReceiver and returns it, so each request has its own receiver. Results may therefore
     * arrive off the main thread, which the listener handles.
     */
    public DetachableResultsReceiver getReceiver() {
        if(serviceReceiver == null) {
            Log.d(TAG, "servicereceiver was null");
        }

        serviceReceiver = new DetachableResultsReceiver(null);
        serviceReceiver.setListener(registrationListener);

        if(serviceReceiver == null) {
            Log.e(TAG, "servicereceiver was null");
        }

        return serviceReceiver;
    }

    @Override
    public boolean onSearchRequested() {
        // Without the menu the search key is left to the system; otherwise the search screen
        // opens.
        if (!drawMenu) {
            return false;
        }

        showSearch();
        return true;
    }


    /**
     * A logged-in user sees the error stub. Otherwise the session is cleared, the image cache is
     * emptied and AuthActivity opens with CLEAR_TOP before this activity finishes.
     */
    protected void OnRequestError() {
        if (Storage.instance.isLogged()) {
            showGoesWrongError();
        } else {

            Log.w(TAG, "OnRequestError: application is not logged and activity would be finished");
            Storage.instance.logOut();
            imageLoader.clearMemoryCache();

            Intent i = new Intent(this, AuthActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

        }
    }

    protected void onNoInternet() {
        Log.w(TAG, "onNoInternet");

        showNoInternerError();
    }

    /**
     * The stub is looked up and wired once. A layout without it recreates the activity at once;
     * tapping the stub also recreates it. Showing is moved to the UI thread when needed.
     */
    protected void showGoesWrongError() {
        if (lGoesWrongStub == null) {
            lGoesWrongStub = (ViewGroup) findViewById(R.id.lGoesWrong);
            if(lGoesWrongStub == null) {
                recreateActivity();
            } else {
                TextView tvGoesWrong = (TextView) lGoesWrongStub.findViewById(R.id.tvGoesWrong);
                setHelveticaBold(tvGoesWrong);

                lGoesWrongStub.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        recreateActivity();
                    }
                });
            }
        }
        if(Looper.myLooper() == Looper.getMainLooper()) {
            if (lGoesWrongStub != null)
                lGoesWrongStub.setVisibility(View.VISIBLE);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lGoesWrongStub != null)
                        lGoesWrongStub.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Restarts this screen with its original intent. overridePendingTransition is called before
     * and after finish, and NO_ANIMATION is added, so neither the exit nor the new start animates.
     */
    public void recreateActivity()
    {
        Intent intent = getIntent();

        /*
        * Выключает анимацию закрытия и открытия
        * */
        overridePendingTransition(0, 0);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Despite the name, this shows the stub. It wires the stub once, lets a tap recreate the
     * activity only when back online, forces dontHide false so the wait stub can really hide, and
     * hides the camera button.
     */
    private void getNIStub() {
        if (lNoInternetStub == null) {
            lNoInternetStub = (ViewGroup) findViewById(R.id.lNoInternet);
            if (lNoInternetStub != null) {
                lNoInternetStub.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (Storage.instance.isOnline()) {
                            recreateActivity();
                        }
                    }
                });
                TextView tvNoInternet = (TextView) findViewById(R.id.tvNoInternet);
                setHelveticaBold(tvNoInternet);
            }
        }
        dontHide = false;
        hideWaitStub(false);

        if (lNoInternetStub != null)
            lNoInternetStub.setVisibility(View.VISIBLE);
        if (cameraButton != null)
            cameraButton.setVisibility(View.GONE);
    }

    /**
     * The stub touches views, so calls from other threads are posted to the UI thread.
     */
    protected void showNoInternerError() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getNIStub();
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getNIStub();
                }
            });
        }
    }

    private ImageView ivDialogs;

    /**
     * Results with non-zero upper 16 bits in requestCode were started by a support fragment and go
     * to super, which delivers them to that fragment; results carrying their own receiver extra
     * also go to super. The rest are handled here: 17 is the social sign-in, 130 the camera and
     * 131 the gallery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult, requestCode:" + requestCode + " resultCode:" + resultCode);

        //differentiate intent holder types

        int reqCls = requestCode >> 16;
        if (reqCls != 0) {
            //Forward result to receiver of fragment which called startAcivityForResult
            super.onActivityResult(requestCode, resultCode, data);
        } else if ((data != null) && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null) {
            //Forward result to receiver which came with intent data
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            //Send intent to activity receiver

            if (data != null && data.getParcelableExtra("com.pelnonex.service.RECEIVER") != null) {
                ResultReceiver receiver = data.getParcelableExtra("com.pelnonex.service.RECEIVER");
                data.putExtra("com.pelnonex.service.REQUEST_TYPE", requestCode);
                receiver.send(resultCode == RESULT_OK ? 3 : resultCode, data.getExtras());
            }

            // Success refreshes settings and clears that provider's cancelled flag; a cancel sets
            // it, which stops the type 48 branch of onReceiveResult from prompting for that
            // provider again.
            if (requestCode == 17) {
                if(resultCode == RESULT_OK) {
                    startService(Intents.getSettingsIntent(this, getReceiver()));

                    // Provider ids 1, 2 and 3 map to the three cancelled flags; any other id is
                    // only logged.
                    int provider = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                    switch (provider){
                        case 1:
                            Storage.instance.authTwCancelled = false;
                            break;
                        case 2:
                            Storage.instance.authFbCancelled = false;
                            break;
                        case 3:
                            Storage.instance.authVkCancelled = false;
                            break;
                        default:
                            Log.w(TAG, "Strange auth provider: " + provider);
                            break;
                    }

                }
                else if(resultCode == RESULT_CANCELED) {
                    if(data == null) {
                        Log.w(TAG, "REQUEST_AUTH.RESULT_CANCELED: data == null");
                    } else {
                        int provider = data.getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                        switch (provider){
                            case 1:
                                Storage.instance.authTwCancelled = true;
                                break;
                            case 2:
                                Storage.instance.authFbCancelled = true;
                                break;
                            case 3:
                                Storage.instance.authVkCancelled = true;
                                break;
                            default:
                                Log.w(TAG, "Canceled auth: Strange auth provider: " + provider);
                                break;
                        }

                        Log.e(TAG, "got CANCELLED AUTH. prov " + provider);
                    }
                }
            }
            else if (requestCode == 130) {
                if (resultCode == Activity.RESULT_OK) {
                    // currentStoryID is -1 when the activity was recreated while the camera was
                    // open, so the value saved in showAddPhotoDialog is read back before the
                    // preview opens with the saved capture uri.
                    if (currentStoryID == -1) restoreCurrentStoryId();
                    Log.v(TAG, "Picture taken: storyId = " + currentStoryID);

                    startActivity(Intents.showPhotoPreviewIntent(this, captureIntentImageUri, currentStoryID, Flurry.PhotoSource.Camera));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    /*
                     * Picture was not taken.
                     */
                    Log.w(TAG, "Photo cancelled");
                    Toast.makeText(this, "Photo cancelled.", Toast.LENGTH_SHORT).show();

                }
                // Cleared for every camera result, so an old story id cannot attach to a later
                // photo.
                clearCurrentStoryId();

            } else if (requestCode == 131) {
                if (resultCode == Activity.RESULT_OK) {
                    Intents.logExtras(data, true);

                    // Non-image picks are rejected with a toast before any decoding.
                    if (!BitmapUtils.isImage(data.getData(), this)) {
                        Log.w(TAG, "");
                        Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.wrong_format_error), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Uri uri = data.getData();
                    // Reads only the image bounds; an image needs at least 600 px on each side, so
                    // 800x500 is rejected and 600x600 passes.
                    BitmapFactory.Options options = BitmapUtils.getBoundsOptions(uri);

                    if (options.outWidth < 600
                            || options.outHeight < 600) {
                        Log.w(TAG, "bitmap is too small: " + options.outWidth + "x" + options.outHeight);
                        Toast.makeText(getApplicationContext(), Storage.instance.getString(R.string.wrong_photo_size), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Same recovery as the camera branch, since the gallery app can also cause
                    // recreation.
                    if (currentStoryID == -1) restoreCurrentStoryId();
                    Log.v(TAG, "Picture selected: storyId = " + currentStoryID + " savedStoryId" + data.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));

                    Intent intent = Intents.showPhotoPreviewIntent(this, data.getData(), currentStoryID, Flurry.PhotoSource.Library);
                    startActivity(intent);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "Photo was not selected.");
                    Toast.makeText(this, "Photo was not selected.", Toast.LENGTH_SHORT).show();

                }
                clearCurrentStoryId();

            }
        }
    }

    /**
     * Reused buffer for getLocationOnScreen so isPointInView allocates it only once.
     */
    private int location[];

    /**
     * Tests screen coordinates against the view's on-screen box with edges included: a 50x50 view
     * at (100, 200) contains x from 100 to 150 and y from 200 to 250. A null view returns false.
     */
    protected boolean isPointInView(View view, float x, float y) {
        if (view != null) {
            if (location == null)
                location = new int[2];
            view.getLocationOnScreen(location);

            if (location[0] <= x && x <= location[0] + view.getWidth()
                    && location[1] <= y && y <= location[1] + view.getHeight())
                return true;
        }

        return false;
    }

    /**
     * Set as soon as showMenu starts and cleared as soon as hideMenu starts, without waiting for
     * the animations to end.
     */
    private boolean isMenuVisible = false;

    /**
     * Swallows every event while a menu animation runs. With the menu open, a touch-down to the
     * left of the menu's left edge closes the menu and is consumed, so it never reaches the
     * content: with the menu at left 420, a tap at x = 100 only closes it. The rest of that
     * gesture goes on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;

        if (isAnimationInProgress) {
            // block all events while animation is in progress
            result = true;
            Log.v(TAG, "dispatchTouchEvent: isAnimationInProgress");
        } else {
            if (isMenuVisible && ev.getAction() == MotionEvent.ACTION_DOWN) {
                float x = ev.getX();
                if (x < menu.getLeft()) {
                    Log.v(TAG, "dispatchTouchEvent: hideMenu");
                    // block touch events on menu to hide menu and prevent menu item click
                    hideMenu(false);
                    result = true;
                } else {
                    result = super.dispatchTouchEvent(ev);
                }
            } else {
                result = super.dispatchTouchEvent(ev);
            }
        }

        return result;
    }

    /**
     * Debug helper. Named actions are matched whole first; otherwise the pointer index is taken
     * from bits 8 to 15 and the masked action checked, so 0x0105 gives index 1 and
     * ACTION_POINTER_DOWN(1). Anything else is printed as its number.
     */
    public static String actionToString(int action) {
        String result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                result = "ACTION_UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                result = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                result = "ACTION_OUTSIDE";
                break;
            case MotionEvent.ACTION_MOVE:
                result = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                result = "ACTION_HOVER_MOVE";
                break;
            case MotionEvent.ACTION_SCROLL:
                result = "ACTION_SCROLL";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                result = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                result = "ACTION_HOVER_EXIT";
                break;
            default:
                int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        result = "ACTION_POINTER_DOWN(" + index + ")";
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        result = "ACTION_POINTER_UP(" + index + ")";
                        break;
                    default:
                        result = Integer.toString(action);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Content animations created once in createAnimation; fastOpenAnimation is the 1 ms version of
     * openAnimation used by hideMenu(true).
     */
    TranslateAnimation openAnimation;
    TranslateAnimation fastOpenAnimation;
    TranslateAnimation closeAnimation;


    /**
     * Attached to the animation that moves the content aside. At the start it blocks touches and
     * shows the touch-eating overlay; at the end it raises the overlay and the menu above the
     * content if the menu is still meant to be open, or otherwise resumes the notification panel
     * animation.
     */
    Animation.AnimationListener closeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            isAnimationInProgress = true;
            menuLay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimationInProgress = false;
            if (isMenuVisible) {
                parent.bringChildToFront(menuLay);
                parent.bringChildToFront(menu);
            } else if (notificationsPanel != null)
                notificationsPanel.resumeAnimation();
        }
    };

    /**
     * Set true at the start of either menu animation and false at the end; dispatchTouchEvent
     * consumes every event while it is true.
     */
    private boolean isAnimationInProgress = false;

    /**
     * Attached to both content-return animations. At the end it applies the same raise-or-resume
     * rule and hides the overlay so touches reach the content again.
     */
    Animation.AnimationListener openAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            isAnimationInProgress = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimationInProgress = false;
            if (isMenuVisible) {
                parent.bringChildToFront(menuLay);
                parent.bringChildToFront(menu);
            } else if (notificationsPanel != null)
                notificationsPanel.resumeAnimation();

            menuLay.setVisibility(View.GONE);
        }
    };


    /**
     * Builds the menu once, while menu is null, and only when enableMenu is set; it throws when
     * contentView is missing. The order matters: the menu background needs menuLay, populateMenu
     * needs the counters and avatar views, and createAnimation needs the menu to measure.
     */
    private void initMenu() {
        if (enableMenu) {

            if (contentView == null) {
                throw new IllegalArgumentException("Need to call setBaseView and set your main view!");
            }

            if (menu == null) {
                Log.d(TAG, "menu was null");

                menu = (ViewGroup) findViewById(R.id.menu);
                menuLay = parent.findViewById(R.id.menuLay);
                // Consumes every touch on the overlay so nothing behind the menu reacts while it
                // is open.
                menuLay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                setupMenuBg();

                ivUser = (CacheableImageView) menu.findViewById(R.id.ivUser);
                ivUser.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showProfile();
                    }
                });

                tvNotificationCount = (TextView) menu.findViewById(R.id.tvNotificationCount);
                tvNotificationCount.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showNotifications();
                    }

                });
                setHelveticaLight(tvNotificationCount);

                bDialogs = (ViewGroup) menu.findViewById(R.id.bDialogs);
                bDialogs.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onDialogsClick();
                    }

                });
                ivDialogs = (ImageView) menu.findViewById(R.id.ivDialogs);
                tvMessageCount = (TextView) menu.findViewById(R.id.tvMessages);
                setHelveticaLight(tvMessageCount);

                bDialogs.setOnTouchListener(onDialogsTouchListener);

                // A single tap on the dialogs row becomes a click through the gesture detector,
                // since the touch listener above always consumes the events.
                dialogsGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        bDialogs.performClick();
                        return super.onSingleTapUp(e);
                    }
                });

                // Stops the row's parent from showing a pressed state whenever the row is pressed.
                ViewParent dialogsParent = bDialogs.getParent();
                if (dialogsParent != null) {
                    ((ViewGroup) dialogsParent).setAddStatesFromChildren(false);
                }

                lMenu = (ViewGroup) menu.findViewById(R.id.lMenu);
                View v;
                TextView tvItem;
                // Every TextView child of lMenu becomes a navigation entry with the light
                // typeface, the shared click listener and a pressed-state touch listener; other
                // children are left alone.
                for (int i = 0; i < lMenu.getChildCount(); i++) {
                    v = lMenu.getChildAt(i);
                    if (v instanceof TextView) {
                        tvItem = (TextView) v;
                        setHelveticaLight(tvItem);
                        tvItem.setOnClickListener(onMenuItemClickListener);
                        tvItem.setOnTouchListener(new OnMenuItemTouchListener(tvItem));
                    }

                }

                // Every child of the bottom header row goes to onMenuHeaderClickListener, which
                // acts only on the four known ids.
                ViewGroup headerBottom = (ViewGroup) menu.findViewById(R.id.lMenuHeaderBottom);
                for (int i = 0; i < headerBottom.getChildCount(); i++) {
                    View child = headerBottom.getChildAt(i);
                    child.setOnClickListener(onMenuHeaderClickListener);
                }

                populateMenu();

                createAnimation();

            }
        }
    }

    /**
     * Set background of navigation menu.
     * First a start background drawable is shown, then the loaded image fades in.
     */
    private void setupMenuBg() {
        final CacheableImageView ivMenuBg = (CacheableImageView) menuLay.findViewById(R.id.bgMenu);
        ivMenuBg.setVisibility(View.INVISIBLE);
        menu.setBackgroundResource(R.drawable.bg_menu_start);
        imageLoader.loadImage(getResources(), R.drawable.bg_menu, ivMenuBg, new ImageLoader.SimpleOnImageLoadedListener() {
            @Override
            public void onImageLoaded(CacheableBitmapDrawable drawable) {
                ivMenuBg.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in_fast);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menu.setBackgroundResource(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ivMenuBg.startAnimation(animation);
            }
        });
    }

    /**
     * Does nothing when enableMenu is false; otherwise builds the menu if needed and opens or
     * closes it.
     */
    protected void toggleMenu() {
        if (enableMenu) {
            initMenu();

            if (menu == null) {
                throw new IllegalArgumentException(
                        "Need to add menu include!");
            }

            if (isMenuVisible) {
                hideMenu(false);
            } else {
                showMenu();
            }
        }
    }

    /**
     * Toggles the menu, opening it after the given delay.
     **/
    protected void toggleMenu(int delay) {
        initMenu();

        if (menu == null) {
            throw new IllegalArgumentException(
                    "Need to add menu include!");
        }

        if (isMenuVisible) {
            hideMenu(false);
        } else {
            showMenu(delay);
        }
    }

    /**
     * With the menu drawn, the menu key toggles it, back closes an open menu (otherwise back goes
     * to super) and search opens the search screen.
     */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        if (!drawMenu) {
            return super.onKeyUp(keycode, e);

        } else {
            if (keycode == KeyEvent.KEYCODE_MENU) {
                toggleMenu();
                return true;

            } else if (keycode == KeyEvent.KEYCODE_BACK) {
                if (isMenuVisible) {
                    hideMenu(false);
                    return true;
                }

            } else if (keycode == KeyEvent.KEYCODE_SEARCH) {
                showSearch();
                return true;
            }

            return super.onKeyUp(keycode, e);
        }
    }

    /**
     * Hides the soft keyboard, pauses the notification panel animation and slides the content
     * aside, now or after delay ms. It registers the event receiver only while the menu is open,
     * so counters update live, and asks for fresh counts. A second call while open does nothing
     * but hide the keyboard.
     */
    private void showMenu(int delay) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);

        if (!isMenuVisible) {
            if (notificationsPanel != null)
                notificationsPanel.pauseAnimation();
            if (delay == 0) {
                contentView.startAnimation(closeAnimation);
            } else {
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentView.startAnimation(closeAnimation);
                    }
                }, delay);
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED");
            intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS");
            intentFilter.addAction("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.registerReceiver(getEventBroadcastReceiver(), intentFilter);

            updateEventCount();
            updateMessageCountView();

            isMenuVisible = true;
        }
    }

    /**
     * Opens the menu without delay.
     */
    private void showMenu() {
        showMenu(0);
    }

    /**
     * Hides navigation menu.
     *
     * @param instantly boolean
     */
    public void hideMenu(boolean instantly) {
        if (enableMenu) {
            Log.d(TAG, "in hide menu");
            bHideMenu = false;
            if (isMenuVisible) {
                if (instantly)
                    contentView.startAnimation(fastOpenAnimation);
                else
                    contentView.startAnimation(openAnimation);
                if (notificationsPanel != null)
                    notificationsPanel.resumeAnimation();
                isMenuVisible = false;
                parent.bringChildToFront(contentView);

                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eventBroadcastReceiver);

            }
            Log.d(TAG, "end hide menu");
        }
    }

    /**
     * Created once by getEventBroadcastReceiver so the same object is registered in showMenu and
     * unregistered in hideMenu.
     */
    private BroadcastReceiver eventBroadcastReceiver;

    /**
     * New events trigger a count request and a message recount; a count change reads the stored
     * count; a new message refreshes the message count only when it carries a dialog id.
     */
    private BroadcastReceiver getEventBroadcastReceiver() {
        if (eventBroadcastReceiver == null) {
            eventBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // New events are coming, let's request the count.

                    if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS".equals(intent.getAction())) {
                        updateEventCount();
                        updateMessageCountView();
                    }
                    // Event count changed
                    else if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED".equals(intent.getAction())) {
                        int eventCount = Storage.instance.getEventCount();
                        updateEventCountView(eventCount);
                    } else if ("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE".equals(intent.getAction())) {
                        long dlgId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1L);
                        if (dlgId != -1) {
                            updateMessageCountView();
                        }
                    }
                }
            };
        }
        return eventBroadcastReceiver;
    }

    /**
     * Created once by getProgressBroadcastReceiver so onResume and onPause register and unregister
     * the same object.
     */
    BroadcastReceiver progressBroadcastReceiver;

    /**
     * Reads EXTRA_UPLOAD_PROGRESS with -10 meaning absent, which is ignored. -1 is an error, -2 a
     * cancel, 100 a finished upload (a promo photo then starts the purchase for the last uploaded
     * photo), and any other value is progress. A task that is not the object stored in the bar's
     * tag resets the bar for that task first.
     */
    private BroadcastReceiver getProgressBroadcastReceiver() {
        if (progressBroadcastReceiver == null) {
            progressBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    if (drawMenu) {
                        int progress = intent.getIntExtra("com.pelnonex.service.EXTRA_UPLOAD_PROGRESS", -10);

                        if (uploadBar == null)
                            initUploadProgressBar();

                        if (progress != -10) {
                            final UploadTask uploadTask = intent.getParcelableExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK");

                            if (progress == -1) {
                                showErrorUploading(uploadTask);
                            } else if (progress == -2) {
                                showUploadCanceled();
                            } else if (progress == 100) {
                                showUploadFinished(uploadTask);
                                if (uploadTask.promoPhoto) {
                                    buyPromo(Storage.instance.getLastUploadedPhoto(), uploadTask.productType);
                                }
                                onUploadFinished();
                            } else {
                                if (uploadBar.getTag() != uploadTask) {
                                    showUploadTask(uploadTask);
                                }
                                showUploadProgress(progress, uploadTask);
                            }
                        }
                    }
                }
            };
        }
        return progressBroadcastReceiver;
    }

    /**
     * Hides the strip and clears its tag, so the next progress broadcast rebuilds it for its task.
     */
    private void showUploadCanceled() {
        Log.d(TAG, "in showUploadCanceled");
        if (drawMenu) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadBar.setVisibility(View.GONE);
                    uploadBar.setTag(null);
                }
            });
        }
    }

    /**
     * Leaves the strip visible with the finished text and no retry button; it is hidden again on
     * the next onResume when no tasks remain.
     */
    protected void showUploadFinished(final UploadTask uploadTask) {
        Log.d(TAG, "in showUploadFinished");
        if (drawMenu) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "uploadfinished");
                    pbUpload.setVisibility(View.GONE);
                    tvUploadText.setText(Storage.instance.getString(R.string.upload_finished_MenuBase));
                    tvUploadText.setVisibility(View.VISIBLE);
                    bRetryUpload.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the strip with the failed text and the retry button, which restarts Storage's current
     * task.
     */
    private void showErrorUploading(final UploadTask uploadTask) {
        Log.d(TAG, "in showErrorUploading");
        if (drawMenu) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpload.setVisibility(View.GONE);
                    uploadBar.setVisibility(View.VISIBLE);
                    bRetryUpload.setVisibility(View.VISIBLE);
                    tvUploadText.setVisibility(View.VISIBLE);
                    tvUploadText.setText(Storage.instance.getString(R.string.upload_failed_MenuBase));
                }
            });
        }
    }

    /**
     * Used for a task already finished when shown: shows the strip with a 30 dp thumbnail decoded
     * from the task's uri, marks the thumbnail as set, and refreshes the next-task icon.
     */
    private void showUploadFinishedPin(final UploadTask uploadTask) {
        Log.d(TAG, "in showUploadFinishedPin");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawMenu) {
                    uploadBar.setVisibility(View.VISIBLE);
                    pbUpload.setVisibility(View.GONE);
                    tvUploadText.setVisibility(View.GONE);
                    ivUploadingImage.setImageBitmap(null);
                    ivUploadingImage.setImageDrawable(null);
                    ivUploadingImage.setImageBitmap(BitmapUtils.decodeBitmap(Uri.parse(uploadTask.uriString), (int) DisplayUtils.instance.dpToPx(30)));
                    ivUploadingImage.setTag(true);
                }

                setUploadNextImage();
            }
        });
    }

    /**
     * Subclasses that override this should call super, or the photo feed change flag is not set.
     */
    protected void onUploadFinished() {
        Storage.instance.photoFeedChanged = true;
    }

    /**
     * The task's file is decoded into a 30 dp thumbnail only while the image tag is null, so later
     * updates for the same task skip decoding; without a uri the task's preview bitmap is used.
     */
    private void showUploadProgress(final int progress, final UploadTask uploadTask) {
        if (drawMenu) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uploadTask.uriString != null && ivUploadingImage.getTag() == null) {
                        Log.d(TAG, "setted " + uploadTask.uriString);
                        Bitmap icoBitmap = BitmapUtils.decodeBitmap(Uri.parse(uploadTask.uriString), (int) DisplayUtils.instance.dpToPx(30));
                        ivUploadingImage.setImageBitmap(icoBitmap);
                        ivUploadingImage.setTag(true);
                    } else if (uploadTask.previewBitmap != null) {
                        ivUploadingImage.setImageBitmap(uploadTask.previewBitmap);
                    }
                    tvUploadText.setVisibility(View.GONE);
                    pbUpload.setVisibility(View.VISIBLE);
                    pbUpload.setProgress(progress);
                }
            });
        }
    }

    /**
     * Puts the task in the strip's tag, then shows the cancelled, finished or in-progress state.
     * For an unfinished task the thumbnail and tag are reset, progress starts at 0, and a task
     * flagged with an error has the flag cleared and is sent to the upload service again.
     */
    private void showUploadTask(final UploadTask task) {
        final String TAG = "whp.UploadPhoto";
        Log.d(TAG, "in showUploadTask");
        if (task == null) {
            Log.e(TAG, "task was null");
        } else {

            if (uploadBar == null)
                initUploadProgressBar();

            uploadBar.setTag(task);

            if (task.cancelled) {
                Log.w(TAG, "task was cancelled");
                showUploadCanceled();
            } else if (task.finished) {
                Log.w(TAG, "task was finished");
                showUploadFinishedPin(task);
            } else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "task not finished.");
                        uploadBar.setVisibility(View.VISIBLE);
                        ivUploadingImage.setImageDrawable(null);
                        ivUploadingImage.setImageBitmap(null);
                        ivUploadingImage.setTag(null);
                        if (task.previewBitmap != null) {
                            ivUploadingImage.setImageBitmap(task.previewBitmap);
                        }
                        tvUploadText.setVisibility(View.GONE);
                        pbUpload.setVisibility(View.VISIBLE);
                        pbUpload.setProgress(0);
                        setUploadNextImage();
                        bRetryUpload.setVisibility(View.GONE);
                        tvUploadText.setVisibility(View.GONE);

                        if (task.error) {
                            task.error = false;
                            Log.d(TAG, "task has error, repeat upload");
                            Intent intent = Intents.getPhotoUploadIntent(MenuBaseActivity.this.getApplicationContext(), task);
                            startService(intent);
                        }
                    }
                });
        }
    }

    /**
     * Shows a 30 dp icon of the next queued upload, or hides it when there is none. The matrix
     * scales both axes by 30 dp divided by the bitmap height and shifts it left by 15 dp: at 2x
     * density with a 120 px tall bitmap, the scale is 60 / 120 = 0.5 and the shift is 30 px.
     */
    protected void setUploadNextImage() {
        Log.v(TAG, "setUploadNextImage");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String nextImageUri = Storage.instance.getUploadTaskNextImage();
                if (nextImageUri == null) {
                    Log.i("Upload task", "show next uploading photo. next image uri == null");
                    ivUploadingNextImage.setVisibility(View.GONE);
                } else {
                    Log.i("Upload task", "next uploading task ico. uri = " + nextImageUri);
                    ivUploadingNextImage.setImageBitmap(null);
                    ivUploadingNextImage.setImageDrawable(null);
                    ivUploadingNextImage.setVisibility(View.VISIBLE);
                    Bitmap nextImageIco = BitmapUtils.decodeBitmap(Uri.parse(nextImageUri), (int) DisplayUtils.instance.dpToPx(30));
                    if (nextImageIco == null) {
                        Log.e("Upload task", "next task ico bitmap was null");
                        return;
                    }
                    Matrix nextImageMatrix = new Matrix();
                    nextImageMatrix.postScale(DisplayUtils.instance.dpToPx(30) / nextImageIco.getHeight(), DisplayUtils.instance.dpToPx(30) / nextImageIco.getHeight());
                    nextImageMatrix.postTranslate(-DisplayUtils.instance.dpToPx(15), 0);
                    ivUploadingNextImage.setImageBitmap(nextImageIco);
                    ivUploadingNextImage.setImageMatrix(nextImageMatrix);
                }
            }
        });
    }

    /**
     * Устанавливает базовый шрифт надписи
     */
    protected void setHelvetica(final TextView view) {
        if (view != null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                view.setTypeface(Storage.instance.getTypefaceHelvetica());
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setTypeface(Storage.instance.getTypefaceHelvetica());
                    }
                });
            }
        }
    }

    protected void setHelveticaLight(final TextView view) {
        if (view != null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                view.setTypeface(Storage.instance.getTypefaceHelveticaLight());
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setTypeface(Storage.instance.getTypefaceHelveticaLight());
                    }
                });
            }
        }
    }

    protected void setHelveticaBold(final TextView view) {
        if (view != null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                view.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
                    }
                });
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onMissionSuccessfulCompleted() {

    }

    /**
     * Non-null while the congrats dialog exists, which keeps a second one from opening; the
     * dismiss listener clears it.
     */
    private ProgressCongratsDialog progressCongratsDialog;

    /**
     * Shows the dialog only when the activity is visible and none is pending, and only when no
     * fragment with the same tag is already in the fragment manager.
     */
    protected void showProgressCongratsDialog() {
        if (!isFinishing() && !isPaused && progressCongratsDialog == null) {
            progressCongratsDialog = new ProgressCongratsDialog();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("whp.ProgressCongratsDialog");
            if (prev == null) {
                progressCongratsDialog.setOnDismissListener(new ProgressCongratsDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        progressCongratsDialog = null;
                    }
                });
                progressCongratsDialog.show(getSupportFragmentManager(), "whp.ProgressCongratsDialog");

            }
        }
    }

    /**
     * LEFT means another activity is being started or this one is closing, OPENED means in front,
     * and MINIMIZED means paused without leaving.
     */
    private enum ActivityState {
        LEFT,
        OPENED,
        MINIMIZED
    }

    /**
     * Every start and finish override marks the activity LEFT before passing the call on, so the
     * onPause that follows does not report the app as minimized and the next activity's onResume
     * does the reporting.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        changeActivityState(ActivityState.LEFT);
        super.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivity(Intent intent, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivity(intent, options);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void startActivities(Intent[] intents) {
        changeActivityState(ActivityState.LEFT);
        super.startActivities(intents);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivities(intents, options);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    /**
     * Ignored while a purchase is being provisioned; otherwise the activity is marked LEFT before
     * the default handling.
     */
    @Override
    public void onBackPressed() {
        if (!isBackButtonLocked) {
            changeActivityState(ActivityState.LEFT);
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        changeActivityState(ActivityState.LEFT);
        super.finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void finishAffinity() {
        changeActivityState(ActivityState.LEFT);
        super.finishAffinity();
    }

    @Override
    public void finishActivity(int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.finishActivity(requestCode);
    }

    /**
     * проверка смены состояния.
     * <p/>
     * в базовом activity есть enum {@link ActivityState}, в котором есть три состояния.
     * состояние по-умолчанию {@link ActivityState#LEFT}.
     * менять состояние надо на той активити, которая и стала активной.
     * т.е. если активити A запускает активити B, то вызываем у B, чтобы перейти в состояние {@link ActivityState#OPENED},
     * а сама A переводит себя в {@link ActivityState#LEFT}
     *
     * @param newState новое состояние
     */
    protected void changeActivityState(ActivityState newState) {
        if (activityState != newState) {

            ActivityState oldState = activityState;

            switch (oldState) {
                case LEFT:
                    if (newState == ActivityState.OPENED) {
                        int action = PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.OPENED);
                        activityState = newState;
                        if (action == 1) {
                            onApplicationOpened();
                        }
                    }

                    break;
                case OPENED:
                    if (newState == ActivityState.MINIMIZED) {
                        int action = PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.MINIMIZED);
                        activityState = newState;
                        if (action == 2) {
                            onApplicationMinimized();
                        }
                    } else if (newState == ActivityState.LEFT) {
                        activityState = newState;
                    }

                    break;
                case MINIMIZED:
                    if (newState == ActivityState.OPENED) {
                        int action = PelnoNexApplication.changeApplicationState(PelnoNexApplication.ApplicationState.OPENED);
                        activityState = newState;
                        if (action == 3) {
                            onApplicationDeployed();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Runs when the application reports a fresh open: asks for the daily reward and refreshes the
     * user info.
     */
    protected void onApplicationOpened() {
        Log.d(TAG, "onApplicationOpened");

        askForDailyReward();
        updateMyUserInfo();
    }

    protected void onApplicationMinimized() {
        Log.d(TAG, "onApplicationMinimized");
    }

    /**
     * Runs when the app returns to the front: refreshes user info, finishes pending purchases when
     * billing is ready, asks for the daily reward and checks for new badges.
     */
    protected void onApplicationDeployed() {
        Log.d(TAG, "onApplicationDeployed");

        updateMyUserInfo();

        if (billing != null) {
            checkForIncompletePurchases();
        }

        askForDailyReward();
        checkForNewBadges();
    }

    /**
     * Stops both polling loops in the application.
     */
    protected void onApplicationLeft() {
        Log.d(TAG, "onApplicationLeft");

        PelnoNexApplication.stopDialogPolling();
        PelnoNexApplication.stopEventPolling();
    }

    /**
     * Runs at most one pass at a time and none while lockFinishIncompletePurchases is set. The
     * locked progress dialog and back lock last from the start callback to the finish callback,
     * which clears the in-progress flag so a later call can start another pass.
     */
    private void checkForIncompletePurchases() {
        if (!lockFinishIncompletePurchases && !isFinishIncompletePurchasesInProgress) {
            isFinishIncompletePurchasesInProgress = true;
            billing.finishIncompletePurchases(new OnFinishIncompletePurchasesListener() {

                @Override
                public void onStartFinishingPurchases() {
                    if (purchaseProgressDialog == null) {
                        purchaseProgressDialog = Dialogs.getLockedProgressDialog(MenuBaseActivity.this);
                    }

                    Log.v(TAG, "purchaseProgressDialog: show from MenuBaseActivity.onStartFinishingPurchases");
                    purchaseProgressDialog.show();

                    isBackButtonLocked = true;
                }

                @Override
                public void onFinishedIncompletePurchases() {
                    if (purchaseProgressDialog != null) {
                        purchaseProgressDialog.dismiss();
                        purchaseProgressDialog = null;
                    }
                    Log.v(TAG, "purchaseProgressDialog: dismiss from MenuBaseActivity.onFinishedIncompletePurchases");
                    isFinishIncompletePurchasesInProgress = false;
                    isBackButtonLocked = false;
                }
            });
        }
    }

    /**
     * Both panel methods do nothing when the panel frame was never created.
     */
    protected void showNotificationsPanel() {
        if (notificationFrame != null) {
            notificationFrame.setVisibility(View.VISIBLE);
        }
    }

    protected void hideNotificationsPanel() {
        if (notificationFrame != null) {
            notificationFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the glyph through the image loader and then shows it; the view must be in the current
     * layout.
     */
    protected void showGlyph(int drawableId) {
        CacheableImageView ivGlyph = (CacheableImageView) findViewById(R.id.ivGlyph);
        imageLoader.loadImage(getResources(), drawableId, ivGlyph);

        ivGlyph.setVisibility(View.VISIBLE);
    }

    protected void hideGlyph() {
        CacheableImageView ivGlyph = (CacheableImageView) findViewById(R.id.ivGlyph);
        ivGlyph.setVisibility(View.GONE);

    }

    /**
     * Clicks only on a confirmed single tap, so a double tap does not fire the entry twice.
     */
    private class MenuItemGestureListener extends GestureDetector.SimpleOnGestureListener {

        private View v;

        MenuItemGestureListener(View v) {
            this.v = v;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            v.performClick();
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * For entries other than the selected one, shows the pressed style while the finger is down
     * and passes events to the gesture detector. It returns false, so the view still handles the
     * touch itself.
     */
    private class OnMenuItemTouchListener implements View.OnTouchListener {
        private GestureDetector gestureDetector;

        OnMenuItemTouchListener(View v) {
            gestureDetector = new GestureDetector(MenuBaseActivity.this, new MenuItemGestureListener(v));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() != selectedMenuViewId) {
                TextView tvItem = (TextView) v;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setHelvetica(tvItem);
                        tvItem.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setHelveticaLight(tvItem);
                        tvItem.setPressed(false);
                        break;
                }

                gestureDetector.onTouchEvent(event);
            }
            return false;
        }

    }

    /**
     * logoutInProgress stays true from before the session is cleared until after finish, so a
     * logout broadcast received meanwhile does not finish this activity a second time. The app's
     * launch intent is started with CLEAR_TOP.
     */
    private void logOut() {
        Log.w(TAG, "logOut");
        logoutInProgress = true;
        Storage.instance.logOut();
        imageLoader.clearMemoryCache();

        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        logoutInProgress = false;
    }

    /**
     * Объект, скомпилированный для этого приложения, для работы с системой покупок
     */
    protected Billing billing;

    /**
     * Объект задачи, который будет выполнен при первой/очередной инициализации (пере-инициализации) объекта billing.
     */
    private SetupBillingObserver finishIncompletePurchasesTask = new SetupBillingObserver() {

        @Override
        public void onBillingSetup() {
            checkForIncompletePurchases();
        }
    };

    /**
     * Вызывается при успешной инициализации объекта billing
     */
    protected void setupBilling() {
        Iterator<SetupBillingObserver> i = setupBillingObservers.iterator();
        while (i.hasNext()) {
            SetupBillingObserver observer = i.next();
            observer.onBillingSetup();
            i.remove();
        }
    }

    /**
     * Покупает промо для фото.
     */
    protected void buyPromo(PhotoObject photoObject, Product.Type type) {
        if (!enableBilling) {
            throw new IllegalStateException("Billing is disabled");
        }

        if (billing != null) {
            final Product product = new Product(type);
            product.setDeveloperId(photoObject.id);

            billing.purchase(product, new OnPurchaseListener() {
                @Override
                public void onPurchase(IabResult result, String data, String signature) {
                    if (result != null && result.isSuccess()) {

                        if (purchaseProgressDialog == null) {
                            Log.v(TAG, "purchaseProgressDialog: show from buyPromo");
                            purchaseProgressDialog = Dialogs.getLockedProgressDialog(MenuBaseActivity.this);
                        }
                        purchaseProgressDialog.show();

                        isBackButtonLocked = true;

                        // Resetting both values starts a new five-minute retry window for this
                        // purchase.
                        repeatDelay = 0;
                        firstAttemptTime = System.currentTimeMillis();

                        Intent intent = Intents.getPromoBuyIntent(MenuBaseActivity.this.getApplicationContext(), getReceiver(), data, signature, product.getDeveloperId());
                        startService(intent);
                    }
                }
            });
        }
    }

    /**
     * вызывается в случае, когда промо успешно куплено
     */
    protected void onPromoBought() {

    }

    /**
     * Opens WebAuthActivity to connect the chosen network with request 18, using the same provider
     * ids as the request 17 flow.
     */
    protected void getShareToken(final SocialType socialType) {

        Intent intent = new Intent(this, WebAuthActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);

        switch (socialType) {
            case VKONTAKTE:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
                break;
            case TWITTER:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
                break;
            case FACEBOOK:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
                break;
        }

        startActivityForResult(intent, 18);
    }

    /**
     * How long a rate-point toast stays up, in milliseconds, after it slides in.
     */
    private static final long DELAY_RATE_POINTS = 2000;

    /**
     * Takes one award from Storage's queue only when no toast is showing and the activity is
     * active; the hide animation calls this again, so queued awards show one after another.
     */
    private void nextRatePointNotification() {
        if (enableMenu && !isRatePointsInShow && !isPaused && !Storage.instance.newRatePoints.isEmpty()) {
            RewardObject rewardObject = Storage.instance.newRatePoints.poll();
            showIncreaseRatePointsNotification(rewardObject.getCode(), rewardObject.getPoints());
        }
    }

    /**
     * Builds text such as "+5img reason" and replaces the first "img", which is always the
     * placeholder since it comes right after the number, with an inline icon. After the slide-in
     * ends, the toast is hidden 2 s later.
     */
    private void showIncreaseRatePointsNotification(String code, int points) {
        isRatePointsInShow = true;

        String reason = getRatePointsReason(code);

        String message = String.format("+%dimg %s", points, reason);
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_views_reward_in_text_s, ImageSpan.ALIGN_BASELINE);
        int start = message.indexOf("img");
        builder.setSpan(imageSpan, start, start + "img".length(), 0);

        tvNoticationViews.setText(builder);

        AnimUtils.show(tvNoticationViews, R.anim.slide_in_bottom, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideIncreaseRatePointsNotification();
                    }
                }, DELAY_RATE_POINTS);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * After the slide-out the flag is cleared before asking for the next award, so the next toast
     * is not blocked.
     */
    private void hideIncreaseRatePointsNotification() {
        AnimUtils.hide(tvNoticationViews, R.anim.slide_out_bottom, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isRatePointsInShow = false;
                nextRatePointNotification();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Maps known award codes to localized reasons; any other code is returned unchanged and shown
     * as is.
     */
    private String getRatePointsReason(String code) {
        if ("approved".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_approved);

        } else if ("appstore".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_appstore);

        } else if ("avatar".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_avatar);

        } else if ("bio".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_bio);

        } else if ("connect".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_connect);

        } else if ("cover".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_cover);

        } else if ("invite".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_invite);

        } else if ("photo_promo".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_photo_promo);

        } else if ("profile_promo".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_profile_promo);

        } else if ("share".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_share);

        } else if ("share_self".equalsIgnoreCase(code)) {
            code = getString(R.string.rate_points_share_self);

        }
        return code;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Asks for the daily reward; a successful answer reaches onReceiveResult, which may show the
     * dialog.
     */
    protected void askForDailyReward() {
        Intent intent = Intents.getDailyRewardsIntent(this, getReceiver());
        startService(intent);
    }


    /**
     * Skipped when no reward object is stored or its day is 0; otherwise the dialog goes through
     * the shared dialog queue.
     */
    private void showDailyRewardDialog() {
        DailyRewardObject dailyRewardObject = Storage.instance.mDailyRewardObject;

        if(dailyRewardObject != null && dailyRewardObject.day != 0) {
            DialogBuilder builder = DialogBuilderFactory.createDailyReward(dailyRewardObject);
            addDialogBuilderToQueue(builder);
        }
    }

    /**
     * The single notification dialog on screen; both queues below show nothing new while it is
     * set.
     */
    protected Dialog mDialog;

    protected void checkForNewBadges() {
        Intent intent = Intents.getNewBadgesIntent(this, getReceiver());
        startService(intent);
    }

    /**
     * Drains every new badge into dialog builders; the first is shown and the rest wait in
     * Storage's queue until each dismiss shows the next.
     */
    protected void showNewAchievementDialog() {
        if(!isPaused && !Storage.instance.newBadges.isEmpty()) {
            while(!Storage.instance.newBadges.isEmpty()) {
                BadgeObject badge = Storage.instance.newBadges.poll();
                DialogBuilder builder = DialogBuilderFactory.createNewAchievement(badge);
                addDialogBuilderToQueue(builder);
            }
        }
    }

    /**
     * While a dialog is showing or the activity is finishing, the builder goes to Storage's
     * builder queue. A builder that builds no dialog moves straight on to the next queued one; a
     * shown dialog pulls the next one when it is dismissed.
     */
    protected void addDialogBuilderToQueue(@NotNull DialogBuilder builder) {
        if (mDialog != null || isFinishing()) {
            if(isFinishing()) {
                Log.w(TAG, "add dialog to notificationDialogQueue");
            }
            Storage.instance.notificationDialogBuilderQueue.add(builder);
            return;
        }


        mDialog = builder.build(this);
        if (mDialog == null) {
          checkForNewNotificationDialogBuilder();

        } else {
            mDialog.show();

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;

                    checkForNewNotificationDialogBuilder();
                }
            });
        }
    }

    /**
     * Pulls one builder only when nothing is showing; the dismiss chain handles the rest.
     */
    protected void checkForNewNotificationDialogBuilder() {
        if (mDialog == null && !Storage.instance.notificationDialogBuilderQueue.isEmpty()) {
            DialogBuilder builder = Storage.instance.notificationDialogBuilderQueue.poll();
            addDialogBuilderToQueue(builder);
        }
    }

    /**
     * Same single-dialog rule for ready Dialog objects, which use their own queue in Storage,
     * separate from the builder queue.
     */
    protected void addDialogToQueue(@NotNull Dialog dialog) {
        if (mDialog == null && !isFinishing()) {
            mDialog = dialog;
            mDialog.show();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                    checkForNewNotificationDialogs();
                }
            });
        } else {
            if(isFinishing()) {
                Log.w(TAG, "add dialog to notificationDialogQueue: dialog context = " + dialog.getContext());
            }
            Storage.instance.notificationDialogQueue.add(dialog);
        }
    }

    /**
     * Pulls one queued dialog only when nothing is showing, and shows it through addDialogToQueue.
     */
    protected void checkForNewNotificationDialogs() {
        if (mDialog == null && !Storage.instance.notificationDialogQueue.isEmpty()) {
            Dialog dialog = Storage.instance.notificationDialogQueue.poll();
            addDialogToQueue(dialog);
        }
    }
}
