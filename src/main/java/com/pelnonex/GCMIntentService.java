/*
 * Turns push messages into system notifications and routes the user to a matching screen when one
 * is tapped. onMessage runs only when the device is locked or the app is in the background, and
 * only while the "reg" flag in the "push" preferences is true. It parses the "gps" JSON extra into
 * a NotificationObject and dispatches on its push_type to a handler, which posts a notification
 * through showNotification. Likes, messages, followers, comments and votes are kept in
 * NotificationData lists so that several pushes can be stacked into one notification; that state
 * is loaded from a private JSON file in onCreate and rewritten by saveChanges. Each notification's
 * tap and dismiss broadcasts go to ClearNotificationReceiver, which passes the intent on to this
 * service by class name; onClearedNotifications reads the same extras to cancel the notification
 * and empty its stack, and taps also launch a target screen on top of the feed.
 */
package com.pelnonex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.PhotoViewActivity;
import com.pelnonex.activity.ProfileActivity;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.gcm.GCMBaseIntentService;
import com.pelnonex.gcm.GCMRegistrar;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.handlers.HttpUriBuilder;
import com.pelnonex.utils.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implementation of GCMBaseIntentService.
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

//	New Popular
//	getPopular
//	- 9022 : popular_up - Photo is now Top3 Popular [1, 2, 3 position]
//	- 9023 : popular_enter - Photo is now in Popular Top
//	- 9024 : popular_down - Photo left Popular Top
//	- 9028 : popular_result - Photo ended up as Popular Top #
//	getCustomMessages
//	- 9997 : custom
//	- 9998 : daily
	
//	getNotify
//	- 9013 : message - New PrivateMessage from Username
//	- 9015 : messages - X new messages have arrived
//	- 9019 : approve_vote - Photo is liked by Username
//	- 9020 : reject_vote - Photo is disliked by Username
//	- 9021 : judged - Photo is judged by Administration # in Username
//	- 9007 : likes - You have X new likes
//	- 9001 : some_like - Photo is liked by Username
//	- 9008 : followers - You have X new followers
//	- 9012 : comments - You have X new comments
//	- 2 : awesome - You have earned X Awesome

//	getTopsMessages
//	- 9025 : daily_up - Photo is now in Story Top
//	- 9026 : daily_entry - Username has entered Story Top
//	- 9027 : daily_down - Username has left Story Top
//	- 9029 : daily_result - Username ended up as Story Top #

	public static final int FOLLOWER_NOTIFICATION_ID = 9008;
	/**
	 * Push type codes from the server. For most types the same value is also used as the posted
	 * notification id and as the PendingIntent request code; getNotificationId lists the
	 * exceptions.
	 */
	public static final int LIKE_NOTIFICATION_ID = 9007;
	public static final int COMMENT_NOTIFICATION_ID = 9012;
	public static final int MESSAGE_NOTIFICATION_ID = 9013;
	public static final int MESSAGES_NOTIFICATION_ID = 9015;
	public static final int DAILY_NOTIFICATION_ID = 9998;
	public static final int CUSTOM_NOTIFICATION_ID = 9997;
	public static  final int AWESOME_NOTIFICATION_ID = 2;

	public static final int APPROVE_VOTE_ID = 9019;
	public static final int REJECT_VOTE_ID = 9020;
	public static final int JUDGED_ID = 9021;
	private static final String EXTRA_SCREEN = "EXTRA_SCREEN";

	public final static int POPULAR_UP_ID = 9022;
	public final static int POPULAR_ENTER_ID = 9023;
	public final static int POPULAR_DOWN_ID = 9024;
	public final static int POPULAR_RESULT_ID = 9028;

	public final static int DAILY_UP_ID = 9025;
	public final static int DAILY_ENTER_ID = 9026;
	public final static int DAILY_DOWN_ID = 9027;
	public final static int DAILY_RESULT_ID = 9029;

	public final static int DAILY_REWARD_ID = 9030;
	public final static int NEW_BADGE_ID = 9031;
	/**
	 * Passed as destId for stacked notifications so createNotificationAction opens a list screen
	 * (or the notifications screen) instead of a single item.
	 */
	public static final int GROUP_DEST_ID = -2;
	
	public static final int SOME_LIKE_NOTIFICATION_ID = 9001;
	/**
	 * Passed to Intents.logExtras each time an intent's extras are logged.
	 */
	public static final boolean DEBUG = true;

	/**
	 * One mapper serves both for parsing push payloads and for reading and writing the persisted
	 * NotificationData.
	 */
	private ObjectMapper mapper;
	private NotificationManager notificationManager;
	/**
	 * Stacking state. onCreate leaves it non-null, so handlers add to its lists without null
	 * checks.
	 */
	private NotificationData notificationData;
	
	/**
	 * Small status-bar icon, chosen in onCreate by API level and used for every notification.
	 */
	private int appIcoResId; 

	public static final String NOTIF_FILE_NAME = "notifications.whp";
	public static final String SENDERID = "857453080604";
	private static final String SCREEN_PHOTO = "photo";
	private static final String SCREEN_PROFILE = "profile";
	private static final String SCREEN_TOPS = "popular";
	private static final String SCREEN_STORY = "story";
	private static final String SCREEN_TIMELINE = "timeline";
	private static final String SCREEN_POPULAR = "popula";
	private static final String SCREEN_DIALOG = "dialog";
	private static final String SCREEN_DIALOGS = "dialogs";
	private static final String SCREEN_NOTIFICATIONS = "notifications";

	
	private int icoHeight;
	private int icoWidth;

	private Class[] targetActivities = new Class[] {
			PhotoViewActivity.class,
			DialogActivity.class,

			DialogActivity.class,
			ProfileActivity.class,
			PhotoViewActivity.class,
			StoryActivity.class
			 

	};
	private PluralResources mPluralResources;
	
	/**
	 * Minimum gap in milliseconds between notification sounds.
	 */
	private static final int NOTIFICATION_SOUND_DELAY = 30000;
	/**
	 * Static, so the throttle is shared by every instance in the process. It is updated only when
	 * a sound is actually attached.
	 */
	private static long prevAlarmSound;
	public GCMIntentService() {
		// Hands the sender id to the base service.
		super(SENDERID);
	}

	@Override
	public void onCreate() {
		Log.d("whp.GCMBaseIntentService", "onCreate");
		super.onCreate();
		mapper = new ObjectMapper();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The platform's large-icon size in pixels, truncated to int; getBigIco scales resource
		// icons to it.
		icoHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		icoWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		// SDK_INT above 10 means API 11 or later.
		if(Build.VERSION.SDK_INT>10){
			appIcoResId = R.drawable.notif_like;
		}else{
			appIcoResId = R.drawable.ic_notif_app_dark;
		}
		FileInputStream openFileInput = null;
		try {
			Log.d("whp.GCMBaseIntentService", "try to open file");
			// The existence check lets a first run skip reading. notificationData stays null and
			// is replaced by an empty instance below.
			File file = getFileStreamPath(NOTIF_FILE_NAME);
			if (file.exists()) {
				openFileInput = openFileInput(NOTIF_FILE_NAME);
				// readValue can yield null (for a file holding JSON null), and each read failure
				// also sets null; both cases fall through to the empty default.
				notificationData = mapper.readValue(openFileInput, NotificationData.class);
				if (notificationData != null) {
					Log.d("whp.GCMBaseIntentService", "readed " + notificationData);
				}else{
					Log.d("whp.GCMBaseIntentService", "readed null");
				}
			} 
		} catch (FileNotFoundException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
			notificationData = null;
		} catch (JsonParseException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
			notificationData = null;
		} catch (JsonMappingException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
			notificationData = null;
		} catch (IOException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
			notificationData = null;
		} finally {
			if (openFileInput != null) {
				try {
					openFileInput.close();
				} catch (Exception e) {
				}
			}
		}
		// From here on notificationData is never null, so a corrupt or missing file just starts
		// with empty stacks.
		if (notificationData == null) {
			notificationData = new NotificationData();
		}

		// If PluralResources cannot be built, the failure is only logged and mPluralResources
		// stays null.
		try {
			mPluralResources = new PluralResources(getResources());
		} catch (SecurityException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
		} catch (NoSuchMethodException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
		}

	}

	/**
	 * Writes the whole NotificationData as JSON, replacing the file's previous contents. A null
	 * state deletes the file instead. Write errors are logged and otherwise ignored, so the
	 * in-memory state stays as it is.
	 */
	private void saveChanges() {
		if (notificationData == null) {
			deleteFile(NOTIF_FILE_NAME);
			Log.i("whp.GCMBaseIntentService", "deleted file");
		} else {
			try {
				FileOutputStream openFileOutput = openFileOutput(NOTIF_FILE_NAME, MODE_PRIVATE);
				mapper.writeValue(openFileOutput, notificationData);
				openFileOutput.close();
				Log.i("whp.GCMBaseIntentService", "writed");

			} catch (JsonGenerationException e) {
				WHPLog.w("whp.GCMBaseIntentService", "", e);
			} catch (JsonMappingException e) {
				WHPLog.w("whp.GCMBaseIntentService", "", e);
			} catch (IOException e) {
				WHPLog.w("whp.GCMBaseIntentService", "", e);
			}
		}
	}

	/**
	 * Sends a set request with an empty push_token and the given auth. It returns true only when
	 * the answer has a "status" field equal to "ok", ignoring case. A request or parse failure
	 * leaves answer null and yields false.
	 */
	private static boolean unregPushId(String auth) {
		JsonNode answer = null;
		try {
			answer = JacksonParcer.getRawJsonNode(getPushRegUrl(null, auth));
		} catch (JacksonParcer.WHPParceException e) {
			WHPLog.w("whp.GCMBaseIntentService", "", e);
		}
			Log.d("whp.GCMBaseIntentService", "unregister, got answer " + answer);
			// check status
			JsonNode statusNode = null;
			if (answer != null && answer.has("status"))
				statusNode = answer.get("status");
			if (statusNode != null && statusNode.asText().equalsIgnoreCase("ok")) {
				return true;
			} else {
				Log.e("whp.GCMBaseIntentService", "Error in unregistration. " + answer);
				return false;
			}
	}
	
	/**
	 * Tokens that are null or shorter than two characters are refused before any request is made,
	 * so unregistration must go through unregPushId. Success is judged by the same "status" equals
	 * "ok" check as unregistration.
	 */
	private static boolean registerPushId(String pushId) {
		if (pushId == null || pushId.equals("") || pushId.length()<2) {
			Log.e("whp.GCMBaseIntentService", "Trying to send empty pushid, use unregPushId to unregister!"+pushId);
			return false;
		}	else {
			JsonNode answer = null;
			try {
				answer = JacksonParcer.getRawJsonNode(getPushRegUrl(pushId, null));
			} catch (JacksonParcer.WHPParceException e) {
				WHPLog.w("whp.GCMBaseIntentService", "", e);
				
			}
				Log.d("GCMIntentService", "register, got answer " + answer);
				// check status
				JsonNode statusNode = null;
				if (answer != null && answer.has("status"))
					statusNode = answer.get("status");
				if (statusNode != null && statusNode.asText().equalsIgnoreCase("ok")) {

					Log.d("whp.GCMBaseIntentService", "token " + pushId);
					Log.d("whp.GCMBaseIntentService", "Registered " + answer);
					return true;
				} else {
					Log.e("whp.GCMBaseIntentService", "Error in registration. " + answer);
					return false;
				}

		}
	}
	
	/**
	 * Builds the user/device/ request with action=set, the token, and the locale and timezone in
	 * seconds taken from Storage.instance. A null pushId sends an empty push_token, which is how
	 * unregistration is expressed.
	 */
	private static URL getPushRegUrl(String pushId, String auth) {
		Log.d("whp.GCMBaseIntentService", "registerPushId " + pushId);
		HttpUriBuilder b = new HttpUriBuilder("user/device/", true).setAuth(auth);
		b.add("action", "set");
		if (pushId == null) {
			b.add("push_token", "");
			Log.d("CGMIntentService", "unregistering push token");
		} else {
			b.add("push_token", pushId);
		}
		b.add("locale", Storage.instance.getLocale());
		b.add("timezone", Storage.instance.getTimeZoneInSec());
		Log.d("CGMIntentService", "registr " + b.getURL());
		return b.getURL();
	}


	/**
	 * Method called on device registered
	 * */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The "reg" flag is set before the server call and stays true whatever the server answers.
		// onMessage gates on this flag, and Storage is told the new id afterwards.
		Log.d("whp.GCMBaseIntentService", "onRegistered " + registrationId);

		SharedPreferences p = context.getSharedPreferences("push", MODE_PRIVATE);
		p.edit().putBoolean("reg", true).apply();
		registerPushId(registrationId);
		Storage.instance.onRegisteredPushId(registrationId);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Network work happens here on the service's call path; UnregisterPushToken reaches the
		// same code from a background thread.
		unregisterPushId(context);
	}

	/**
	 * Clears the "reg" flag first, so onMessage drops incoming pushes even if the server request
	 * then fails. The auth sent comes from the same "push" preferences.
	 */
	private static void unregisterPushId(Context context) {
		Log.d("Push", "unregisterPushId ");
		SharedPreferences p = context.getSharedPreferences("push", MODE_PRIVATE);
		p.edit().putBoolean("reg", false).apply();
		// the auth of the account that logged out (Storage.logOut), whose session has ended here
		unregPushId(p.getString("auth", null));
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("whp.GCMBaseIntentService", "onMessage");
		// Logs every extra of the raw intent before any filtering.
		Intents.logExtras(intent, DEBUG);


		String string = intent.getStringExtra("message_type");

		// A deleted_messages notice is only logged. Processing continues and normally stops at the
		// missing "gps" payload.
		if (string != null && string.equalsIgnoreCase("deleted_messages")) {
			Log.e("whp.GCMBaseIntentService", "got deleted_messages");
		}
		
		// While the app is in the foreground on an unlocked device, the whole push is ignored:
		// nothing is posted and no stack changes.
		if(PelnoNexApplication.isDeviceLocked(context) || !PelnoNexApplication.isAppForeground(context) ){
			SharedPreferences p = context.getSharedPreferences("push", MODE_PRIVATE);
			if (!p.getBoolean("reg", false)) {
				Log.e("whp.GCMBaseIntentService", "got message, but already unregistered");
			} else {
				
				//we register when user logs in 
				//and unregister on logout
				
				String json = intent.getStringExtra("gps");
				// The payload JSON travels in the "gps" extra. Without it nothing is shown.
				if (json == null) {
					return;
				}
				Log.d("whp.GCMBaseIntentService", json);
				
				NotificationObject value = null;
				
				 try {
					// If parsing fails, value stays null and the message is dropped below.
					value = mapper.readValue(json, NotificationObject.class);
				} catch (JsonParseException e) {
					WHPLog.w("whp.GCMBaseIntentService", "", e);
				} catch (JsonMappingException e) {
					WHPLog.w("whp.GCMBaseIntentService", "", e);
				} catch (IOException e) {
					WHPLog.w("whp.GCMBaseIntentService", "", e);
				}
				if (value == null) {
					return;
				}
				Log.d("whp.GCMBaseIntentService", value.toString());
				int type = value.type;
				Log.d("whp.GCMBaseIntentService", "type = " + type);
				// Paired codes share a handler: 9007 and 9001 go to onLike, 9013 and 9015 to
				// onMessage, the two vote codes to onVote, the four popular codes to onPopular and
				// the four daily-top codes to onDailyTop. Unknown codes are only logged.
				switch (type) {
					case DAILY_NOTIFICATION_ID: // daily photo placed
						onDaily(value);
						break;
					case FOLLOWER_NOTIFICATION_ID: // new follower
						onFollower(value);
						break;
					case LIKE_NOTIFICATION_ID: // new like
						onLike(value);
						break;
					case SOME_LIKE_NOTIFICATION_ID: // new like
						onLike(value);
						break;
					case COMMENT_NOTIFICATION_ID: // new comment
						onComment(value);
						break;
					case MESSAGE_NOTIFICATION_ID: // message
						onMessage(value);
						break;
					case MESSAGES_NOTIFICATION_ID: // messages
						onMessage(value);
						break;
					case DAILY_REWARD_ID:
						onDailyReward(value);
						break;
					case CUSTOM_NOTIFICATION_ID:
						onCustom(value);
						break;
					case APPROVE_VOTE_ID: // approve_vote
						onVote(value);
						break;
					case REJECT_VOTE_ID: // reject_vote
						onVote(value);
						break;
					case JUDGED_ID: // top
						onJudged(value);
						break;
					case POPULAR_UP_ID:
						onPopular(value);
						break;
					case POPULAR_RESULT_ID:
						onPopular(value);
						break;
					case POPULAR_ENTER_ID:
						onPopular(value);
						break;
					case POPULAR_DOWN_ID:
						onPopular(value);
						// top
						break;
					case AWESOME_NOTIFICATION_ID:
						onAwesome(value);
						break;
					case DAILY_UP_ID: 
					case DAILY_ENTER_ID: 
					case DAILY_DOWN_ID:
					case DAILY_RESULT_ID:
						onDailyTop(value);

						
						// top
						break;
					case NEW_BADGE_ID:
						onNewBadge(value);
						break;

					default:
						Log.e("whp.GCMBaseIntentService", "Unknown notification type !" + value.toString());
				}


			}
		}
	}


	/**
	 * Method called when a notification is cleared or opened
	 * */
	@Override
	protected void onClearedNotifications(Context context, Intent intent) {
		Log.d("whp.GCMBaseIntentService", "onClearedNotifications");
		Intents.logExtras(intent, DEBUG);
		// Set by getNotificationAction and getDeleteIntent. A missing extra reads as -1.
		int intExtra = intent.getIntExtra("com.pelnonex.service.EXTRA_ID", -1);
		// Only content intents carry "dest"; delete intents do not, so a dismissal arrives here
		// with destId -1.
		long destId = intent.getLongExtra("dest", -1);
	
		// The id is rebuilt with the same getNotificationId mapping used when the notification was
		// posted. Each notification is posted under the id this mapping gives for the type it
		// carries.
		notificationManager.cancel(getNotificationId(intExtra, destId));
		
		// Only stacked categories keep state to reset. For example, tapping the stacked likes
		// notification empties likes, so the next like starts a fresh single notification. Other
		// types are only cancelled.
		switch (intExtra) {
		//full reset

		case FOLLOWER_NOTIFICATION_ID:
			notificationData.followers.clear();
			break;

		case MESSAGE_NOTIFICATION_ID:
		case MESSAGES_NOTIFICATION_ID:
			notificationData.messages.clear();
			break;

		case COMMENT_NOTIFICATION_ID:
			notificationData.comments.clear();
			break;

		case LIKE_NOTIFICATION_ID:
			notificationData.likes.clear();
			break;

		case APPROVE_VOTE_ID:
		case REJECT_VOTE_ID:
			notificationData.votes.clear();
			break;

		case POPULAR_UP_ID:
		case POPULAR_ENTER_ID:
		case POPULAR_DOWN_ID:
		case POPULAR_RESULT_ID:
			notificationData.popular.clear();
			break;
		case DAILY_UP_ID:
		case DAILY_ENTER_ID:
		case DAILY_DOWN_ID:
		case DAILY_RESULT_ID:
			notificationData.dailyTops.clear();
		
		break;
		}
		
		// Runs for every type, even when no list changed.
		saveChanges();
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("whp.GCMBaseIntentService", "ERORR! id = " + errorId);
	}

	/**
	 * The shorter overloads pass null for the expanded text, the lines and the screen they lack.
	 */
	private void showNotification(Bitmap iconBitmap, String from, String message, int notificationType, int notificationId, long destId) {
		showNotification(iconBitmap, from,  message, null, null, notificationType, notificationId, destId, null);
	}
	private void showNotification(Bitmap iconBitmap, String from, String message, int notificationType, int notificationId, long destId, String screen) {
		showNotification(iconBitmap, from, message, null, null, notificationType, notificationId, destId, screen);
	}
	
	private void showNotification(Bitmap iconBitmap, String from, String message, String expandedMessage, int notificationType, int notificationId, long destId) {
		showNotification(iconBitmap, from, message, expandedMessage, null, notificationType, notificationId, destId, null);
	}
	private void showNotification(Bitmap iconBitmap, String from, String message, List<String> lines, int notificationType, int notificationId, long destId) {
		showNotification(iconBitmap, from, message, null, lines, notificationType, notificationId, destId, null);
	}
	/**
	 * Builds and posts one notification under notificationId. Posting again with the same id
	 * replaces the earlier one, which is how stacked notifications update in place.
	 */
	private void showNotification(Bitmap iconBitmap, String from, String message, String expandedMessage, List<String> lines, int notificationType, int notificationId, long destId, String screen) {

		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		Log.d("whp.GCMBaseIntentService", "making notification : ");
		Log.d("whp.GCMBaseIntentService", "title = " + from);
		Log.d("whp.GCMBaseIntentService", "body = " + message);
		
		// The ticker joins whichever parts exist. For example, title "T" with message "M" gives "T
		// M", and title "T" with no message gives "T".
		String ticker;
		if(message == null){ 
			ticker = from;
		}else if(from == null){
			ticker = message;
		}else{
			ticker = from + " " + message;
		}
		// When only a title was given, it is moved into the content text and the title is left
		// empty.
		if(message == null){ 
			message = from;// if only title write it
			from = null;
		}
		
		long currT = System.currentTimeMillis();
		
		Uri alarmSound = null;
		
		// Example: pushes at 0 s, 10 s and 35 s sound at 0 s and 35 s only. 10000 ms is under
		// 30000 ms and leaves prevAlarmSound unchanged, while at 35 s the gap is 35000 ms.
		if(currT - prevAlarmSound > NOTIFICATION_SOUND_DELAY){
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			prevAlarmSound = currT;
		}

		// Auto-cancel is off, so the notification stays until onClearedNotifications cancels it
		// after the content broadcast. The delete intent carries only the type, and the content
		// intent carries type, destination and screen.
		nb.setLargeIcon(iconBitmap)
				.setSmallIcon(appIcoResId)
				.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS)
				.setContentTitle(from).setContentText(message)
				.setTicker(ticker)
				.setVibrate(new long[]{100, 200})
				.setAutoCancel(false)
				.setDeleteIntent(getDeleteIntent(notificationType))
				.setContentIntent(getNotificationAction(notificationType, destId, screen));
		if(alarmSound!=null)
			nb.setSound(alarmSound);
		// Big-text and inbox styles are applied only on API 16 and later. If both expandedMessage
		// and lines are given, the inbox style set next replaces the big text.
		if (expandedMessage != null && isStackingSupported()) {
			NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
			notificationStyle.bigText(expandedMessage);
			nb.setStyle(notificationStyle);
		}

		// One inbox line per entry, in list order.
		if (lines != null && lines.size() > 0 && isStackingSupported()) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (String string : lines) {
				style.addLine(string);
			}
			nb.setStyle(style);
		}
		Notification notification = nb.build();
		if (notification == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Log.e("whp.GCMBaseIntentService", notificationManager + " ");
		}
		// The id decides which notification a later push replaces or a clear cancels.
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * A tap is delivered as a broadcast to ClearNotificationReceiver rather than straight to an
	 * activity. The "transit" flag tells the receiver to launch a screen as well as clear the
	 * notification. The request code is the type.
	 */
	private PendingIntent getNotificationAction(int type, long dest, String screen) {
		Intent receiver = new Intent(this, ClearNotificationReceiver.class);
		receiver.setAction("notification_cleared");
		receiver.putExtra("com.pelnonex.service.EXTRA_ID", type);
		receiver.putExtra("dest", dest);
		receiver.putExtra("transit", true);
		receiver.putExtra(EXTRA_SCREEN, screen);
		// For example, type 9013 with destination 42 gives data "9013/42", so different
		// destinations of one type get separate pending intents.
		receiver.setData(Uri.parse(type + "/" + dest));
		// The data carries type and destination, so FLAG_UPDATE_CURRENT only overwrites the extras
		// of an earlier pending action with the same type and destination.
		PendingIntent pendingReceiver = PendingIntent.getBroadcast(this, type, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingReceiver;
		
	}

	/**
	 * A dismissal broadcast carries only the type and has no "transit", so the receiver only
	 * forwards it to the service.
	 */
	protected PendingIntent getDeleteIntent(int notificationType) {
		Intent deleteReceiver = new Intent(this, ClearNotificationReceiver.class);
		deleteReceiver.setAction("notification_cleared");
		deleteReceiver.putExtra("com.pelnonex.service.EXTRA_ID", notificationType);
		
		// distinct data per type keeps the pending intents from being merged
		deleteReceiver.setData(Uri.parse(String.valueOf(notificationType)));

		// The request code is the negated type, for example -9007 for likes. For any positive type
		// it differs from the content intent's code.
		return PendingIntent.getBroadcast(this, -1*notificationType, deleteReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
		
	}

	/**
	 * A 9001 push replaces the whole like stack with itself and is shown on its own. A 9007 push
	 * first drops a lone 9001 entry, then appends itself; with two or more entries it shows a
	 * counted inbox. Example: 9001, then 9007 gives [9007], shown singly; a second 9007 gives two
	 * entries and a stacked "2 new likes".
	 */
	private void onLike(NotificationObject value) {
		if(value.type == SOME_LIKE_NOTIFICATION_ID){ //some_like - Photo is liked by Username
			notificationData.likes.clear();
			notificationData.likes.add(value);
			showNotification(getBigIco(value, true), value.title, value.body, LIKE_NOTIFICATION_ID, LIKE_NOTIFICATION_ID, value.destId);
		}else{
			// A lone summary entry is discarded so it is not counted as a like in the stack.
			if(notificationData.likes.size() == 1 && notificationData.likes.get(0).type == SOME_LIKE_NOTIFICATION_ID){
				notificationData.likes.clear();
			}
			
			
			notificationData.likes.add(value);
			// The stacked title uses the line count and the content text lists the senders.
			// GROUP_DEST_ID makes a tap open the list screen rather than one photo.
			if(notificationData.likes.size()>1){ // stacking
				List<String> msgs = getMessagesStackedList(notificationData.likes);
				String from =  getFromStackedString(notificationData.likes);
				showNotification(getBigIco(value, true), getResources().getString(R.string.notifications_n_new_likes, msgs.size()), from, msgs, LIKE_NOTIFICATION_ID, LIKE_NOTIFICATION_ID, GROUP_DEST_ID);
			}else{
				showNotification(getBigIco(value, false), value.title, value.body, LIKE_NOTIFICATION_ID, LIKE_NOTIFICATION_ID, value.destId);
			}
		}
		saveChanges();
	}
	
	/**
	 * Same scheme as onLike. A 9015 summary replaces the message stack, while 9013 appends after
	 * dropping a lone 9015 entry. Both are posted under id 9013.
	 */
	private void onMessage(NotificationObject value) {
		if(value.type == MESSAGES_NOTIFICATION_ID){ //messages - X new messages have arrived
			notificationData.messages.clear();
			notificationData.messages.add(value);
			showNotification(getBigIco(value, true), value.title, value.body, MESSAGE_NOTIFICATION_ID, MESSAGE_NOTIFICATION_ID, value.destId);
		}else{
			// Keeps a summary push from being counted as an individual message once real messages
			// arrive.
			if(notificationData.messages.size() == 1 && notificationData.messages.get(0).type == MESSAGES_NOTIFICATION_ID){
				notificationData.messages.clear();
			}
			
			notificationData.messages.add(value);
			if(notificationData.messages.size()>1){ // stacking
				List<String> msgs = getMessagesStackedList(notificationData.messages);
				String from =  getFromStackedString(notificationData.messages);
				showNotification(getBigIco(value, true), getResources().getString(R.string.notifications_n_new_messages, msgs.size()), from, msgs, MESSAGE_NOTIFICATION_ID, MESSAGE_NOTIFICATION_ID, GROUP_DEST_ID);
			}else{
				// A single message is posted under id 9013, matching the type its delete and
				// content intents carry.
				showNotification(getBigIco(value, false), value.title, value.body, MESSAGE_NOTIFICATION_ID, MESSAGE_NOTIFICATION_ID, value.destId);
			}
		}
		saveChanges();
	}
	/**
	 * Not stacked and not persisted, so a newer awesome push simply replaces the previous one.
	 */
	private void onAwesome(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body,
				AWESOME_NOTIFICATION_ID,
				AWESOME_NOTIFICATION_ID,
				value.destId);
		
	}
	
	/**
	 * Followers are saved before the notification is built. In stacked form the sender list serves
	 * both as the content text and as the expanded big text.
	 */
	private void onFollower(NotificationObject value) {
		notificationData.followers.add(value);
		saveChanges();
		if(notificationData.followers.size()>1){ // stacking
					String fromString = getFromStackedString(notificationData.followers);
					showNotification(getBigIco(value, true), 
							getResources().getString(R.string.notifications_n_new_followers, notificationData.followers.size()), 
							fromString, 
							fromString, 
							FOLLOWER_NOTIFICATION_ID,
							FOLLOWER_NOTIFICATION_ID,
							GROUP_DEST_ID);
		}else{
			showNotification(getBigIco(value, false),
					value.title,
					value.body,
					FOLLOWER_NOTIFICATION_ID,
					FOLLOWER_NOTIFICATION_ID,
					value.destId);
		}
	}


	/**
	 * Each comment is appended and saved first. Two or more comments are shown as an inbox of
	 * "title body" lines under the single comment id.
	 */
	private void onComment(NotificationObject value) {
		notificationData.comments.add(value);
		saveChanges();
		if(notificationData.comments.size()>1){ // stacking
			List<String> msgs = getMessagesStackedList(notificationData.comments);
			String from =  getFromStackedString(notificationData.comments);
			showNotification(getBigIco(value, true),
					getResources().getString(R.string.notifications_n_new_messages, msgs.size()), 
					from,
					msgs,
					COMMENT_NOTIFICATION_ID, 
					COMMENT_NOTIFICATION_ID,
					GROUP_DEST_ID);
		}else{
			showNotification(getBigIco(value, false), value.title, value.body,
					COMMENT_NOTIFICATION_ID, COMMENT_NOTIFICATION_ID, value.destId);
		}
	}
	private void onDaily(NotificationObject value) {
		showNotification(getBigIco(value,false),
				value.title,
				value.body, 
				DAILY_NOTIFICATION_ID,
				DAILY_NOTIFICATION_ID,
				value.destId);
	}
	
	
	private void onCustom(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body, 
				CUSTOM_NOTIFICATION_ID,
				CUSTOM_NOTIFICATION_ID,
				value.destId,
				value.screen);
	}

	/**
	 * Approve and reject pushes share one stack and are both posted under the approve id. The
	 * stacked notification keeps the newest vote's destId, so a tap opens that profile.
	 */
	private void onVote(NotificationObject value) {
		notificationData.votes.add(value);
		// Replaces a null title with "" so the isEmpty check below can fall back to the body.
		value.title = (value.title == null ? "" : value.title); // avoid NPE
		if (notificationData.votes.size() > 1) // stacking
		{


			// The first vote is skipped for the lines, matching the count of size minus one. For
			// example, three votes give two lines, from the second and third.
			List<String> msgs = getMessagesStackedList(notificationData.votes.subList(1, notificationData.votes.size()));
			String from = getFromStackedString(notificationData.votes);

			String title = TextUtils.isEmpty(value.title) ? value.body : value.title;
			showNotification(getBigIco(value, false), title, from, msgs, APPROVE_VOTE_ID, APPROVE_VOTE_ID, value.destId);
		} else {
			showNotification(getBigIco(value, false), value.title, value.body, APPROVE_VOTE_ID, APPROVE_VOTE_ID, value.destId);
		}

		saveChanges();
	}

	/**
	 * The notification id is the destination cast to int, so each judged item has its own
	 * notification. For a non-negative destId below Integer.MAX_VALUE, getNotificationId yields
	 * the same value when clearing.
	 */
	private void onJudged(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body, 
				JUDGED_ID,
				(int) value.destId,
				value.destId);
	}
	/**
	 * The exact subtype is passed as the notification type, so a tap routes by subtype. The id is
	 * shared by all four daily codes for one destination, so a later daily push for that
	 * destination replaces the earlier one.
	 */
	private void onDailyTop(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body, 
				value.type,
				getNotificationId(value.type, value.destId),
				value.destId);
	}
	/**
	 * Same scheme as onDailyTop with the popular family. For example, 9023 and then 9022 for
	 * destination 500 both post under id 528, so the second replaces the first.
	 */
	private void onPopular(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body, 
				value.type,
				getNotificationId(value.type, value.destId),
				value.destId);
	}

	/**
	 * Posted under its own type code 9030, so each reward replaces the previous one.
	 */
	private void onDailyReward(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body,
				value.type, 
				value.type,
				value.destId);
	}

	/**
	 * One notification per destination, since the id is destId cast to int.
	 */
	private void onNewBadge(NotificationObject value) {
		showNotification(getBigIco(value, false),
				value.title,
				value.body,
				value.type,
				getNotificationId(value.type, value.destId),
				value.destId);
	}

	/**
	 * Maps a type and destination to the posted id. Judged gives destId mod Integer.MAX_VALUE,
	 * popular gives 28 plus destId mod 21474836, daily-top gives 29 plus that, and a badge gives
	 * destId cast to int; every other type returns itself. Example for destId 123: judged 123,
	 * popular 151, daily 152, badge 123.
	 */
	public static int getNotificationId(int type, long destId){
		int resId = type;
		switch (type) {
		case JUDGED_ID:
			 // The modulo keeps the value within int range before the cast.
			 resId = (int)(destId % Integer.MAX_VALUE);
			break;
		case POPULAR_DOWN_ID:
		case POPULAR_ENTER_ID:
		case POPULAR_UP_ID:
		case POPULAR_RESULT_ID:
			 // Integer.MAX_VALUE/100 is 21474836, so the result stays well inside int range for
			 // non-negative destId.
			 resId = 28 + (int)(destId % (Integer.MAX_VALUE/100));
			break;
			
		case DAILY_RESULT_ID:
		case DAILY_UP_ID:
		case DAILY_ENTER_ID:
		case DAILY_DOWN_ID:
			 resId = 29 + (int)(destId % (Integer.MAX_VALUE/100));
			break;
		case NEW_BADGE_ID:
			 resId = (int) destId;
			break;
		}

		return resId;
	}
	
	/**
	 * The first entry's type picks the wording: votes get a counted phrase, and everything else
	 * gets a list of titles. The list must not be empty, because its first entry is read.
	 */
	private String getFromStackedString(List<NotificationObject> values) {
		Log.d("whp.GCMBaseIntentService", "getFromStackedString() for list "+values.size());
		String from;
		switch (values.get(0).type) {
			case APPROVE_VOTE_ID:
			case REJECT_VOTE_ID:
				from = getVotesStackedString(values);
				break;
			
			default:
				from = getDefaultStackedString(values);
				break;
		}

		return from;
	}
	/**
	 * Titles are joined with ", " and the final separator is trimmed. For example, "A" and "B"
	 * give "A, B". An empty list leaves the text empty and is logged. The result is placed into
	 * the notifications_messages_from string.
	 */
	private String getDefaultStackedString(List<NotificationObject> values) {
		StringBuilder from = new StringBuilder();
		NotificationObject n;
		for (int i = 0; i < values.size(); i++) {
			n = values.get(i);
			from.append(n.title).append(", ");
		}
		
		// Anything longer than two characters holds at least one title plus a trailing separator.
		if(from.length()>2){
			from.delete(from.length() - 2, from.length());
		}else{
			Log.e("whp.GCMBaseIntentService", "WTF?! "+from.toString()+" list size "+values.size());
		}
		
		return getResources().getString(R.string.notifications_messages_from, from.toString());
	}
	/**
	 * Counts every vote except the first, the same one skipped for the inbox lines. For example,
	 * three votes produce the quantity 2 for both the plural word and the format argument.
	 */
	private String getVotesStackedString(List<NotificationObject> values) {
		// "You have received X  votes for the Profile Picture and for Y photo(s)."
		String votes = mPluralResources.getQuantityString(R.plurals.push_notification_votes, values.size() - 1);
		return getString(R.string.push_notification_votes, values.size() - 1, votes);
	}
	/**
	 * Builds one "title body" line per entry, in list order. For example, title "T" and body "B"
	 * give "T B".
	 */
	private List<String> getMessagesStackedList(List<NotificationObject> values) {
		List<String> msgs = new ArrayList<String>(values.size());
		NotificationObject n;
		for (int i = 0; i < values.size(); i++) {
			n = values.get(i);
			msgs.add(n.title + " " + n.body);
		}
		return msgs;
	}

	/**
	 * For a single notification, the push's "ico" value is decoded into a bitmap when present.
	 * Otherwise, and always when stacking, a resource icon is chosen by type and scaled to the
	 * platform large-icon size. A type with no mapped icon, or a mapping of 0, yields null and so
	 * no large icon.
	 */
	private Bitmap getBigIco(NotificationObject value, boolean forStacking){
		Bitmap bitmap = null;
		int resId = 0;
		// Stacked notifications never use a push-supplied image, even when one is present.
		if(!forStacking && value.ico != null && value.ico.length()>0){
			//try to load photo 
			bitmap = BitmapUtils.decodeBitmap(value.ico);
		}else{
			switch (value.type) {
			case LIKE_NOTIFICATION_ID:
//				You have 5 new likes
				resId = forStacking ? R.drawable.notif_likes : R.drawable.notif_like;
				break;
			case AWESOME_NOTIFICATION_ID:
//				You have earned 1 Awesome!
				resId = forStacking ? 0 : R.drawable.notif_gift;
				break;
			case DAILY_NOTIFICATION_ID:
				resId = forStacking ? 0 : R.drawable.notif_calendar;
				break;
			case FOLLOWER_NOTIFICATION_ID: // notification
				resId = forStacking ? R.drawable.notif_subscrs : R.drawable.notif_subscr;
				break;
			case MESSAGES_NOTIFICATION_ID:
				resId = R.drawable.notif_messages;
				break;
			case MESSAGE_NOTIFICATION_ID:
				resId = forStacking ? R.drawable.notif_messages : R.drawable.notif_message;
				break;

			case COMMENT_NOTIFICATION_ID:
				resId = forStacking ? R.drawable.notif_messages : R.drawable.notif_message;
				break;

			case NEW_BADGE_ID:
				resId = R.drawable.notif_new_badge;
				break;
				
			case DAILY_REWARD_ID:
				resId = R.drawable.notif_daily_reward;
				break;
				
			case CUSTOM_NOTIFICATION_ID:
				resId = forStacking ? 0 : R.drawable.notif_like;
				break;
			}
			
			// Zero means no icon is defined for this type in this mode.
			if(resId != 0){
				bitmap = com.fenteren.imageControl.BitmapUtils.decodeBitmapFromRes(resId, getResources(), icoWidth, icoHeight);
			}
		}
		return bitmap;
	}

	

	/**
	 * One push payload as received, and also one element of the persisted stacks. The JSON field
	 * names differ from the Java names, for example "push_type" maps to type and "message" maps to
	 * body.
	 */
	public static class NotificationObject{
		@JsonProperty(value = "push_type")
		public int type;
		@JsonProperty(value = "timestamp")
		public long timestamp;
		@JsonProperty(value = "dest_id")
		public long destId;
		@JsonProperty(value = "title")
		public String title;
		@JsonProperty(value = "message")
		public String body;
		//avatar from_user or image thumb_url
		@JsonProperty(value = "ico")
		public String ico;
		@JsonProperty(value = "screen")
		public String screen;

		/**
		 * Leaves timestamp at 0 and screen null.
		 */
		public NotificationObject(int type, long destId, String title, String body, String icoUrl) {
			super();
			this.type = type;
			this.destId = destId;
			this.title = title;
			this.body = body;
			this.ico = icoUrl;
		}

		/**
		 * Needed by Jackson to create instances while parsing and when reading the saved file.
		 */
		public NotificationObject() {
		}
		
		/**
		 * Only fields that are set are included, with ico printed under the label icoUrl.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NotificationObject [type=").append(type).append(", timestamp=").append(timestamp).append(", destId=")
					.append(destId).append(", ");
			if (title != null)
				builder.append("title=").append(title).append(", ");
			if (body != null)
				builder.append("body=").append(body).append(", ");
			if (ico != null)
				builder.append("icoUrl=").append(ico);
			if (screen != null)
				builder.append(", screen=").append(screen);
			builder.append("]");
			return builder.toString();
		}

	}


	/**
	 * The persisted stacking state. Public fields let Jackson read and write it directly as JSON.
	 * Each field starts as an empty collection, so a file missing a field still yields an empty
	 * one.
	 */
	public static class NotificationData{
		 public List<NotificationObject> likes = new ArrayList();
		 public List<NotificationObject> messages = new ArrayList();
		 public List<NotificationObject> followers = new ArrayList();
		 public List<NotificationObject> comments = new ArrayList();
		 public List<NotificationObject> votes = new ArrayList();
		 public Map<Long,NotificationObject> popular = new HashMap<Long,NotificationObject>();
		 public Map<Long,NotificationObject> dailyTops = new HashMap<Long,NotificationObject>();
		
		
		/**
		 * Lists are cut to their first ten entries to keep log lines short, while the maps are
		 * printed in full.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NotificationData [");
			if (likes != null)
				builder.append("likes=").append(likes.subList(0, Math.min(likes.size(), 10))).append(", ");
			if (messages != null)
				builder.append("messages=").append(messages.subList(0, Math.min(messages.size(), 10))).append(", ");
			if (followers != null)
				builder.append("followers=").append(followers.subList(0, Math.min(followers.size(), 10))).append(", ");
			if (comments != null)
				builder.append("comments=").append(comments.subList(0, Math.min(comments.size(), 10))).append(", ");
			if (votes != null)
				builder.append("votes=").append(votes.subList(0, Math.min(votes.size(), 10))).append(", ");
			if (popular != null)
				builder.append("popular=").append(popular.entrySet()).append(", ");
			if (dailyTops != null)
				builder.append("dailyTops=").append(dailyTops.entrySet());
			builder.append("]");
			return builder.toString();
		}
		
	} 
	
	/**
	 * Receives both dismiss and tap broadcasts. Every intent is first handed to this service by
	 * class name, and only tap intents, which carry "transit", also open a screen.
	 */
	public static class ClearNotificationReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			
			Log.d("whp.GCMBaseIntentService", "onReceive");
			Intents.logExtras(intent, DEBUG);
			
			// The service class is named as the package name plus ".GCMIntentService".
			GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
			// Only getNotificationAction sets "transit". Delete intents skip this block.
			if(intent.getBooleanExtra("transit", false)){
				int intExtra = intent.getIntExtra("com.pelnonex.service.EXTRA_ID", -1);
				long destId = intent.getLongExtra("dest", -1);
				String screen = intent.getStringExtra(EXTRA_SCREEN);
				try {
					PendingIntent notificationAction = createNotificationAction(context, intExtra, destId, screen);
					// The type is passed along as the send result code.
					notificationAction.send(intExtra);
					
				} catch (PendingIntent.CanceledException e) {
					WHPLog.w("whp.GCMBaseIntentService", "", e);
					Toast.makeText(context, "CanceledException thrown", Toast.LENGTH_SHORT).show();
				}

			}
			
			
			
			
		}
		/**
		 * Starts from the notifications screen and replaces it by destination. GROUP_DEST_ID opens
		 * the dialog list for message types; a destination of 0 opens the feed for badges and
		 * rewards, or the custom screen; any other destination opens the item for its type.
		 * Example: type 9013 with destination 42 opens DialogActivity with dialog id 42 and
		 * from_push set.
		 */
		private static PendingIntent createNotificationAction(Context context, int type, long destId, String screen) {
			Log.v("whp.GCMBaseIntentService", "createNotificationAction: type=" + type + ", destId=" + destId+", screen="+screen);
			Intent i = Intents.showNotificationsIntent(context);
			// Zero and GROUP_DEST_ID both mean no single item to open. Any other value, including
			// -1, takes the per-type branch below.
			if(destId == GROUP_DEST_ID || destId == 0){
				if(destId == GROUP_DEST_ID){
					// group notifications
					switch (type) {
					case MESSAGES_NOTIFICATION_ID:
					case MESSAGE_NOTIFICATION_ID:
						i = new Intent(context, DialogListActivity.class);
						break;
					default:
						break;
					}
				}else{
					// no dest id
					switch (type) {
					case NEW_BADGE_ID:
					case DAILY_REWARD_ID:
						i = Intents.showFeedIntent(context);
						break;
					case CUSTOM_NOTIFICATION_ID:
						i = getCustomIntent(context, screen, destId);
						break;
					default:
						
						break;
					}
				}
			}else{
				// Each type maps to its item screen, and unknown types fall back to the
				// notifications screen.
				switch (type) {
				case DAILY_NOTIFICATION_ID:
					i = Intents.showStoryIntent(context, (int)destId); 
					break;
				case AWESOME_NOTIFICATION_ID:
					i = Intents.showPhotoViewByIdIntent(context, destId);
					break;
				case FOLLOWER_NOTIFICATION_ID:
					i = Intents.showProfileIntent(context, destId);
					break;
				case LIKE_NOTIFICATION_ID:
					i = Intents.showPhotoViewByIdIntent(context, destId);
					break;
				case COMMENT_NOTIFICATION_ID:
					i = Intents.showPhotoViewByIdIntent(context, destId);
					break;
				case JUDGED_ID:
					i = Intents.showVerdict(context, destId);
					break;
				case APPROVE_VOTE_ID:
				case REJECT_VOTE_ID:
					i = Intents.showProfileIntent(context, destId);
					break;
				case MESSAGE_NOTIFICATION_ID:
					i = new Intent(context, DialogActivity.class);
					i.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", destId);
					i.putExtra("from_push", true);
					break;
				case MESSAGES_NOTIFICATION_ID:
					i = new Intent(context, DialogListActivity.class);
					break;
				case CUSTOM_NOTIFICATION_ID:
					i = getCustomIntent(context, screen, destId);
					break;
				case POPULAR_UP_ID:
				case POPULAR_ENTER_ID:
				case POPULAR_DOWN_ID:
				case POPULAR_RESULT_ID:
					i = getTopsIntent(context, screen, type, destId);
					break;
					
				case DAILY_UP_ID:
				case DAILY_ENTER_ID:
				case DAILY_DOWN_ID:
				case DAILY_RESULT_ID:
					i = getTopsIntent(context, screen, type, destId);
					break;

				default:
					i = Intents.showNotificationsIntent(context);
					break;
				}
			}
			
			// Every target is asked to refresh.
			i.putExtra("refresh", true);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// The task stack puts the feed under the target, so Back from the target returns to
			// the feed.
			stackBuilder.addParentStack(FeedActivity.class);
			stackBuilder.addNextIntent(Intents.showFeedIntent(context));
			stackBuilder.addNextIntent(i);
			stackBuilder.getIntents();
			Log.d("PE", "type = " + type);
			// The request code is the type, with FLAG_UPDATE_CURRENT, so a later tap of the same
			// type reuses the pending intent with the new extras.
			return stackBuilder.getPendingIntent(type,PendingIntent.FLAG_UPDATE_CURRENT);
			
		}
		
	}
	

	/**
	 * Runs the unregistration off the main thread, since it performs a network request. The first
	 * parameter must be a Context.
	 */
	public static class UnregisterPushToken extends AsyncTask<Context, Void, Void>{
		@Override
		protected Void doInBackground(Context... params) {
			GCMIntentService.unregisterPushId(params[0]);
			return null;
		}
		
	}


	public static  void onLogin(Context c) {
		   // If the first device check throws, login returns without registering for pushes.
		   try{
			GCMRegistrar.checkDevice(c.getApplicationContext());
		   }catch(Exception ex){
			return;
		   }
           // The checks are repeated outside the try, so a manifest problem surfaces as an
           // exception to the caller.
           GCMRegistrar.checkDevice(c.getApplicationContext());
           GCMRegistrar.checkManifest(c.getApplicationContext());

           // Get GCM registration id
           String regId = GCMRegistrar.getRegistrationId(c.getApplicationContext());

           // Check if regid already presents
           if (regId.length() == 0){
                   Log.e("PushServ", "got 0 lenght push id "+regId);
           }else{
        	   Log.d("PushServ", "got push id "+regId);
           }
           // Registration is always requested. The existing id is read above only for logging, and
           // the result arrives through onRegistered.
           GCMRegistrar.register(c.getApplicationContext(), SENDERID);
	}


	/**
	 * Inbox and big-text styles are used only on API 16 (Jelly Bean) and later.
	 */
	private boolean isStackingSupported() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)?true:false;
	}
	
	
	/**
	 * Compares the server's screen value, ignoring case, against the known names. A null or
	 * unmatched value opens the notifications screen. entityId is used by the photo, profile,
	 * story and dialog targets.
	 */
	static private Intent getCustomIntent(Context context, String screen, long entityId){
		Intent i;
		if(SCREEN_PHOTO.equalsIgnoreCase(screen)){
			i = Intents.showPhotoViewByIdIntent(context, entityId);
		}else if(SCREEN_PROFILE.equalsIgnoreCase(screen)){
			i = Intents.showProfileIntent(context, entityId);
		}else if(SCREEN_STORY.equalsIgnoreCase(screen)){
			i =Intents.showStoryIntent(context, (int) entityId);
		}else if(SCREEN_TIMELINE.equalsIgnoreCase(screen)){
			i = Intents.showFeedIntent(context);
		}else if(SCREEN_POPULAR.equalsIgnoreCase(screen)){
			i = Intents.showTopsIntent(context);
		}else if(SCREEN_DIALOG.equalsIgnoreCase(screen)){
			i = Intents.showDialogIntent(context, entityId);
		}else if(SCREEN_DIALOGS.equalsIgnoreCase(screen)){
			i = Intents.showDialogsIntent(context);
		}else{
			i = Intents.showNotificationsIntent(context);
		}
		return i;
	}


	/**
	 * Opens the photo view for destId whatever the screen and type are.
	 */
	static private Intent getTopsIntent(Context c, String screen, int type, long destId) {
		Intent i;
		i = Intents.showPhotoViewByIdIntent(c, destId);
		return i;
		
	}

}
