/*
 * Fetches JSON from the app's HTTP API and maps it to data objects with one shared Jackson
 * ObjectMapper. GET requests go through basicRequest, which sends the User-Agent and gzip headers,
 * unzips the body when the server says gzip, parses a JsonNode and hands it to an ErrorHandler
 * that throws WHPParceException on an error field; retryableRequest repeats it on network or I/O
 * failures. POST requests use basicPostRequest, which does the same error check inline. The public
 * getters then call getRequestResult, which walks a path of field names into the tree and binds
 * the node it finds to a TypeReference. The mapper, the User-Agent string and the VK error handler
 * are created lazily and cached in static fields.
 */
package com.pelnonex;

import android.util.Log;

import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.service.data.BackgroundObject;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.BannerObject;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.ContactObject;
import com.pelnonex.service.data.DailyStoriesObject;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogsObject;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.EventsObject;
import com.pelnonex.service.data.ExpiredOkObject;
import com.pelnonex.service.data.FBErrorObject;
import com.pelnonex.service.data.FBUserObject;
import com.pelnonex.service.data.LikesObject;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.OkObject;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.service.data.PhotoFeedObject;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.ProfilePromoObject;
import com.pelnonex.service.data.PromosObject;
import com.pelnonex.service.data.PurchaseList;
import com.pelnonex.service.data.PurchaseOkObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SearchObject;
import com.pelnonex.service.data.SettingsObject;
import com.pelnonex.service.data.SignInObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.TimeLineObject;
import com.pelnonex.service.data.TimeObject;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.data.UserStoryCoverObject;
import com.pelnonex.service.data.VkContactObject;
import com.pelnonex.service.data.VkPostObject;
import com.pelnonex.service.handlers.DailyRewardObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * All members are static, so callers use the public getters and never build an instance. Request
 * failures reach them as WHPParceException, whose code, when set, separates network trouble
 * (NO_INTERNET), stream or empty-tree trouble (IO_ERROR), a parser exception's class name, and
 * codes sent by the server.
 */
public class JacksonParcer {
	private static final String TAG = "whp.JacksonParcer";
	/**
	 * Shared mapper, built on first use by getMapper. getUserStories reads this field directly; by
	 * then its retryableRequest call has already parsed the reply through getMapper.
	 */
	private static ObjectMapper mapper;
	/**
	 * Cached User-Agent header value, built once by getUserAgent and reused for every
	 * URLConnection request.
	 */
	private static String userAgent = null;
	/**
	 * Created on first use by getVkErrorHandler; only sendVkInvite uses it.
	 */
	private static VkErrorHandler vkErrorHandler;
	/**
	 * Highest attempt number retryableRequest allows before giving up. Counting starts at 1 and
	 * the check is attemptCount > MAX_ATTEMPT_COUNT, so a request that keeps failing is sent four
	 * times in all.
	 */
	public static final int MAX_ATTEMPT_COUNT = 3;
	/**
	 * Handler for every GET that basicRequest makes without an explicit handler, and for
	 * parceDialogMessageObject.
	 */
	public static final ErrorHandler ERROR_HANDLER_DEFAULT = new BasicErrorHandler();

	/**
	 * Returns the shared mapper, creating it under a class lock with a second null check so that
	 * only one instance is configured. Unknown JSON properties are ignored, so server fields that
	 * a data class lacks do not make mapping fail.
	 */
	public static ObjectMapper getMapper() {
		if (mapper == null)
			synchronized (JacksonParcer.class) {
				if (mapper == null) {
					mapper = new ObjectMapper();
					mapper.configure(
							DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
				}
			}
		return mapper;
	}

	/**
	 * Builds the header once from the app version, the Android release, the screen size in pixels
	 * and the quoted brand and model. For example, a 720 by 1280 screen gives PelnoNex/<app
	 * version> Android/<release> 720x1280 "<brand> <model>". DisplayUtils.instance and
	 * Storage.instance must be usable before the first request, because the string is built at
	 * that point. Later calls return the cached string.
	 */
	public static String getUserAgent() {
		if (userAgent == null) {
			final String osVersion = android.os.Build.VERSION.RELEASE;
			final String resolution = DisplayUtils.instance.getDisplayWidthPx() + "x"
					+ DisplayUtils.instance.getDisplayHeightPx();
			final String model = "\"" + android.os.Build.BRAND + " "
					+ android.os.Build.MODEL + "\"";
			final String progVersion = Storage.instance.getVersion();

			userAgent = "PelnoNex/" + progVersion + " Android/" + osVersion
					+ " " + resolution + " " + model;
		}

		return userAgent;
	}

	/**
	 * GET with a caller-chosen timeout and the default error handler.
	 */
	private static JsonNode basicRequest(URL url, int timeoutMillis)
			throws WHPParceException {
		return basicRequest(url, timeoutMillis, ERROR_HANDLER_DEFAULT);
	}

	/**
	 * Long-poll GET: a single attempt with the caller's timeout applied to both connect and read,
	 * and no retries.
	 */
	public static JsonNode longPollingRequest(URL url, int timeout)
			throws WHPParceException {
		return basicRequest(url, timeout);
	}

	/**
	 * GET with timeout -1, which leaves the connection's default timeouts in place.
	 */
	private static JsonNode basicRequest(URL url) throws WHPParceException {
		return basicRequest(url, -1);
	}

	/**
	 * Core GET. It opens the connection, sets headers, reads the body and gunzips it if needed,
	 * parses it into a tree and passes the tree to errorHandler. A failure to open or read the
	 * connection maps to NO_INTERNET. Gzip setup failure and a null tree map to IO_ERROR. A parse
	 * failure maps to the exception's class name, and a server error becomes whatever the handler
	 * throws.
	 */
	private static JsonNode basicRequest(URL url, int timeoutMillis,
			ErrorHandler errorHandler) throws WHPParceException {
		Log.d(TAG, "requested url = " + url);

		URLConnection conn = null;
		try {
			conn = url.openConnection();

			// Only positive values set timeouts; 0 and -1 both keep the defaults.
			if (timeoutMillis > 0) {
				conn.setConnectTimeout(timeoutMillis);
				conn.setReadTimeout(timeoutMillis);
			}
		} catch (IOException ioe) {
			Log.e("JParcer", "IOExeption: request = " + url);
			throw new WHPParceException(ioe.getMessage(),
					WHPParceException.NO_INTERNET);
		}

		conn.setRequestProperty("User-Agent", getUserAgent());

		// Asks for a gzip body; the stream is wrapped below only when the response header confirms
		// gzip.
		conn.setRequestProperty("Accept-Encoding", "gzip");

		InputStream is = null;

		// getInputStream sends the request. For HttpURLConnection, refused connections and HTTP
		// error statuses surface here as IOException and are reported as NO_INTERNET.
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			throw new WHPParceException(e.getMessage(),
					WHPParceException.NO_INTERNET);
		}

		// The header must equal gzip exactly. Any other non-null encoding is read raw and logged,
		// and a missing header is read raw without logging.
		if (conn != null && conn.getContentEncoding() != null
				&& conn.getContentEncoding().equals("gzip")) {
			try {
				is = new GZIPInputStream(is);
			} catch (Exception e) {
				throw new WHPParceException(e.getMessage(),
						WHPParceException.IO_ERROR);
			}
		} else if (conn != null && conn.getContentEncoding() != null)
			Log.e("JParcer", "not gzipped. " + url);

		JsonNode node = null;

		try {
			node = getMapper().readValue(is, JsonNode.class);
		} catch (Exception e) {
			// The parser message is logged only when the server declared a positive body length;
			// getContentLength gives -1 when the length is unknown.
			if (conn.getContentLength() > 0) {
				Log.e("JParcer", e.getMessage());
			}
			Log.e(TAG, "error in request: " + url);
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} finally {
			// The stream is closed whether or not parsing succeeded, and a failure to close is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// A null result from readValue without an exception is reported as IO_ERROR rather than
		// passed on to the handler.
		if (node == null) {
			Log.e(TAG, "Returned node is null in request: " + url);
			throw new WHPParceException(
					"Something wrong with server. Returned node is null!",
					WHPParceException.IO_ERROR);
		}

		// The handler either returns the node to use or throws; the URL is logged before the
		// exception is passed on.
		try {
			node = errorHandler.check(node);
		} catch (WHPParceException e) {
			Log.e(TAG, "Error in request: " + url);
			throw e;
		}

		return node;
	}

	/**
	 * Core POST. It writes postData as the body and parses the reply, then applies the same error
	 * rules as BasicErrorHandler inline, so no ErrorHandler can be chosen here. Callers get one
	 * attempt with no retries and the connection's default timeouts.
	 */
	private static JsonNode basicPostRequest(URL url, String postData)
			throws WHPParceException {
		Log.d(TAG, " post req. requested url = " + url + " postdata size = "
				+ postData.length());

		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException ioe) {
			Log.e("JParcer", "IOExeption");
			throw new WHPParceException(ioe.getMessage(),
					WHPParceException.NO_INTERNET);
		}

		conn.setRequestProperty("User-Agent", getUserAgent());

		// A ProtocolException from setRequestMethod is only logged, and the request goes on with
		// the connection's current method.
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			WHPLog.w(TAG, "", e);
		}

		conn.setRequestProperty("Accept-Encoding", "gzip");
		// Content-Length and the body written below both come from getBytes() in the platform
		// default charset, so their lengths agree.
		conn.setRequestProperty("Content-Length", "" + postData.getBytes().length);
		conn.setDoOutput(true);
		conn.setDoInput(true);

		try {
			Log.d("Jparcer", "trying to connect");
			conn.connect();
		} catch (IOException e) {
			Log.e("Jparcer", e.getMessage());
			throw new WHPParceException(e.getMessage(),
					WHPParceException.NO_INTERNET);
		}

		// A write failure is only logged; the reply is still read below.
		try {
			OutputStream out = conn.getOutputStream();
			Log.d("Jparcer", "staring write");
			out.write(postData.getBytes());
			Log.d("Jparcer", "writed");
			out.flush();
			out.close();
		} catch (Exception e) {
			WHPLog.w(TAG, "", e);
		}

		InputStream is = null;

		// As in basicRequest, failures to fetch the reply stream are reported as NO_INTERNET.
		try {
			is = conn.getInputStream();
		} catch (Exception e) {
			Log.e("Jparcer", e.getMessage());
			throw new WHPParceException(e.getMessage(),
					WHPParceException.NO_INTERNET);
		}

		if (conn != null && conn.getContentEncoding() != null
				&& conn.getContentEncoding().equals("gzip")) {
			try {
				Log.d("Jparcer", "gziped stream");
				is = new GZIPInputStream(is);
			} catch (Exception e) {
				Log.e("Jparcer", e.getMessage());
				throw new WHPParceException(e.getMessage(),
						WHPParceException.IO_ERROR);
			}
		} else
			Log.d("JParcer", "not gzipped " + conn.getContentEncoding());

		JsonNode node = null;

		// Reads the whole reply as text, line by line, and joins the lines without separators
		// before parsing. InputStreamReader uses the platform default charset, and the full text
		// is logged at debug level.
		try {
			String s = "";
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			
			s = total.toString();

			Log.d("Jparcer", s);

			node = getMapper().readValue(s.getBytes(), JsonNode.class);

		} catch (Exception e) {
			Log.e("JParcer", e.getMessage());
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		if (node == null) {
			throw new WHPParceException(
					"Something wrong with server. Returned node is null!",
					WHPParceException.IO_ERROR);
		}

		// A reply without an error field is returned as is.
		if (!node.has("error"))
			return node;

		JsonNode error_node = node.get("error");

		String info = "";
		String code = "";

		// A top-level info wins over error.info. The code is error.code, or the error value's own
		// text when it is a plain value. For example, {"error":"bad_token","info":"expired"} gives
		// info expired and code bad_token.
		if (node.has("info")) {
			info = node.get("info").asText();
		} else if (error_node.has("info")) {
			info = error_node.get("info").asText();
		}

		if (error_node.has("code")) {
			code = error_node.get("code").asText();
		} else {
			code = error_node.asText();
		}

		Log.e("JParcer", "Error node : " + info + code);

		// These codes are not treated as failures; the node is returned as is
		if (code.equalsIgnoreCase("API_AlreadyInUse")
				|| code.equalsIgnoreCase("API_PendingConfirmation"))
			return node;

		throw new WHPParceException(info, code);
	}

	/**
	 * Starts the retry chain at attempt 1.
	 */
	private static JsonNode retryableRequest(URL url)
			throws WHPParceException {
		return retryableRequest(url, 1);
	}

	/**
	 * Runs basicRequest with the default timeout and handler. Only IO_ERROR and NO_INTERNET
	 * failures are retried, by recursion with attemptCount + 1 and no pause between attempts.
	 * Server error codes and parser class-name codes are thrown at once.
	 */
	private static JsonNode retryableRequest(URL url, int attemptCount)
			throws WHPParceException {
		JsonNode node = null;

		try {
			node = basicRequest(url);
		} catch (WHPParceException e) {
			if (!e.code.equals(WHPParceException.IO_ERROR)
					&& !e.code.equals(WHPParceException.NO_INTERNET))
			{
				throw e;
			}
			

			Log.e(TAG, "Attempt #" + attemptCount + " failed. " + e.info);
			// Trace: attempts 1, 2 and 3 fail and recurse; attempt 4 fails, 4 > 3 holds, and that
			// last exception goes to the caller.
			if (attemptCount > MAX_ATTEMPT_COUNT)
				throw e;

			node = retryableRequest(url, attemptCount + 1);
		}

		// basicRequest throws rather than returning null, so this check only guards against a null
		// result that slips through.
		if (node == null)
			throw new WHPParceException("node was null",
					WHPParceException.IO_ERROR);

		return node;
	}

	/**
	 * Maps the whole tree, with no path.
	 */
	private static <E> E getRequestResult(JsonNode node,
                                          TypeReference<E> typeReference) throws WHPParceException {
		return getRequestResult(node, null, typeReference);
	}

	/**
	 * Follows nodes in order from the root, so {"followers","list"} reads node.followers.list,
	 * then maps the node found with the shared mapper. If a step is missing, either the next get
	 * call fails or innerNode ends up null, and both cases land in the catch below.
	 */
	private static <E> E getRequestResult(JsonNode node, String[] nodes,
                                          TypeReference<E> typeReference) throws WHPParceException {
		try {
			JsonNode innerNode = node;
			if (nodes != null) {
				for (String n : nodes) {
					innerNode = innerNode.get(n);
				}
			}

			if (innerNode == null)
				throw new NullPointerException("InnerNode is null");

			E e = getMapper().readValue(innerNode, typeReference);

			return e;
		} catch (Exception e) {
			// When mapping fails and the root carries an error field, the server's info and code
			// are reported instead of the mapping message, using the same extraction as
			// BasicErrorHandler. Otherwise only the message is kept and code stays null.
			if (node != null && node.has("error")) {
				JsonNode error_node = node.get("error");

				String info = "";
				String code = "";

				if (node.has("info")) {
					info = node.get("info").asText();
				} else if (error_node.has("info")) {
					info = error_node.get("info").asText();
				}

				if (error_node.has("code")) {
					code = error_node.get("code").asText();
				} else {
					code = error_node.asText();
				}

				throw new WHPParceException(info, code);
			}

			throw new WHPParceException(e.getMessage());
		}
	}

	/**
	 * Fetches with retries, then maps the photos field to PhotoList.
	 */
	public static PhotoList getPhotoList(URL url) throws WHPParceException {
		JsonNode node = retryableRequest(url);
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		return getRequestResult(node, new String[] { "photos" },
				new TypeReference<PhotoList>() {
				});
	}

	/**
	 * Same photos path as the URL variant, for a tree the caller has already fetched.
	 */
	public static PhotoList getPhotoList(JsonNode node) throws WHPParceException {
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		return getRequestResult(node, new String[] { "photos" }, new TypeReference<PhotoList>() {
		});
	}

	public static StoryObject getStory(JsonNode node) throws WHPParceException {
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		return getRequestResult(node, new String[] { "story" },
				new TypeReference<StoryObject>() {
				});
	}

	/**
	 * Same photos path as getPhotoList, but mapped to a plain list of PhotoObject.
	 */
	public static ArrayList<PhotoObject> getApprovePhotoList(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "photos" },
				new TypeReference<ArrayList<PhotoObject>>() {
				});
	}

	/**
	 * Picks the list by the first wrapper key found, checked in this order: followers, followings,
	 * newfaces and likers, each read at <key>.list, and last a bare list at the root. A reply with
	 * several of these keys uses the earliest in that order. A reply with none throws a
	 * message-only exception.
	 */
	public static List<UserObject> getUserInfoList(URL url)
			throws WHPParceException {
		JsonNode node = retryableRequest(url);

		if (node.has("followers"))
			return getRequestResult(node, new String[] { "followers", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("followings"))
			return getRequestResult(node,
					new String[] { "followings", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("newfaces"))
			return getRequestResult(node, new String[] { "newfaces", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("likers"))
			return getRequestResult(node, new String[] { "likers", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("list"))
			return getRequestResult(node.get("list"),
					new TypeReference<List<UserObject>>() {
					});
		else {
			throw new WHPParceException("error! no known node");
		}
	}

	/**
	 * Same key selection as the GET variant, but the reply comes from a single POST through
	 * basicPostRequest, with no retries and its inline error check.
	 */
	public static List<UserObject> getUserInfoList(URL url, String postString)
			throws WHPParceException {
		JsonNode node = basicPostRequest(url, postString);

		if (node.has("followers"))
			return getRequestResult(node, new String[] { "followers", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("followings"))
			return getRequestResult(node,
					new String[] { "followings", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("newfaces"))
			return getRequestResult(node, new String[] { "newfaces", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("likers"))
			return getRequestResult(node, new String[] { "likers", "list" },
					new TypeReference<List<UserObject>>() {
					});
		else if (node.has("list"))
			return getRequestResult(node.get("list"),
					new TypeReference<List<UserObject>>() {
					});
		else {
			throw new WHPParceException("error! no known node");
		}
	}

	public static EventsObject getEvents(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "events" },
				new TypeReference<EventsObject>() {
				});
	}

	public static DialogsObject getDialogs(URL url) throws WHPParceException {
		// The whole reply, not a sub-field, maps to DialogsObject.
		return getRequestResult(retryableRequest(url),
				new TypeReference<DialogsObject>() {
				});
	}

	public static DialogObject getDialog(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "dialog" },
				new TypeReference<DialogObject>() {
				});
	}

	public static DialogMessage getDialogMessage(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "message" },
				new TypeReference<DialogMessage>() {
				});
	}

	public static DialogMessages getDialogMessages(URL url)
			throws WHPParceException {
		// The whole reply maps to DialogMessages, unlike getDialogMessage, which reads the message
		// field.
		return getRequestResult(retryableRequest(url),
				new TypeReference<DialogMessages>() {
				});
	}

	public static SettingsObject getSettings(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "settings" },
				new TypeReference<SettingsObject>() {
				});
	}

	public static TimeLineObject getTimeline(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "feed" },
				new TypeReference<TimeLineObject>() {
				});
	}

	public static PhotoFeedObject getPhotoFeed(URL url) throws WHPParceException {
		JsonNode node = retryableRequest(url);
		// Reads the feed field; getTimeline uses the same field with a different target type.
		PhotoFeedObject obj = getRequestResult(node, new String[] { "feed" },
				new TypeReference<PhotoFeedObject>() {
				});
		return obj;
	}

	public static PhotoFeedCountersObject getPhotoFeedCounters(URL url)
			throws WHPParceException {
		JsonNode node = retryableRequest(url);
		// Only the counters field is mapped.
		PhotoFeedCountersObject obj = getRequestResult(node,
				new String[] { "counters" },
				new TypeReference<PhotoFeedCountersObject>() {
				});
		return obj;
	}

	public static PhotoObject getPhotoObject(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "photo" },
				new TypeReference<PhotoObject>() {
				});
	}

	/**
	 * Maps the given node itself, with no path, unlike the URL variant, which reads the photo
	 * field.
	 */
	public static PhotoObject getPhotoObject(JsonNode node) throws WHPParceException {
		return getRequestResult(node, new TypeReference<PhotoObject>() {
		});
	}

	public static SearchObject getSearchObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<SearchObject>() {
				});
	}

	public static List<String> getSuggestions(URL url) throws WHPParceException {
		// The suggest field maps to a list of strings.
		return getRequestResult(retryableRequest(url),
				new String[] { "suggest" },
				new TypeReference<ArrayList<String>>() {
				});
	}

	public static BannerObject getBannerObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<BannerObject>() {
				});
	}

	/**
	 * Parses a JSON string without any server error check. Any failure is logged together with the
	 * input, and null is returned instead of an exception.
	 */
	public static PhotoObject parcePhotoObject(String input) {
		PhotoObject phObj = null;

		try {
			phObj = getMapper().readValue(input,
					new TypeReference<PhotoObject>() {
					});
		} catch (Exception e) {
			Log.e(TAG, "Error in parcePhotoObject. input string = " + input
					+ ". Error " + e.getMessage());
		}

		return phObj;
	}

	/**
	 * Parses a JSON string, runs the default error check on it, then maps its message field. An
	 * error reply is rethrown as WHPParceException. Other failures, such as malformed JSON, are
	 * logged and give null, and so does a null tree from readTree.
	 */
	public static DialogMessage parceDialogMessageObject(String input)
			throws WHPParceException {
		DialogMessage phObj = null;

		try {
			JsonNode node = getMapper().readTree(input);

			if (node != null) {
				// The handler's return value is not used; the call is made only for the exception
				// it throws on an error field.
				ERROR_HANDLER_DEFAULT.check(node);

				phObj = getMapper().readValue(node.get("message"),
						new TypeReference<DialogMessage>() {
						});
			}
		} catch (WHPParceException e) {
			Log.w(TAG, "Error in parceDialogMessageObject");
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Error in DialogMessage. input string = " + input
					+ ". Error " + e.getMessage());
		}

		return phObj;
	}

	/**
	 * Same contract as parcePhotoObject: no error check, and null after logging on any failure.
	 */
	public static BackgroundObject parceBackgroundObject(String input) {
		BackgroundObject phObj = null;

		try {
			phObj = getMapper().readValue(input,
					new TypeReference<BackgroundObject>() {
					});
		} catch (Exception e) {
			Log.e(TAG, "Error in parceBackgrObject. input string = " + input
					+ ". Error " + e.getMessage());
		}

		return phObj;
	}

	public static StoryObject getStoryObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new String[] { "story" }, new TypeReference<StoryObject>() {
				});
	}

	/**
	 * The stories field maps to DailyStoriesObject.
	 */
	public static DailyStoriesObject getDailyStories(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new String[] { "stories" },
				new TypeReference<DailyStoriesObject>() {
				});
	}

	public static StoryObject getDailyStoryObject(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "story" },
				new TypeReference<StoryObject>() {
				});
	}

	public static UserObject getUserInfoObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "user" },
				new TypeReference<UserObject>() {
				});
	}

	public static PromosObject getPromos(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "promos" },
				new TypeReference<PromosObject>() {
				});
	}

	/**
	 * Returns last_activity as an Integer, or null when its text is "null", which is how Jackson
	 * renders a JSON null. For example, {"last_activity":1400} gives 1400. Text that is not a
	 * number makes Integer.parseInt throw NumberFormatException, which is not wrapped.
	 */
	public static Integer getUserLastActivity(URL url) throws WHPParceException {
		JsonNode node = retryableRequest(url);
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		String stamp = node.get("last_activity").asText();
		if (stamp == null || "null".equals(stamp)) {
			return null;
		} else {
			return Integer.parseInt(stamp);
		}
	}

	/**
	 * Fetches with retries and delegates to the node variant, which maps the whole reply.
	 */
	public static SignInObject getSignInObject(URL url)
			throws WHPParceException {
		return getSignInObject(retryableRequest(url));
	}

	public static SignInObject getSignInObject(JsonNode n)
			throws WHPParceException {
		return getRequestResult(n, new TypeReference<SignInObject>() {
		});
	}

	public static ArrayList<ContactObject> getContactObjectList(JsonNode n) throws WHPParceException {
		return getRequestResult(n, new TypeReference<ArrayList<ContactObject>>() {
		});
	}

	/**
	 * The payload sits under the response field of this reply.
	 */
	public static VkPostObject getVkPostObject(URL url)
			throws WHPParceException {
		JsonNode node = retryableRequest(url);
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		return getRequestResult(node, new String[] { "response" },
				new TypeReference<VkPostObject>() {
				});
	}

	/**
	 * Single GET with the VK handler, no timeout and no retries. Returns true only when the reply
	 * has a response field. An error field is thrown by the handler, so false means neither field
	 * was present.
	 */
	public static boolean sendVkInvite(URL url) throws WHPParceException {
		JsonNode node = basicRequest(url, -1, getVkErrorHandler());

		boolean result = node != null && node.has("response");

		return result;
	}

	/**
	 * Same response wrapper as getVkPostObject, mapped to a list of contacts.
	 */
	public static ArrayList<VkContactObject> getVkContactObjectList(URL url) throws WHPParceException {
		JsonNode node = retryableRequest(url);
		if (node == null) {
			throw new WHPParceException("invalid response");
		}
		return getRequestResult(node, new String[] { "response" },
				new TypeReference<ArrayList<VkContactObject>>() {
				});
	}

	/**
	 * Runs the fetched tree through the mapper again as a JsonNode, so failures follow
	 * getRequestResult's error rules. getRawJsonNode returns the fetched tree directly.
	 */
	public static JsonNode getJsonNode(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<JsonNode>() {
				});
	}

	public static JsonNode getRawJsonNode(URL url) throws WHPParceException {
		return retryableRequest(url);
	}

	/**
	 * Creates the VK handler on the first call and reuses it afterwards.
	 */
	private static VkErrorHandler getVkErrorHandler() {
		if (vkErrorHandler == null) {
			vkErrorHandler = new VkErrorHandler();
		}
		return vkErrorHandler;
	}

	public static OkObject getOkObject(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<OkObject>() {
				});
	}

	/**
	 * POST variant: one attempt, the inline error check of basicPostRequest, and the whole reply
	 * mapped to OkObject.
	 */
	public static OkObject getOkObject(URL url, String postString)
			throws WHPParceException {
		return getRequestResult(basicPostRequest(url, postString),
				new TypeReference<OkObject>() {
				});
	}

	public static ExpiredOkObject getExpiredOkObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<ExpiredOkObject>() {
				});
	}

	public static PurchaseOkObject getPurchaseOkObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<PurchaseOkObject>() {
				});
	}

	public static ArrayList<StoryCategoryObject> getStoryCategories(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new String[] { "storycats" },
				new TypeReference<ArrayList<StoryCategoryObject>>() {
				});
	}

	/**
	 * Builds a map keyed by story id from a reply whose top-level field names are numeric ids. For
	 * example, {"12":{"photos_count":3,"cover":{...}}} gives key 12 with photosCount 3 and the
	 * cover bound to PhotoObject. Jackson parse, mapping and I/O failures become IO_ERROR.
	 */
	public static HashMap<Integer, UserStoryCoverObject> getUserStories(URL url)
			throws WHPParceException {
		HashMap<Integer, UserStoryCoverObject> object = new HashMap<Integer, UserStoryCoverObject>();
		JsonNode root_node = retryableRequest(url);

		if (root_node != null) {

			Iterator<String> names = root_node.getFieldNames();
			while (names.hasNext()) {
				String id = names.next();

				try {
					UserStoryCoverObject storyCover = new UserStoryCoverObject();
					// A non-numeric key makes parseInt throw NumberFormatException, which none of
					// the catches below handle.
					storyCover.storyId = Integer.parseInt(id);

					JsonNode node = root_node.get(id);

					// For a node that is not an integer, getIntValue gives 0.
					storyCover.photosCount = node.get("photos_count").getIntValue();
					storyCover.cover = mapper.treeToValue(node.get("cover"),
							PhotoObject.class);
					object.put(storyCover.storyId, storyCover);

				} catch (JsonParseException e) {
					throw new WHPParceException("node parse error", WHPParceException.IO_ERROR);
				} catch (JsonMappingException e) {
					throw new WHPParceException("node mapping error", WHPParceException.IO_ERROR);
				} catch (IOException e) {
					throw new WHPParceException("IO error", WHPParceException.IO_ERROR);
				}

			}
		}

		return object;
	}

	public static ArrayList<CommentObject> getCommentsObjects(URL url)
			throws WHPParceException {
		// Comments are read from comments.list.
		return getRequestResult(retryableRequest(url),
				new String[] { "comments", "list" },
				new TypeReference<ArrayList<CommentObject>>() {
				});
	}

	public static CommentObject getCommentObject(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "comment" },
				new TypeReference<CommentObject>() {
				});
	}

	public static LikesObject getLikesObject(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<LikesObject>() {
				});
	}

	public static TimeObject getTimeObject(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<TimeObject>() {
				});
	}

	public static PurchaseList getPurchaseList(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<PurchaseList>() {
				});
	}

	/**
	 * Fetches with Apache HttpClient instead of URLConnection, so none of the User-Agent, gzip,
	 * retry or handler logic applies. BasicResponseHandler throws HttpResponseException, an
	 * IOException, for statuses of 300 and above; it is wrapped with the exception's class name as
	 * the code. An id field means a user. An error field becomes a message-only exception carrying
	 * the server's message and code, and any other shape is rejected.
	 */
	public static FBUserObject getFBUserObject(URL url)
			throws WHPParceException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url.toString());
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			String answ = httpClient.execute(httpGet, responseHandler);

			Log.d("getFBUserObject", "fbserver responce : " + answ);

			JsonNode node = getMapper().readValue(answ, JsonNode.class);

			Log.d("getFBUserObject", "JsonNode = " + node.toString());

			if (node.has("id")) {
				FBUserObject object = getMapper().readValue(node,
						FBUserObject.class);
				return object;
			} else if (node.has("error")) {
				FBErrorObject err = getMapper().readValue(node.get("error"),
						FBErrorObject.class);

				throw new WHPParceException("FBServer error. Message : "
						+ err.message + ".Code : " + err.code);
			} else {
				throw new WHPParceException("Unknown FBServer answer. "
						+ node.toString());
			}

		} catch (JsonParseException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} catch (JsonMappingException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} catch (IOException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} catch (WHPParceException e) {
			throw e;
		}
	}

	/**
	 * Reads a reply string. An error field is mapped to FBErrorObject, while an id field yields a
	 * built object with code -1 and the id in its message, meaning no error. Null input and
	 * unknown shapes throw message-only exceptions.
	 */
	public static FBErrorObject getFBErrorObject(String s)
			throws WHPParceException {

		if (s == null) {
			throw new WHPParceException("Facebook fucked up. Try again later.");
		}

		Log.d("getFBErrorObject", "string  = " + s);

		try {

			JsonNode node = getMapper().readValue(s, JsonNode.class);

			FBErrorObject err = null;

			if (node.has("error")) {
				err = getMapper().readValue(node.get("error"),
						FBErrorObject.class);
			} else if (node.has("id")) {
				err = new FBErrorObject();
				err.code = -1;
				err.message = "All ok. Id = " + node.get("id").toString();
			} else
				throw new WHPParceException("Unknown FBServer answer. "
						+ node.toString());

			return err;

		} catch (JsonParseException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} catch (JsonMappingException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		} catch (IOException e) {
			throw new WHPParceException(e.getMessage(), e.getClass()
					.getCanonicalName());
		}
	}

	/**
	 * Serializes the location to JSON. If serialization fails, the failure is logged and null is
	 * returned.
	 */
	public static String getLocationString(LocationObject lo) {
		String s = null;

		try {
			s = getMapper().writeValueAsString(lo);
		} catch (Exception e) {

			WHPLog.w(TAG, "", e);

		}

		return s;
	}

	/**
	 * Returns the raw tree, fetched with retries, for the caller to read.
	 */
	public static JsonNode getPOIs(URL url) throws WHPParceException {
		return retryableRequest(url);
	}

	public static JsonNode getAddress(URL url) throws WHPParceException {
		return retryableRequest(url);
	}

	public static ArrayList<PhotoObject> getRateList(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "photos" },
				new TypeReference<ArrayList<PhotoObject>>() {
				});
	}

	/**
	 * Maps the list field of a tree the caller has already fetched.
	 */
	public static ArrayList<EventObject> getEvents(JsonNode node) throws WHPParceException {
		return getRequestResult(node, new String[] { "list" },
				new TypeReference<ArrayList<EventObject>>() {
				});
	}

	public static ArrayList<RewardObject> getRewards(JsonNode node) throws WHPParceException {
		// The whole node is logged at verbose level before its rewards field is mapped.
		Log.v(TAG, "node: " + node);
		return getRequestResult(node, new String[] { "rewards" }, new TypeReference<ArrayList<RewardObject>>() {
		});
	}

	public static ArrayList<BadgeObject> getBadgeRewards(JsonNode node) throws WHPParceException {
		{
			Log.v(TAG, "node: " + node);
			// Same rewards field as getRewards, mapped to BadgeObject instead.
			return getRequestResult(node, new String[]{"rewards"}, new TypeReference<ArrayList<BadgeObject>>() {
			});
		}
	}

	public static ArrayList<RewardObject> getSimpleRewards(URL url) throws WHPParceException {
		// Only the simple field is mapped, to a list of RewardObject.
		return getRequestResult(retryableRequest(url), new String[] { "simple" },
				new TypeReference<ArrayList<RewardObject>>() {
				});
	}

	public static ArrayList<BadgeObject> getBadges(URL url) throws WHPParceException {
		return getRequestResult(retryableRequest(url), new String[] { "badges" },
				new TypeReference<ArrayList<BadgeObject>>() {
				});
	}

	public static DailyRewardObject getDailyReward(URL url)
			throws WHPParceException {
		// The daily_reward field maps to DailyRewardObject.
		return getRequestResult(retryableRequest(url),
				new String[] { "daily_reward" },
				new TypeReference<DailyRewardObject>() {
				});
	}

	public static ProfilePromoObject getProfilePromo(URL url)
			throws WHPParceException {
		return getRequestResult(retryableRequest(url),
				new TypeReference<ProfilePromoObject>() {
				});
	}

	/**
	 * Inspects a parsed reply and either returns the node to use or throws WHPParceException;
	 * basicRequest passes on whatever it returns.
	 */
	public interface ErrorHandler {
		JsonNode check(JsonNode node) throws WHPParceException;
	}

	/**
	 * Carries an info text and a code alongside the message. The two-argument constructor fills
	 * both, while the other constructors leave them null.
	 */
	public static class WHPParceException extends Exception {

		/**
		 * Code for gzip setup failures and null trees; retryableRequest retries it.
		 */
		public static final String IO_ERROR = "io_error";
		/**
		 * Code for failures to open a connection or fetch its reply; retryableRequest retries it.
		 */
		public static final String NO_INTERNET = "no_internet";

		private static final long serialVersionUID = 3267693582324942804L;
		public String info;
		public String code;

		public WHPParceException() {
		}

		public WHPParceException(String info, String code) {
			super("Error in api request! Server says : info =" + info
					+ " and code = " + code);
			this.info = info;
			this.code = code;
		}

		public WHPParceException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Treats any error field as a failure, with the error value's text as the message and code
	 * left null; no codes are exempt.
	 */
	public static class VkErrorHandler implements ErrorHandler {

		@Override
		public JsonNode check(JsonNode node) throws WHPParceException {
			if (node.has("error")) {
				throw new WHPParceException(node.get("error").asText());
			}
			return node;
		}

	}

	/**
	 * Default handler. An error field is a failure unless its code equals API_AlreadyInUse or
	 * API_PendingConfirmation, ignoring case; in that case the node is returned for the caller to
	 * read.
	 */
	public static class BasicErrorHandler implements ErrorHandler {

		@Override
		public JsonNode check(JsonNode node) throws WHPParceException {
			if (node.has("error")) {

				JsonNode error_node = node.get("error");

				String info = "";
				String code = "";

				// Same extraction as basicPostRequest, so {"error":{"code":"X","info":"y"}} gives
				// code X and info y, and a top-level info would override y.
				if (node.has("info")) {
					info = node.get("info").asText();
				} else if (error_node.has("info")) {
					info = error_node.get("info").asText();
				}

				if (error_node.has("code")) {
					code = error_node.get("code").asText();
				} else {
					code = error_node.asText();
				}

				if (code.equalsIgnoreCase("API_AlreadyInUse")
						|| code.equalsIgnoreCase("API_PendingConfirmation"))
					return node;

				Log.d(TAG, "error node : " + node);

				throw new WHPParceException(info, code);

			}
			return node;
		}

	}
}
