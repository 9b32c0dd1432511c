/*
 * Builds every Intent the app sends, in four kinds: requests to WHPService, requests to
 * UploadService and OpenGraphService, screens inside the app, and ACTION_VIEW intents for outside
 * apps. Most WHPService builders start from getBaseIntent, which attaches the caller's
 * ResultReceiver. Each then adds an integer REQUEST_TYPE and the extras that request needs. Some
 * builders call another builder and overwrite or add keys, relying on putExtra replacing a key
 * that is already there. A few read Storage.instance while the intent is being built, so those
 * intents hold the values current at that moment. Extras are logged only through logExtras, which
 * LOG_EXTRAS turns off unless a builder forces it on.
 */
package com.pelnonex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelnonex.activity.AchievementsActivity;
import com.pelnonex.activity.AwesomeGiftActivity;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.NotificationsActivity;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.PromotePhotoActivity;
import com.pelnonex.activity.PublishActivity;
import com.pelnonex.activity.SearchActivity;
import com.pelnonex.activity.SelectContactsActivity;
import com.pelnonex.activity.SettingsActivity;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.StorySetActivity;
import com.pelnonex.activity.ThemesActivity;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.activity.TopsActivity;
import com.pelnonex.activity.TribunalActivity;
import com.pelnonex.activity.VerdictActivity;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.activity.WebFBDialog;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.billing.Billing;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.service.OpenGraphService;
import com.pelnonex.service.UploadService;
import com.pelnonex.service.WHPService;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.data.UserStoryCoverObject;
import com.pelnonex.service.handlers.InviteHandler;
import com.pelnonex.service.handlers.SearchHandler;
import com.pelnonex.utils.PhotoSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static builders and two constants. No method here starts the intent it returns, so
 * the caller decides whether to pass it to startService or startActivity, and when.
 */
public class Intents {

    /**
     * Log tag for most log lines in this class; a few lines log under the literal "Intents"
     * instead.
     */
    public final static String TAG = "whp.intents";
    /**
     * A compile-time false, so logExtras(Intent) prints nothing. Builders that must always dump
     * their extras call logExtras(intent, true) instead.
     */
    public final static boolean LOG_EXTRAS = false;

    /**
     * Makes an explicit intent for WHPService and stores the receiver under the RECEIVER key so
     * the service has somewhere to send its reply. Callers then add a REQUEST_TYPE integer that
     * picks the request.
     */
    private static Intent getBaseIntent(Context ctx, ResultReceiver receiver) {
        // A null context or receiver is noticed here but nothing is thrown, and the intent is
        // still built from whatever was passed.
        if (ctx == null || receiver == null) {
            String errorText = "Error in Base Intent.!";
            if (ctx == null) errorText += " context is null.";
            if (receiver == null) errorText += " receiver is null.";
        }
        Intent intent = new Intent(ctx, WHPService.class);
        // A null receiver still stores the key with a null value. getNotificationsClearIntent
        // leaves the key out in that case.
        intent.putExtra("com.pelnonex.service.RECEIVER", receiver);
        return intent;
    }

    /**
     * Sent as ordinal(), never by name, so the order is part of the contract: VK 0, TW 1, FB 2,
     * Email 3, AddressBook 4. Inserting or reordering constants changes the number sent for the
     * existing ones.
     */
    public enum SelectContactDest {
        VK, TW, FB, Email, AddressBook
    }

    /**
     * Writes each key and value at debug level. A null bundle logs nothing, and a null value
     * prints as "null" through string concatenation.
     */
    public static void logExtras(Bundle extras) {
        if (extras != null) {
            Set<String> extrasKeys = extras.keySet();
            if (extrasKeys != null) {
                for (String key : extrasKeys) {
                    Log.d(TAG, key + " : " + extras.get(key));
                }
            }
        }
    }

    /**
     * The if guards only the header line. The dump itself goes through the two-argument overload
     * with the same flag, so with LOG_EXTRAS false nothing at all is written.
     */
    public static void logExtras(Intent intent) {
        if (LOG_EXTRAS)
            Log.v(TAG, "Extras:");
        logExtras(intent, LOG_EXTRAS);
    }

    /**
     * Logs only when override is true and the intent is non-null. getExtras can return null for an
     * intent with no extras, and the Bundle overload then does nothing.
     */
    public static void logExtras(Intent intent, boolean override) {
        if (override == true && intent != null) {
            Bundle extras = intent.getExtras();
            logExtras(extras);
        }
    }

    /**
     * Login request, type 1. The type string picks which secret extras go with the token.
     */
    public static Intent getLoginIntent(Context ctx, ResultReceiver receiver, String type, String token, String secret) {
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d(TAG, "getLoginIntent");
        // The token and reason are stored before the type is checked. An unknown type therefore
        // throws after the intent exists, and the caller gets the exception, not a half-filled
        // intent.
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_REASON", type);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        // Matching ignores case, so "com.pelnonex.service.fb" takes the FB branch. A null type
        // throws NullPointerException here, after the base intent is already made.
        if (type.equalsIgnoreCase("com.pelnonex.service.FB")) {
            // Facebook needs no secret
        } else if (type.equalsIgnoreCase("com.pelnonex.service.TW")) {
            // TW is given the secret exactly as passed; a null secret is stored as null.
            intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", secret);
        } else if (type.equalsIgnoreCase("com.pelnonex.service.VK")) {
            intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", secret);
            // For VK the provider is stored as a String, while getConnectIntent stores an int
            // under the same key.
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", "com.pelnonex.service.VK");
        } else {
            // Every value not matched above ends here, including an empty string.
            throw new IllegalArgumentException("TokenReason must be one of the hardcoded! Received " + type);
        }
        // Type 1 is set after the branches, so a thrown type never reaches this line.
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 1);
        logExtras(intent);
        return intent;
    }

    /**
     * Builds an activity intent for WebAuthActivity, not a service request, and carries no
     * receiver. The provider is an int code: TW 1, FB 2, VK 3. getLoginIntent, getLinkIntent and
     * getUnlinkIntent store a String under the same key, so the reader must use the type this
     * builder wrote.
     */
    public static Intent getConnectIntent(Context ctx, String type) {
        Intent intent = new Intent(ctx, WebAuthActivity.class);
        if (type.equalsIgnoreCase("com.pelnonex.service.FB")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
        } else if (type.equalsIgnoreCase("com.pelnonex.service.TW")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
        } else if (type.equalsIgnoreCase("com.pelnonex.service.VK")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
        } else {
            // An unknown or differently spelled provider throws; no default provider is chosen.
            throw new IllegalArgumentException("TokenReason must be one of the hardcoded! Received " + type);
        }
        // Marks the web auth screen as opened for connecting an account, the only extra here
        // besides the provider.
        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
        logExtras(intent);
        return intent;
    }

    /**
     * Same extras and same three-way type check as getLoginIntent, but with request type 30
     * instead of 1. A change to the accepted types must be made in both methods.
     */
    public static Intent getLinkIntent(Context ctx, ResultReceiver receiver, String type, String token,
                                       String secret) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_REASON", type);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        if (type.equalsIgnoreCase("com.pelnonex.service.FB")) {
            // Facebook needs no secret
        } else if (type.equalsIgnoreCase("com.pelnonex.service.TW")) {
            intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", secret);
        } else if (type.equalsIgnoreCase("com.pelnonex.service.VK")) {
            intent.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", secret);
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", "com.pelnonex.service.VK");
        } else {
            // Unknown types throw here as they do in getLoginIntent, after the base intent has
            // been built.
            throw new IllegalArgumentException("TokenReason must be one of the hardcoded! Received " + type);
        }
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 30);
        logExtras(intent);
        return intent;
    }

    /**
     * Shortcut for getSetSettingsIntent with the entry "opengraph"; the result is the same intent
     * that call would give.
     */
    public static Intent getChangeOpengraphIntent(Context ctx, ResultReceiver receiver, boolean value) {
        return getSetSettingsIntent(ctx, receiver, "opengraph", value);
    }

    /**
     * Sets one named setting to a boolean as request type 36. The entry code is passed through
     * without any check.
     */
    public static Intent getSetSettingsIntent(Context ctx, ResultReceiver receiver, String code, boolean status) {
        Log.d(TAG, "getSetSettingsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_SETTINGS_ENTRY", code);
        intent.putExtra("com.pelnonex.service.EXTRA_SETTINGS_VALUE", status);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 36);
        logExtras(intent);
        return intent;
    }

    /**
     * Fetches settings as request type 48; only the base extras and the type are sent.
     */
    public static Intent getSettingsIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getSettingsIntent");
        Intent intent = getBaseIntent(ctx, receiver);

        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 48);
        logExtras(intent);
        return intent;
    }

    /**
     * The uid is checked before anything is built: 0 is accepted and -1 throws. Request type 39.
     */
    public static Intent getSubscribersIntent(Context ctx, ResultReceiver receiver, long uid) {
        Log.d(TAG, "getSubscribersIntent");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 39);
        logExtras(intent);
        return intent;
    }

    /**
     * Follow request, type 41. Unlike the list builders there is no uid check. The boolean goes
     * under EXTRA_NEWFACE and the position under EXTRA_POSSITION exactly as given.
     */
    public static Intent getFollowIntent(Context ctx, ResultReceiver receiver, long uid, int possition, boolean value) {
        Log.d(TAG, "getFollowIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_NEWFACE", value);
        intent.putExtra("com.pelnonex.service.EXTRA_POSSITION", possition);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 41);
        logExtras(intent);
        return intent;
    }

    /**
     * Builds the full follow intent, then replaces its REQUEST_TYPE 41 with 42. putExtra
     * overwrites the existing key, so every other extra matches the follow intent.
     */
    public static Intent getUnFollowIntent(Context ctx, ResultReceiver receiver, long uid, int possition, boolean value) {
        Log.d(TAG, "getUnFollowIntent");
        Intent intent = getFollowIntent(ctx, receiver, uid, possition, value);
        // This line must come after the call above; if it came first, the inner builder would put
        // 41 back.
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 42);
        logExtras(intent);
        return intent;
    }

    /**
     * Mirrors getSubscribersIntent with the same uid rule, but with request type 40.
     */
    public static Intent getSubscribtionsIntent(Context ctx, ResultReceiver receiver, long uid) {
        Log.d(TAG, "getSubscribtionsIntent ");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 40);
        logExtras(intent);
        return intent;
    }

    /**
     * Stores the provider as a lowercase service name. A type that matches none of the branches
     * leaves the provider unset and still returns a type 35 request, unlike the login and link
     * builders, which throw. A null type throws NullPointerException.
     */
    public static Intent getUnlinkIntent(Context ctx, ResultReceiver receiver, String type) {
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d(TAG, "getUnlinkIntent");
        if (type.equalsIgnoreCase("com.pelnonex.service.FB")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", "facebook");
        } else if (type.equalsIgnoreCase("com.pelnonex.service.TW")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", "twitter");
        } else if (type.equalsIgnoreCase("com.pelnonex.service.VK")) {
            intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", "vkontakte");
        }
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 35);
        logExtras(intent);
        return intent;
    }

    /**
     * Profile info for any non-negative uid, request type 37.
     */
    public static Intent getUserInfoIntent(Context ctx, ResultReceiver receiver, long uid) {
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d("Intents", "get userInfo for " + uid);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 37);
        logExtras(intent);
        return intent;
    }

    /**
     * The uid comes from Storage.instance at build time rather than from the caller.
     */
    public static Intent getMyUserInfoIntent(Context ctx, ResultReceiver receiver) {
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d("Intents", "get my userInfo");
        // Uses request type 99, not the 37 of getUserInfoIntent, although a uid is sent here as
        // well.
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 99);
        // The id is read when the intent is built. If the stored id changes before the service
        // runs, the intent still carries the old one.
        intent.putExtra("com.pelnonex.service.EXTRA_UID", Storage.instance.getMyId());
        logExtras(intent);
        return intent;
    }

    /**
     * Last-activity request, type 71, with the same uid rule as getUserInfoIntent.
     */
    public static Intent getUserLastActivity(Context ctx, ResultReceiver receiver, long uid) {
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 71);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Here the id is a long, checked against negatives like a uid, and goes with the code under
     * EXTRA_CODE. Request type 50.
     */
    public static Intent getRestorePasswordIntent(Context ctx, ResultReceiver receiver, long id, String code) {
        Log.d(TAG, "getRestorePasswordIntent");
        if (id < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + id);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", id);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", code);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 50);
        logExtras(intent);
        return intent;
    }

    /**
     * The id is a String under EXTRA_UID, where most builders store a long. A reader of request 58
     * must use the String getter, since Bundle.getLong on a String value returns the default.
     */
    public static Intent getConfirmEmailIntent(Context ctx, ResultReceiver receiver, String id, String code) {
        Log.d(TAG, "getRestorePasswordIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", id);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", code);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 58);
        logExtras(intent);
        return intent;
    }

    /**
     * New-faces list, request type 49; only the base extras are sent.
     */
    public static Intent getNewFacesIntent(Context ctx, ResultReceiver receiver) {
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d(TAG, "getNew Faces ");
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 49);
        logExtras(intent);
        return intent;
    }

    /**
     * Sets login and password as request type 33. getSignInIntent uses the same two keys with type
     * 28.
     */
    public static Intent getSetEmailIntent(Context ctx, ResultReceiver receiver, String login, String password) {
        Log.d(TAG, "getSetEmailIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.EXTRA_PASSWORD", password);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 33);
        logExtras(intent);
        return intent;
    }

    /**
     * Changes the login using the code under EXTRA_CODE, request type 31. The new login is also
     * written to the debug log.
     */
    public static Intent getChangeEmailIntent(Context ctx, ResultReceiver receiver, String login, String code) {
        Log.d(TAG, "getChangeEmailIntent " + login);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", code);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 31);
        logExtras(intent);
        return intent;
    }

    /**
     * Request type 38. Both names go into the debug log; either may be null, and a null is stored
     * as is.
     */
    public static Intent getChangeNameIntent(Context ctx, ResultReceiver receiver, String fname, String lname) {
        Log.d(TAG, "getChangeNameIntent " + fname + " " + lname);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_FNAME", fname);
        intent.putExtra("com.pelnonex.service.EXTRA_LNAME", lname);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 38);
        logExtras(intent);
        return intent;
    }

    /**
     * The destination enum is stored as a Serializable and the uids as one String. logExtras is
     * forced on, so these extras are dumped even when LOG_EXTRAS is false.
     */
    public static Intent getSendInviteIntent(Context ctx, ResultReceiver receiver, InviteHandler.InviteDest destination,
                                             String text, boolean server, String uids) {
        Log.d(TAG, "in getSendInviteIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_DESTINATION", destination);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
        intent.putExtra("com.pelnonex.service.EXTRA_SERVER", server);
        intent.putExtra("com.pelnonex.service.EXTRA_UIDS", uids);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 54);
        logExtras(intent, true);
        return intent;
    }

    public static Intent getSendVkInvite(Context ctx, ResultReceiver receiver, String token, String text,
                                         String uids) {
        Log.d(TAG, "in getSendVkInvite");
        // The title comes from string resources before the base intent exists, so a null context
        // throws here.
        String title = ctx.getString(R.string.invite_vk_title);
        Intent intent = getBaseIntent(ctx, receiver);
        // Same request type 54 as getSendInviteIntent, with the destination fixed to VK. It adds a
        // title and a token but leaves out the server flag.
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 54);
        intent.putExtra("com.pelnonex.service.EXTRA_DESTINATION", InviteHandler.InviteDest.VK);
        intent.putExtra("com.pelnonex.service.EXTRA_TITLE", title);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
        intent.putExtra("com.pelnonex.service.EXTRA_UIDS", uids);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        logExtras(intent);
        return intent;
    }

    /**
     * Bio text, request type 53. The full text goes into the debug log.
     */
    public static Intent getChangeUserBioIntent(Context ctx, ResultReceiver receiver, String text) {
        Log.d(TAG, "getChangeUserBioIntent " + text);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 53);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
        logExtras(intent);
        return intent;
    }

    /**
     * The old password goes under EXTRA_CODE and the new one under EXTRA_PASSWORD, so this request
     * reads two keys with different roles. Type 32.
     */
    public static Intent getChangePasswordIntent(Context ctx, ResultReceiver receiver, String oldPassword,
                                                 String newPassword) {
        Log.d(TAG, "getChangePasswordIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", oldPassword);
        intent.putExtra("com.pelnonex.service.EXTRA_PASSWORD", newPassword);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 32);
        logExtras(intent);
        return intent;
    }

    /**
     * Password check, type 34. No log line and no extras dump.
     */
    public static Intent getCheckPasswordIntent(Context ctx, ResultReceiver receiver, String password) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_PASSWORD", password);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 34);
        return intent;
    }

    /**
     * Stories tree with no uid, type 12. The overload below differs only by the uid extra.
     */
    public static Intent getStoriesTreeIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getStoriesTreeIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 12);
        logExtras(intent);
        return intent;
    }

    /**
     * Same type 12 as the overload above, plus EXTRA_UID after a negative check that rejects -1.
     */
    public static Intent getStoriesTreeIntent(Context ctx, ResultReceiver receiver, long userId) {
        Log.d(TAG, "getStoriesTreeIntent");
        if (userId < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + userId);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 12);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", userId);
        logExtras(intent);
        return intent;
    }

    /**
     * Time request, type 24, with only base extras.
     */
    public static Intent getTimeIntent(Context ctx, ResultReceiver receiver) {
        Intent intent = getBaseIntent(ctx, receiver);
        Log.d(TAG, "getTimeIntent");
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 24);
        logExtras(intent);
        return intent;
    }

    /**
     * Photos of one story, request type 22. A negative userId is only logged as a warning here,
     * not rejected the way getUserPhotosIntent rejects it.
     */
    public static Intent getStoryPhotosIntent(Context ctx, ResultReceiver receiver, int storyID, long userId,
                                              int offset, int limit, PhotoSort sort, int categoryID, String hashtag, int min_timestamp, int max_timestamp) {
        Log.d(TAG, "getStoryPhotosIntent");
        if (userId < 0) {
            Log.w(TAG, "userId is negative: " + userId);
        }
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 22);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyID);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", userId);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_SORT", sort);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", categoryID);
        intent.putExtra("com.pelnonex.service.EXTRA_HASHTAG", hashtag);
        // Time bounds replace the offset only with DATE sort and at least one positive bound. For
        // example DATE, min 0 and max 1000 sends both bounds (min as 0) and no offset, while TREND
        // with max 1000 sends the offset and no bounds.
        if (PhotoSort.DATE == sort && (min_timestamp > 0 || max_timestamp > 0)) {
            intent.putExtra("com.pelnonex.service.EXTRA_MIN_TIMESTAMP", min_timestamp);
            intent.putExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", max_timestamp);
        } else {
            intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        }

        logExtras(intent);
        return intent;
    }

    /**
     * Same request type 22 as getStoryPhotosIntent, with the sort fixed to TREND and no uid or
     * hashtag. The offset is always present, and a positive max_timestamp adds an upper bound;
     * there is never a lower bound.
     */
    public static Intent getDailyPhotosIntent(Context ctx, ResultReceiver receiver, int storyID, int offset,
                                              int limit, int max_timestamp) {
        Log.d(TAG, "getDailyPhotosIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 22);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyID);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_SORT", PhotoSort.TREND);
        // A max_timestamp of 0 or below sends no bound at all.
        if (max_timestamp > 0) {
            intent.putExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", max_timestamp);
        } else {
            intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        }
        logExtras(intent);
        return intent;
    }

    /**
     * Request type 22 with DATE sort and no story id, uid or hashtag. A positive max_timestamp
     * takes the place of the offset: max 0 sends offset only, max 1700 sends the bound only.
     */
    public static Intent getRecentPhotosIntent(Context ctx, ResultReceiver receiver, int offset, int limit,
                                               int max_timestamp) {
        Log.d(TAG, "getRecentPhotosIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 22);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_SORT", PhotoSort.DATE);
        if (max_timestamp > 0) {
            intent.putExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", max_timestamp);
        } else {
            intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        }
        logExtras(intent);
        return intent;
    }

    /**
     * A user's own photos as request type 60, with the uid checked, offset and limit always sent,
     * and the sort as given.
     */
    public static Intent getUserPhotosIntent(Context ctx, ResultReceiver receiver, long userId, int offset, int limit,
                                             PhotoSort sort) {
        Log.d(TAG, "getUserPhotosIntent");
        if (userId < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + userId);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 60);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", userId);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_SORT", sort);
        logExtras(intent);
        return intent;
    }

    /**
     * The current daily story, type 20; only base extras.
     */
    public static Intent getDailyStoryIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getDailyStoryIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 20);
        logExtras(intent);
        return intent;
    }

    /**
     * Daily stories list, type 21. The uid is sent without the negative check used in other
     * user-scoped builders.
     */
    public static Intent getDailyStoriesIntent(Context ctx, ResultReceiver receiver, int offset, int limit, long uid) {
        Log.d(TAG, "getDailyStoriesIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 21);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Contact search, request type 57. A null destination throws at ordinal().
     */
    public static Intent getContactListIntent(Context ctx, SelectContactDest destination, String query, int offset,
                                              int limit, ResultReceiver receiver) {
        Log.d(TAG, "getContactListIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_QUERY", query);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        // Sent as an int through ordinal(), so it depends on the constant order of
        // SelectContactDest.
        intent.putExtra("com.pelnonex.service.EXTRA_DESTINATION", destination.ordinal());
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 57);
        logExtras(intent);
        return intent;
    }

    /**
     * Rejects a null token or a uid of exactly -1; other negative values such as -2 pass. Sends
     * the same request type 57 as getContactListIntent, with destination ordinal 0 (VK) and no
     * query or paging.
     */
    public static Intent getVkContactListIntent(Context ctx, String token, long uid, ResultReceiver receiver) {
        Log.d(TAG, "getVkContactListIntent");
        if (token == null || uid == -1) throw new IllegalArgumentException();
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_DESTINATION", SelectContactDest.VK.ordinal());
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 57);
        logExtras(intent);
        return intent;
    }

    /**
     * The email array is stored as given, null included, under EXTRA_CONTACTS. Request type 59.
     */
    public static Intent getScanEmailIntent(Context ctx, String[] emails, ResultReceiver receiver) {
        Log.d(TAG, "getScanEmailIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_CONTACTS", emails);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 59);
        logExtras(intent);
        return intent;
    }

    /**
     * Logout request, type 2, with only base extras.
     */
    public static Intent getLogoutIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getLogoutIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 2);
        logExtras(intent);
        return intent;
    }

    /**
     * Shifts the page by one before sending: page 0 goes out as 1, page 4 as 5. The other overload
     * sends the same type 3 with offset and limit instead.
     */
    public static Intent getPopularPhotosIntent(Context ctx, ResultReceiver receiver, int page) {
        Log.d(TAG, "getPopularPhotosIntent ");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 3);
        intent.putExtra("com.pelnonex.service.EXTRA_PAGE", page + 1);
        logExtras(intent);
        return intent;
    }

    /**
     * Offset-based form of the popular photos request. It carries no EXTRA_PAGE, so the two
     * overloads never mix the two paging schemes.
     */
    public static Intent getPopularPhotosIntent(Context ctx, ResultReceiver receiver, int offset, int limit) {
        Log.d(TAG, "getPopularPhotosIntent ");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 3);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        logExtras(intent);
        return intent;
    }

    /**
     * The parameters run limit then offset, the reverse of several other paged builders. Request
     * type 43.
     */
    public static Intent getNotificationsIntent(Context ctx, ResultReceiver receiver, int limit, int offset) {
        Log.d(TAG, "getNotificationsIntent ");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 43);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        logExtras(intent);
        return intent;
    }

    /**
     * Same type 43 with no paging extras and no extras dump.
     */
    public static Intent getNotificationsIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getNotificationsIntent ");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 43);
        return intent;
    }

    /**
     * Builds its own WHPService intent instead of calling getBaseIntent, so the receiver is
     * optional here.
     */
    public static Intent getNotificationsClearIntent(Context ctx, ResultReceiver receiver, long id) {
        Log.d(TAG, "getNotificationsClearIntent ");
        Intent intent = new Intent(ctx, WHPService.class);
        // The id is checked only after the intent is created; 0 is accepted and any negative
        // throws.
        if (id < 0) throw new IllegalArgumentException("id can not be negative");

        // With a null receiver the RECEIVER key is left out entirely, not stored as null.
        if (receiver != null) intent.putExtra("com.pelnonex.service.RECEIVER", receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 44);
        intent.putExtra("com.pelnonex.service.EXTRA_NOTIFICATION_ID", id);
        logExtras(intent);
        return intent;
    }

    /**
     * Dialog list, request type 61, with limit before offset.
     */
    public static Intent getDialogsIntent(Context ctx, ResultReceiver receiver, int limit, int offset) {
        Log.d(TAG, "getDialogsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 61);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        logExtras(intent);
        return intent;
    }

    /**
     * One dialog by id, request type 70. No range check on the id.
     */
    public static Intent getDialogIntent(Context ctx, ResultReceiver receiver, long dialogId) {
        Log.d(TAG, "getDialogsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 70);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        logExtras(intent);
        return intent;
    }

    /**
     * A page of messages in one dialog, request type 62. Paging uses prevId, not an offset.
     */
    public static Intent getDialogMessagesIntent(Context ctx, ResultReceiver receiver, long dialogId, int limit,
                                                 long prevId) {
        Log.d(TAG, "getDialogsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 62);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        intent.putExtra("com.pelnonex.service.EXTRA_PREV_ID", prevId);
        logExtras(intent);
        return intent;
    }

    /**
     * Both timestamps are always sent, even 0, and there is no offset. The filter code array goes
     * under EXTRA_PHOTO_FEED_BLOCKS. Request type 79.
     */
    public static Intent getPhotoFeedIntent(Context ctx, ResultReceiver receiver, int minTimestamp, int maxTimestamp,
                                            String[] filterCodes) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 79);
        intent.putExtra("com.pelnonex.service.EXTRA_MIN_TIMESTAMP", minTimestamp);
        intent.putExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", maxTimestamp);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_FEED_BLOCKS", filterCodes);
        logExtras(intent);
        return intent;
    }

    /**
     * Combined search with a separate limit per result kind, request type 51. The mode goes out as
     * its toString() text, and a null mode throws.
     */
    public static Intent getSearchIntent(Context ctx, ResultReceiver receiver, String text, SearchHandler.Mode mode,
                                         int userLimit, int photoLimit, int storyLimit, int tagLimit) {
        Log.d(TAG, "getSearchIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 51);
        intent.putExtra("com.pelnonex.service.EXTRA_QUERY", text);
        intent.putExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", mode.toString());
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_LIMIT", photoLimit);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_LIMIT", storyLimit);
        intent.putExtra("com.pelnonex.service.EXTRA_USER_LIMIT", userLimit);
        intent.putExtra("com.pelnonex.service.EXTRA_HASHTAG_LIMIT", tagLimit);
        // Adds an activity-task flag to this service intent; it is kept with the other extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        logExtras(intent);
        return intent;
    }

    /**
     * Same type 51 with one limit and one offset in place of the per-kind limits.
     */
    public static Intent getSearchIntent(Context ctx, ResultReceiver receiver, String text, SearchHandler.Mode mode,
                                         int limit, int offset) {
        Log.d(TAG, "getSearchIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 51);
        intent.putExtra("com.pelnonex.service.EXTRA_QUERY", text);
        intent.putExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", mode.toString());
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        intent.putExtra("com.pelnonex.service.EXTRA_OFFSET", offset);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        logExtras(intent);
        return intent;
    }

    /**
     * Ids below 1 are rejected, 0 included. The position goes out as a fixed -1. Request type 9.
     */
    public static Intent getPhotoDeleteIntent(Context ctx, long photoId, ResultReceiver receiver) {
        if (photoId < 1)
            throw new IllegalArgumentException("wtf?! Some of parameters was null!");
        Log.d(TAG, "getPhotoDeleteIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 9);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.service.EXTRA_POSSITION", -1);
        logExtras(intent);
        return intent;
    }

    /**
     * Shortcut with inRate false. Its parameter order puts photoId before the receiver, the
     * opposite of the overload it calls.
     */
    public static Intent getPhotoIntent(Context ctx, long photoId, ResultReceiver receiver) {
        return getPhotoIntent(ctx, receiver, photoId, false);
    }

    /**
     * Ids below 1 throw. The inRate flag is stored under a com.pelnonex key, not a service key.
     * Request type 75.
     */
    public static Intent getPhotoIntent(Context ctx, ResultReceiver receiver, long photoId, boolean inRate) {
        if (photoId < 1)
            throw new IllegalArgumentException("wtf?! Some of parameters was null!");
        Log.d(TAG, "getPhotoIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.EXTRA_IN_RATE", inRate);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 75);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        logExtras(intent);
        return intent;
    }

    /**
     * Rejects an id below 1 or a null destination type. The target category id is stored under
     * EXTRA_STORY_ID and the type under EXTRA_AREA_TYPE. Request type 11.
     */
    public static Intent getPhotoMoveIntent(Context ctx, ResultReceiver receiver, long photoId, String destinationType,
                                            int destinationCategoryId) {
        if (photoId < 1 || destinationType == null)
            throw new IllegalArgumentException("wtf?! Some of parameters is null!");
        Log.d(TAG, "getPhotoMoveIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 11);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", destinationType);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", destinationCategoryId);
        logExtras(intent);
        return intent;
    }

    /**
     * Request type 6. A photoId of 0 or below leaves the photo id out and sends the request
     * without it.
     */
    public static Intent getCommentsIntent(Context ctx, ResultReceiver receiver, long photoId) {
        Log.d(TAG, "getCommentsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 6);
        if (photoId > 0)
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        logExtras(intent);
        return intent;
    }

    /**
     * Request type 4. The id-name object and photo id go in only when photoId is positive; the
     * text is always sent.
     */
    public static Intent getCommentAddIntent(Context ctx, ResultReceiver receiver, IdNameObject rid, long photoId,
                                             String text) {
        Log.d(TAG, "getAddCommentIntent.");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 4);
        if (photoId > 0) {
            intent.putExtra("com.pelnonex.EXTRA_ID_NAME_OBJECT", rid);
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        }
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
        logExtras(intent);
        return intent;
    }

    /**
     * Uses the same type 4 as a text comment, marked with comment type "smile". The text is built
     * by SmileyParser from the pack and smile numbers instead of being passed in.
     */
    public static Intent getCommentSmileAddIntent(Context ctx, ResultReceiver receiver, IdNameObject rid, long photoId,
                                                  int pack, int smile) {
        Log.d(TAG, "getAddCommentIntent.");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 4);
        if (photoId > 0) {
            intent.putExtra("com.pelnonex.EXTRA_ID_NAME_OBJECT", rid);
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        }
        intent.putExtra("com.pelnonex.EXTRA_COMMENT_TYPE", "smile");
        String text = SmileyParser.getInstance().packSmile(pack, smile);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);

        logExtras(intent);
        return intent;
    }

    /**
     * Request type 8. As in getCommentsIntent, a non-positive photoId leaves the id out.
     */
    public static Intent getLikesIntent(Context ctx, ResultReceiver receiver, long photoId) {
        Log.d(TAG, "getLikesIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 8);
        if (photoId > 0)
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        logExtras(intent);
        return intent;
    }

    /**
     * Shortcut with inRate false.
     */
    public static Intent getLikeIntent(Context ctx, ResultReceiver receiver, IdNameObject rid, long photoId, boolean toLike) {
        return getLikeIntent(ctx, receiver, rid, photoId, toLike, false);
    }

    /**
     * Like and unlike share type 7; toLike tells them apart. The id-name object is always stored,
     * even when photoId is not positive, unlike getCommentAddIntent.
     */
    public static Intent getLikeIntent(Context ctx, ResultReceiver receiver, IdNameObject rid, long photoId, boolean toLike, boolean inRate) {
        Log.d(TAG, "getLikeIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 7);
        intent.putExtra("com.pelnonex.EXTRA_ID_NAME_OBJECT", rid);
        intent.putExtra("com.pelnonex.service.EXTRA_IS_LIKED", toLike);
        intent.putExtra("com.pelnonex.EXTRA_IN_RATE", inRate);
        if (photoId > 0)
            intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        logExtras(intent);
        return intent;
    }

    /**
     * Goes to UploadService, not WHPService, carries no receiver, and packs the whole task as one
     * extra. UploadTask must be Parcelable or Serializable for this putExtra call to compile.
     */
    public static Intent getPhotoUploadIntent(Context ctx, UploadTask task) {
        Log.d(TAG, "getPhotoUploadIntent");
        Intent intent = new Intent(ctx, UploadService.class);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 10);
        intent.putExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK", task);
        logExtras(intent);
        return intent;
    }

    /**
     * Uses the same request type 10 as getPhotoUploadIntent but goes to WHPService through
     * getBaseIntent. The integer action is passed through unchecked.
     */
    public static Intent getPhotoUploadActionIntent(Context ctx, ResultReceiver rc, int action) {
        Log.d(TAG, "getPhotoUploadCommandIntent");
        Intent intent = getBaseIntent(ctx, rc);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 10);
        intent.putExtra("com.pelnonex.service.EXTRA_ACTION", action);
        logExtras(intent);
        return intent;
    }

    /**
     * Sign-up, request type 27, with login, password and first name always sent.
     */
    public static Intent getSignUpIntent(Context ctx, ResultReceiver rc, String login, String password, String fname,
                                         String lname) {
        Log.d(TAG, "getSignUpIntent");
        Intent intent = getBaseIntent(ctx, rc);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 27);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.EXTRA_PASSWORD", password);
        intent.putExtra("com.pelnonex.service.EXTRA_FNAME", fname);
        // An empty last name is left out just as a null one is, so the service never gets an empty
        // EXTRA_LNAME.
        if (lname != null && lname.length() > 0) {
            intent.putExtra("com.pelnonex.service.EXTRA_LNAME", lname);
        }
        logExtras(intent);
        return intent;
    }

    /**
     * Sign-in, request type 28, with the same login and password keys as sign-up.
     */
    public static Intent getSignInIntent(Context ctx, ResultReceiver rc, String login, String password) {
        Log.d(TAG, "getSignInIntent");
        Intent intent = getBaseIntent(ctx, rc);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 28);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.EXTRA_PASSWORD", password);
        logExtras(intent);
        return intent;
    }

    /**
     * FB share, type 15. The TW and VK share builders below differ only in type (16 and 52). None
     * of the three checks the photo id.
     */
    public static Intent getFBShareIntent(Context ctx, ResultReceiver receiver, long photoId) {
        Log.d(TAG, "getFBShareIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 15);
        logExtras(intent);
        return intent;
    }

    /**
     * Password reset by login, type 29.
     */
    public static Intent getPasswordResetIntent(Context ctx, ResultReceiver receiver, String login) {
        Log.d(TAG, "getPasswordResetIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 29);
        logExtras(intent);
        return intent;
    }

    /**
     * Resends confirmation for a login, type 55, logged at info level.
     */
    public static Intent getResendConfirmationIntent(Context ctx, ResultReceiver receiver, String login) {
        Log.i(TAG, "getResendConfirmationIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_LOGIN", login);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 55);
        logExtras(intent);
        return intent;
    }

    public static Intent getTWShareIntent(Context ctx, ResultReceiver receiver, long photoId) {
        Log.d(TAG, "getTWShareIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 16);
        logExtras(intent);
        return intent;
    }

    public static Intent getVKShareIntent(Context ctx, ResultReceiver receiver, long photoId) {
        Log.d(TAG, "getVKShareIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 52);
        logExtras(intent);
        return intent;
    }

    /**
     * The short profile id is a String under EXTRA_UID. Request type 56.
     */
    public static Intent getShortProfileLinkIntent(Context ctx, ResultReceiver receiver, String pid) {
        Log.d(TAG, "getShortProfileLinkIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", pid);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 56);
        logExtras(intent);
        return intent;
    }

    /**
     * Goes to WHPService as request type 47, not to OpenGraphService like the open-graph builders
     * below. Its extras are never dumped.
     */
    public static Intent getOpenGraphCheckerIntent(Context ctx, ResultReceiver receiver, String token) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 47);
        return intent;
    }

    /**
     * Shared start for OpenGraphService intents: token only, with no receiver and no REQUEST_TYPE.
     * The callers choose the operation through EXTRA_ACTION.
     */
    private static Intent getBasicOpenGraphIntent(Context ctx, String token) {
        Intent intent = new Intent(ctx, OpenGraphService.class);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        return intent;
    }

    /**
     * Action code 3 with a photo url.
     */
    public static Intent getOpenGraphCommentIntent(Context ctx, String token, String photoUrl) {
        Log.i(TAG, "getOpenGraphCommentIntent");
        Intent intent = getBasicOpenGraphIntent(ctx, token);
        intent.putExtra("com.pelnonex.service.EXTRA_ACTION", 3);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", photoUrl);
        logExtras(intent);
        return intent;
    }

    /**
     * Action code 2 with a photo url.
     */
    public static Intent getOpenGraphLikeIntent(Context ctx, String token, String photoUrl) {
        Log.d(TAG, "getOpenGraphLikeIntent");
        Intent intent = getBasicOpenGraphIntent(ctx, token);
        intent.putExtra("com.pelnonex.service.EXTRA_ACTION", 2);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", photoUrl);
        logExtras(intent);
        return intent;
    }

    /**
     * Action code 4 with a uid in place of a url.
     */
    public static Intent getOpenGraphFollowIntent(Context ctx, String token, long uid) {
        Log.d(TAG, "getOpenGraphFollowIntent");
        Intent intent = getBasicOpenGraphIntent(ctx, token);
        intent.putExtra("com.pelnonex.service.EXTRA_ACTION", 4);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Action code 1. The site url is stored under the EXTRA_PHOTO_URL key, together with a title
     * and the photo id.
     */
    public static Intent getOpenGraphPostIntent(Context ctx, String token, String siteUrl, String title, long photoId) {
        Log.d(TAG, "getOpenGraphPostIntent");
        Intent intent = getBasicOpenGraphIntent(ctx, token);
        intent.putExtra("com.pelnonex.service.EXTRA_ACTION", 1);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", siteUrl);
        intent.putExtra("com.pelnonex.service.EXTRA_TITLE", title);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        logExtras(intent);
        return intent;
    }

    /**
     * Opens TopsActivity with no extras. The showPhotoInTopsIntent overloads add a tab and a
     * target.
     */
    public static Intent showTopsIntent(Context ctx) {
        Log.d(TAG, "showTopsIntent");
        Intent intent = new Intent(ctx, TopsActivity.class);
        logExtras(intent);
        return intent;
    }

    /**
     * Opens the viewer at a position with the fixed code -4, the same code used by
     * showPhotoViewByIdIntent and showSinglePhotoViewIntent.
     */
    public static Intent showPhotoViewIntent(Context ctx, int photoPossition) {
        Log.d(TAG, "showPhotoViewIntent");
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", photoPossition);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", -4);
        logExtras(intent);
        return intent;
    }

    /**
     * Gives the photo id in place of a position, with the same fixed code -4.
     */
    public static Intent showPhotoViewByIdIntent(Context ctx, long id) {
        Log.d(TAG, "showPhotoViewIntent");
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", id);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", -4);
        logExtras(intent);
        return intent;
    }

    /**
     * setFlags replaces any flags already set and leaves only NEW_TASK, which Android requires
     * when an activity is started from a context that is not an Activity.
     */
    public static Intent showFeedIntent(Context ctx) {
        Log.d(TAG, "showFeedIntent");
        Intent intent = new Intent(ctx, FeedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logExtras(intent);
        return intent;
    }

    /**
     * Rejects a negative uid. The flag lets Android drop this screen when the task is reset.
     */
    public static Intent showProfileIntent(Context ctx, long uid) {
        Log.d(TAG, "showProfileIntent");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = new Intent(ctx, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Fullest viewer form. A negative uid is only warned about, the request code comes from the
     * caller, and logExtras is forced on so these extras are always dumped.
     */
    public static Intent showPhotoViewIntent(Context ctx, int photoPossition, int storyId, long uid, int photosCount,
                                             int categoryPosition, String hashtag, PhotoSort sortBy, boolean friendsfilter, int requestcode) {
        Log.d(TAG, "showPhotoViewIntent");
        if (uid < 0) Log.w(TAG, "userId is negative: " + uid);
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", requestcode);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", categoryPosition);
        intent.putExtra("com.pelnonex.service.EXTRA_HASHTAG", hashtag);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_SORT", sortBy);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", photoPossition);
        intent.putExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", photosCount);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_FRIENDFILTER", friendsfilter);
        logExtras(intent, true);
        return intent;
    }

    /**
     * Takes the total from the list size, so three photos give a total of 3. A null list throws
     * here.
     */
    public static Intent showPhotoViewIntent(Context ctx, ArrayList<PhotoObject> photos, int photoPossition,
                                             int requestcode) {
        return showPhotoViewIntent(ctx, photos, photoPossition, photos.size(), requestcode);
    }

    /**
     * The total can be larger than the list, for a viewer that expects more photos later. The
     * ArrayList is stored as a Serializable, so each element must serialize when the intent is
     * delivered.
     */
    public static Intent showPhotoViewIntent(Context ctx, ArrayList<PhotoObject> photos, int photoPossition,
                                             int photosCount, int requestcode) {
        Log.d(TAG, "showPhotoViewIntent");
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", requestcode);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", photoPossition);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_LIST", photos);
        intent.putExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", photosCount);
        logExtras(intent);
        return intent;
    }

    /**
     * Rejects a negative uid. It uses the fixed code -5 and a fixed total of 99999 in place of a
     * real count.
     */
    public static Intent showUserPhotosIntent(Context ctx, ArrayList<PhotoObject> photos, int possition, long uid) {
        Log.d(TAG, "showPhotoViewIntent");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = new Intent(ctx, PhotoViewActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", -5);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_POSITION", possition);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_LIST", photos);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_TOTALL_PHOTOS", 99999);
        logExtras(intent);
        return intent;
    }

    /**
     * Wraps the one photo in a new list, so it opens at position 0 with a total of 1 and code -4.
     */
    public static Intent showSinglePhotoViewIntent(Context ctx, PhotoObject photo) {
        Log.d(TAG, "showSinglePhotoViewIntent");
        ArrayList<PhotoObject> list = new ArrayList<PhotoObject>();
        list.add(photo);
        return showPhotoViewIntent(ctx, list, 0, -4);
    }

    /**
     * Stores a boolean under the search-mode key, where getSearchIntent stores a String. Uses
     * setFlags, so NEW_TASK is the only flag.
     */
    public static Intent showSearchIntent(Context ctx) {
        Log.d(TAG, "showSearchIntent");
        Intent intent = new Intent(ctx, SearchActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logExtras(intent);
        return intent;
    }

    /**
     * Opens StoryActivity by tag. The display name is the tag with "#" in front, so "sunset"
     * becomes "#sunset".
     */
    public static Intent showStoriesByHashtag(Context ctx, String tag) {
        Log.d(TAG, "showStoriesByHashtag");
        Intent intent = new Intent(ctx, StoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.pelnonex.service.EXTRA_HASHTAG", tag);
        intent.putExtra("com.pelnonex.service.EXTRA_NAME", "#" + tag);
        logExtras(intent);
        return intent;
    }

    /**
     * To-do screen with no story; the overload below adds a story id.
     */
    public static Intent showToDoIntent(Context ctx) {
        Log.d(TAG, "showToDoIntent");
        Intent intent = new Intent(ctx, ToDoActivity.class);
        logExtras(intent);
        return intent;
    }

    /**
     * Adds only the story id to the plain to-do intent.
     */
    public static Intent showToDoIntent(Context ctx, int storyId) {
        Log.d(TAG, "showToDoIntent");
        Intent intent = new Intent(ctx, ToDoActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
        logExtras(intent);
        return intent;
    }

    /**
     * The destination goes as an ordinal, the same encoding getContactListIntent uses for the
     * service.
     */
    public static Intent showSelectContactsIntent(Context ctx, SelectContactDest destination) {
        Log.d(TAG, "showSelectContactsIntent");
        Intent intent = new Intent(ctx, SelectContactsActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_DESTINATION", destination.ordinal());
        logExtras(intent);
        return intent;
    }

    /**
     * Starts from showSelectContactsIntent with VK and adds the token and uid, with none of the
     * checks getVkContactListIntent makes.
     */
    public static Intent showSelectVkContactsIntent(Context ctx, String token, long uid) {
        Log.d(TAG, "showSelectVkContactsIntent");
        Intent intent = showSelectContactsIntent(ctx, SelectContactDest.VK);
        intent.putExtra("com.pelnonex.service.EXTRA_TOKEN", token);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * The story name goes under EXTRA_STORY, separate from EXTRA_NAME, which the overload below
     * uses for the user name.
     */
    public static Intent showStoryIntent(Context ctx, int storyId, int categoryPosition, boolean over, String storyName) {
        Log.d(TAG, "showStoryIntent");
        Intent intent = new Intent(ctx, StoryActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY", storyName);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_OVER", over);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", categoryPosition);
        logExtras(intent);
        return intent;
    }

    /**
     * Only values below -1 throw, so -1 passes. It adds the uid and user name on top of the
     * four-argument form.
     */
    public static Intent showStoryIntent(Context ctx, int storyId, int categoryPosition, boolean over,
                                         String storyName, long uid, String userName) {
        Log.d(TAG, "showStoryIntent");
        if (uid < -1) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = showStoryIntent(ctx, storyId, categoryPosition, over, storyName);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_NAME", userName);
        return intent;
    }

    /**
     * Sends only the id and EXTRA_LAZY true, with no name or category, unlike the other
     * showStoryIntent overloads.
     */
    public static Intent showStoryIntent(Context ctx, int storyId) {
        Log.d(TAG, "showStoryIntent");
        Intent intent = new Intent(ctx, StoryActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
        intent.putExtra("com.pelnonex.service.EXTRA_LAZY", true);
        logExtras(intent);
        return intent;
    }

    /**
     * Only values below -1 throw. Pick mode is signalled by setting the intent action, not by an
     * extra, and the user story map is added only when non-null.
     */
    public static Intent showStorySetIntent(Context ctx, int mCategory, boolean pickMode,
                                            HashMap<Integer, UserStoryCoverObject> usoHashMap, boolean personal, long uid) {
        Log.d(TAG, "showStorySetIntent");
        if (uid < -1) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = new Intent(ctx, StorySetActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", mCategory);
        if (pickMode) {
            intent.setAction("com.pelnonex.PICK_STORY");
        }
        if (usoHashMap != null) {
            intent.putExtra("com.pelnonex.service.EXTRA_USER_STORIES", usoHashMap);
        }
        intent.putExtra("com.pelnonex.extra.PERSON", personal);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Fixes the category to -1 and widens the int uid to long. The same -1 bound is checked here
     * and again in showStorySetIntent.
     */
    public static Intent showDailyStorySetIntent(Context ctx, boolean pickMode,
                                                 HashMap<Integer, UserStoryCoverObject> usoHashMap, boolean personal, int uid) {
        Log.d(TAG, "showDailyStorySetIntent");
        if (uid < -1) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        return showStorySetIntent(ctx, -1, pickMode, usoHashMap, personal, uid);
    }

    /**
     * Opens notifications with a "refresh" flag set to true, under a plain key with no package
     * prefix.
     */
    public static Intent showNotificationsIntent(Context ctx) {
        Intent intent = new Intent(ctx, NotificationsActivity.class);
        intent.putExtra("refresh", true);
        return intent;
    }

    /**
     * Plain SettingsActivity intent with no extras.
     */
    public static Intent showSettingsIntent(Context ctx) {
        Intent intent = new Intent(ctx, SettingsActivity.class);
        return intent;
    }

    /**
     * Shortcut with no area, so EXTRA_AREA_TYPE is left out.
     */
    public static Intent showPhotoPreviewIntent(Context ctx, Uri fileUri, int storyId, Flurry.PhotoSource source) {
        return showPhotoPreviewIntent(ctx, fileUri, storyId, source, null);
    }

    /**
     * The file Uri is stored as its string form, and the photo source under the PhotoSource class
     * name as its toString() text. A null fileUri or source throws.
     */
    public static Intent showPhotoPreviewIntent(Context ctx, Uri fileUri, int storyId, Flurry.PhotoSource source, String area) {
        Log.d(TAG, "showPhotoPreviewIntent");
        Intent intent = new Intent(ctx, PublishActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
        if (area != null) {
            intent.putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", area);
        }
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_URL", fileUri.toString());
        intent.putExtra(Flurry.PhotoSource.class.getName(), source.toString());
        logExtras(intent);
        return intent;
    }

    public static Intent showFBInviteDialogIntent(Context ctx) {
        return showFBInviteDialogIntent(ctx, null);
    }

    public static Intent showFBInviteDialogIntent(Context ctx, String sendTo) {
        Log.d(TAG, "showFBInviteDialogIntent");
        Intent intent = new Intent(ctx, WebFBDialog.class);
        // Built at call time with the FB token read from Storage.instance. The "&to=" part is
        // added only when sendTo is not null, and sendTo is put in as given.
        String url = "https://m.facebook.com/dialog/apprequests?display=touch&message="
                + "    "
                + "&redirect_uri="
                + "http://photoapp.example/inviteresponce"
                + "&app_id="
                + "YOUR_FB_APP_ID"
                + "&access_token="
                + Storage.instance.getFbToken().getToken()
                + (sendTo == null ? "" : "&to=" + sendTo);
        // WebFBDialog receives the assembled address and title under plain, unprefixed keys.
        intent.putExtra("url", url);
        intent.putExtra("title", "Invite your friends");
        // Stores sendTo even when it is null, so the key is present either way.
        intent.putExtra("com.pelnonex.service.EXTRA_CONTACTS", sendTo);
        logExtras(intent);
        return intent;
    }

    /**
     * Opens the gift screen from a uid after rejecting negatives. The overload below passes a
     * whole user object.
     */
    public static Intent showAwsomeGiftIntent(Context ctx, long uid) {
        Log.d(TAG, "showAwesomeGiftIntent");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = new Intent(ctx, AwesomeGiftActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Passes the user object itself and no uid, with no checks.
     */
    public static Intent showAwesomeGiftIntent(Context ctx, UserObject us) {
        Log.d(TAG, "showAwesomeGiftIntent");
        Intent intent = new Intent(ctx, AwesomeGiftActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_USER_OBJECT", us);
        logExtras(intent);
        return intent;
    }

    /**
     * Opens an outside page for the social type. A null type throws NullPointerException at the
     * switch, and any SocialType value not listed throws IllegalArgumentException.
     */
    public static Intent followUsIntent(SocialType type) {
        Log.d(TAG, "followUsIntent");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        switch (type) {
            case FACEBOOK:
                browserIntent.setData(Uri.parse("https://www.facebook.com/samplephotoapp"));
                break;
            case TWITTER:
                browserIntent.setData(Uri.parse("https://twitter.com/samplephotoapp"));
                break;
            case VKONTAKTE:
                browserIntent.setData(Uri.parse("http://vk.com/samplephotoapp"));
                break;
            default:
                throw new IllegalArgumentException();
        }
        logExtras(browserIntent);
        return browserIntent;
    }

    /**
     * FB and VK build the page from socialId and TW from socialName. VK puts "id" in front, so
     * "42" becomes "id42". The other argument is ignored for each type.
     */
    public static Intent followUser(SocialType type, String socialId, String socialName) {
        Log.d(TAG, "followUser");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (type) {
            case FACEBOOK:
                intent.setData(Uri.parse("http://facebook.com/" + socialId));
                break;
            case TWITTER:
                intent.setData(Uri.parse("http://twitter.com/" + socialName));
                break;
            case VKONTAKTE:
                intent.setData(Uri.parse("http://vk.com/id" + socialId));
                break;
            default:
                throw new IllegalArgumentException();
        }
        logExtras(intent);
        return intent;
    }

    /**
     * Same as followUsIntent except the FB page; the TW and VK pages are identical.
     */
    public static Intent followUsActionIntent(SocialType type) {
        Log.d(TAG, "followUsActionIntent");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        switch (type) {
            case FACEBOOK:
                browserIntent.setData(Uri.parse("https://www.facebook.com/samplephotoappru"));
                break;
            case TWITTER:
                browserIntent.setData(Uri.parse("https://twitter.com/samplephotoapp"));
                break;
            case VKONTAKTE:
                browserIntent.setData(Uri.parse("http://vk.com/samplephotoapp"));
                break;
            default:
                throw new IllegalArgumentException();
        }
        logExtras(browserIntent);
        return browserIntent;
    }

    /**
     * Starts a message to a user, request type 63, after rejecting a negative uid.
     */
    public static Intent sendUserMessage(Context ctx, ResultReceiver receiver, long uid) {
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 63);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        logExtras(intent);
        return intent;
    }

    /**
     * Request type 65. The uuid goes under EXTRA_CODE and the message type under its own key.
     */
    public static Intent getAddMessageIntent(Context ctx, ResultReceiver receiver, long dialogId, String type,
                                             String text, String uuid) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 65);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
        intent.putExtra("com.pelnonex.service.EXTRA_MESSAGE_TYPE", type);
        intent.putExtra("com.pelnonex.service.EXTRA_CODE", uuid);
        logExtras(intent);
        return intent;
    }

    /**
     * Deleting a message needs both the dialog and message ids, request type 67.
     */
    public static Intent getDeleteMessageIntent(Context ctx, ResultReceiver receiver, long dialogId, long messageId) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 67);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        intent.putExtra("com.pelnonex.service.EXTRA_MESSAGE_ID", messageId);
        logExtras(intent);
        return intent;
    }

    /**
     * Leaves a dialog, type 64; getDialogClearIntent differs only in type 68.
     */
    public static Intent getDialogLeaveIntent(Context ctx, ResultReceiver receiver, long dialogId) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 64);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        logExtras(intent);
        return intent;
    }

    /**
     * Same extras as getDialogLeaveIntent, with type 68.
     */
    public static Intent getDialogClearIntent(Context ctx, ResultReceiver receiver, long dialogId) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 68);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        logExtras(intent);
        return intent;
    }

    /**
     * Same two ids as getDeleteMessageIntent, with type 69.
     */
    public static Intent getAckMessageIntent(Context ctx, ResultReceiver receiver, long dialogId, long messageId) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 69);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        intent.putExtra("com.pelnonex.service.EXTRA_MESSAGE_ID", messageId);
        logExtras(intent);
        return intent;
    }

    /**
     * Promo request, type 74, with only base extras.
     */
    public static Intent getPromoIntent(Context ctx, ResultReceiver receiver) {
        Log.d(TAG, "getPromoIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 74);
        logExtras(intent);
        return intent;
    }

    /**
     * Builds a street-view Uri from the two numbers by string concatenation: 55.75 and 37.62 give
     * "cbll=55.75,37.62". A null Double becomes "null" in the text.
     */
    public static Intent getStreetViewIntent(Double la, Double lon) {
        Log.d(TAG, "getStreetViewIntent");
        Uri uri = Uri.parse("google.streetview:cbll=" + la + "," + lon + "&cbp=1,90,,0,1.0");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        logExtras(intent);
        return intent;
    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY. Checking this
     * first avoids the ActivityNotFoundException that startActivity throws when nothing matches.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The complaint type, item id and reason go under com.pelnonex keys. Request type 76.
     */
    public static Intent getSendComplainsIntent(Context ctx, ResultReceiver receiver, int type, long id, String text) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 76);
        intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", type);
        intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID", id);
        intent.putExtra("com.pelnonex.EXTRA_COMPLAINT_REASON", text);
        logExtras(intent);
        return intent;
    }

    /**
     * Ban and unban share type 78, told apart by the boolean, after rejecting a negative uid.
     */
    public static Intent getBanUserIntent(Context ctx, ResultReceiver receiver, long uid, boolean ban) {
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 78);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.EXTRA_BAN", ban);
        logExtras(intent);
        return intent;
    }

    /**
     * Rate list, type 93, with only base extras.
     */
    public static Intent getRateListIntent(Context ctx, ResultReceiver receiver) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 93);
        logExtras(intent);
        return intent;

    }

    /**
     * Uses the stored own id, read at build time, with no caller uid. Type 95.
     */
    public static Intent getRateViewsIntent(Context context, ResultReceiver receiver) {
        Intent intent = Intents.getBaseIntent(context, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 95);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", Storage.instance.getMyId());
        logExtras(intent);
        return intent;
    }

    /**
     * Also reads the own id at build time. Type 96.
     */
    public static Intent getNewEventCountIntent(Context context, ResultReceiver receiver) {
        Intent intent = Intents.getBaseIntent(context, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 96);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", Storage.instance.getMyId());
        logExtras(intent);
        return intent;
    }

    /**
     * Rejects a negative userId. Type 97.
     */
    public static Intent getProfileProgressIntent(Context context, ResultReceiver receiver, long userId) {
        if (userId < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + userId);
        Intent intent = Intents.getBaseIntent(context, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 97);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", userId);
        logExtras(intent);
        return intent;
    }

    /**
     * Type 100, with only base extras.
     */
    public static Intent getSetProgressCongratsToZeroIntent(Context context, ResultReceiver receiver) {
        Intent intent = Intents.getBaseIntent(context, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 100);
        logExtras(intent);
        return intent;
    }


    /**
     * Type 101, with only base extras.
     */
    public static Intent getSetAppRated(Context context, ResultReceiver receiver) {
        Intent intent = Intents.getBaseIntent(context, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 101);
        logExtras(intent);
        return intent;
    }

    /**
     * The int goes under EXTRA_COLOR. Type 102.
     */
    public static Intent getSetAwesomeColorIntent(Context ctx, ResultReceiver receiver, int glowevent) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 102);
        intent.putExtra("com.pelnonex.EXTRA_COLOR", glowevent);
        logExtras(intent);
        return intent;
    }

    /**
     * The boolean goes under EXTRA_GLOW. Type 103.
     */
    public static Intent getSetAwesomeGlanceIntent(Context ctx, ResultReceiver receiver, boolean event) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 103);
        intent.putExtra("com.pelnonex.EXTRA_GLOW", event);
        logExtras(intent);
        return intent;
    }

    /**
     * Sends the purchase data, signature and billing type as type 105. Nothing is logged, not even
     * the method name.
     */
    public static Intent getAddAwesomeIntent(Context ctx, ResultReceiver receiver, String data, String signature,
                                             Billing.Type type) {
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 105);
        intent.putExtra("com.pelnonex.EXTRA_DATA", data);
        intent.putExtra("com.pelnonex.EXTRA_SIGNATURE", signature);
        intent.putExtra("com.pelnonex.EXTRA_BILLING_TYPE", type);
        return intent;
    }

    /**
     * Same purchase extras as getAddAwesomeIntent plus the recipient uid, which must not be
     * negative. Type 106.
     */
    public static Intent getGiftAwesomeIntent(Context ctx, ResultReceiver receiver, String data, String signature,
                                              Billing.Type type, long uid) {
        Log.v(TAG, "getGiftAwesomeIntent to id " + uid);
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 106);
        intent.putExtra("com.pelnonex.EXTRA_DATA", data);
        intent.putExtra("com.pelnonex.EXTRA_SIGNATURE", signature);
        intent.putExtra("com.pelnonex.EXTRA_BILLING_TYPE", type);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        return intent;
    }

    /**
     * Opens EffectBuyCardDialog as an activity with the filter id, with no receiver.
     */
    public static Intent showFilterBuyCardIntent(Context ctx, int filterId) {
        Intent intent = new Intent(ctx, EffectBuyCardDialog.class);
        intent.putExtra("com.pelnonex.EXTRA_FILTER_ID", filterId);
        return intent;
    }

    /**
     * Type 107, with only base extras.
     */
    public static Intent getPurchaseMyIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getPurchaseMyIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 107);
        return intent;
    }

    /**
     * Data and signature as type 108, without the billing type getAddAwesomeIntent sends.
     */
    public static Intent getPurchaseBuyIntent(Context ctx, ResultReceiver receiver, String data, String signature){
        Log.v(TAG, "getPurchaseBuyIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 108);
        intent.putExtra("com.pelnonex.EXTRA_DATA", data);
        intent.putExtra("com.pelnonex.EXTRA_SIGNATURE", signature);
        return intent;
    }

    /**
     * Same data and signature plus the photo id, type 114. The id is not checked.
     */
    public static Intent getPromoBuyIntent(Context ctx, ResultReceiver receiver, String data, String signature, long photoId) {
        Log.v(TAG, "getPromoBuyIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 114);
        intent.putExtra("com.pelnonex.EXTRA_DATA", data);
        intent.putExtra("com.pelnonex.EXTRA_SIGNATURE", signature);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        return intent;
    }

    /**
     * Type 109, with only base extras.
     */
    public static Intent getRemoveUserTokenIntent(Context ctx, ResultReceiver receiver) {
        Log.v(TAG, "getRemoveUserTokenIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 109);
        return intent;
    }

    /**
     * The token goes under its own key, type 110.
     */
    public static Intent getRemoveUserIntent(Context ctx, ResultReceiver receiver, String token) {
        Log.v(TAG, "getRemoveUserIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 110);
        intent.putExtra("com.pelnonex.EXTRA_TOKEN_TO_REMOVE_USER", token);
        return intent;
    }

    /**
     * The comment id goes under EXTRA_COMMENT_ID and the delete type under EXTRA_TEXT. Type 111.
     */
    public static Intent getDeleteCommentIntent(Context ctx, ResultReceiver receiver, long id, String deleteType){
        Log.v(TAG, "getDeleteCommentIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 111);
        intent.putExtra("com.pelnonex.service.EXTRA_COMMENT_ID", id);
        intent.putExtra("com.pelnonex.service.EXTRA_TEXT", deleteType);
        return intent;
    }

    /**
     * Type 112, with only base extras.
     */
    public static Intent getAuthMeIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getAuthMeIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 112);
        return intent;
    }

    /**
     * Type 113, with only base extras.
     */
    public static Intent getPurchaseListIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getPurchaseListIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 113);
        return intent;
    }

    /**
     * Opens one dialog by id, with no range check.
     */
    public static Intent showDialogIntent(Context ctx, long dialogId){
        Log.v(TAG, "showDialogIntent");
        Intent intent = new Intent(ctx,DialogActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        return intent;
    }

    /**
     * Opens the dialog list with no extras.
     */
    public static Intent showDialogsIntent(Context ctx){
        Log.v(TAG, "showDialogIntent");
        Intent intent = new Intent(ctx,DialogListActivity.class);
        return intent;
    }

    /**
     * Opens TribunalActivity with no extras.
     */
    public static Intent showTribunalIntent(Context ctx){
        Log.v(TAG, "showTribunalIntent");
        Intent intent = new Intent(ctx,TribunalActivity.class);
        return intent;
    }

    /**
     * Type 115, with only base extras.
     */
    public static Intent getPhotoFeedCountersIntent(Context ctx, ResultReceiver receiver) {
        Log.v(TAG, "getPhotoFeedCountersIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 115);
        return intent;
    }

    /**
     * Type 116, with only base extras.
     */
    public static Intent getSimpleRewardsIntent(Context ctx, ResultReceiver receiver) {
        Log.v(TAG, "getSimpleRewardsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 116);
        return intent;
    }

    /**
     * Type 117, with only base extras.
     */
    public static Intent getMyApprovePhotosIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getMyApprovePhotosIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 117);
        return intent;
    }

    /**
     * Opens VerdictActivity with the photo object. showVerdict gives the same screen with a path
     * added, or with only an id.
     */
    public static Intent showApproveActivity(Context ctx, PhotoObject photo){
        Log.v(TAG, "showApproveActivity");
        Intent intent = new Intent(ctx,VerdictActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO", photo);
        return intent;
    }

    /**
     * Passes the photo object to PromotePhotoActivity.
     */
    public static Intent showPromotePhotoActivity(Context ctx, PhotoObject photoObject){
        Log.v(TAG, "showPromotePhotoActivity");
        Intent intent = new Intent(ctx,PromotePhotoActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO", photoObject);
        return intent;
    }

    /**
     * The vote is an int under EXTRA_VOTE. Type 119.
     */
    public static Intent getApproveIntent(Context ctx, ResultReceiver receiver, long photoId, int vote){
        Log.v(TAG, "getApproveIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 119);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.EXTRA_VOTE", vote);
        return intent;
    }

    /**
     * Same as showApproveActivity with the path added.
     */
    public static Intent showVerdict(Context ctx, PhotoObject photo, String path){
        Log.v(TAG, "showVerdict");
        Intent intent = new Intent(ctx,VerdictActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO", photo);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_PATH", path);
        return intent;
    }

    /**
     * Sends only the id, with no photo object.
     */
    public static Intent showVerdict(Context ctx, long photoId){
        Log.v(TAG, "showVerdict");
        Intent intent = new Intent(ctx,VerdictActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        return intent;
    }

    /**
     * The status text goes under EXTRA_APPROVE_STATUS. Type 120.
     */
    public static Intent getSetApproveStatusIntent(Context ctx, ResultReceiver receiver, long photoId, String approveStatus){
        Log.v(TAG, "getSetApproveStatusIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 120);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        intent.putExtra("com.pelnonex.EXTRA_APPROVE_STATUS", approveStatus);
        return intent;
    }

    /**
     * Type 121, with only base extras.
     */
    public static Intent getBadgesIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getBadgesIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 121);
        return intent;
    }

    /**
     * Rejects a negative uid and sends a limit with it. Type 122.
     */
    public static Intent getBadgesMyIntent(Context ctx, ResultReceiver receiver, long uid, int limit){
        Log.v(TAG, "getBadgesMyIntent");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 122);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        intent.putExtra("com.pelnonex.service.EXTRA_LIMIT", limit);
        return intent;
    }

    public static Intent getBadgesShareIntent(@NotNull Context ctx, @NotNull ResultReceiver receiver, @NotNull String rewardCode, @NotNull SocialType type){
        Log.v(TAG, "getBadgesShareIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 123);
        intent.putExtra("com.pelnonex.EXTRA_REWARD_CODE", rewardCode);
        intent.putExtra("com.pelnonex.EXTRA_SOCIAL_TYPE", type);
        return intent;
    }

    /**
     * Type 124, with only base extras.
     */
    public static Intent getDailyRewardsIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getDailyRewardsIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 124);
        return intent;
    }

    /**
     * The reward id goes under EXTRA_REWARD_ID. Type 125.
     */
    public static Intent getRewardMakeOldIntent(Context ctx, ResultReceiver receiver, int rewardId){
        Log.v(TAG, "getRewardMakeOldIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 125);
        intent.putExtra("com.pelnonex.EXTRA_REWARD_ID", rewardId);
        return intent;
    }

    /**
     * Rejects a negative uid before opening AchievementsActivity.
     */
    public static Intent showAllAchievements(Context ctx, long uid){
        Log.v(TAG, "showAllAchievements");
        if (uid < 0) throw new IllegalArgumentException("uid can not be negative: uid = " + uid);
        Intent intent = new Intent(ctx,AchievementsActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", uid);
        return intent;
    }

    /**
     * Tab must be 0 or 1 and position at least 0. Overload choice follows the argument type: (ctx,
     * 0, 5) picks this position form, while (ctx, 0, 5L) picks the photo-id form below.
     */
    public static Intent showPhotoInTopsIntent(Context ctx, int tab, int position){
        Log.v(TAG, "showPhotoInTopsIntent");
        if (tab != 1 && tab != 0)
            throw new IllegalArgumentException("Illegal tab: " + tab);
        if(position < 0) throw new IllegalArgumentException("Illegal position: " + position);
        Intent intent = new Intent(ctx,TopsActivity.class);
        intent.putExtra("com.pelnonex.EXTRA_TAB", tab);
        intent.putExtra("com.pelnonex.service.EXTRA_POSSITION", position);
        return intent;
    }

    /**
     * Checks the tab but not the id, and sets an action, which the position overload does not.
     */
    public static Intent showPhotoInTopsIntent(Context ctx, int tab, long photoId){
        Log.d(TAG, "showPhotoInTopsIntent: tab:" + tab + ", photoId:" + photoId);
        if (tab != 1 && tab != 0)
            throw new IllegalArgumentException("Illegal tab: " + tab);
        Intent intent = new Intent(ctx,TopsActivity.class);
        intent.setAction("com.pelnonex.ACTION_SHOW_PHOTO_IN_TOPS");
        intent.putExtra("com.pelnonex.EXTRA_TAB", tab);
        intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
        return intent;
    }

    /**
     * Type 126, with only base extras.
     */
    public static Intent getNewBadgesIntent(Context ctx, ResultReceiver receiver){
        Log.v(TAG, "getNewBadgesIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 126);
        return intent;
    }

    /**
     * Creates an intent for the themes activity
     *
     * @param userId users' id
     */
    public static Intent showThemesIntent(Context context, long userId){
        Log.v(TAG, "showThemesIntent: userId = " + userId);
        // 0 is accepted; any negative id throws before the intent is made.
        if (userId < 0)
            throw new IllegalArgumentException("uid can not be negative: uid = " + userId);
        Intent intent = new Intent(context, ThemesActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_UID", userId);
        return intent;
    }

    /**
     * Type 128, with only base extras.
     */
    public static Intent getUserPromoGenerateIntent(Context ctx, ResultReceiver receiver) {
        Log.v(TAG, "getUserPromoGenerateIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 128);
        return intent;
    }

    /**
     * The promo id and social type go under com.pelnonex keys. Type 129.
     */
    public static Intent getUserPromoShareIntent(Context ctx, ResultReceiver receiver, long promoId, SocialType socialType) {
        Log.v(TAG, "getUserPromoShareIntent");
        Intent intent = getBaseIntent(ctx, receiver);
        intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 129);
        intent.putExtra("com.pelnonex.EXTRA_PROFILE_PROMO_ID", promoId);
        intent.putExtra("com.pelnonex.EXTRA_SOCIAL_TYPE", socialType);
        return intent;
    }

}
