/*
 * Assembles GET request URLs for the service API from a base path, an endpoint suffix and ordered
 * query parameters. Callers chain add calls, then call getURL or getRequestUri, and each build
 * starts a new string. The string is the base path, the suffix and '?', then an auth string, then
 * each pair as &name=value with the value URL-encoded as UTF-8, then lang unless disabled, and
 * finally a ts millisecond timestamp. Login state, auth string and locale are read from Storage at
 * build time, not at construction.
 */
package com.pelnonex.service.handlers;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Storage;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpUriBuilder {
    private final static String TAG = "whp.HttpUriBuilder";

    /**
     * Created on the first add; insertion order is query order, and duplicate names are all kept.
     */
    private ArrayList<NVPair> pairs;
    private String requestExtension;
    private boolean noLang = false;
    private final boolean isAuthNeed;
    /**
     * The version 2 base unless the versioned constructor picks version 1 or setBaseApiPath
     * replaces it.
     */
    private String baseApiPath = REQ_BASE_API_PATH;
    private StringBuilder stringBuilder;
    private int version = 2;
    private String auth;

    public static final String REQ_BASE_API_PATH_OLD = "http://api.service.example/api/";
    public static final String REQ_BASE_API_PATH = "http://api.service.example/api/v2/";
    public static final String REQ_BASE_VK_API_PATH = "https://api.vk.com/method/";

    static final String REQ_START_PARAMS = "?";
    static final String REQ_AMP = "&";
    static final String REQ_EQUALS = "=";

    public HttpUriBuilder(String apiAddressExtension, boolean isAuthNeed) {
        this.requestExtension = apiAddressExtension;
        this.isAuthNeed = isAuthNeed;
    }

    public HttpUriBuilder(String apiAddressExtension, boolean isAuthNeed, int version) {
        // Only versions 1 and 2 are accepted; 3 throws IllegalArgumentException before any field
        // is set.
        if (version < 1 || version > 2) {
            throw new IllegalArgumentException("Illegal version: "+version);
        }
        this.requestExtension = apiAddressExtension;
        this.isAuthNeed = isAuthNeed;
        this.version = version;
        if (version == 1) {
            baseApiPath = REQ_BASE_API_PATH_OLD;
        } else {
            baseApiPath = REQ_BASE_API_PATH;
        }
    }

    public HttpUriBuilder(String apiAddressExtension, boolean isAuthNeed, boolean noLang) {
        this(apiAddressExtension, isAuthNeed);
        this.noLang = noLang;
    }

    public HttpUriBuilder(String apiAddressExtension, boolean isAuthNeed, boolean noLang, int version) {
        this(apiAddressExtension, isAuthNeed, version);
        this.noLang = noLang;
    }

    public URL getURL() {
        URL result = null;
        try {
            // A malformed URL is logged and null is returned, so callers get null rather than an
            // exception.
            result = getRequestUri().getURI().toURL();
        } catch (MalformedURLException e) {
            WHPLog.w(TAG, "", e);
        }
        return result;
    }

    public HttpUriBuilder setRequestAddresExtensoin(String apiAddressExtension) {
        this.requestExtension = apiAddressExtension;
        return this;
    }

    /**
     * A negative page omits offset but limit is always added: (-1, 10) adds only limit=10.
     */
    public HttpUriBuilder addPagination(int page, int count) {
        if (page >= 0) {
            add(NVPair.REQ_OFFSET, page);
        }
        add(NVPair.REQ_LIMIT, count);
        return this;
    }


    public HttpUriBuilder add(final NVPair nvPair) {
        if (pairs == null) {
            pairs = new ArrayList<NVPair>();
        }
        pairs.add(nvPair);
        return this;
    }

    public HttpUriBuilder add(final String name, final String value) {
        return add(new NVPair(name, value));
    }

    public HttpUriBuilder add(final String name, final int value) {
        return add(name, String.valueOf(value));
    }

    public HttpUriBuilder add(final String name, final long value) {
        return add(name, String.valueOf(value));
    }

    public HttpUriBuilder add(final String name, final boolean value) {
        return add(name, String.valueOf(value));
    }

    /** Sends this auth string, not the signed-in account's: for requests that end a session. */
    public HttpUriBuilder setAuth(final String auth) {
        this.auth = auth;
        return this;
    }

    /**
     * Replaces the base, including one chosen by the version constructor; the suffix is appended
     * with no separator added.
     */
    public void setBaseApiPath(final String path) {
        this.baseApiPath = path;
    }

    public HttpUriRequest getRequestUri() {
        stringBuilder = new StringBuilder();

        stringBuilder.append(baseApiPath);
        stringBuilder.append(requestExtension);
        // Every pair begins with '&', so with no auth string the query reads ?&name=value.
        stringBuilder.append(REQ_START_PARAMS);

        // An explicit auth string wins over the stored session. The stored one is added only when
        // isAuthNeed is set and Storage reports a login.
        if (auth != null) {
            stringBuilder.append(auth);
        } else if (isAuthNeed && Storage.instance.isLogged()) {
            stringBuilder.append(Storage.instance.getAuthString());
        }

        if (pairs != null) {
            for (NVPair n : pairs) {
                stringBuilder.append(REQ_AMP);
                stringBuilder.append(n.name);
                stringBuilder.append(REQ_EQUALS);
                try {
                    // A null value aborts the whole build with a NullPointerException naming the
                    // parameter; names themselves are appended unencoded.
                    if (n.value == null) {
                        throw new NullPointerException("Value is null from param_name = "+n.name);
                    }
                    // URLEncoder applies form encoding, so a space becomes '+': "hi there" gives
                    // hi+there.
                    stringBuilder.append(URLEncoder.encode(n.value, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    WHPLog.w(TAG, "", e);
                }
            }
        }

        if (!noLang) {
            stringBuilder.append(REQ_AMP);
            stringBuilder.append("lang");
            stringBuilder.append(REQ_EQUALS);
            stringBuilder.append(Storage.instance.getLocale());
        }

        // timestamp parameter
        stringBuilder.append(REQ_AMP);
        stringBuilder.append("ts");
        stringBuilder.append(REQ_EQUALS);
        stringBuilder.append(System.currentTimeMillis());

        HttpUriRequest result = new HttpGet(stringBuilder.toString());

        return result;
    }

    /**
     * One query parameter; the constants are parameter names shared with callers.
     */
    public static class NVPair {

        public static final String REQ_COUNT = "count";
        public static final String REQ_OFFSET = "offset";
        public static final String REQ_LIMIT = "limit";
        public static final String REQ_PAGE = "page";
        public static final String REQ_AREA = "area";
        public static final String REQ_IN_RATE = "in_rate";
        public static final String REQ_STORY_SORT = "sort";
        public static final String REQ_COMMENT_REPLY_ID = "comment";
        public static final String REQ_COMMENT_TEXT = "text";
        public static final String REQ_LIKE = "like";
        public static final String REQ_PHOTO_ID = "photo";
        public static final String REQ_ACCESS_TOKEN = "access_token";
        public static final String REQ_ACCESS_TOKEN_SOCIAL = "social";
        public static final String REQ_TOKEN = "token";
        public static final String REQ_UID = "uid";
        public static final String REQ_VK_ID = "vk_id";
        public static final String REQ_ACCESS_TOKEN_SECRET = "access_token_secret";
        public static final String REQ_STORY_ID = "story";

        public String name;
        public String value;

        public NVPair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }


}
