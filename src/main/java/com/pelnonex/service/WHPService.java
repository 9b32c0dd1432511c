/*
 * Routes background requests to handler objects. Each incoming intent carries an integer request
 * code under EXTRA_REQUEST_TYPE. onHandleIntent maps that code to one RequestHandler built from
 * the same intent. It then calls requestResult when Storage.instance reports being online, or
 * hands the intent's extras to sendNoInternetMessage when it does not. Many codes share one
 * handler type, which gets the whole intent with the code still inside it. The public constants
 * are the contract between callers and handlers: request codes, extra keys, broadcast and action
 * strings, and status values.
 */
package com.pelnonex.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelnonex.Storage;
import com.pelnonex.service.handlers.ApproveHandler;
import com.pelnonex.service.handlers.BanHandler;
import com.pelnonex.service.handlers.ChangeBioHandler;
import com.pelnonex.service.handlers.ChangeEmailHandler;
import com.pelnonex.service.handlers.ChangeNameHandler;
import com.pelnonex.service.handlers.CheckOpenGraphHandler;
import com.pelnonex.service.handlers.CheckPasswHandler;
import com.pelnonex.service.handlers.CommentHandler;
import com.pelnonex.service.handlers.ComplainsHandler;
import com.pelnonex.service.handlers.ConfirmationHandler;
import com.pelnonex.service.handlers.ContactsHandler;
import com.pelnonex.service.handlers.DailyStoriesHandler;
import com.pelnonex.service.handlers.DailyStoryHandler;
import com.pelnonex.service.handlers.DialogsHandler;
import com.pelnonex.service.handlers.EventsHandler;
import com.pelnonex.service.handlers.FollowHandler;
import com.pelnonex.service.handlers.InviteHandler;
import com.pelnonex.service.handlers.LikeHandler;
import com.pelnonex.service.handlers.LinkHandler;
import com.pelnonex.service.handlers.LoginHandler;
import com.pelnonex.service.handlers.LogoutHandler;
import com.pelnonex.service.handlers.MoneyHandler;
import com.pelnonex.service.handlers.PasswordResetHandler;
import com.pelnonex.service.handlers.PhotoFeedCountersHandler;
import com.pelnonex.service.handlers.PhotoFeedHandler;
import com.pelnonex.service.handlers.PhotoHandler;
import com.pelnonex.service.handlers.PopularPhotosHandler;
import com.pelnonex.service.handlers.PromoHandler;
import com.pelnonex.service.handlers.PurchaseListHandler;
import com.pelnonex.service.handlers.RateHandler;
import com.pelnonex.service.handlers.ReportHandler;
import com.pelnonex.service.handlers.RequestHandler;
import com.pelnonex.service.handlers.RestorePasswordHandler;
import com.pelnonex.service.handlers.RewardsHandler;
import com.pelnonex.service.handlers.SearchHandler;
import com.pelnonex.service.handlers.SetEmailHandler;
import com.pelnonex.service.handlers.SettingsHandler;
import com.pelnonex.service.handlers.ShareServerSideHandler;
import com.pelnonex.service.handlers.ShortLinkHandler;
import com.pelnonex.service.handlers.SignInHandler;
import com.pelnonex.service.handlers.SignUpHandler;
import com.pelnonex.service.handlers.StoriesTreeHandler;
import com.pelnonex.service.handlers.StoryPhotosHandler;
import com.pelnonex.service.handlers.SubscribersHandler;
import com.pelnonex.service.handlers.TimeHandler;
import com.pelnonex.service.handlers.UnlinkHandler;
import com.pelnonex.service.handlers.UserInfoHandler;
import com.pelnonex.service.handlers.UserLastActivityHandler;
import com.pelnonex.service.handlers.UserPhotosHandler;
import com.pelnonex.service.handlers.UserPromoHandler;
import com.pelnonex.service.handlers.UserRemoveHandler;
import com.pelnonex.service.handlers.UserUpdateHandler;

/**
 * As an IntentService, it queues each intent started at it and handles them one at a time, in
 * arrival order, on a single worker thread. The service stops itself once the queue is empty. The
 * class has no instance fields, so nothing here carries state from one intent to the next.
 */
public class WHPService extends IntentService {

    /**
     * Broadcast names are matched as exact strings, so any IntentFilter listening for one must
     * hold the same text. Refer to the constant rather than retyping the string.
     */
    public final static String BROADCAST_INTENT_FILTER_PROGRESS = "com.pelnonex.service.BROADCAST_INTENT_FILTER_PROGRESS";
    public final static String BROADCAST_INTENT_FILTER_COMMAND = "com.pelnonex.service.BROADCAST_INTENT_FILTER_COMMAND";
    public final static String BROADCAST_INTENT_FILTER_RELOAD_PHOTOS = "com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS";
    public final static String BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED = "com.pelnonex.service.BROADCAST_INTENT_FILTER_EVENT_COUNT_CHANGED";
    public final static String BROADCAST_INTENT_FILTER_NEW_EVENTS = "com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS";
    /**
     * The constant name is plural but its string ends in the singular ADD_MESSAGE. Code that
     * rebuilds the string from the constant's name will not match.
     */
    public final static String BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGES = "com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE";
    public final static String BROADCAST_INTENT_FILTER_RELOAD_MESSAGES = "com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_MESSAGES";
    public final static String BROADCAST_INTENT_FILTER_ADDED_NEW_MESSAGE = "com.pelnonex.service.BROADCAST_INTENT_FILTER_ADDED_NEW_MESSAGE";
    public final static String BROADCAST_INTENT_FILTER_DIALOG_DELETE = "com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE";
    public final static String BROADCAST_INTENT_FILTER_DIALOG_UPLOAD_ERROR = "com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_UPLOAD_ERROR";
    /**
     * Action strings are compared in full when matching intents. The prefix inside each string is
     * part of the value, and an edit changes what existing senders and receivers must use.
     */
    public static final String ACTION_CHANGE_BIO = "com.pelnonex.ACTION_CHANGE_BIO";
    public static final String ACTION_LOGOUT = "com.pelnonex.ACTION_LOGOUT";
    public static final String ACTION_SHOW_PHOTO_IN_TOPS = "com.pelnonex.ACTION_SHOW_PHOTO_IN_TOPS";
    /**
     * This action's string starts with a different package prefix from the other actions here.
     * Matching code must use this exact value.
     */
    public static final String ACTION_RECEIVED_RATE_POINTS = "com.wehearpics.ACTION_RECEIVED_RATE_POINTS";
    public static final String ACTION_RECEIVED_BADGE = "com.pelnonex.ACTION_RECEIVED_BADGE";
    /**
     * Unlike the other ACTION_ constants, this string sits under the service prefix. It is still
     * just an exact-match name.
     */
    public static final String ACTION_APPROVE_PHOTOS_CHANGED = "com.pelnonex.service.ACTION_APPROVE_PHOTOS_CHANGED";
    /**
     * onHandleIntent passes this value as the fallback to getIntExtra, so -1 means no request type
     * was supplied. It must never be given to a real request, because that case throws.
     */
    public static final int REQUEST_DEFAULT = -1;
    /**
     * Request codes are case labels in onHandleIntent and are not contiguous; for example, 5, 13
     * and 19 have no constant. Two constants sharing a value that both appear in the switch would
     * not compile. A new constant reusing the value of a code already in the switch would compile
     * quietly and go to that code's handler. For example, a new code set to 9 would reach
     * PhotoHandler.
     */
    public static final int REQUEST_LOGIN = 1;
    public static final int REQUEST_LOGOUT = 2;
    public static final int REQUEST_GET_POPULAR_PHOTO = 3;
    public static final int REQUEST_COMMENT_ADD = 4;
    public static final int REQUEST_GET_COMMENTS = 6;
    public static final int REQUEST_PHOTO_LIKE = 7;
    public static final int REQUEST_GET_PHOTO_LIKES = 8;
    public static final int REQUEST_PHOTO_DELETE = 9;
    /**
     * Code 10 has no case in onHandleIntent. An intent sent to this service with it reaches
     * default and throws IllegalArgumentException.
     */
    public static final int REQUEST_PHOTO_UPLOAD = 10;
    public static final int REQUEST_PHOTO_MOVE = 11;
    public static final int REQUEST_GET_STORY_TREE = 12;
    public static final int REQUEST_GET_STORY = 14;
    public static final int REQUEST_SHARE_PHOTO_FB = 15;
    public static final int REQUEST_SHARE_PHOTO_TW = 16;
    /**
     * Codes 17 and 18 have no case in the switch below, so this service rejects them through the
     * default branch.
     */
    public static final int REQUEST_AUTH = 17;
    public static final int REQUEST_SHARE_AUTH = 18;
    public static final int REQUEST_GET_DAILY_STORY = 20;
    public static final int REQUEST_GET_DAILY_STORIES = 21;
    public static final int REQUEST_GET_STORY_PHOTOS = 22;
    public static final int REQUEST_GET_TIME = 24;
    /**
     * Code 25 is separate from REQUEST_PHOTO_UPLOAD (10). Neither has a case in onHandleIntent.
     */
    public static final int REQUEST_UPLOAD_PHOTO = 25;
    /**
     * Sign-up (27) and sign-in (28) go to different handler types. Sign-in shares its handler with
     * REQUEST_AUTH_ME (112).
     */
    public static final int REQUEST_SIGN_UP = 27;
    public static final int REQUEST_SIGN_IN = 28;
    /**
     * Code 29 goes to PasswordResetHandler, while REQUEST_RESTORE_PASSW (50) and
     * REQUEST_CHANGE_PASSWORD (32) both go to RestorePasswordHandler.
     */
    public static final int REQUEST_RESET_PASSWORD = 29;
    public static final int REQUEST_LINK = 30;
    public static final int REQUEST_CHANGE_EMAIL = 31;
    public static final int REQUEST_CHANGE_PASSWORD = 32;
    public static final int REQUEST_SET_EMAIL = 33;
    public static final int REQUEST_CHECK_PASSW = 34;
    public static final int REQUEST_UNLINK = 35;
    public static final int REQUEST_SET_SETTINGS = 36;
    public static final int REQUEST_GET_USER_INFO = 37;
    public static final int REQUEST_CHANGE_NAME = 38;
    public static final int REQUEST_GET_SUBSCRIBERS = 39;
    public static final int REQUEST_GET_SUBSCRIPTIONS = 40;
    public static final int REQUEST_FOLLOW = 41;
    public static final int REQUEST_UNFOLLOW = 42;
    public static final int REQUEST_GET_NOTIFICATION_LIST = 43;
    public static final int REQUEST_NOTIFICATION_CLEAR = 44;
    public static final int REQUEST_GET_NOTIFICATION_COUNTS = 45;
    public static final int REQUEST_CHECK_OPENGRAPH = 47;
    public static final int REQUEST_GET_SETTINGS = 48;
    public static final int REQUEST_GET_NEW_FACES = 49;
    public static final int REQUEST_RESTORE_PASSW = 50;
    public static final int REQUEST_SEARCH = 51;
    public static final int REQUEST_SHARE_PHOTO_VK = 52;
    public static final int REQUEST_CHANGE_BIO = 53;
    public static final int REQUEST_INVITE_SEND = 54;
    public static final int REQUEST_RESEND_CONFIRM = 55;
    public static final int REQUEST_GET_SHORT_PROFILE_LINK = 56;
    public static final int REQUEST_GET_CONTACTS = 57;
    public static final int REQUEST_CONFIRM_EMAIL = 58;
    public static final int REQUEST_SCAN_EMAIL_CONTACTS = 59;
    public static final int REQUEST_GET_USER_PHOTOS = 60;
    public static final int REQUEST_GET_DIALOGS_LIST = 61;
    public static final int REQUEST_GET_DIALOG_MESSAGES = 62;
    public static final int REQUEST_GET_DIALOG_ENTER = 63;
    public static final int REQUEST_GET_DIALOG_LEAVE = 64;
    public static final int REQUEST_DIALOG_MESSAGE_ADD = 65;
    public static final int REQUEST_DIALOG_MESSAGE_IMG = 66;
    public static final int REQUEST_DIALOG_MESSAGE_DEL = 67;
    public static final int REQUEST_DIALOG_CLEAR = 68;
    public static final int REQUEST_DIALOG_MESSAGE_ACK = 69;
    public static final int REQUEST_GET_DIALOG = 70;
    public static final int REQUEST_GET_USER_LAST_ACTIVITY = 71;
    public static final int REQUEST_REPORT = 72;
    public static final int REQUEST_GET_PROMO = 74;
    public static final int REQUEST_GET_PHOTO = 75;
    /**
     * Code 76 reaches ComplainsHandler. Code 77, on the next line, has no case and falls to
     * default.
     */
    public static final int REQUEST_SEND_COMPLAINTS = 76;
    public static final int REQUEST_GET_COMPLAINT_REASON = 77;
    public static final int REQUEST_BAN_USER = 78;
    public static final int REQUEST_GET_PHOTO_FEED = 79;
    /**
     * Codes 80 through 87 have no case in onHandleIntent. Sending any of them to this service
     * throws with the code in the message, for example "Got Request Type code = 83".
     */
    public static final int REQUEST_SHOW_PHOTOS = 80;
    public static final int REQUEST_LOCATION = 81;
    public static final int REQUEST_POI = 82;
    public static final int REQUEST_CAPTION = 83;
    public static final int REQUEST_INVITE_FB = 84;
    public static final int REQUEST_ENCHANCE_PHOTO = 85;
    public static final int REQUEST_CROP_PHOTO = 86;
    public static final int REQUEST_EDIT_TEXT = 87;
    public static final int REQUEST_RATE_LIST = 93;
    public static final int REQUEST_RATE_VIEWS = 95;
    public static final int REQUEST_GET_NEW_EVENT_COUNT = 96;
    public static final int REQUEST_GET_PROFILE_PROGRESS = 97;
    /**
     * Code 98 has no case below. Its neighbours 96, 97 and 99 all reach UserInfoHandler.
     */
    public static final int REQUEST_SHOW_PROFILE_PROGRESS = 98;
    public static final int REQUEST_GET_MY_USER_INFO = 99;
    public static final int REQUEST_SET_PROGRESS_CONGRATS_TO_ZERO = 100;
    public static final int REQUEST_SET_APP_RATED = 101;
    public static final int REQUEST_SET_AWESOME_COLOR = 102;
    public static final int REQUEST_SET_AWESOME_GLOW = 103;
    /**
     * Code 104 has no case in the switch. The nearby purchase codes 107 and 108, along with 105,
     * 106 and 114, all reach MoneyHandler.
     */
    public static final int REQUEST_PURCHASE = 104;
    public static final int REQUEST_AWESOME_ADD = 105;
    public static final int REQUEST_AWESOME_GIFT = 106;
    public static final int REQUEST_PURCHASE_MY = 107;
    public static final int REQUEST_PURCHASE_BUY = 108;
    public static final int REQUEST_GET_USER_REMOVE_TOKEN = 109;
    public static final int REQUEST_REMOVE_USER = 110;
    public static final int REQUEST_COMMENT_DELETE = 111;
    public static final int REQUEST_AUTH_ME = 112;
    public static final int REQUEST_GET_PURCHASE_LIST = 113;
    public static final int REQUEST_PROMO_BUY = 114;
    public static final int REQUEST_PHOTO_FEED_COUNTERS = 115;
    public static final int REQUEST_SIMPLE_REWARDS = 116;
    public static final int REQUEST_MY_APPROVE_PHOTOS = 117;
    /**
     * Code 118 is skipped. 117, 119 and 120 each build an ApproveHandler, across two separate case
     * groups.
     */
    public static final int REQUEST_APPROVE = 119;
    public static final int REQUEST_SET_APPROVE_STATUS = 120;
    public static final int REQUEST_REWARDS_BADGES = 121;
    public static final int REQUEST_REWARDS_BADGES_MY = 122;
    public static final int REQUEST_REWARDS_BADGES_SHARE = 123;
    public static final int REQUEST_REWARDS_DAILY = 124;
    public static final int REQUEST_REWARDS_MAKE_OLD = 125;
    public static final int REQUEST_GET_NEW_BADGES = 126;
    /**
     * Codes 127, 130 and 131 have no case in onHandleIntent and throw if sent to this service.
     */
    public static final int REQUEST_CHOOSE_THEME = 127;
    public static final int REQUEST_USER_PROMO_GENERATE = 128;
    public static final int REQUEST_USER_PROMO_SHARE = 129;
    public static final int REQUEST_TAKE_PICTURE = 130;
    public static final int REQUEST_SELECT_PICTURE = 131;
    /**
     * Extra keys shared by callers and handlers. Most carry the "com.pelnonex.service." prefix
     * and some only "com.pelnonex.". The exact string is the key, so an edit must keep sender
     * and reader in step.
     */
    public static final String EXTRA_NAME = "com.pelnonex.service.EXTRA_NAME";
    /**
     * Extras are written and read by key, so every key below must be the same string on both
     * sides. Renaming a constant's Java name is harmless, but editing its string breaks any data
     * already written under the old key.
     */
    public static final String EXTRA_COMMENT_ID = "com.pelnonex.service.EXTRA_COMMENT_ID";
    public static final String EXTRA_PREV_ID = "com.pelnonex.service.EXTRA_PREV_ID";
    public static final String EXTRA_SCROLL_TO_COMMENTS = "com.pelnonex.service.EXTRA_SCROLL_TO_COMMENTS";
    public static final String EXTRA_PHOTO_URL = "com.pelnonex.service.EXTRA_PHOTO_URL";
    public static final String EXTRA_URL = "com.pelnonex.service.EXTRA_URL";
    public static final String EXTRA_NOTIFICATION_ID = "com.pelnonex.service.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_PHOTO_PATH = "com.pelnonex.service.EXTRA_PHOTO_PATH";
    public static final String EXTRA_STORY = "com.pelnonex.service.EXTRA_STORY";
    public static final String EXTRA_STORY_ID = "com.pelnonex.service.EXTRA_STORY_ID";
    public static final String EXTRA_STORY_LIMIT = "com.pelnonex.service.EXTRA_STORY_LIMIT";
    public static final String EXTRA_STORY_OVER = "com.pelnonex.service.EXTRA_STORY_OVER";
    public static final String EXTRA_STORY_CATEGORY = "com.pelnonex.service.EXTRA_STORY_CATEGORY";
    public static final String EXTRA_STORY_SORT = "com.pelnonex.service.EXTRA_STORY_SORT";
    public static final String EXTRA_STORY_FRIENDFILTER = "com.pelnonex.service.EXTRA_STORY_FRIENDFILTER";
    public static final String EXTRA_PHOTO = "com.pelnonex.service.EXTRA_PHOTO";
    public static final String EXTRA_PHOTO_LIST = "com.pelnonex.service.EXTRA_PHOTO_LIST";
    /**
     * This key and EXTRA_POSSITION are different strings. A value stored under one is not found
     * under the other.
     */
    public static final String EXTRA_PHOTO_POSITION = "com.pelnonex.service.EXTRA_PHOTO_POSITION";
    public static final String EXTRA_PHOTO_ID = "com.pelnonex.service.EXTRA_PHOTO_ID";
    public static final String EXTRA_PHOTO_LIMIT = "com.pelnonex.service.EXTRA_PHOTO_LIMIT";
    public static final String EXTRA_LIMIT = "com.pelnonex.service.EXTRA_LIMIT";
    public static final String EXTRA_TAB = "com.pelnonex.EXTRA_TAB";
    public static final String EXTRA_TEXT = "com.pelnonex.service.EXTRA_TEXT";
    public static final String EXTRA_POST_TO_FB = "com.pelnonex.service.EXTRA_POST_TO_FB";
    public static final String EXTRA_POST_TO_TW = "com.pelnonex.service.EXTRA_POST_TO_TW";
    public static final String EXTRA_POST_TO_PINT = "com.pelnonex.service.EXTRA_POST_TO_PINT";
    public static final String EXTRA_POST_TO_OPENGRAPH = "com.pelnonex.service.EXTRA_POST_TO_OPENGRAPH";
    public static final String EXTRA_ID = "com.pelnonex.service.EXTRA_ID";
    public static final String EXTRA_STATUS = "com.pelnonex.service.EXTRA_STATUS";
    public static final String EXTRA_STATE = "com.pelnonex.service.EXTRA_STATE";
    public static final String EXTRA_AUTH_PROVIDER = "com.pelnonex.service.EXTRA_AUTH_PROVIDER";
    public static final String EXTRA_TOKEN = "com.pelnonex.service.EXTRA_TOKEN";
    public static final String EXTRA_TOKEN_SECRET = "com.pelnonex.service.EXTRA_TOKEN_SECRET";
    public static final String EXTRA_VK_USER_ID = "com.pelnonex.service.EXTRA_VK_USER_ID";
    public static final String EXTRA_TOKEN_REASON = "com.pelnonex.service.EXTRA_TOKEN_REASON";
    public static final String EXTRA_UPLOAD_TO = "com.pelnonex.service.EXTRA_UPLOAD_TO";
    public static final String EXTRA_UPLOAD_ID = "com.pelnonex.service.EXTRA_UPLOAD_ID";
    /**
     * Unlike the keys around them, these six are short bare strings with no package prefix. They
     * are extra values, not extra keys.
     */
    public static final String EXTRA_VAL_AREA_DIALOG_PICTURE = "dialog_picture";
    public static final String EXTRA_VAL_AREA_PRIVATE = "private";
    public static final String EXTRA_VAL_AREA_TIMELINE = "timeline";
    public static final String EXTRA_VAL_AREA_STORY = "story";
    public static final String EXTRA_VAL_AREA_AVATAR = "avatar";
    public static final String EXTRA_VAL_AREA_BACKGROUND = "bg";
    public static final String EXTRA_DESTINATION = "com.pelnonex.service.EXTRA_DESTINATION";
    public static final String EXTRA_TOTAL = "com.pelnonex.service.EXTRA_TOTAL";
    public static final String EXTRA_ERROR_CODE = "com.pelnonex.service.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_TEXT = "com.pelnonex.service.EXTRA_ERROR_TEXT";
    public static final String EXTRA_ERROR_INFO = "com.pelnonex.service.EXTRA_ERROR_INFO";
    public static final String EXTRA_CODE = "com.pelnonex.service.EXTRA_CODE";
    public static final String EXTRA_PASSWORD = "com.pelnonex.service.EXTRA_PASSWORD";
    /**
     * Here the Java names say LAST_NAME and FIRST_NAME, but the key strings end in LNAME and
     * FNAME. Use the constants instead of building keys from the names.
     */
    public static final String EXTRA_LAST_NAME = "com.pelnonex.service.EXTRA_LNAME";
    public static final String EXTRA_FIRST_NAME = "com.pelnonex.service.EXTRA_FNAME";
    /**
     * This key holds the request code that onHandleIntent reads with getIntExtra, so it must be
     * stored as an int. A value stored as a String, such as "1", or as a long is not returned by
     * getIntExtra. The read then falls back to REQUEST_DEFAULT and the intent is rejected.
     */
    public static final String EXTRA_REQUEST_TYPE = "com.pelnonex.service.REQUEST_TYPE";
    public static final String EXTRA_LOGIN = "com.pelnonex.service.EXTRA_LOGIN";
    /**
     * The key string ends in AREA_TYPE although the constant is EXTRA_AREA.
     */
    public static final String EXTRA_AREA = "com.pelnonex.service.EXTRA_AREA_TYPE";
    public static final String EXTRA_USER_OBJECT = "com.pelnonex.service.EXTRA_USER_OBJECT";
    public static final String EXTRA_POSSITION = "com.pelnonex.service.EXTRA_POSSITION";
    public static final String EXTRA_OFFSET = "com.pelnonex.service.EXTRA_OFFSET";
    public static final String EXTRA_ROTATION = "com.pelnonex.service.EXTRA_ROTATION";
    /**
     * The key string is spelled NEWFACE, with no underscore between the words.
     */
    public static final String EXTRA_NEW_FACE = "com.pelnonex.service.EXTRA_NEWFACE";
    public static final String EXTRA_QUERY = "com.pelnonex.service.EXTRA_QUERY";
    public static final String EXTRA_SEARCH_MODE = "com.pelnonex.service.EXTRA_SEARCH_MODE";
    public static final String EXTRA_SERVER = "com.pelnonex.service.EXTRA_SERVER";
    public static final String EXTRA_PAGE = "com.pelnonex.service.EXTRA_PAGE";
    public static final String EXTRA_CONNECT = "com.pelnonex.service.EXTRA_CONNECT";
    public static final String EXTRA_EXCEPTION = "com.pelnonex.service.EXTRA_EXCEPTION";
    public static final String EXTRA_LIST = "com.pelnonex.service.EXTRA_LIST";
    public static final String EXTRA_TITLE = "com.pelnonex.service.EXTRA_TITLE";
    public static final String EXTRA_DESCRIPTION = "com.pelnonex.service.EXTRA_DESCRIPTION";
    public static final String EXTRA_SETTINGS_ENTRY = "com.pelnonex.service.EXTRA_SETTINGS_ENTRY";
    public static final String EXTRA_SETTINGS_VALUE = "com.pelnonex.service.EXTRA_SETTINGS_VALUE";
    public static final String EXTRA_USER_STORIES = "com.pelnonex.service.EXTRA_USER_STORIES";
    public static final String EXTRA_IS_LIKED = "com.pelnonex.service.EXTRA_IS_LIKED";
    public static final String EXTRA_ACTION = "com.pelnonex.service.EXTRA_ACTION";
    /**
     * These two are int values, not keys. CANCEL shares the value -1 with REQUEST_DEFAULT, but the
     * two live under different keys and never meet.
     */
    public static final int EXTRA_ACTION_RETRY = -2;
    public static final int EXTRA_ACTION_CANCEL = -1;
    /**
     * This key lacks the EXTRA_ part that most neighbouring keys carry in their string.
     */
    public static final String EXTRA_RECEIVER = "com.pelnonex.service.RECEIVER";
    public static final String EXTRA_LAZY = "com.pelnonex.service.EXTRA_LAZY";
    public static final String EXTRA_MORE = "com.pelnonex.service.EXTRA_MORE";
    public static final String EXTRA_UPLOAD_PROGRESS = "com.pelnonex.service.EXTRA_UPLOAD_PROGRESS";
    public static final String EXTRA_UPLOAD_TASK = "com.pelnonex.service.EXTRA_UPLOAD_TASK";
    public static final String EXTRA_FOR_INVITE = "com.pelnonex.service.EXTRA_FOR_INVITE";
    public static final String EXTRA_SIGNATURE = "com.pelnonex.EXTRA_SIGNATURE";
    public static final String EXTRA_OPENGRAPH = "com.pelnonex.service.EXTRA_OPENGRAPH";
    public static final String EXTRA_SHOW_CHANGE_PASS = "com.pelnonex.service.EXTRA_SHOW_CHANGE_PASS";
    /**
     * Marked deprecated, so any use of the constant draws a compiler warning. The key string
     * itself still works unchanged.
     */
    @Deprecated
    public static final String EXTRA_TOTALL_PHOTOS = "com.pelnonex.service.EXTRA_TOTALL_PHOTOS";
    /**
     * The keys from here down mix the two prefixes line by line. Check the exact string when
     * adding a reader for an existing key.
     */
    public static final String EXTRA_CONTACTS = "com.pelnonex.service.EXTRA_CONTACTS";
    public static final String EXTRA_UIDS = "com.pelnonex.service.EXTRA_UIDS";
    public static final String EXTRA_DIALOGS_LIST = "com.pelnonex.service.EXTRA_DIALOGS_LIST";
    public static final String EXTRA_DIALOG_ID = "com.pelnonex.service.EXTRA_DIALOG_ID";
    public static final String EXTRA_MESSAGE_ID = "com.pelnonex.service.EXTRA_MESSAGE_ID";
    public static final String EXTRA_DIALOG = "com.pelnonex.service.EXTRA_DIALOG";
    public static final String EXTRA_MESSAGE = "com.pelnonex.service.EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE_TYPE = "com.pelnonex.service.EXTRA_MESSAGE_TYPE";
    public static final String EXTRA_MIN_TIMESTAMP = "com.pelnonex.service.EXTRA_MIN_TIMESTAMP";
    public static final String EXTRA_MAX_TIMESTAMP = "com.pelnonex.service.EXTRA_MAX_TIMESTAMP";
    public static final String EXTRA_UID = "com.pelnonex.service.EXTRA_UID";
    public static final String EXTRA_PHONE = "com.pelnonex.service.EXTRA_PHONE";
    public static final String EXTRA_COMPLAINT_ITEM_ID = "com.pelnonex.EXTRA_COMPLAINT_ITEM_ID";
    public static final String EXTRA_COMPLAINT_REASON = "com.pelnonex.EXTRA_COMPLAINT_REASON";
    public static final String EXTRA_COMPLAINT_TYPE = "com.pelnonex.EXTRA_COMPLAINT_TYPE";
    public static final String EXTRA_COLOR = "com.pelnonex.EXTRA_COLOR";
    public static final String EXTRA_GLOW = "com.pelnonex.EXTRA_GLOW";
    public static final String EXTRA_COMMENT_TYPE = "com.pelnonex.EXTRA_COMMENT_TYPE";
    public static final String EXTRA_BILLING_TYPE = "com.pelnonex.EXTRA_BILLING_TYPE";
    public static final String EXTRA_PURCHASE = "com.pelnonex.EXTRA_PURCHASE";
    public static final String EXTRA_PURCHASE_LIST = "com.pelnonex.EXTRA_PURCHASE_LIST";
    public static final String EXTRA_TOKEN_TO_REMOVE_USER = "com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER";
    public static final String EXTRA_BAN = "com.pelnonex.EXTRA_BAN";
    public static final String EXTRA_RATE_VIEWS = "com.pelnonex.EXTRA_RATE_VIEWS";
    public static final String EXTRA_EVENT_COUNT = "com.pelnonex.EXTRA_EVENT_COUNT";
    public static final String EXTRA_EVENT_LIST = "com.pelnonex.service.EXTRA_EVENT_LIST";
    public static final String EXTRA_PROFILE_PROGRESS = "com.pelnonex.EXTRA_PROFILE_PROGRESS";
    public static final String EXTRA_PROFILE_PROMO = "com.pelnonex.EXTRA_PROFILE_PROMO";
    public static final String EXTRA_PROFILE_PROMO_ID = "com.pelnonex.EXTRA_PROFILE_PROMO_ID";
    public static final String EXTRA_IN_RATE = "com.pelnonex.EXTRA_IN_RATE";
    public static final String EXTRA_IS_FROM_PREVIEW_ACTIVITY = "com.pelnonex.EXTRA_IS_FROM_PREVIEW_ACTIVITY";
    public static final String EXTRA_RECEIPT = "com.pelnonex.EXTRA_RECEIPT";
    public static final String EXTRA_VOTE = "com.pelnonex.EXTRA_VOTE";
    public static final String EXTRA_FROM_INIT_BASE_ACTIVITY = "com.pelnonex.EXTRA_FROM_INIT_BASE_ACTIVITY";
    public static final String EXTRA_SOCIAL_TYPE = "com.pelnonex.EXTRA_SOCIAL_TYPE";
    public static final String EXTRA_USER_LIMIT = "com.pelnonex.service.EXTRA_USER_LIMIT";
    public static final String EXTRA_EXPIRES = "com.pelnonex.EXTRA_EXPIRES";
    /**
     * The key string ends in EXTRA_FIELDS, plural, while the constant is singular.
     */
    public static final String EXTRA_FIELD = "com.pelnonex.EXTRA_FIELDS";
    public static final String EXTRA_PHOTO_FEED_BLOCKS = "com.pelnonex.service.EXTRA_PHOTO_FEED_BLOCKS";
    public static final String EXTRA_IS_PROMO_PHOTO = "com.pelnonex.EXTRA_IS_PROMO_PHOTO";
    public static final String EXTRA_REWARD_ID = "com.pelnonex.EXTRA_REWARD_ID";
    public static final String EXTRA_REWARD_CODE = "com.pelnonex.EXTRA_REWARD_CODE";
    public static final String EXTRA_PARAMS = "com.pelnonex.EXTRA_PARAMS";
    public static final String EXTRA_DATA = "com.pelnonex.EXTRA_DATA";
    public static final String EXTRA_HASHTAG_LIMIT = "com.pelnonex.service.EXTRA_HASHTAG_LIMIT";
    public static final String EXTRA_FILTER_ID = "com.pelnonex.EXTRA_FILTER_ID";
    public static final String EXTRA_HASHTAG = "com.pelnonex.service.EXTRA_HASHTAG";
    public static final String EXTRA_FROM_PHOTO_FEED = "com.pelnonex.EXTRA_FROM_PHOTO_FEED";
    public static final String EXTRA_PHOTO_FEED_ITEM_ID = "com.pelnonex.EXTRA_PHOTO_FEED_ITEM_ID";
    public static final String EXTRA_PHOTO_FEED_COUNTERS = "com.pelnonex.EXTRA_PHOTO_FEED_COUNTERS";
    public static final String EXTRA_APPROVE_STATUS = "com.pelnonex.EXTRA_APPROVE_STATUS";
    public static final String EXTRA_ID_NAME_OBJECT = "com.pelnonex.EXTRA_ID_NAME_OBJECT";
    public static final String EXTRA_STORYSET_ID = "com.pelnonex.service.EXTRA_STORYSET_ID";
    public static final String EXTRA_INVITE_UID_ARRAY = "com.pelnonex.service.EXTRA_INVITE_UID_ARRAY";

    /**
     * Provider names are plain exact-match strings under the service prefix. They are not keys, so
     * comparing one with another value needs equals on the full text.
     */
    public static final String AUTH_VK = "com.pelnonex.service.VK";
    public static final String AUTH_FB = "com.pelnonex.service.FB";
    public static final String AUTH_TW = "com.pelnonex.service.TW";

    /**
     * Status values skip 4. Any code that switches on these must handle the gap between
     * STATUS_FINISHED (3) and STATUS_NOINTERNET (5) as an unknown value.
     */
    public static final int STATUS_CANCELED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_NOINTERNET = 5;


    /**
     * The platform creates services through a public no-argument constructor, so this one must
     * stay.
     */
    public WHPService() {
        // IntentService uses this name for its worker thread, which makes the thread show up as
        // "WHPService" in thread dumps.
        super(WHPService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts null and is set by exactly one case. Every branch that does not assign a handler
        // throws instead.
        RequestHandler handler = null;
        // getIntExtra returns REQUEST_DEFAULT when the intent has no extras, lacks this key, or
        // stores the value under a non-int type. All three cases therefore end in the first throw
        // below.
        int requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, REQUEST_DEFAULT);
        switch (requestType) {
            // A missing code throws without the code in the message, while an unknown code reaches
            // default and reports its value. The exception is not caught in this method.
            case REQUEST_DEFAULT:
                throw new IllegalArgumentException("Wrong request type in intent!");
            case REQUEST_LOGIN:
                handler = new LoginHandler(intent);
                break;
            case REQUEST_SIGN_UP:
                handler = new SignUpHandler(intent);
                break;
            // Seven reward-related codes (116, 121 to 126) share RewardsHandler. The handler gets
            // the intent, with the code inside it, as its only input.
            case REQUEST_REWARDS_MAKE_OLD:
            case REQUEST_REWARDS_DAILY:
            case REQUEST_REWARDS_BADGES_SHARE:
            case REQUEST_REWARDS_BADGES_MY:
            case REQUEST_REWARDS_BADGES:
            case REQUEST_SIMPLE_REWARDS:
            case REQUEST_GET_NEW_BADGES:
                handler = new RewardsHandler(intent);
                break;
            case REQUEST_PHOTO_FEED_COUNTERS:
                handler = new PhotoFeedCountersHandler(intent);
                break;
            // Codes 112 and 28 both build a SignInHandler. REQUEST_LOGIN (1) above builds a
            // separate LoginHandler.
            case REQUEST_AUTH_ME:
            case REQUEST_SIGN_IN:
                handler = new SignInHandler(intent);
                break;
            // Five codes (105 to 108 and 114) share MoneyHandler.
            case REQUEST_PROMO_BUY:
            case REQUEST_AWESOME_GIFT:
            case REQUEST_AWESOME_ADD:
            case REQUEST_PURCHASE_BUY:
            case REQUEST_PURCHASE_MY:
                handler = new MoneyHandler(intent);
                break;
            // Both the token request (109) and the removal request (110) go to UserRemoveHandler.
            // Whatever order the two need is left to the caller and handler.
            case REQUEST_GET_USER_REMOVE_TOKEN:
            case REQUEST_REMOVE_USER:
                handler = new UserRemoveHandler(intent);
                break;
            case REQUEST_GET_PURCHASE_LIST:
                handler = new PurchaseListHandler(intent);
                break;
            case REQUEST_LOGOUT:
                handler = new LogoutHandler(intent);
                break;
            case REQUEST_GET_POPULAR_PHOTO:
                handler = new PopularPhotosHandler(intent);
                break;
            // Codes 4, 6 and 111 share CommentHandler.
            case REQUEST_COMMENT_ADD:
            case REQUEST_GET_COMMENTS:
            case REQUEST_COMMENT_DELETE:
                handler = new CommentHandler(intent);
                break;
            case REQUEST_PHOTO_LIKE:
            case REQUEST_GET_PHOTO_LIKES:
                handler = new LikeHandler(intent);
                break;
            // Codes 9, 11 and 75 share PhotoHandler.
            case REQUEST_PHOTO_DELETE:
            case REQUEST_PHOTO_MOVE:
            case REQUEST_GET_PHOTO:
                handler = new PhotoHandler(intent);
                break;
            case REQUEST_GET_STORY_TREE:
                handler = new StoriesTreeHandler(intent);
                break;
            // Codes 15, 16 and 52 share ShareServerSideHandler.
            case REQUEST_SHARE_PHOTO_FB:
            case REQUEST_SHARE_PHOTO_TW:
            case REQUEST_SHARE_PHOTO_VK:
                handler = new ShareServerSideHandler(intent);
                break;
            case REQUEST_GET_DAILY_STORY:
                handler = new DailyStoryHandler(intent);
                break;
            case REQUEST_GET_DAILY_STORIES:
                handler = new DailyStoriesHandler(intent);
                break;
            case REQUEST_GET_STORY_PHOTOS:
                handler = new StoryPhotosHandler(intent);
                break;
            case REQUEST_GET_TIME:
                handler = new TimeHandler(intent);
                break;
            case REQUEST_RESET_PASSWORD:
                handler = new PasswordResetHandler(intent);
                break;
            case REQUEST_LINK:
                handler = new LinkHandler(intent);
                break;
            case REQUEST_UNLINK:
                handler = new UnlinkHandler(intent);
                break;
            case REQUEST_SET_EMAIL:
                handler = new SetEmailHandler(intent);
                break;
            // Besides subscribers and subscriptions, REQUEST_GET_NEW_FACES (49) is also routed to
            // SubscribersHandler.
            case REQUEST_GET_SUBSCRIBERS:
            case REQUEST_GET_NEW_FACES:
            case REQUEST_GET_SUBSCRIPTIONS:
                handler = new SubscribersHandler(intent);
                break;
            case REQUEST_FOLLOW:
            case REQUEST_UNFOLLOW:
                handler = new FollowHandler(intent);
                break;
            // The three notification codes (43, 44, 45) go to EventsHandler.
            case REQUEST_GET_NOTIFICATION_LIST:
            case REQUEST_GET_NOTIFICATION_COUNTS:
            case REQUEST_NOTIFICATION_CLEAR:
                handler = new EventsHandler(intent);
                break;
            // This group and the single REQUEST_APPROVE case below build the same handler type.
            // Codes 117, 119 and 120 all end at ApproveHandler.
            case REQUEST_SET_APPROVE_STATUS:
            case REQUEST_MY_APPROVE_PHOTOS:
                handler = new ApproveHandler(intent);
                break;
            case REQUEST_APPROVE:
                handler = new ApproveHandler(intent);
                break;
            case REQUEST_CHECK_OPENGRAPH:
                handler = new CheckOpenGraphHandler(intent);
                break;
            // Codes 50 and 32 share RestorePasswordHandler.
            case REQUEST_RESTORE_PASSW:
            case REQUEST_CHANGE_PASSWORD:
                handler = new RestorePasswordHandler(intent);
                break;
            case REQUEST_SEARCH:
                handler = new SearchHandler(intent);
                break;
            case REQUEST_CHANGE_BIO:
                handler = new ChangeBioHandler(intent);
                break;
            case REQUEST_INVITE_SEND:
                handler = new InviteHandler(intent);
                break;
            // Resending a confirmation (55) and confirming an email (58) share
            // ConfirmationHandler.
            case REQUEST_RESEND_CONFIRM:
            case REQUEST_CONFIRM_EMAIL:
                handler = new ConfirmationHandler(intent);
                break;
            case REQUEST_GET_SHORT_PROFILE_LINK:
                handler = new ShortLinkHandler(intent);
                break;
            case REQUEST_GET_CONTACTS:
            case REQUEST_SCAN_EMAIL_CONTACTS:
                handler = new ContactsHandler(intent);
                break;
            case REQUEST_GET_USER_PHOTOS:
                handler = new UserPhotosHandler(intent);
                break;
            // All ten dialog codes, 61 to 70, are routed to a single DialogsHandler type.
            case REQUEST_GET_DIALOGS_LIST:
            case REQUEST_GET_DIALOG:
            case REQUEST_GET_DIALOG_MESSAGES:
            case REQUEST_GET_DIALOG_ENTER:
            case REQUEST_GET_DIALOG_LEAVE:
            case REQUEST_DIALOG_MESSAGE_ADD:
            case REQUEST_DIALOG_MESSAGE_IMG:
            case REQUEST_DIALOG_MESSAGE_DEL:
            case REQUEST_DIALOG_CLEAR:
            case REQUEST_DIALOG_MESSAGE_ACK:
                handler = new DialogsHandler(intent);
                break;
            case REQUEST_GET_USER_LAST_ACTIVITY:
                handler = new UserLastActivityHandler(intent);
                break;
            case REQUEST_REPORT:
                handler = new ReportHandler(intent);
                break;
            case REQUEST_GET_PROMO:
                handler = new PromoHandler(intent);
                break;
            case REQUEST_SEND_COMPLAINTS:
                handler = new ComplainsHandler(intent);
                break;
            case REQUEST_BAN_USER:
                handler = new BanHandler(intent);
                break;
            case REQUEST_GET_PHOTO_FEED:
                handler = new PhotoFeedHandler(intent);
                break;
            // Codes 99, 37, 96 and 97 share UserInfoHandler.
            case REQUEST_GET_MY_USER_INFO:
            case REQUEST_GET_USER_INFO:
            case REQUEST_GET_NEW_EVENT_COUNT:
            case REQUEST_GET_PROFILE_PROGRESS:
                handler = new UserInfoHandler(intent);
                break;
            case REQUEST_CHECK_PASSW:
                handler = new CheckPasswHandler(intent);
                break;
            case REQUEST_GET_SETTINGS:
            case REQUEST_SET_SETTINGS:
                handler = new SettingsHandler(intent);
                break;
            case REQUEST_CHANGE_NAME:
                handler = new ChangeNameHandler(intent);
                break;
            case REQUEST_CHANGE_EMAIL:
                handler = new ChangeEmailHandler(intent);
                break;
            case REQUEST_RATE_LIST:
            case REQUEST_RATE_VIEWS:
                handler = new RateHandler(intent);
                break;
            // Codes 100 to 103 share UserUpdateHandler.
            case REQUEST_SET_PROGRESS_CONGRATS_TO_ZERO:
            case REQUEST_SET_APP_RATED:
            case REQUEST_SET_AWESOME_COLOR:
            case REQUEST_SET_AWESOME_GLOW:
                handler = new UserUpdateHandler(intent);
                break;
            case REQUEST_USER_PROMO_GENERATE:
            case REQUEST_USER_PROMO_SHARE:
                handler = new UserPromoHandler(intent);
                break;
            // Reached by any code without a case, including the ones left out of the switch above.
            // For example, an intent carrying 127 throws "Wrong request type in intent! Got
            // Request Type code = 127".
            default:
                throw new IllegalArgumentException("Wrong request type in intent! Got Request Type code = " + requestType);
        }
        // Holds true for each case that returns from the switch, because those cases all assign a
        // handler.
        if (handler != null) {
            // The handler is already built before the online check, so its constructor runs even
            // when the device is offline.
            if (Storage.instance.isOnline()) {
                // Runs on the IntentService worker thread, and the next queued intent waits until
                // this call returns.
                handler.requestResult();
            } else {
                // getExtras is not null here: reaching this line means a request type was read
                // from the extras. An intent with no extras would have thrown at REQUEST_DEFAULT.
                handler.sendNoInternetMessage(intent.getExtras());
            }
        }
    }

}
