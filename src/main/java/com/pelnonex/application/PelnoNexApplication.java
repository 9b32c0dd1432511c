package com.pelnonex.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.R;
import com.pelnonex.SmileyParser;
import com.pelnonex.Storage;
import com.pelnonex.service.longpolling.DialogsPolling;
import com.pelnonex.service.longpolling.EventsPolling;

import java.util.List;

/**
 * The app's Application. onCreate brings the app up: the display metrics, Storage (which restores
 * what it saved and resumes saved uploads) and the image options Storage hands out. It also keeps
 * the app-wide state the screens report (opened, minimized, left), starts and stops the two
 * long-polling loops, and ends error reports. The crash-report and update service those reports
 * went to is not part of this build, so they end in log lines (tag "whp.PelnoNexApplication").
 */
public class PelnoNexApplication extends Application {

	private static final String TAG = "whp.PelnoNexApplication";

	public enum ApplicationState {
		OPENED, MINIMIZED, LEFT
	}

	/**
	 * Codes returned by changeApplicationState: 1 the app was opened (from LEFT), 2 it went to the
	 * background, 3 it came back from the background, 4 it was left; 0 nothing changed.
	 */
	private static final int STATE_UNCHANGED = 0;
	private static final int STATE_ACTION_OPENED = 1;
	private static final int STATE_ACTION_MINIMIZED = 2;
	private static final int STATE_ACTION_DEPLOYED = 3;
	private static final int STATE_ACTION_LEFT = 4;

	private static ApplicationState applicationState = ApplicationState.LEFT;

	/**
	 * Set once onCreate has brought the app up; screens restart from the splash screen while it
	 * is null.
	 */
	public Boolean properlyInited;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayUtils.init(this);
		Storage.init(this);
		initImageOptions(Storage.instance);
		SmileyParser.init(this);
		properlyInited = Boolean.TRUE;
		Log.d(TAG, "application created");
	}

	private static void initImageOptions(Storage storage) {
		storage.smallImageLoadingOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.grid_item_white_stub).cacheInMemory().cacheOnDisc().build();
		storage.roundedImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.round_empty).cacheInMemory().cacheOnDisc().build();
		storage.userProfileImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.profile_user_photo_stub).cacheInMemory().cacheOnDisc().build();
		storage.bigImageLoadingOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.heart_stub_big_n).cacheInMemory().cacheOnDisc().build();
		storage.smileImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();
		storage.storySetCoverImageLoadingOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stories_set_stub).cacheInMemory().cacheOnDisc().build();
	}

	/**
	 * Moves the app to newState and tells what that change means (see the STATE_ACTION codes).
	 * Only LEFT to OPENED, OPENED to MINIMIZED, MINIMIZED to OPENED and any state to LEFT count;
	 * other changes are ignored.
	 */
	public static synchronized int changeApplicationState(ApplicationState newState) {
		ApplicationState oldState = applicationState;
		int action = STATE_UNCHANGED;
		if (newState == ApplicationState.LEFT) {
			if (oldState != ApplicationState.LEFT) {
				action = STATE_ACTION_LEFT;
			}
		} else if (newState == ApplicationState.OPENED) {
			if (oldState == ApplicationState.LEFT) {
				action = STATE_ACTION_OPENED;
			} else if (oldState == ApplicationState.MINIMIZED) {
				action = STATE_ACTION_DEPLOYED;
			}
		} else if (oldState == ApplicationState.OPENED) {
			action = STATE_ACTION_MINIMIZED;
		}
		if (action != STATE_UNCHANGED) {
			applicationState = newState;
			Log.d(TAG, "application state " + oldState + " -> " + newState);
		}
		return action;
	}

	/**
	 * The pollers drop themselves from Storage when they stop, so each start makes a new one.
	 */
	public static synchronized void startDialogPolling() {
		DialogsPolling.isStarted = true;
		if (Storage.instance.dialogsPolling == null) {
			Storage.instance.dialogsPolling = new DialogsPolling();
			Storage.instance.dialogsPolling.startPolling();
		}
	}

	public static synchronized void stopDialogPolling() {
		DialogsPolling.isStarted = false;
		if (Storage.instance.dialogsPolling != null) {
			Storage.instance.dialogsPolling.stopPolling();
		}
	}

	public static synchronized void startEventPolling() {
		EventsPolling.isStarted = true;
		if (Storage.instance.eventsPolling == null) {
			Storage.instance.eventsPolling = new EventsPolling();
			Storage.instance.eventsPolling.startPolling();
		}
	}

	public static synchronized void stopEventPolling() {
		EventsPolling.isStarted = false;
		if (Storage.instance.eventsPolling != null) {
			Storage.instance.eventsPolling.stopPolling();
		}
	}

	/**
	 * How long ago a moment was, from a timestamp in seconds since the epoch: under a minute, or
	 * whole minutes, hours or days ("5 m", "3 h", "2 d" with the unit strings of the resources).
	 * The short form gives the largest unit only; the long form adds the next smaller unit when it
	 * is not zero ("2 d 4 h").
	 */
	public static String timestampToString(int timestamp, boolean shortForm) {
		long seconds = System.currentTimeMillis() / 1000 - timestamp;
		if (seconds < 60) {
			return Storage.instance.getString(R.string._1_m_PelnoNexApplication_java);
		}
		String unitDays = Storage.instance.getString(R.string._d_PelnoNexApplication_java);
		String unitHours = Storage.instance.getString(R.string._h_PelnoNexApplication_java);
		String unitMinutes = Storage.instance.getString(R.string._m_PelnoNexApplication_java);
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		if (days > 0) {
			return join(days, unitDays, shortForm ? 0 : hours % 24, unitHours);
		}
		if (hours > 0) {
			return join(hours, unitHours, shortForm ? 0 : minutes % 60, unitMinutes);
		}
		return minutes + unitMinutes;
	}

	private static String join(long value, String unit, long rest, String restUnit) {
		return rest == 0 ? value + unit : value + unit + " " + rest + restUnit;
	}

	/**
	 * Sets the typeface on every TextView under the group, keeping each view's bold or italic
	 * style.
	 */
	public static void setAppFont(ViewGroup group, Typeface typeface) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				TextView textView = (TextView) child;
				Typeface current = textView.getTypeface();
				textView.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
			} else if (child instanceof ViewGroup) {
				setAppFont((ViewGroup) child, typeface);
			}
		}
	}

	public static void checkForUpdates(Activity activity) {
		Log.d(TAG, "update check (no update service in this build) from " + activity.getClass().getSimpleName());
	}

	public static void checkForCrashes(Activity activity) {
		Log.d(TAG, "crash report check (no crash-report service in this build) from "
				+ activity.getClass().getSimpleName());
	}

	/**
	 * Reports the calling code's stack.
	 */
	public static void sendStackTrace() {
		Log.e(TAG, "error report", new Throwable("stack trace"));
	}

	public static void sendStackTrace(Exception e) {
		Log.e(TAG, "error report", e);
	}

	public static void sendErrorWithoutLogs(Throwable error) {
		Log.e(TAG, "error report (without logs)", error);
	}

	public static void sendErrorMessageWithoutLogs(String message) {
		Log.e(TAG, "error report (without logs): " + message);
	}

	public static boolean isDeviceLocked(Context context) {
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguard != null && keyguard.isKeyguardLocked();
	}

	/**
	 * Whether this app's process is the one the user sees.
	 */
	public static boolean isAppForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(packageName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
