/*
 * Keeps process-wide app state in one singleton built by init: the login token and sign-in data,
 * cached feeds and story lists, dialogs, the photo upload queue, and UI resources such as fonts
 * and image-loader options. Small flags and counters live in two SharedPreferences files: "WHP",
 * which logOut wipes, and "permanentWHP", which it keeps. Larger objects go through
 * JacksonStorage, and a few sets are stored with Java serialization in private files. Several
 * getters load from disk when their field is null, and some story lists expire at deadlines held
 * in Time fields. The constructor resumes pending uploads and runs the after-update routine before
 * it stores the current version code.
 */
package com.pelnonex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import com.fenteren.imageControl.ContentLruCache;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.dialogs.DialogBuilder;
import com.pelnonex.gcm.GCMRegistrar;
import com.pelnonex.processing.filters.Filters;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.AccountObject;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogsObject;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.EventsObject;
import com.pelnonex.service.data.LikesObject;
import com.pelnonex.service.data.PhotoFeedObject;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.PromosObject;
import com.pelnonex.service.data.PurchaseList;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SearchObject;
import com.pelnonex.service.data.SignInObject;
import com.pelnonex.service.data.SocialFbObject;
import com.pelnonex.service.data.SocialObject;
import com.pelnonex.service.data.SocialTwObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.TimeLineObject;
import com.pelnonex.service.data.TimeObject;
import com.pelnonex.service.data.TokenObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.data.UserStoryCoverObject;
import com.pelnonex.service.handlers.DailyRewardObject;
import com.pelnonex.service.longpolling.DialogsPolling;
import com.pelnonex.service.longpolling.EventsPolling;
import com.pelnonex.utils.PhotoSort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.scribe.model.Token;

public class Storage {

    private final static String TAG = "whp.Storage";
    private static final String AUTH_INFO = "AUTH_INFO";
    /**
     * Returned by getMyId when no token object can be loaded, so callers can tell "no user" apart
     * from a real uid.
     */
    public static final long USERINFO_NULL = -3;
    /**
     * Preference key for the version code written at the end of the constructor and of
     * onUpdateLaunch. isUpdateLaunch compares against it on the next start.
     */
    private static final String VERSION = "PREV_VERSION";
    private static final String LAST_UPLOADED_PHOTO_ID = "LAST_UPLOADED_PHOTO_ID";
    public static final String FILE_MISSION_IDS = "mission_ids";
    /**
     * Set once by init and never reset here. Code that reads it before init has run gets null.
     */
    public static Storage instance;
    public boolean openGraphChecked = false;
    private Typeface helvetica;
    private Typeface helveticaBold;
    private Typeface helveticaItalic;
    private Typeface helveticaLight;
    private Typeface helveticaNeue;
    private Typeface helveticaNeueBold;
    private Typeface helveticaNeueLight;
    private Typeface helveticaNeueMedium;
    /**
     * Public count of popular photos, starting at 120. Other classes read and change it.
     */
    public int popularPhotosCount = 120;
    private EventsObject events;
    public DialogsPolling dialogsPolling;
    public EventsPolling eventsPolling;
    private DialogsObject dialogsObject;
    private SearchObject searchObject;
    private TimeObject timeObject;
    /**
     * Held for the whole life of the singleton and used for preferences, assets, services and
     * broadcasts.
     */
    private final Context context;
    private ConnectivityManager connectivityManager;
    private TimeLineObject timeline;
    private PhotoFeedObject photoFeed;
    /**
     * Cached in memory and backed by JacksonStorage. getLastUploadedPhoto reloads it from disk
     * while it is null.
     */
    private PhotoObject lastUploadedPhoto;
    public PhotoObject notificationPhoto;
    private UserObject lastUserObject;
    public TimeLineObject userTimeLineObject;
    public int userTimeLineObjectUID;
    public PhotoList userPhotosNewest;
    public LikesObject likesNewest;
    public PhotoObject photoObjectNewest;

    @Deprecated
    public HashMap<Integer, UserStoryCoverObject> userStoriesObject;
    public HashMap<Integer, UserStoryCoverObject> myStoriesObject;
    public ArrayList<PhotoObject> popularPhotosNewest;
    public ArrayList<CommentObject> commentsNewest;
    public boolean userPhotosChanged = false;
    public int lastUpdatedLikesItem = 0;
    public boolean photoFeedChanged = false;
    /**
     * Maps a user id to that user's last-activity value. isUserOnline treats values below 300 as
     * online. Access goes through synchronized methods.
     */
    public Map<Long, Integer> userLastActivity = new HashMap<Long, Integer>();
    public Map<Long, String> userNames = new HashMap<Long, String>();
    public List<PhotoObject> timelinePhotoObjects = new ArrayList<PhotoObject>();
    public ArrayList<StoryCategoryObject> userStoryPhotos;
    private PhotoFeedObject watchPhotos;
    private PhotoFeedObject watchLikes;
    private String currentAuth = null;
    /**
     * The "WHP" preferences. logOut clears this whole file, so anything here is per-account.
     */
    private SharedPreferences preferences;
    /**
     * The "permanentWHP" preferences, which logOut leaves alone. Tutorial-shown flags stay here
     * across accounts.
     */
    private SharedPreferences permanentPreferences;
    private String versionString;
    public ConcurrentLinkedQueue<EventObject> newEvents = new ConcurrentLinkedQueue<EventObject>();
    public ConcurrentLinkedQueue<RewardObject> newRatePoints = new ConcurrentLinkedQueue<RewardObject>();
    public ConcurrentLinkedQueue<BadgeObject> newBadges = new ConcurrentLinkedQueue<BadgeObject>();
    private boolean isSharebleViaFb = false;
    private boolean isSharebleViaTw = false;
    private boolean isSharebleViaVk = false;
    /**
     * URIs of the queued upload tasks after the head task, in the same order. It always has one
     * entry fewer than uploadTasks while that queue is not empty, and every method that changes
     * one queue changes the other.
     */
    private LinkedBlockingQueue<String> nextUploadTaskImageUri;
    /**
     * Pending upload tasks in FIFO order. The head is the task being uploaded now. The queue is
     * persisted through saveTasks after each change.
     */
    private LinkedBlockingQueue<UploadTask> uploadTasks;
    private ArrayList<PhotoObject> popularPhotos = null;
    private TokenObject tokenObject;
    /**
     * Token text cached by getMyToken. setTokenObject clears it and fills it again from the new
     * object.
     */
    private String tokenString;
    private SignInObject userInfo;
    private ArrayList<StoryCategoryObject> storyTree;
    private ArrayList<StoryCategoryObject> userStoryTree;
    private ArrayList<StoryObject> dailyStories;
    private StoryObject dailyStory;
    private ArrayList<StoryObject> userDailyStories;
    private HashMap<String, PhotoList> storiesPhotos = new HashMap<String, PhotoList>();
    /**
     * FIFO of provider codes waiting to be handled. It is read and written only through the
     * synchronized add and next methods.
     */
    private final LinkedList<Integer> pendingFollowUsProviders = new LinkedList<Integer>();
    public boolean authFbCancelled = false;
    public boolean authTwCancelled = false;
    public boolean authVkCancelled = false;
    /**
     * Approve photos grouped by story id. setMyApprovePhotos rebuilds it together with
     * myApprovePhotos, so the two stay consistent.
     */
    private SparseArray<ArrayList<PhotoObject>> myApprovePhotosByStories = new SparseArray<ArrayList<PhotoObject>>();
    private ArrayList<PhotoObject> myApprovePhotos;
    private HashMap<String, RewardObject> simpleRewards;
    public PromosObject promosObject;
    private PurchaseList purchaseList;
    public ArrayList<PhotoObject> rateList;
    public ArrayList<BadgeObject> profileBadges;

    public ArrayList<BadgeObject> onlyMyBadges;
    public ArrayList<BadgeObject> toDoBadges;

    public DailyRewardObject mDailyRewardObject;
    public List<UserObject> subscribers;
    public List<UserObject> newFaces;
    public ConcurrentLinkedQueue<Dialog> notificationDialogQueue = new ConcurrentLinkedQueue<Dialog>();
    public ConcurrentLinkedQueue<DialogBuilder> notificationDialogBuilderQueue = new ConcurrentLinkedQueue<DialogBuilder>();
    /**
     * Deadline after which getDailyStory drops the daily story. It starts at the Time default (the
     * 1970 epoch), so it has already passed until setDailyStory sets it.
     */
    private Time dailyInvalidateTime = new Time();
    /**
     * Deadline after which checkStoryTreeAge nulls storyTree. setStoryCategories sets it 12 hours
     * ahead. Until then it holds the epoch default, so the tree reads as expired.
     */
    private Time treeInvalidateTime = new Time();
    /**
     * Deadline after which getDailyStories asks for a fresh list. setDailyStories sets it 12 hours
     * ahead.
     */
    private Time dailyListInvalidateTime = new Time();
    private static final String PREF_KEY_POST_TO_OPENGRAPH = "is_post_to_opengraph";
    private static final String PREF_KEY_TUTORIAL_FEED = "TUTORIAL_FEED";
    private static final String PREF_KEY_TUTORIAL_TODO = "TUTORIAL_TODO";
    private static final String PREF_KEY_TUTORIAL_TRIBUNAL = "TUTORIAL_TRIBUNAL";
    private static final String PREF_KEY_TUTORIAL_APPROVE = "TUTORIAL_APPROVE";
    private static final String PREF_KEY_TUTORIAL_APPROVE_PROGRESS = "TUTORIAL_APPROVE_PROGRESS";
    private static final String PREF_KEY_TUTORIAL_APPROVE_VERDICT = "TUTORIAL_APPROVE_VERDICT";
    private static final String PREF_KEY_POST_TO_FB = "is_post_to_fb";
    private static final String PREF_KEY_POST_TO_TW = "is_post_to_tw";
    private static final String PREF_KEY_POST_TO_VK = "is_post_to_vk";
    private static final String PREF_KEY_POST_TO_PI = "is_post_to_pi";

    /**
     * -1 means no version code was stored before. isUpdateLaunch may replace it for some builds.
     */
    int prevVersion = -1;            //for launch after update routine
    public boolean cachedOnly = false;
    /**
     * The installed versionCode. It stays 0 if the package lookup fails.
     */
    int currVersion = 0;
    private static final String PREF_KEY_NEED_SHOW_RATE_GLYPH = "NEED_SHOW_RATE_GLYPH";
    private static final String BANNER_DAILY = "BANNER_DAILY";
    private static final String BANNER_CURRENT = "BANNER_CURRENT";
    private static final String BANNER_SHOWED_VERSION = "BANNER_SHOWED_VERSION";
    private static final String PREF_KEY_EVENT_COUNT = "EVENT_COUNT";
    public boolean loggedOut = false;
    /**
     * Public marker that starts at -2. Other classes set it and read it.
     */
    public int changedStoryId = -2;
    /**
     * Shared scratch time that the age checks reset to now before comparing. It is not
     * synchronized, so concurrent callers share one instance.
     */
    private Time curTime = new Time();
    private static final String PREF_KEY_NEED_SHOW_RATE_INFO = "NEED_SHOW_RATE_INFO";
    private static final String PREF_KEY_REGISTERED_PUSH_ID = "push_id";
    public final static String FILE_CLOSED_PROMOS = "closed_promos";
    public static final String FILE_HASH_TAGS_HISTORY = "hash_tag_history";
    public DisplayImageOptions smallImageLoadingOptions;
    public DisplayImageOptions roundedImageOptions;
    public DisplayImageOptions userProfileImageOptions;
    public DisplayImageOptions bigImageLoadingOptions;
    public DisplayImageOptions smileImageOptions;
    public DisplayImageOptions storySetCoverImageLoadingOptions;
    public int colorBackgrWhite;
    private static final String SCAN_TIMESTAMP = "SCAN_TIMESTAMP";

    /**
     * A single GPS listener. getCurrentLocation asks these listeners before it falls back to the
     * system's last known fixes.
     */
    public LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER)
    };
    private JacksonStorage jacksonStorage;

    /**
     * The order matters. Preferences and JacksonStorage must exist before restoreTasks and
     * isUpdateLaunch read them, and VERSION is written last so this launch's update check still
     * sees the old value.
     */
    private Storage(Context context) {
        this.context = context;
        this.jacksonStorage = new JacksonStorage(context);
        this.connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.preferences = context.getSharedPreferences("WHP", Context.MODE_PRIVATE);
        this.permanentPreferences = context.getSharedPreferences("permanentWHP", Context.MODE_PRIVATE);

        PackageInfo pInfo = null;
        final PackageManager manager = context.getPackageManager();
        try {
            pInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Falls back to "nulled" when the package info could not be read, so getVersion never
        // returns null from that failure.
        this.versionString = "nulled";
        if (pInfo != null)
            this.versionString = pInfo.versionName;

        try {
            PackageInfo pInfo2 = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currVersion = pInfo2.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), "WTF?! " + e.getMessage());
        }

        // Rebuilds the look-ahead URI queue from the restored tasks. With tasks A, B and C, all
        // three URIs are added and then A, the head being uploaded, is polled, leaving [B, C].
        // With a single task the queue stays empty.
        nextUploadTaskImageUri = new LinkedBlockingQueue<String>();
        uploadTasks = restoreTasks();
        if (uploadTasks != null && uploadTasks.size() > 1) {
            for (UploadTask uploadTask : uploadTasks)
                nextUploadTaskImageUri.add(uploadTask.uriString);
            nextUploadTaskImageUri.poll();
            Log.d("Upload Task", "restored nextUploadTaskImages" + nextUploadTaskImageUri.size());
        }
        // Restarts the upload service for the head task after a restart. If nothing was restored,
        // restoreTasks returned null, so a fresh empty queue is made and later calls can rely on
        // uploadTasks being non-null.
        if (uploadTasks != null && uploadTasks.size() != 0)
            context.startService(Intents.getPhotoUploadIntent(getContext(), uploadTasks.peek()));
        else
            uploadTasks = new LinkedBlockingQueue<UploadTask>();

        if (isUpdateLaunch()) {
            onUpdateLaunch();
        }

        colorBackgrWhite = context.getResources().getColor(R.color.background_white);
        initBitmapCache(context);

        // Records this launch's version code, so the next start counts as an update only if the
        // code has changed by then.
        preferences.edit().putInt(VERSION, currVersion).apply();
    }

    /**
     * Not synchronized. The first call creates the instance, and later calls are ignored even if
     * they pass a different context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new Storage(context);
        }
    }

    /**
     * Sets up the shared ImageLoader cache with a memory cache of 0.375 of the heap-based size and
     * a disk cache in the WHP_CACHE folder under the app cache directory. mkdirs makes sure that
     * folder exists before the builder uses it.
     */
    public void initBitmapCache(Context context) {
        // Disk cache
        File cacheLocation = new File(context.getCacheDir().getPath() + "/WHP_CACHE");
        cacheLocation.mkdirs();

        // Cache both memory and disc caches on start up
        ContentLruCache.Builder b = new ContentLruCache.Builder(context);

        b.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize(0.375f);
        b.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);

        ImageLoader imageLoader = ImageLoader.getInstance(context);
        imageLoader.setCache(b.build());
    }


    /**
     * Returns true only when a version code was stored before and it differs from the current one.
     * On a first install with no stored code it returns false, except for the special builds
     * below.
     */
    private boolean isUpdateLaunch() {
        prevVersion = preferences.getInt(VERSION, -1);

        //support for tests version and onUpgrade

        if (currVersion == 26 && prevVersion == -1)
            prevVersion = 25;
        if ((currVersion == 45 || currVersion == 46) && prevVersion == -1)
            prevVersion = 42;

        if (prevVersion != -1) {
            Log.d(getClass().getName(), "is update? " + (currVersion != prevVersion));
            return (currVersion != prevVersion);
        }
        return false;
    }

    /**
     * Runs the migrations that the previous version code calls for. Each step is chosen by
     * comparing prevVersion against a fixed version code.
     */
    private void onUpdateLaunch() {
        Log.i(getClass().getName(), "UPDATE LAUNCH! prevvers = " + prevVersion + " Curr ver = " + currVersion);
        if (prevVersion != -1) {
            // Below 21, files in the external cache directory are deleted. From 21 through 25,
            // files in the internal cache directory are deleted instead. The else means only one
            // of the two directories is cleared.
            if (prevVersion < 21) {
                if (getContext().getExternalCacheDir() != null) {
                    File[] files = getContext().getExternalCacheDir().listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            } else if (prevVersion < 26) {
                if (getContext().getCacheDir() != null) {
                    File[] files = getContext().getCacheDir().listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }

            // Below 20, a stored VK link is removed from the sign-in data and persisted again
            // through setUserInfo.
            if (prevVersion < 20 && getUserInfo() != null && getUserInfo().social != null && getUserInfo().social.vkontakte != null) {
                Log.d(getClass().getName(), " vk clearing ");
                getUserInfo().social.vkontakte = null;
                setUserInfo(getUserInfo());
            }
            // Below 45, the token saved in the older format is read and, if one is found, stored
            // again through setTokenObject. That also rebuilds the auth string.
            if (prevVersion < 45) {
                updateTokenApi();
            }
        }
        preferences.edit().putInt(VERSION, currVersion).apply();
    }

    private void updateTokenApi() {
        Log.v(TAG, "updateTokenApi");
        TokenObject safeTokenObject = jacksonStorage.safeGetTokenObjectFromVersionsOlderThan45();
        if (safeTokenObject != null) {
            Log.v(TAG, "updateTokenApi success");
            setTokenObject(safeTokenObject);
        }
    }

    public String getString(int resid){
        String res = this.context.getResources().getString(resid);
        return res;
    }

    /**
     * Appends popularPhotosNewest to popularPhotos unless that page already looks present. The
     * check compares the first new id with the item 30 places from the end. With 120 stored photos
     * it checks index 90, and a match skips the append. popularPhotosNewest is cleared either way.
     */
    public void addNewestPopularPhotoToTotallPhoto() {
        Log.d(getClass().getName(), "in merge two lists");
        if (popularPhotosNewest != null && popularPhotos != null) {
            Log.d(getClass().getName(), "popularPhotosNewest.size() = " + popularPhotosNewest.size());
            Log.d(getClass().getName(), "popularPhotos.size() = " + popularPhotos.size());
            int lastPageStart = Math.max(popularPhotos.size() - 30, 0);
            if (!popularPhotos.isEmpty() && !popularPhotosNewest.isEmpty())
                Log.d(getClass().getName(), popularPhotos.get(lastPageStart).id + " & " + popularPhotosNewest.get(0).id);
            if (popularPhotos.isEmpty() || popularPhotosNewest.isEmpty()
                    || popularPhotos.get(lastPageStart).id != popularPhotosNewest.get(0).id)
                popularPhotos.addAll(popularPhotosNewest);
            popularPhotosNewest = null;
        }
    }

    /**
     * Removes duplicates, keeping the first one of each, as decided by PhotoObject's equals and
     * hashCode. It works in place and returns the same list object, which is why addStoryPhoto can
     * cast the result back to ArrayList.
     */
    private List<PhotoObject> removeDublicate(List<PhotoObject> list) {
        String logout = "in removeDublicate. List size before = " + list.size();
        Set<PhotoObject> ls = new LinkedHashSet<PhotoObject>(list);
        list.clear();
        list.addAll(ls);
        Log.d(TAG, logout + " and after = " + list.size());
        return list;
    }

    /**
     * Merges a newly loaded page into the cached list for this story, user, user story and sort.
     * It appends, removes duplicates and takes the "more" flag from the new page. With no cached
     * list, or a cached null, the page itself is stored.
     */
    public void addStoryPhoto(PhotoList photos,
                              int storyID,
                              long userID,
                              int user_story_id,
                              PhotoSort sortBy
    ) {
        Log.e(TAG, "in addStoryPhoto. storyID = " + storyID + " userId = " + userID);
        if (storiesPhotos == null)
            storiesPhotos = new HashMap<String, PhotoList>();
        String objId = getStoryPhotosKey(storyID, userID, user_story_id, sortBy);
        if (storiesPhotos.get(objId) != null) {
            PhotoList result = storiesPhotos.get(objId);
            result.list.addAll(photos.list);
            result.list = (ArrayList<PhotoObject>) removeDublicate(result.list);
            result.more = photos.more;
        } else {
            storiesPhotos.put(objId, photos);
        }
    }

    /**
     * Puts null for the key instead of removing it. getStoryPhotos then returns null, and the next
     * addStoryPhoto stores the new page as a fresh list. Keys that are not present are left
     * absent.
     */
    public void clearStoryPhotos(int storyID, int user_id, int user_story_id, PhotoSort sortBy) {
        if (storiesPhotos != null) {
            String objId = getStoryPhotosKey(storyID, user_id, user_story_id, sortBy);
            if (storiesPhotos.containsKey(objId)) {
                storiesPhotos.put(objId, null);
            }
        }
    }

    /**
     * Adds a task and persists the queue. The URI joins the look-ahead queue only when the task is
     * not the head. Adding A to an empty queue leaves the look-ahead queue empty, and adding B
     * then puts B in it. A task with a null URI still joins uploadTasks but gets no look-ahead
     * entry.
     */
    public void addTask(UploadTask uploadTask) {
        if (uploadTasks == null)
            uploadTasks = new LinkedBlockingQueue<UploadTask>();
        Log.d("Upload Task", "in add task. " + uploadTask.uriString);
        uploadTasks.add(uploadTask);
        if (uploadTasks.size() > 1) {
            if (uploadTask.uriString == null)
                Log.w(TAG, "addTask: uploadTask.uriString == null");
            else {
                nextUploadTaskImageUri.offer(uploadTask.uriString);
            }
        }
        Log.d(this.getClass().getName(), "added task = " + uploadTasks.size());
        saveTasks();
    }

    /**
     * Cached after the first call. It reads the stored AUTH_INFO and, if that is empty while a
     * token object exists, builds it as "uid=" + uid + "&token=" + token, for example
     * uid=42&token=abc. If there is no token either, the empty string is cached and returned.
     */
    public String getAuthString() {
        if (currentAuth == null) {
            currentAuth = preferences.getString(AUTH_INFO, "");
            if (TextUtils.isEmpty(currentAuth) && getTokenObject() != null) {
                currentAuth = "uid=" + tokenObject.uid + "&token=" + tokenObject.token;
            }
        }
        return currentAuth;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Peeks without removing. It returns null when no upload is pending.
     */
    public UploadTask getCurrentTask() {
        return uploadTasks.peek();
    }

    public String getEmail() {
        return ((getUserInfo() == null) || (getUserInfo().account == null)) ? null : getUserInfo().account.login;
    }

    public EventsObject getEvents() {
        return events;
    }

    /**
     * Treats a restored token with empty text as no token, so callers only need a null check.
     * getTwToken, getVkToken and getInviteVkToken follow the same rule for their own tokens.
     */
    public Token getFbToken() {
        Token token = WebAuthActivity.restoreToken(context, SocialType.FACEBOOK);
        if (token != null && TextUtils.isEmpty(token.getToken())) {
            token = null;
            Log.i(getClass().getName(),"fb token nulled");
        }
        return token;
    }

    /**
     * getUserInfo() is called first so the userInfo field is loaded from disk before the field is
     * read directly.
     */
    public String getFBUID() {
        return (getUserInfo() != null && userInfo.social != null && userInfo.social.facebook != null) ? userInfo.social.facebook.uid : null;
    }

    public PhotoObject getLastUploadedPhoto() {
        if (lastUploadedPhoto == null) {
            lastUploadedPhoto = jacksonStorage.getLastUploadedPhoto();
        }
        return lastUploadedPhoto;
    }

    public int getLastUploadedPhotoId() {
        return preferences.getInt(LAST_UPLOADED_PHOTO_ID, -1);
    }

    public ArrayList<PhotoObject> getPopularPhotos() {
        if (popularPhotos != null)
            Log.d(getClass().getName(), "Storage. Popular photos. Returned " + popularPhotos.size());
        else
            Log.d(getClass().getName(), "Storage. Popular photos. Returned null");
        return popularPhotos;
    }

    public ArrayList<StoryCategoryObject> getStoryCategories() {
        return storyTree;
    }

    /**
     * Treats id as a position in the tree list, not as a category id, and returns null when the
     * tree is missing, expired or too short. getStoryCategoryById does the id lookup and, like
     * getStoryCategories, skips the age check.
     */
    public StoryCategoryObject getStoryCategory(int id) {
        checkStoryTreeAge();
        return (storyTree == null || storyTree.size() == 0 || storyTree.size() <= id) ? null : storyTree.get(id);
    }

    public StoryCategoryObject getStoryCategoryById(int id) {
        if (storyTree != null) {
            for (StoryCategoryObject sto : storyTree) {
                if (sto.id == id)
                    return sto;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the list position of the category with this id, or -1 when it is absent or the tree
     * has expired.
     */
    public int getStoryPosById(int storyCatId) {
        checkStoryTreeAge();
        if (storyTree != null) {
            for (int i = 0; i < storyTree.size(); i++) {
                StoryCategoryObject cat = storyTree.get(i);
                if (cat.id == storyCatId)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Searches every category's stories in order and returns the first story with a matching id,
     * or null.
     */
    public StoryObject getStory(int id) {
        checkStoryTreeAge();
        if (storyTree == null || storyTree.size() == 0) {
            return null;
        } else {
            for (StoryCategoryObject storyCategoryObject : storyTree) {
                for (StoryObject storyObject : storyCategoryObject.stories) {
                    if (storyObject.id == id)
                        return storyObject;
                }
            }
            return null;
        }
    }

    /**
     * A non-null tree gets a deadline 12 hours from now. normalize carries an hour value past 23
     * into the next day. Setting null leaves the old deadline in place.
     */
    public void setStoryCategories(ArrayList<StoryCategoryObject> storyTree) {
        if (storyTree != null) {
            treeInvalidateTime.setToNow();
            treeInvalidateTime.hour += 12;
            treeInvalidateTime.normalize(true);
        }
        this.storyTree = storyTree;
    }

    public void setUserStoryTree(ArrayList<StoryCategoryObject> storyTree) {
        this.userStoryTree = storyTree;
    }

    public ArrayList<StoryCategoryObject> getUserStoryTree() {
        return userStoryTree;
    }

    /**
     * Drops the tree once the deadline has passed and reports whether it did. Callers then see
     * null and must load the tree again through setStoryCategories.
     */
    private boolean checkStoryTreeAge() {
        curTime.setToNow();
        if (curTime.after(treeInvalidateTime)) {
            storyTree = null;
            return true;
        }
        return false;
    }

    /**
     * Both arguments are list positions. Once the tree is present, out-of-range positions are not
     * checked here.
     */
    public StoryObject getStorySet(int id, int id2) {
        checkStoryTreeAge();
        return (storyTree != null) ? storyTree.get(id).stories.get(id2) : null;
    }

    /**
     * Only reads the cache. A missing key and a key cleared by clearStoryPhotos both return null.
     */
    public PhotoList getStoryPhotos(
            int storyID,
            long userID,
            int user_story_id,
            PhotoSort sortBy
    ) {
        if (storiesPhotos == null)
            storiesPhotos = new HashMap<>();
        String objId = getStoryPhotosKey(storyID, userID, user_story_id, sortBy);
        return storiesPhotos.get(objId);
    }

    /**
     * Joins the four parts with underscores and puts the sort name in lower case. For story 5,
     * user 42 and user story 0, the key is "5_42_0_" followed by that name.
     */
    private String getStoryPhotosKey(
            int storyID, long userID, int user_story_id, PhotoSort sortBy
    ) {
        return storyID + "_" + userID + "_" + user_story_id + "_" + sortBy.toString().toLowerCase();
    }

    public TimeObject getTime() {
        return timeObject;
    }

    public Token getTwToken() {
        Token token = WebAuthActivity.restoreToken(context, SocialType.TWITTER);
        if (token != null && TextUtils.isEmpty(token.getToken())) {
            token = null;
            Log.i(getClass().getName(),"tw token nulled");
        }

        return token;
    }

    public Token getVkToken() {
        Token token = WebAuthActivity.restoreToken(context, SocialType.VKONTAKTE);
        if (token != null && TextUtils.isEmpty(token.getToken())) {
            token = null;
            Log.i(getClass().getName(),"vk token nulled");
        }
        return token;
    }

    public Token getInviteVkToken() {
        Token token = WebAuthActivity.restoreInviteToken(context, SocialType.VKONTAKTE);
        if (token != null && TextUtils.isEmpty(token.getToken())) {
            token = null;
            Log.i(TAG,"vk token is null");
        }
        return token;
    }

    /**
     * Reads the stored invite uid for VK. logOut resets it to -1.
     */
    public long getInviteVkUid() {
        return WebAuthActivity.restoreInviteUid(context, SocialType.VKONTAKTE);
    }

    /**
     * Each font getter loads its asset once and caches the Typeface. A null result throws
     * IllegalAccessError instead of returning null.
     */
    public Typeface getTypefaceHelvetica() {
        if (helvetica == null)
            helvetica = Typeface.createFromAsset(context.getAssets(), "Roboto.ttf");
        if (helvetica == null)
            throw new IllegalAccessError();
        return helvetica;
    }

    public Typeface getTypefaceHelveticaBold() {
        if (helveticaBold == null)
            helveticaBold = Typeface.createFromAsset(context.getAssets(),
                    "RobotoBold.ttf");
        if (helveticaBold == null)
            throw new IllegalAccessError();
        return helveticaBold;
    }

    public Typeface getTypefaceHelveticaLight() {
        if (helveticaLight == null)
            helveticaLight = Typeface.createFromAsset(context.getAssets(),
                    "RobotoLight.ttf");
        if (helveticaLight == null)
            throw new IllegalAccessError();
        return helveticaLight;
    }

    public Typeface getTypefaceHelveticaItalic() {
        if (helveticaItalic == null)
            helveticaItalic = Typeface.createFromAsset(context.getAssets(),
                    "RobotoItalic.ttf");
        if (helveticaItalic == null)
            throw new IllegalAccessError();
        return helveticaItalic;
    }

    public Typeface getTypefaceHelveticaNeue() {
            if (helveticaNeue == null)
                helveticaNeue = Typeface.createFromAsset(context.getAssets(),
                        "HelveticaNeue.otf");
            if (helveticaNeue == null)
                throw new IllegalAccessError();
        return helveticaNeue;
    }

    public Typeface getTypefaceHelveticaNeueBold() {
        if (helveticaNeueBold == null)
            helveticaNeueBold = Typeface.createFromAsset(context.getAssets(),
                    "HelveticaNeueBold.otf");
        if (helveticaNeueBold == null)
            throw new IllegalAccessError();
        return helveticaNeueBold;
    }

    public Typeface getTypefaceHelveticaNeueLight() {
        if (helveticaNeueLight == null)
            helveticaNeueLight = Typeface.createFromAsset(context.getAssets(),
                    "HelveticaNeueLight.otf");
        if (helveticaNeueLight == null)
            throw new IllegalAccessError();
        return helveticaNeueLight;
    }

    public Typeface getTypefaceHelveticaNeueMedium() {
        if (helveticaNeueMedium == null)
            helveticaNeueMedium = Typeface.createFromAsset(context.getAssets(),
                    "HelveticaNeueMedium.otf");
        if (helveticaNeueMedium == null)
            throw new IllegalAccessError();
        return helveticaNeueMedium;
    }

    /**
     * Peeks the URI of the task after the current one, or null when only one task or none is
     * pending.
     */
    public String getUploadTaskNextImage() {
        Log.d("Upload Task", "queried nextUploadTaskImage. returned " + nextUploadTaskImageUri.peek());
        return nextUploadTaskImageUri.peek();
    }

    public int getUploadTasksSize() {
        return uploadTasks.size();
    }

    /**
     * Loads the sign-in data from JacksonStorage while the field is null. A missing record leaves
     * it null, so it is read from disk again on the next call.
     */
    public SignInObject getUserInfo() {
        if (userInfo == null) {
            userInfo = jacksonStorage.getSignInObject();
        }
        return userInfo;
    }

    /**
     * Uses the token object, not the sign-in data, so the id is there whenever a token is stored.
     */
    public long getMyId() {
        return this.getTokenObject() == null ? USERINFO_NULL : this.getTokenObject().uid;
    }

    /**
     * tokenString is cached once it is non-null and is refilled by setTokenObject. Every other
     * change of token must go through setTokenObject, or a stale value stays here.
     */
    public String getMyToken() {
        if (tokenString == null) {
            tokenString = getTokenObject() == null ? null : this.getTokenObject().token;
            if (tokenString == null) {
                Log.w(Storage.TAG, "token string is null");
            }
        }
        return tokenString;
    }

    /**
     * Loads from disk only while the field is null. setTokenObject and logOut are what change it
     * afterwards.
     */
    public TokenObject getTokenObject() {
        if (tokenObject == null) {
            tokenObject = jacksonStorage.getTokenObject();
            if (tokenObject == null) {
                Log.w(TAG, "getTokenObject: token object is null");
            }
        }
        return tokenObject;
    }

    /**
     * Keeps four copies in step: the field, the JacksonStorage record, the cached auth string with
     * its AUTH_INFO preference, and tokenString. commit writes AUTH_INFO synchronously.
     */
    public void setTokenObject(TokenObject object) {
        this.tokenObject = object;
        jacksonStorage.setTokenObject(object);
        if (object != null) {
            currentAuth = "uid=" + object.uid + "&token=" + object.token;
            preferences.edit().putString(AUTH_INFO, currentAuth).commit();
        } else {
            Log.w(TAG, "set toke null");
            currentAuth = null;
            preferences.edit().putString(AUTH_INFO, "").commit();
        }
        // Refills tokenString from the new object. When the token was cleared, it logs a warning instead.
        tokenString = null;
        getMyToken();
    }

    public String getVersion() {
        return versionString;
    }

    public String getFbName() {
        return getUserInfo() != null && getUserInfo().user != null ? this.getUserInfo().user.fbName : null;
    }

    public String getTwName() {
        return getUserInfo() != null && getUserInfo().user != null ? this.getUserInfo().user.twName : null;
    }

    public String getVkName() {
        return getUserInfo() != null && getUserInfo().user != null ? this.getUserInfo().user.vkName : null;
    }

    public boolean isLinkedEmail() {
        return getUserInfo() != null && getUserInfo().account != null && getUserInfo().account.login != null;
    }

    public boolean isLinkedFb() {
        SignInObject signIn = getUserInfo();
        boolean res = (signIn != null && signIn.social != null && signIn.social.facebook != null && signIn.social.facebook.uid != null);
        Log.d(getClass().getName(), "fb linked = " + res);
        return res;
    }

    public boolean isLinkedTw() {
        SignInObject signIn = getUserInfo();
        boolean res = (signIn != null && signIn.social != null && signIn.social.twitter != null && signIn.social.twitter.uid != null);

        Log.d(getClass().getName(), "tw linked = " + res);
        return res;

    }

    public boolean isLinkedVk() {
        SignInObject signIn = getUserInfo();
        boolean res = (signIn != null && signIn.social != null && signIn.social.vkontakte != null && signIn.social.vkontakte.uid != null);
        Log.d(getClass().getName(), "linked vk - " + res);
        return res;
    }

    /**
     * Logged in means a non-empty auth string and a token object. A leftover auth string with no
     * token counts as logged out.
     */
    public boolean isLogged() {
        if (this.getAuthString() != null) {
            if ((this.getAuthString().length() == 0) || (this.getTokenObject() == null)) {
                Log.d(getClass().getName(), "not Logged");
                return false;
            }
            return true;
        }
        Log.d(getClass().getName(), "not Logged");
        return false;
    }

    /**
     * Uses the active network only, and counts it only while it is connected.
     */
    public boolean isOnline() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * True only when Facebook is linked, the server-side settings allow Open Graph, and the local
     * preference is on. The preference alone is not enough.
     */
    public boolean isPostToOpenGraph() {
        boolean res = false;
        if (isLinkedFb() && userInfo.settings != null && userInfo.settings.opengraph) {
            res = preferences.getBoolean(PREF_KEY_POST_TO_OPENGRAPH, false);
        }
        return res;
    }

    /**
     * Unlike the other post-to checks, this one reads only the preference and does not check for a
     * linked account.
     */
    public boolean isPostToPi() {
        return preferences.getBoolean(PREF_KEY_POST_TO_PI, false);
    }

    /**
     * The preference counts only while a Twitter account is linked. Unlinking turns this off
     * without changing the stored flag. isPostToVk and isPostToFb follow the same rule.
     */
    public boolean isPostToTw() {
        boolean res = preferences.getBoolean(PREF_KEY_POST_TO_TW, false);
        return (res && isLinkedTw());
    }

    public boolean isPostToVk() {
        return preferences.getBoolean(PREF_KEY_POST_TO_VK, false) && isLinkedVk();
    }

    public boolean isSharableFacebook() {
        return isSharebleViaFb;
    }

    public boolean isSharableTwitter() {
        return isSharebleViaTw;
    }

    public boolean isSharableVkontakte() {
        return isSharebleViaVk;
    }

    /**
     * Returns the stored tag set. When the file is missing or cannot be read, it returns
     * Collections.emptySet(), which cannot be changed, so callers must copy it before adding tags.
     */
    public Set<String> getHashTagsHistory() {
        Set<String> set = null;
        try {
            set = this.loadObject(FILE_HASH_TAGS_HISTORY);
        } catch (ClassNotFoundException e) {
            WHPLog.e(TAG, "Error", e);
        } catch (IOException e) {
            WHPLog.e(TAG, "Error", e);
        }
        if (set == null) {
            set = Collections.emptySet();
        }
        return set;
    }

    /**
     * Serializes the set into the private history file and replaces the whole previous set. A
     * write failure is only logged.
     */
    public void setHashTagHistory(Set<String> hashTagsHistory) {
        try {
            this.saveObject(FILE_HASH_TAGS_HISTORY, hashTagsHistory);
        } catch (IOException e) {
            Log.e(TAG, "Error");
        }

    }

    /**
     * Полная очистка данных пользователя при выходе.
     */
    public synchronized void logOut() {
        Log.v(TAG, "logout");

        PelnoNexApplication.stopDialogPolling();
        PelnoNexApplication.stopEventPolling();

        // This runs before setTokenObject(null) below, so getAuthString still returns this
        // account's auth when it is saved for push and attached to the logout request.
        if (this.isLogged()) {
            // both requests run after the token is cleared below, so they carry this account's auth
            getContext().getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("auth", getAuthString()).apply();
            GCMRegistrar.unregister(this.getContext());
            Intent intentLogout = Intents.getLogoutIntent(this.getContext(), new ResultReceiver(new Handler()));
            intentLogout.putExtra("com.pelnonex.service.EXTRA_AUTH", getAuthString());
            this.getContext().startService(intentLogout);
        }

        // The dialog list is cleared before the reference is dropped, so other holders of the same
        // list see it empty too.
        if (dialogsObject != null && dialogsObject.dialogs != null)
            dialogsObject.dialogs.clear();
        dialogsObject = null;
        Log.w(TAG, "set toke null from Storage.logOut");
        // setTokenObject(null) also empties AUTH_INFO, and setUserInfo(null) deletes the stored
        // sign-in record. The plain assignments after each call make sure the fields end up null.
        setTokenObject(null);
        tokenObject = null;
        tokenString = null;
        setUserInfo(null);
        userInfo = null;
        myStoriesObject = null;
        currentAuth = null;

        // Wipes every "WHP" preference, including post-to flags, banner data, event count and
        // stored version. permanentPreferences keeps the tutorial flags.
        preferences.edit().clear().apply();

        WebAuthActivity.saveToken(context, null, SocialType.FACEBOOK);
        WebAuthActivity.saveShareToken(context, null, SocialType.TWITTER);
        WebAuthActivity.saveShareToken(context, null, SocialType.FACEBOOK);
        WebAuthActivity.saveInviteToken(context, null, SocialType.VKONTAKTE);
        WebAuthActivity.saveInviteUid(context, -1L, SocialType.VKONTAKTE);

        setStoryCategories(null);
        setDailyStories(null);
        setDailyStory(null);
        userStoryPhotos = null;
        storiesPhotos = null;

        setTimeline(null);
        setPhotoFeed(null);
        photoFeedChanged = true;
        timelinePhotoObjects = null;
        watchPhotos = null;
        watchLikes = null;
        myApprovePhotosByStories = null;
        myApprovePhotos = null;
        simpleRewards = null;

        // Both upload queues are emptied and the empty queue is persisted, so a restart does not
        // resume this account's uploads.
        nextUploadTaskImageUri.clear();
        uploadTasks.clear();
        saveTasks();

        jacksonStorage.deleteFiles(false);

        rateList = null;
        purchaseList = null;
        onlyMyBadges = null;
        toDoBadges = null;
        profileBadges = null;

        // The three private files removed next hold promo closings, hashtag history and mission
        // ids, which all belong to the account.
        Filters.reset();

        getContext().deleteFile(FILE_CLOSED_PROMOS);
        getContext().deleteFile(FILE_HASH_TAGS_HISTORY);
        getContext().deleteFile(FILE_MISSION_IDS);

        this.loggedOut = true;

        // Tells local receivers that logout is done, after all state above has been cleared.
        Intent intent = new Intent("com.pelnonex.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Log.i(this.getClass().getName(), "logged out");
    }

    /**
     * Removes the head task and also the head of the look-ahead queue, which is the task that now
     * becomes current. Tasks A, B and C with [B, C] become B and C with [C]. The result is then
     * persisted.
     */
    public void removeCurrentTask() {
        uploadTasks.poll();

        Log.d("Upload Task", "removed from nextUploadTaskImage" + nextUploadTaskImageUri.poll());
        saveTasks();
        Log.e(this.getClass().getName(), "removed task = " + uploadTasks.size());
    }

    /**
     * Loads the persisted queue and drops tasks that have no photoSource or photoPath. It returns
     * null when nothing is left or nothing was stored, and the constructor replaces that null with
     * an empty queue.
     */
    public LinkedBlockingQueue<UploadTask> restoreTasks() {
        Log.i(this.getClass().getName(), "in restore tasks");
        LinkedBlockingQueue<UploadTask> uploadTasks = jacksonStorage.getUploadTasks();
        if (uploadTasks != null)
            Log.d(this.getClass().getName(), "got " + uploadTasks.size() + " tasks");
        else
            Log.d(this.getClass().getName(), "tasks was null");
        // Removing while iterating is allowed here because LinkedBlockingQueue iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        if (uploadTasks != null)
            for (UploadTask taskCheck : uploadTasks) {
                if (taskCheck.photoSource == null || taskCheck.photoPath == null)
                    Log.d(this.getClass().getName(), "task removed = " + uploadTasks.remove(taskCheck) + uploadTasks.size());
            }
        if (uploadTasks != null && uploadTasks.size() == 0) {
            uploadTasks = null;
        }
        return uploadTasks;
    }

    /**
     * Writes the current queue as it is, including an empty queue after logOut.
     */
    public void saveTasks() {
        jacksonStorage.setUploadTasks(uploadTasks);
    }

    /**
     * Null clears the disk copy. A timeline with fewer than 90 objects is written to disk. Larger
     * ones, or ones with a null object list, stay only in memory and the older disk copy is left
     * unchanged. The three feed setters below follow the same rule for their blocks.
     */
    public void setTimeline(TimeLineObject timeline) {
        this.timeline = timeline;
        if (timeline == null) {
            jacksonStorage.setTimeLine(timeline);
        } else if (timeline.objects != null && timeline.objects.size() < 90) {
            jacksonStorage.setTimeLine(timeline);
        }
    }

    public void setPhotoFeed(PhotoFeedObject photoFeed) {
        this.photoFeed = photoFeed;
        if (photoFeed == null) {
            jacksonStorage.setPhotoFeed(null);
        } else if (photoFeed.blocks != null && photoFeed.blocks.size() < 90) {
            jacksonStorage.setPhotoFeed(photoFeed);
        }
    }

    public void setWatchPhotos(PhotoFeedObject photoFeed) {
        this.watchPhotos = photoFeed;
        if (photoFeed == null) {
            jacksonStorage.setWatchPhotos(null);
        } else if (photoFeed.blocks != null && photoFeed.blocks.size() < 90) {
            jacksonStorage.setWatchPhotos(photoFeed);
        }
    }

    public void setWatchLikes(PhotoFeedObject likes) {
        this.watchLikes = likes;
        if (likes == null) {
            jacksonStorage.setWatchLikes(null);
        } else if (likes.blocks != null && likes.blocks.size() < 90) {
            jacksonStorage.setWatchLikes(likes);
        }
    }

    public void setSimpleRewards(HashMap<String, RewardObject> rewards) {
        this.simpleRewards = rewards;
        jacksonStorage.setSimpleRewards(rewards);
    }

    public void setSearchObject(SearchObject searchObject) {
        this.searchObject = searchObject;
    }

    public SearchObject getSearchObject() {
        return searchObject;
    }

    /**
     * Loads from disk while the field is null. After a large timeline set only in memory, a fresh
     * process reads the older copy. The other feed getters below work the same way.
     */
    public TimeLineObject getTimeLine() {
        if (timeline == null) {
            timeline = jacksonStorage.getTimeLine();
        }
        return timeline;
    }

    public PhotoFeedObject getPhotoFeed() {
        if (photoFeed == null) {
            photoFeed = jacksonStorage.getPhotoFeed();
        }
        return photoFeed;
    }

    public PhotoFeedObject getWatchPhotos() {
        if (watchPhotos == null) {
            watchPhotos = jacksonStorage.getWatchPhotos();
        }
        return watchPhotos;
    }

    public PhotoFeedObject getWatchLikes() {
        if (watchLikes == null) {
            watchLikes = jacksonStorage.getWatchLikes();
        }
        return watchLikes;
    }


    public HashMap<String, RewardObject> getSimpleRewards() {
        if (simpleRewards == null) {
            simpleRewards = jacksonStorage.getSimpleRewardsObject();
        }
        return simpleRewards;
    }

    /**
     * Fills in an empty account object if needed and changes the email in memory only. Nothing is
     * written to disk here. getUserInfo() must not return null, or the last line fails.
     */
    public void setEmail(String email) {
        if (getUserInfo() != null && getUserInfo().account == null) {
            getUserInfo().account = new AccountObject();
        }
        this.getUserInfo().account.login = email;
    }

    public void setEvents(EventsObject events) {
        this.events = events;
    }

    /**
     * Creates the social and Facebook holders if they are missing, then sets the uid in memory
     * only. setTw does the same for Twitter. Both need non-null sign-in data.
     */
    public void setFb(String fbUID) {
        if (this.getUserInfo() != null && this.getUserInfo().social == null) {
            this.getUserInfo().social = new SocialObject();
        }
        if (this.getUserInfo() != null && this.getUserInfo().social.facebook == null) {
            this.getUserInfo().social.facebook = new SocialFbObject();
        }
        this.getUserInfo().social.facebook.uid = fbUID;
    }

    /**
     * Stores the photo in memory and on disk. A null photo is passed through to JacksonStorage as
     * well.
     */
    public void setLastUploadedPhoto(PhotoObject photo) {
        this.lastUploadedPhoto = photo;
        jacksonStorage.setLastUploadedPhoto(this.lastUploadedPhoto);
    }

    public void setLastUploadedPhotoId(int id) {
        writeToSettings(LAST_UPLOADED_PHOTO_ID, id);
    }

    /**
     * Replaces the list reference without copying. addNewestPopularPhotoToTotallPhoto later
     * appends to this same list.
     */
    public void setPopularPhotos(ArrayList<PhotoObject> popularPhotos) {
        if (popularPhotos != null)
            Log.d(getClass().getName(), "Storage. Popular photos. Seted " + popularPhotos.size());
        else
            Log.d(getClass().getName(), "Storage. Popular photos. Seted null");
        this.popularPhotos = popularPhotos;
    }

    public void setPostToFb(boolean val) {
        writeToSettings(PREF_KEY_POST_TO_FB, val);
    }

    public boolean isPostToFb() {
        return preferences.getBoolean(PREF_KEY_POST_TO_FB, false) && isLinkedFb();
    }

    public void setPostToOpengraph(boolean val) {
        Log.i(this.getClass().getName(), "setPostToOG =  " + val);
        writeToSettings(PREF_KEY_POST_TO_OPENGRAPH, val);
    }

    public void setPostToTw(boolean val) {
        Log.i(this.getClass().getName(), "setPostToTw =  " + val);
        writeToSettings(PREF_KEY_POST_TO_TW, val);
    }

    public void setPostToVk(boolean val) {
        Log.i(this.getClass().getName(), "setPostToVk =  " + val);
        writeToSettings(PREF_KEY_POST_TO_VK, val);
    }

    public void setTime(TimeObject timeObject) {
        this.timeObject = timeObject;
    }

    public void setTw(String twitterUID) {
        if (this.getUserInfo() != null && this.getUserInfo().social == null) {
            this.getUserInfo().social = new SocialObject();
        }
        if (this.getUserInfo() != null && this.getUserInfo().social.twitter == null) {
            this.getUserInfo().social.twitter = new SocialTwObject();
        }
        this.getUserInfo().social.twitter.uid = twitterUID;
    }

    public UserObject getLastUserObject() {
        return lastUserObject;
    }

    public void setLastUserObject(UserObject lastUserObject) {
        this.lastUserObject = lastUserObject;
    }

    /**
     * Moves the daily deadline 15 minutes past its previous value, not past now, clears the cached
     * user story photos, and starts service requests for the daily story and the story tree.
     */
    public void clearDailyStory() {
        Log.d(this.getClass().getName(), "requery daily story");
        dailyInvalidateTime.minute += 15;
        dailyInvalidateTime.normalize(true);
        Storage.instance.userStoryPhotos = null;
        context.startService(Intents.getDailyStoryIntent(this.getContext(), null));
        context.startService(Intents.getStoriesTreeIntent(this.getContext(), null));
    }

    /**
     * isFirst is read through getUserInfo() before the assignment, so it is true only when no
     * sign-in data was in memory or on disk. That first time, the post-to flags are set from the
     * linked accounts. A non-null userInfo must have a non-null user.
     */
    public void setUserInfo(SignInObject userInfo) {
        boolean isFirst = (getUserInfo() == null);
        this.userInfo = userInfo;
        jacksonStorage.setSignInObject(userInfo);

        if (userInfo != null) {
            if (isFirst) {
                setPostToFb(isLinkedFb());
                setPostToTw(isLinkedTw());
                setPostToOpengraph(userInfo.settings != null && userInfo.settings.opengraph);
            }

            // When the sign-in data carries a token, it becomes the token object. setTokenObject
            // rebuilds currentAuth, and the line after it writes that value again.
            if (userInfo.user.token != null) {
                TokenObject token = new TokenObject();
                token.token = userInfo.user.token;
                token.uid = userInfo.user.id;

                setTokenObject(token);
            }
            preferences.edit().putString(AUTH_INFO, currentAuth).commit();
        } else {
            preferences.edit().putString(AUTH_INFO, "").commit();
        }
    }

    /**
     * Needs non-null userInfo. It replaces the user, persists through setUserInfo, where isFirst
     * is now false so the post-to flags stay as they are, and then syncs the event count from the
     * new user.
     */
    public void refreshUserInfo(UserObject object) {
        Log.d("NotificationPanel", "Storage.refreshUserInfo");
        this.userInfo.user = object;

        setUserInfo(userInfo);
        setEventCount(object.events);
    }

    private void writeToSettings(String key, boolean value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    private void writeToSettings(String key, int value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(key, value);
        ed.apply();
    }

    private void writeToSettings(String key, String value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(key, value);
        ed.apply();
    }

    public String getLocale() {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * The offset includes daylight saving time in force right now, converted from milliseconds to
     * seconds. UTC+3 gives 10800000 ms, sent as "10800".
     */
    public String getTimeZoneInSec() {
        TimeZone tz;
        tz = TimeZone.getDefault();
        final Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime());
        Log.d(this.getClass().getName(), "offset = " + offsetFromUtc + " sending = " + (offsetFromUtc / 1000));
        return String.valueOf(offsetFromUtc / 1000);
    }

    public boolean isUSSRLocale() {
        String local = context.getResources().getConfiguration().locale.getLanguage();
        return local.equals("ru") || local.equals("uk") || local.equals("be");
    }

    public boolean isAsianLocale() {
        String local = context.getResources().getConfiguration().locale.getLanguage();
        return local.equals("ko");
    }

    /**
     * True until bannerShowed records the current version code, so each new version shows the
     * banner once.
     */
    public boolean isNeedToShowBanner() {
        return currVersion != preferences.getInt(BANNER_SHOWED_VERSION, -1);
    }

    public void bannerShowed() {
        preferences.edit().putInt(BANNER_SHOWED_VERSION, currVersion).apply();
    }

    public int getCurrentBannerId() {
        return preferences.getInt(BANNER_CURRENT, -1);
    }

    public void setCurrentBannerId(int id) {
        preferences.edit().putInt(BANNER_CURRENT, id).apply();
    }

    public String getLastDailyBannerDate() {
        return preferences.getString(BANNER_DAILY, "");
    }

    public void bannerDailyShowedAt(String onn) {
        preferences.edit().putString(BANNER_DAILY, onn).apply();

    }

    public synchronized void addFollowUsProvider(int prov) {
        this.pendingFollowUsProviders.addLast(prov);
    }

    /**
     * Returns providers in the order they were added and -1 when none are waiting.
     */
    public synchronized int getNextFollowUsProvider() {
        return pendingFollowUsProviders.size() > 0 ? pendingFollowUsProviders.removeFirst() : -1;
    }

    public void setLastScanTime(int time) {
        preferences.edit().putInt(SCAN_TIMESTAMP, time).apply();
    }

    public int getLastScanTime() {
        return preferences.getInt(SCAN_TIMESTAMP, -1);
    }

    /**
     * Online means a stored value below 300 (5 * 60). An unknown user counts as offline.
     */
    synchronized public boolean isUserOnline(long userId) {
        if (userLastActivity != null) {
            Integer last = userLastActivity.get(userId);
            return (last != null && last < 5 * 60);
        }
        return false;
    }

    /**
     * Writes through Storage.instance, so this only reaches this object's map while it is the
     * singleton.
     */
    synchronized public void setUserLastActivity(long userId, int userLastActivity) {
        if (this.userLastActivity == null) {
            this.userLastActivity = new HashMap<Long, Integer>();
        }
        Storage.instance.userLastActivity.put(userId, userLastActivity);
    }

    synchronized public String getUserName(long id) {
        return userNames != null ? userNames.get(id) : null;
    }

    synchronized public void setUserName(long userId, String userName) {
        if (userNames == null) {
            userNames = new HashMap<Long, String>();
        }
        Storage.instance.userNames.put(userId, userName);
    }

    synchronized public DialogsObject getDialogsObject() {
        return dialogsObject;
    }

    synchronized public int getDialogNewCount() {
        return dialogsObject == null ? 0 : dialogsObject.getNewCount();
    }

    /**
     * Returns the id when every dialog with unread messages has the same id, and -1 when there is
     * no such dialog or more than one. Unread counts on dialogs 7 and 7 give 7. Unread counts on 7
     * and 9 give -1.
     */
    synchronized public long isOnlyOneNewDialog() {
        if (dialogsObject != null && dialogsObject.dialogs != null) {
            long dlg = -1;
            for (DialogObject object : dialogsObject.dialogs) {
                if (object.getNewCount() > 0) {
                    if (dlg == -1) dlg = object.id;
                    else if (dlg != object.id) {
                        return -1;
                    }
                }
            }
            return dlg;
        }
        return -1;
    }

    /**
     * Merges rather than replaces. Each incoming dialog replaces the one with the same id or is
     * appended, and dialogs missing from d stay. d.dialogs must not be null.
     */
    synchronized public void setDialogsObject(DialogsObject d) {
        Log.d("DialogsPolling", "Storage.setDialogsObject");
        for (DialogObject object : d.dialogs)
            addDialog(object);
    }

    synchronized public DialogObject getDialog(long id) {
        if (dialogsObject != null && dialogsObject.dialogs != null) {
            for (DialogObject object : dialogsObject.dialogs) {
                if (object.id == id) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Creates the container if needed, then replaces the first entry with the same id, or appends
     * the dialog if there is none. That keeps one entry per id as long as all writes come through
     * here.
     */
    synchronized public void addDialog(DialogObject object) {
        if (dialogsObject == null || dialogsObject.dialogs == null) {
            dialogsObject = new DialogsObject();
            dialogsObject.dialogs = new ArrayList<DialogObject>();
        }
        if (object.getNewCount() > 0)
            Log.d("DialogsPolling", "Storage.addDialog: id " + object.id + " newCount = " + object.getNewCount());
        for (int i = 0; i < dialogsObject.dialogs.size(); i++) {
            DialogObject avail = dialogsObject.dialogs.get(i);
            if (avail.id == object.id) {
                dialogsObject.dialogs.set(i, object);
                return;
            }
        }
        dialogsObject.dialogs.add(object);
    }

    /**
     * Removes only the first dialog with a matching id. Nothing happens if there are no dialogs or
     * no match.
     */
    synchronized public void deleteDialog(long id) {
        if (dialogsObject == null || dialogsObject.dialogs == null) {
            return;
        }
        for (int i = 0; i < dialogsObject.dialogs.size(); i++) {
            DialogObject object = dialogsObject.dialogs.get(i);
            if (object.id == id) {
                dialogsObject.dialogs.remove(object);
                break;
            }
        }

    }

    /**
     * Kept in a separate preferences file, so logOut's clearing of "WHP" does not forget the
     * registered push id.
     */
    public void onRegisteredPushId(String pushId) {
        context.getSharedPreferences("push_id_prefs", Context.MODE_PRIVATE)
               .edit().putString(PREF_KEY_REGISTERED_PUSH_ID, pushId).apply();
    }

    /**
     * Returns the first non-null fix from the listeners. Otherwise it returns the last known
     * location from the enabled providers, or null.
     */
    public Location getCurrentLocation() {
        for (int i = 0; i < mLocationListeners.length; i++) {
            Location res = mLocationListeners[i].current();
            if (res != null)
                return res;
        }
        Location l = getLastKnownLocation(context);
        Log.d(getClass().getName(), "location = " + l);
        return l;

    }

    /**
     * pushid must not be null. A push id that was never stored compares against the empty default.
     */
    public boolean isRegisteredPushID(String pushid) {
        return pushid.equals(context.getSharedPreferences("push_id_prefs", Context.MODE_PRIVATE)
                                    .getString(PREF_KEY_REGISTERED_PUSH_ID, ""));
    }

    /**
     * Walks the enabled providers from the last one to the first and stops at the first provider
     * with a last known fix.
     */
    private static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location l = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        return l;
    }

    //Hereinafter are story methods
    public StoryObject getDailyStory() {
        curTime.setToNow();
        if (curTime.after(dailyInvalidateTime)) {
            Log.i(this.getClass().getName(), "in getDailyStories. Stories reseted. now is  " + curTime.format("%d/%m @ %H:%M"));
            clearDailyStory();
            return null;
        }

        return dailyStory;
    }

    /**
     * Writes the object with Java serialization to a private file, replacing its old contents. The
     * object must be Serializable.
     */
    public void saveObject(String fileName, Object input) throws IOException {
        FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(input);
        os.flush();
        os.close();
        Collections.emptyList();
    }

    /**
     * Returns null when the file does not exist. Otherwise it reads one serialized object and
     * casts it to whatever the caller expects, so a type mismatch fails at the caller with
     * ClassCastException. Both streams are closed in every case.
     */
    public <T> T loadObject(String fileName) throws IOException, ClassNotFoundException {

        FileInputStream fis = null;
        ObjectInputStream is = null;
        File path = getContext().getFilesDir();
        File file = new File(path, fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            fis = getContext().openFileInput(fileName);
            is = new ObjectInputStream(fis);
            return (T) is.readObject();
        } finally {
            closeStream(is);
            closeStream(fis);
        }
    }

    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * The deadline is now plus the story's countdown in seconds plus 15 minutes. A countdown of
     * 3600 ends the story 75 minutes from now. Setting null keeps the old deadline.
     */
    public void setDailyStory(StoryObject story) {
        this.dailyStory = story;
        if (story != null) {
            dailyInvalidateTime.setToNow();
            dailyInvalidateTime.second += story.countdown + (60 * 15);
            dailyInvalidateTime.normalize(true);
            Log.d(this.getClass().getName(), "in setDailyStory. daily story will end " + dailyInvalidateTime.format("%d/%m @ %H:%M"));
        }
    }

    /**
     * After the deadline it starts a service request for a fresh list but still returns the
     * current list, which may be null. Each call after the deadline starts another request until
     * setDailyStories moves the deadline.
     */
    public ArrayList<StoryObject> getDailyStories() {
        curTime.setToNow();
        if (curTime.after(dailyListInvalidateTime)) {
            Log.d(this.getClass().getName(), "time to invalidate daily stories list");
            context.startService(Intents.getDailyStoriesIntent(context, null, 0, 30, Storage.instance.getMyId()));
        }
        return dailyStories;
    }

    public void setDailyStories(ArrayList<StoryObject> dailyStories) {
        if (dailyStories != null) {
            dailyListInvalidateTime.setToNow();
            dailyListInvalidateTime.hour += 12;
            dailyListInvalidateTime.normalize(true);
        }
        this.dailyStories = dailyStories;
    }

    public void setUserDailyStories(ArrayList<StoryObject> dailyStories) {
        this.userDailyStories = dailyStories;
    }

    public ArrayList<StoryObject> getUserDailyStories() {
        return userDailyStories;
    }

    synchronized public int getEventCount() {
        int res = preferences.getInt(PREF_KEY_EVENT_COUNT, 0);
        Log.v("NotificationPanel", "Storage.getEventCount " + res);
        return res;
    }

    /**
     * Does nothing while logged out. Otherwise it updates the in-memory user, commits the count,
     * and broadcasts only when the value actually changed. The sign-in data must have a non-null
     * user.
     */
    synchronized public void setEventCount(int eventCount) {
        if (isLogged()) {
            Log.d("NotificationPanel", "Storage.setEventCount " + eventCount);
            int old = this.getUserInfo().user.events;
            this.getUserInfo().user.events = eventCount;
            preferences.edit().putInt(PREF_KEY_EVENT_COUNT, eventCount).commit();
            if (old != eventCount) {
                Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public boolean isNeedShowRateGlyph() {
        return preferences.getBoolean(PREF_KEY_NEED_SHOW_RATE_GLYPH, true);
    }

    public void setNeedShowRateGlyph(boolean flag) {
        preferences.edit().putBoolean(PREF_KEY_NEED_SHOW_RATE_GLYPH, flag).commit();
    }

    public boolean isNeedShowTutorialFeed() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_FEED, true);
    }

    public void setTutorialFeedShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_FEED, false).commit();
    }

    public boolean isNeedShowTutorialToDo() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_TODO, true);
    }

    public void setTutorialToDoShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_TODO, false).commit();
    }

    public boolean isNeedShowTutorialTribunal() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_TRIBUNAL, true);
    }

    public void setTutorialTribunalShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_TRIBUNAL, false).commit();
    }

    public boolean isNeedShowTutorialApprove() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_APPROVE, true);
    }

    public void setTutorialApproveShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_APPROVE, false).commit();
    }

    public boolean isNeedShowTutorialApproveProgress() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_APPROVE_PROGRESS, true);
    }

    public void setTutorialApproveProgressShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_APPROVE_PROGRESS, false).commit();
    }

    public boolean isNeedShowTutorialApproveVerdict() {
        return permanentPreferences.getBoolean(PREF_KEY_TUTORIAL_APPROVE_VERDICT, true);
    }

    public void setTutorialApproveVerdictShown() {
        permanentPreferences.edit().putBoolean(PREF_KEY_TUTORIAL_APPROVE_VERDICT, false).commit();
    }

    /**
     * Reads the saved set of closed ids, adds this id as a string, and writes the whole set back.
     * A missing or unreadable file starts a new set.
     */
    public void closePromo(int id) {
        Set<String> closedIds = null;
        try {
            closedIds = loadObject(FILE_CLOSED_PROMOS);
        } catch (IOException | ClassNotFoundException e) {
            // Empty cause file is empty or doesn't exists.
        }

        if (closedIds == null) {
            closedIds = new HashSet<>();
        }

        closedIds.add(String.valueOf(id));

        try {
            saveObject(FILE_CLOSED_PROMOS, closedIds);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save closed promo ids", e);
        }
    }

    /**
     * Checks promo was closed
     */
    public boolean isPromoClosed(int promoId) {
        Set<String> closedIds = null;
        try {
            closedIds = loadObject(FILE_CLOSED_PROMOS);
        } catch (IOException | ClassNotFoundException e) {
            // Empty cause file is empty or doesn't exists.
        }

        if (closedIds != null) {
            for (String closedIdString : closedIds) {
                int closedId = Integer.parseInt(closedIdString);
                if (closedId == promoId) {
                    return true;
                }
            }
        }
        return false;
    }

    public PurchaseList getPurchaseList() {
        return purchaseList;
    }

    public void setPurchaseList(PurchaseList purchaseList) {
        this.purchaseList = purchaseList;
    }

    public ArrayList<PhotoObject> getMyApprovePhotos() {
        return myApprovePhotos;
    }

    public SparseArray<ArrayList<PhotoObject>> getMyApprovePhotosByStories() {
        return myApprovePhotosByStories;
    }

    /**
     * Groups the photos by story id before sorting, so each per-story list keeps the order it came
     * in. Every photo must have a non-null story.
     */
    public void setMyApprovePhotos(ArrayList<PhotoObject> myApprovePhotos) {
        SparseArray<ArrayList<PhotoObject>> myApprovePhotosByStories = new SparseArray<ArrayList<PhotoObject>>();
        for (PhotoObject p : myApprovePhotos) {
            ArrayList<PhotoObject> sotoriesPhotos = myApprovePhotosByStories.get(p.story.id);
            if (sotoriesPhotos == null) {
                sotoriesPhotos = new ArrayList<PhotoObject>();
                myApprovePhotosByStories.put(p.story.id, sotoriesPhotos);
            }
            sotoriesPhotos.add(p);
        }

        // Sorts the caller's list in place. Photos with status success or rejected (any case) move
        // ahead of the rest. Collections.sort is stable, so the order inside each group stays the
        // same. For example, pending, success, pending, rejected becomes success, rejected,
        // pending, pending.
        Collections.sort(myApprovePhotos, new Comparator<PhotoObject>() {
            @Override
            public int compare(PhotoObject o1, PhotoObject o2) {
                boolean isO1Approved = "success".equalsIgnoreCase(o1.approveStatus) || "rejected".equalsIgnoreCase(o1.approveStatus);
                boolean isO2Approved = "success".equalsIgnoreCase(o2.approveStatus) || "rejected".equalsIgnoreCase(o2.approveStatus);

                if (isO1Approved && isO2Approved) {
                    return 0;
                }

                if (isO1Approved) {
                    return -1;
                } else if (isO2Approved) {
                    return 1;
                }
                return 0;
            }
        });

        // Both fields are replaced together and only then is the broadcast sent, so receivers see
        // the matching list and grouping.
        this.myApprovePhotosByStories = myApprovePhotosByStories;
        this.myApprovePhotos = myApprovePhotos;
        Intent intent = new Intent("com.pelnonex.service.ACTION_APPROVE_PHOTOS_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Matches by id, not by object identity, and returns false when no approve list is loaded.
     */
    public boolean containsPhotoInApprove(PhotoObject photo) {
        if (myApprovePhotos != null) {
            for (PhotoObject p : myApprovePhotos) {
                if (p.id == photo.id) {
                    return true;
                }
            }
        }
        return false;
    }
}
