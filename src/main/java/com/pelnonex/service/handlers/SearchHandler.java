/*
 * Builds one search request from Intent extras and stores the parsed SearchObject in Storage. The
 * mode chooses the route. HEAD goes to search/head/, adding a per-category limit for each one
 * above zero. SUGGEST goes to search/suggest/. Every other mode goes to search/list/ with a
 * subject parameter. Each route gets the same offset/limit pagination and the query. The result
 * goes to the receiver as a finished or error message.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SearchObject;

import java.net.URL;

public class SearchHandler extends RequestHandler {
    Mode mode;
    String query;
    /**
     * Per-category limits used only by HEAD mode; each defaults to -1 and is sent only when above
     * zero.
     */
    int photo_limit;
    int story_limit;
    int user_limit;
    int hash_limit;
    int offset;
    int limit;

    public enum Mode {
        USER, STORY, PHOTO, HEAD, SUGGEST, HASHTAG
    }

    public SearchHandler(Intent intent) {
        super(intent);
        // Mode.valueOf throws when the mode extra is absent or does not match an enum constant
        // name exactly.
        mode = Mode.valueOf(intent.getStringExtra("com.pelnonex.service.EXTRA_SEARCH_MODE"));
        int page = intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
        query = intent.getStringExtra("com.pelnonex.service.EXTRA_QUERY");
        photo_limit = intent.getIntExtra("com.pelnonex.service.EXTRA_PHOTO_LIMIT", -1);
        story_limit = intent.getIntExtra("com.pelnonex.service.EXTRA_STORY_LIMIT", -1);
        user_limit = intent.getIntExtra("com.pelnonex.service.EXTRA_USER_LIMIT", -1);
        hash_limit = intent.getIntExtra("com.pelnonex.service.EXTRA_HASHTAG_LIMIT", -1);
        offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
        limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);

        // If either offset or limit is missing, both are derived from the page with a page size of
        // 30; for page 2, limit = 30 and offset = 60.
        if (offset == -1 || limit == -1) {
            limit = 30;
            offset = limit * page;
        }
        Log.d(getClass().getName(), "Search handler. page = " + page + " limit = " + limit +
                "offset = " + offset);
    }

    @Override
    public void requestResult() {
        if (receiver == null) return;

        SearchObject result = null;
        try {
            result = JacksonParcer.getSearchObject(getRequest());
            // The result is stored before the null check below, so a null result also overwrites
            // the stored search object.
            Storage.instance.setSearchObject(result);
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (result == null) {
            sendErrorMessage(null);
        } else {
            sendFinishedMessage();
        }
    }

    @Override
    protected URL getRequest() {
        HttpUriBuilder builder;
        if (Mode.HEAD.equals(mode)) {
            builder = new HttpUriBuilder("search/head/", true).addPagination(offset, limit);
            if (user_limit > 0) builder.add("user_limit", user_limit);
            if (photo_limit > 0) builder.add("photo_limit", photo_limit);
            if (story_limit > 0) builder.add("story_limit", story_limit);
            if (hash_limit > 0) builder.add("hashtag_limit", hash_limit);
        } else if (Mode.SUGGEST.equals(mode)) {
            builder = new HttpUriBuilder("search/suggest/", true).addPagination(offset, limit);
        } else {
            builder = new HttpUriBuilder("search/list/", true).addPagination(offset, limit);
            // HEAD and SUGGEST never reach this switch; the default only covers them.
            switch (mode) {
                case USER:
                    builder.add("subject", "user");
                    break;
                case STORY:
                    builder.add("subject", "story");
                    break;
                case PHOTO:
                    builder.add("subject", "photo");
                    break;
                case HASHTAG:
                    builder.add("subject", "hashtag");
                    break;
                default:
                    break;
            }
        }
        // The query is appended last, for every mode.
        return builder.add("query", query).getURL();
    }
}
