package com.pelnonex;

import android.content.Context;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.service.data.PhotoFeedObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SignInObject;
import com.pelnonex.service.data.TimeLineObject;
import com.pelnonex.service.data.TokenObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Keeps what Storage persists as JSON files in the app's private files directory, one file per
 * object, written and read with JacksonParcer's mapper. Setting null deletes the file, and a
 * missing or unreadable file reads as null. Each file is written to a temporary file first and
 * then renamed over the old one, so a crash mid-write leaves the previous copy.
 */
class JacksonStorage {

	private static final String TAG = "whp.JacksonStorage";

	private static final String FILE_TOKEN = "token.json";
	private static final String FILE_SIGN_IN = "sign_in.json";
	private static final String FILE_LAST_UPLOADED_PHOTO = "last_uploaded_photo.json";
	private static final String FILE_UPLOAD_TASKS = "upload_tasks.json";
	private static final String FILE_TIMELINE = "timeline.json";
	private static final String FILE_PHOTO_FEED = "photo_feed.json";
	private static final String FILE_WATCH_PHOTOS = "watch_photos.json";
	private static final String FILE_WATCH_LIKES = "watch_likes.json";
	private static final String FILE_SIMPLE_REWARDS = "simple_rewards.json";

	/**
	 * Files that hold the account and the pending uploads; deleteFiles(false) leaves them, because
	 * Storage clears those through their own setters.
	 */
	private static final String[] ACCOUNT_FILES = { FILE_TOKEN, FILE_UPLOAD_TASKS };
	/**
	 * Always deleted by deleteFiles, whatever all is.
	 */
	private static final String[] CACHE_FILES = { FILE_SIGN_IN, FILE_LAST_UPLOADED_PHOTO, FILE_TIMELINE,
			FILE_PHOTO_FEED, FILE_WATCH_PHOTOS, FILE_WATCH_LIKES, FILE_SIMPLE_REWARDS };

	private final File dir;

	JacksonStorage(Context context) {
		dir = context.getFilesDir();
	}

	public TokenObject getTokenObject() {
		return read(FILE_TOKEN, new TypeReference<TokenObject>() {
		});
	}

	public void setTokenObject(TokenObject object) {
		write(FILE_TOKEN, object);
	}

	/**
	 * Reads the stored token without binding it to TokenObject: uid may be stored as a number or
	 * as a string, and anything unreadable gives null instead of an exception.
	 */
	public TokenObject safeGetTokenObjectFromVersionsOlderThan45() {
		// Read as a tree so a token whose shape does not bind to TokenObject still yields a value.
		JsonNode node = read(FILE_TOKEN, new TypeReference<JsonNode>() {
		});
		if (node == null || !node.has("uid") || !node.has("token")) {
			return null;
		}
		TokenObject token = new TokenObject();
		// Falls back to USERINFO_NULL when uid cannot be read as a number.
		token.uid = node.get("uid").asLong(Storage.USERINFO_NULL);
		token.token = node.get("token").asText();
		// An unreadable uid or an empty token gives null.
		if (token.uid == Storage.USERINFO_NULL || token.token.length() == 0) {
			return null;
		}
		return token;
	}

	public SignInObject getSignInObject() {
		return read(FILE_SIGN_IN, new TypeReference<SignInObject>() {
		});
	}

	public void setSignInObject(SignInObject object) {
		write(FILE_SIGN_IN, object);
	}

	public PhotoObject getLastUploadedPhoto() {
		return read(FILE_LAST_UPLOADED_PHOTO, new TypeReference<PhotoObject>() {
		});
	}

	public void setLastUploadedPhoto(PhotoObject photo) {
		write(FILE_LAST_UPLOADED_PHOTO, photo);
	}

	public LinkedBlockingQueue<UploadTask> getUploadTasks() {
		return read(FILE_UPLOAD_TASKS, new TypeReference<LinkedBlockingQueue<UploadTask>>() {
		});
	}

	public void setUploadTasks(LinkedBlockingQueue<UploadTask> tasks) {
		write(FILE_UPLOAD_TASKS, tasks);
	}

	public TimeLineObject getTimeLine() {
		return read(FILE_TIMELINE, new TypeReference<TimeLineObject>() {
		});
	}

	public void setTimeLine(TimeLineObject timeline) {
		write(FILE_TIMELINE, timeline);
	}

	public PhotoFeedObject getPhotoFeed() {
		return read(FILE_PHOTO_FEED, new TypeReference<PhotoFeedObject>() {
		});
	}

	public void setPhotoFeed(PhotoFeedObject feed) {
		write(FILE_PHOTO_FEED, feed);
	}

	public PhotoFeedObject getWatchPhotos() {
		return read(FILE_WATCH_PHOTOS, new TypeReference<PhotoFeedObject>() {
		});
	}

	public void setWatchPhotos(PhotoFeedObject feed) {
		write(FILE_WATCH_PHOTOS, feed);
	}

	public PhotoFeedObject getWatchLikes() {
		return read(FILE_WATCH_LIKES, new TypeReference<PhotoFeedObject>() {
		});
	}

	public void setWatchLikes(PhotoFeedObject feed) {
		write(FILE_WATCH_LIKES, feed);
	}

	public HashMap<String, RewardObject> getSimpleRewardsObject() {
		return read(FILE_SIMPLE_REWARDS, new TypeReference<HashMap<String, RewardObject>>() {
		});
	}

	public void setSimpleRewards(HashMap<String, RewardObject> rewards) {
		write(FILE_SIMPLE_REWARDS, rewards);
	}

	/**
	 * Deletes the cached objects; with all set, also the token and the upload tasks.
	 */
	public synchronized void deleteFiles(boolean all) {
		for (String name : CACHE_FILES) {
			delete(name);
		}
		if (all) {
			for (String name : ACCOUNT_FILES) {
				delete(name);
			}
		}
	}

	/**
	 * read, write and deleteFiles share this object's lock, so a read never runs during a write or
	 * rename.
	 */
	private synchronized <T> T read(String name, TypeReference<T> type) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		try {
			// Jackson's parse and mapping errors are IOExceptions too, so a malformed file reads
			// as null.
			return JacksonParcer.getMapper().<T>readValue(file, type);
		} catch (IOException e) {
			WHPLog.w(TAG, "cannot read " + name, e);
			return null;
		}
	}

	private synchronized void write(String name, Object value) {
		if (value == null) {
			delete(name);
			return;
		}
		File file = new File(dir, name);
		// Temporary file in the same directory, so the rename stays within one filesystem.
		File tmp = new File(dir, name + ".tmp");
		try {
			JacksonParcer.getMapper().writeValue(tmp, value);
			// renameTo reports failure by returning false; turning that into an IOException gets
			// it logged and the temporary file removed.
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot rename " + tmp + " to " + file);
			}
		} catch (IOException e) {
			WHPLog.w(TAG, "cannot write " + name, e);
			// On any failure the old file is left as it was.
			tmp.delete();
		}
	}

	/**
	 * Not synchronized itself; only called from synchronized methods. A missing file logs nothing.
	 */
	private void delete(String name) {
		if (new File(dir, name).delete()) {
			Log.d(TAG, "deleted " + name);
		}
	}
}
