/*
 * Runs an explore-and-search screen built on an expandable list whose groups are filled through an
 * ExploreAdapter. Story categories and the daily story come from Storage when both are cached;
 * otherwise the activity asks a background service for them, and onReceiveResult builds the
 * category rows once both replies have come in. Typing in the search header row starts a
 * suggestions task. Submitting, or tapping a suggestion, starts a head search whose result is read
 * back from Storage and split into rows by type, with optional load-more rows. Per-type offsets
 * are shared state: each new search resets them, and each load-more request advances them.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.explore.ExploreAdapter;
import com.pelnonex.adapters.explore.ExploreAdapter.GroupType;
import com.pelnonex.adapters.explore.HashTagRow;
import com.pelnonex.adapters.explore.LoadMoreRow;
import com.pelnonex.adapters.explore.LoadMoreRow.OnShowMoreListener;
import com.pelnonex.adapters.explore.PhotoRow;
import com.pelnonex.adapters.explore.SearchFieldRow;
import com.pelnonex.adapters.explore.StoryCategoryRow;
import com.pelnonex.adapters.explore.StorySetRow;
import com.pelnonex.adapters.explore.SuggestionRow;
import com.pelnonex.adapters.explore.UserRow;
import com.pelnonex.service.data.HashtagList;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.SearchObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryList;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.UserList;
import com.pelnonex.service.data.UserObject;
import com.pelnonex.service.handlers.HttpUriBuilder;
import com.pelnonex.service.handlers.SearchHandler.Mode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The view root cView is inflated before super.onCreate, and initContentView reads its views from
 * cView, so cView must exist before that hook runs.
 */
public class SearchActivity extends AsyncMenuBaseActivity {
    private static final String TAG = "whp.SearchActivity";
    /**
     * This is the page size for every load-more request. After each request the matching offset
     * advances by this amount; for example, photos go from offset 6, to 36, to 66.
     */
    private static final int SEARCH_LIMIT = 30;
    /**
     * The starting values are the counts passed to the Mode.HEAD search. The same four values are
     * restored in onNewIntent, in the search row's click listener and in doSearchAction, so keep
     * all copies consistent.
     */
    private int mPhotoOffset = 6, mStoryOffset = 5, mUserOffset = 10, mHashTagOffset = 5;
    private ExpandableListView mListView;
    private ExploreAdapter mExploreAdapter;
    private String mSearchQuery;
    private TextView tvEmpty;
    /**
     * Taken from the launching intent's search-mode extra. When true, the screen opens with the
     * search field focused and the content groups collapsed.
     */
    boolean showSearch;
    SearchFieldRow searchRow;
    /**
     * Holds the latest suggestions task. It is cancelled before a replacement starts, because a
     * cancelled AsyncTask skips onPostExecute and so cannot overwrite newer suggestions.
     */
    SuggestionsAsyncTask task;
    static final boolean personalization = false;
    /**
     * The inflated layout that initContentView returns as the screen content.
     */
    View cView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableCameraButton = false;
        enableNotificationButton = false;

        cView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.stories_cat_lay, null);

        super.onCreate(savedInstanceState);
        setLabel(Storage.instance.getString(R.string.explore_StaticStoryCategories));

        showSearch = getIntent().getBooleanExtra(
                "com.pelnonex.service.EXTRA_SEARCH_MODE", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the getIntent call below, and any later ones, read the
        // new extras.
        setIntent(intent);
        showSearch = getIntent().getBooleanExtra("com.pelnonex.service.EXTRA_SEARCH_MODE", false);

        mPhotoOffset = 6;
        mStoryOffset = 5;
        mUserOffset = 10;
        mHashTagOffset = 5;

        // searchRow, mExploreAdapter and mListView are assigned only in onLoadedUI and
        // initContentView, so each is null-checked before use.
        if (searchRow != null) {
            searchRow.clearSearch();
            searchRow.clearFocus();
        }
        if (mExploreAdapter != null) {
            mExploreAdapter.clear();
            mExploreAdapter.notifyDataSetChanged();
        }

        // Repeats the search-mode setup from onLoadedUI: label, cancel button, focus, and every
        // content group collapsed.
        if (showSearch) {
            TextView btnCancel = (TextView) findViewById(R.id.tvTopBarLabelCancel);
            setLabel(Storage.instance.getString(R.string.search_StaticStoryCategories));

            btnCancel.setVisibility(View.VISIBLE);
            if (searchRow != null) {
                searchRow.setFocus();
            }
            if (mListView != null) {
                mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_CATEGORIES.ordinal());
                mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_STORIES.ordinal());
                mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_PHOTOS.ordinal());
                mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_PEOPLES.ordinal());
                mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_HASHTAGS.ordinal());
            }
        }

    }

    @Override
    protected void onResume() {
        // reloadTree checks the cache again, so with categories missing here it always starts both
        // service requests.
        if (Storage.instance.getStoryCategories() == null) {
            reloadTree();
        }
        super.onResume();
    }

    @Override
    protected View initContentView() {
        // dontHide stays true until convert has built the category rows and clears it.
        dontHide = true;
        showWaitStub();

        tvEmpty = (TextView) cView.findViewById(R.id.tvEmpty);
        setHelveticaBold(tvEmpty);
        mExploreAdapter = new ExploreAdapter(this);

        mListView = (ExpandableListView) cView.findViewById(R.id.listView);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Group headers are consumed so they can't be toggled by tapping
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v,
                    final int groupPosition, final long id) {
                return true;
            }
        });

        mListView.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(final ExpandableListView expandableListView,
                    final View view, final int groupPosition, final int childPosition,
                    final long id) {
                // Tapping a suggestion copies its text into the search field and runs the search.
                // Every other child click returns false, so default handling applies.
                if (groupPosition == GroupType.TYPE_SUGGESTIONS.ordinal()) {
                    String text = (String) mExploreAdapter.getChild(groupPosition, childPosition);
                    if (searchRow != null) {
                        searchRow.setText(text);
                        doSearchAction();
                        return true;
                    }
                }

                return false;
            }
        });

        // Both the categories and the daily story must be cached. If either one is missing, both
        // are requested again.
        if (Storage.instance.getStoryCategories() != null
                && Storage.instance.getDailyStory() != null) {
            convert(Storage.instance.getStoryCategories());
        } else {
            startService(Intents.getStoriesTreeIntent(this, getReceiver()));
            startService(Intents.getDailyStoryIntent(this, getReceiver()));
        }

        return cView;
    }

    @Override
    protected void toggleMenu() {
        // Focus is dropped and the soft keyboard hidden before the menu toggles, so the keyboard
        // does not stay over it.
        if (searchRow != null) {
            searchRow.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    searchRow.getView().getWindowToken(), 0);
        }
        super.toggleMenu();
    }

    @Override
    protected void onLoadedUI() {
        super.onLoadedUI();

        final TextView btnCancel = (TextView) findViewById(R.id.tvTopBarLabelCancel);
        // The click callback given to the search row only resets the four offsets to their
        // starting values.
        searchRow = new SearchFieldRow(this, inflater, new OnClickListener() {

            @Override
            public void onClick(final View view) {

                mPhotoOffset = 6;
                mStoryOffset = 5;
                mUserOffset = 10;
                mHashTagOffset = 5;

            }
        });

        searchRow.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Accepts the search or done IME actions, or a hardware Enter key-down. The event
                // is null for plain IME actions, so it is null-checked first; because && binds
                // tighter than ||, the Enter test forms one group.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // Empty text is ignored and false is returned, so the editor keeps its default
                    // behaviour.
                    if (searchRow.getText().length() > 0) {
                        doSearchAction();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        searchRow.setListForSearch(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                // count is the number of characters inserted by this change. Typing "cat" after
                // "ca" gives count 1 and fetches suggestions for "cat"; deleting back to "ca"
                // gives count 0, which clears the adapter instead of fetching.
                if (count > 0) {
                    btnCancel.setVisibility(View.VISIBLE);
                    searchRow.setSearchCancelBtnVisibility(View.VISIBLE);
                    // Cancelling the previous task keeps its late result from replacing the
                    // suggestions for the newer text.
                    if (task != null) {
                        task.cancel(true);
                    }
                    task = new SuggestionsAsyncTask();
                    task.execute(s.toString());
                } else {
                    mExploreAdapter.clear();
                    mExploreAdapter.notifyDataSetChanged();
                    mListView.collapseGroup(GroupType.TYPE_SUGGESTIONS.ordinal());
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

        });

        searchRow.setFocusListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Only gaining focus acts here: the label switches, the camera button hides when
                // enabled, and the content groups collapse. Losing focus changes nothing.
                if (hasFocus) {
                    setLabel(Storage.instance.getString(R.string.search_StaticStoryCategories));
                    if (enableCameraButton) {
                        cameraButton.setVisibility(View.GONE);
                    }
                    btnCancel.setVisibility(View.VISIBLE);

                    mListView.collapseGroup(GroupType.TYPE_CATEGORIES.ordinal());
                    mListView.collapseGroup(GroupType.TYPE_STORIES.ordinal());
                    mListView.collapseGroup(GroupType.TYPE_PHOTOS.ordinal());
                    mListView.collapseGroup(GroupType.TYPE_PEOPLES.ordinal());
                    mListView.collapseGroup(GroupType.TYPE_HASHTAGS.ordinal());

                    showEmpty(false);
                }
            }
        });

        // The header is added before setAdapter. Older Android list views accept header views only
        // before an adapter is set.
        mListView.addHeaderView(searchRow.getView());

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                cancelSearch();
            }
        });

        mListView.setAdapter(mExploreAdapter);
        // Outside search mode the categories group is the one shown expanded.
        mListView.expandGroup(GroupType.TYPE_CATEGORIES.ordinal());

        showEmpty(false);

        if (showSearch) {
            setLabel(Storage.instance.getString(R.string.search_StaticStoryCategories));
            btnCancel.setVisibility(View.VISIBLE);
            searchRow.setFocus();
            mListView.collapseGroup(GroupType.TYPE_CATEGORIES.ordinal());
            mListView.collapseGroup(GroupType.TYPE_STORIES.ordinal());
            mListView.collapseGroup(GroupType.TYPE_PHOTOS.ordinal());
            mListView.collapseGroup(GroupType.TYPE_PEOPLES.ordinal());
            mListView.collapseGroup(GroupType.TYPE_HASHTAGS.ordinal());
        }
    }

    /**
     * Cancel closes the whole activity rather than just clearing the search field.
     */
    private void cancelSearch() {
        finish();
    }

    /**
     * Starts a fresh search. It cancels pending suggestions and stores the query in mSearchQuery,
     * which every later load-more request reuses. It then resets the offsets, clears the adapter
     * and requests a head search using the starting counts.
     */
    private void doSearchAction() {
        showWaitStub();

        if (task != null) {
            task.cancel(true);
        }

        mSearchQuery = searchRow.getText();
        mPhotoOffset = 6;
        mStoryOffset = 5;
        mUserOffset = 10;
        mHashTagOffset = 5;
        searchRow.clearFocus();
        mExploreAdapter.clear();
        mExploreAdapter.notifyDataSetChanged();
        mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_SUGGESTIONS.ordinal());
        mListView.collapseGroup(ExploreAdapter.GroupType.TYPE_CATEGORIES.ordinal());

        startService(Intents.getSearchIntent(this, getReceiver(), mSearchQuery, Mode.HEAD,
                mUserOffset, mPhotoOffset, mStoryOffset, mHashTagOffset));
    }

    /**
     * The request uses the offset before it is advanced. A first click asks for 30 photos from
     * offset 6 and leaves the offset at 36 for the next click.
     */
    private void loadMorePhoto() {
        startService(Intents.getSearchIntent(this, getReceiver(), mSearchQuery, Mode.PHOTO,
                SearchActivity.SEARCH_LIMIT, mPhotoOffset));
        mPhotoOffset += SearchActivity.SEARCH_LIMIT;
    }

    private void loadMoreStories() {
        startService(Intents.getSearchIntent(this, getReceiver(), mSearchQuery, Mode.STORY,
                SearchActivity.SEARCH_LIMIT, mStoryOffset));
        mStoryOffset += SearchActivity.SEARCH_LIMIT;
    }

    private void loadMoreUsers() {
        startService(Intents.getSearchIntent(this, getReceiver(), mSearchQuery, Mode.USER,
                SearchActivity.SEARCH_LIMIT, mUserOffset));
        mUserOffset += SearchActivity.SEARCH_LIMIT;
    }

    private void loadMoreHashtags() {
        startService(Intents.getSearchIntent(this, getReceiver(), mSearchQuery, Mode.HASHTAG,
                SearchActivity.SEARCH_LIMIT, mHashTagOffset));
        mHashTagOffset += SearchActivity.SEARCH_LIMIT;
    }

    /**
     * After an upload, the tree and daily story are fetched again. The replies rebuild the
     * categories through onReceiveResult.
     */
    @Override
    protected void onUploadFinished() {
        super.onUploadFinished();
        startService(Intents.getStoriesTreeIntent(this, getReceiver()));
        startService(Intents.getDailyStoryIntent(this, getReceiver()));

    }

    private void reloadTree() {
        dontHide = true;
        showWaitStub();

        if (Storage.instance.getStoryCategories() != null
                && Storage.instance.getDailyStory() != null) {
            convert(Storage.instance.getStoryCategories());
        } else {
            startService(Intents.getStoriesTreeIntent(this, getReceiver()));
            startService(Intents.getDailyStoryIntent(this, getReceiver()));
        }
    }

    /**
     * Each flag is set by its own reply and is never reset in this class. Once both have been
     * true, either reply alone triggers convert.
     */
    private boolean dailyStoryLoaded = false;
    private boolean storyTreeLoaded = false;

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");

        // For request type 12, result code 3 marks the tree as loaded and converts once the daily
        // story is also loaded. Result code 2 shows an error toast.
        if (requestType == 12) {
            if (resultCode == 3) {
                storyTreeLoaded = true;
                if (dailyStoryLoaded == true) {
                    convert(Storage.instance.getStoryCategories());
                }
            } else if (resultCode == 2) {
                Toast.makeText(this, "Error! ",

                Toast.LENGTH_LONG).show();
            }
        } else if (requestType == 20) {
            // For request type 20, the same steps run with the two flags' roles swapped.
            if (resultCode == 3) {
                dailyStoryLoaded = true;
                if (storyTreeLoaded == true && dailyStoryLoaded == true) {
                    convert(Storage.instance.getStoryCategories());
                }

            } else if (resultCode == 2) {
                Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
            }
        } else if (requestType == 51) {
            // Type 51 is handled whatever the result code is. The search object is read from
            // Storage and converted type by type; the empty label shows when the adapter counts no
            // results, including when the object is null.
            hideWaitStub(true);
            SearchObject searchObject = Storage.instance.getSearchObject();
            if (searchObject != null) {
                convertHashtags(searchObject.hashtags);
                convertPhotos(searchObject.photos);
                convertStories(searchObject.stories);
                convertUsers(searchObject.users);
            }
            showEmpty(mExploreAdapter.getSearchResultCount() == 0);
        }
        // The base class sees every reply after this handling.
        super.onReceiveResult(resultCode, resultData);
    }

    private void showEmpty(final boolean isEmpty) {
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Photos are packed three to a row, with null filling the gaps. Seven photos give rows
     * (0,1,2), (3,4,5) and (6,null,null). When more exist, a load-more row is appended; clicking
     * it requests the next page and removes that row.
     */
    private void convertPhotos(final PhotoList photos) {
        if (photos != null && photos.list != null && !photos.list.isEmpty()) {

            List<PhotoObject> list = photos.list;
            final int size = list.size();

            for (int i = 0; i < size; i += 3) {
                mExploreAdapter.addPhoto(new PhotoRow(this, inflater, list.get(i),
                        i + 1 < size ? list.get(i + 1) : null, i + 2 < size ? list.get(i + 2)
                                : null, photoClickListener));
            }
            if (photos.more) {
                LoadMoreRow more = new LoadMoreRow(this, SearchActivity.this.inflater,
                        new OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                loadMorePhoto();
                                mExploreAdapter.removeLoadMorePhotos();
                                mExploreAdapter.notifyDataSetChanged();
                            }
                        });
                mExploreAdapter.addPhoto(more);
            }

            mExploreAdapter.notifyDataSetChanged();

            // The group is expanded only when it is collapsed, so an already open group is left as
            // it is.
            int groupId = GroupType.TYPE_PHOTOS.ordinal();
            if (!mListView.isGroupExpanded(groupId)) {
                mListView.expandGroup(groupId);
            }
        }
    }

    /**
     * Each non-empty page adds one row per story and then requests the next page straight away
     * through loadMoreStories, which also advances the story offset. No load-more row is shown for
     * stories.
     */
    private void convertStories(final StoryList stories) {
        if (stories != null && stories.list != null && !stories.list.isEmpty()) {

            for (StoryObject story : stories.list) {
                mExploreAdapter.addStory(new StorySetRow(this, inflater, story));
            }

            loadMoreStories();

            mExploreAdapter.notifyDataSetChanged();

            int groupId = GroupType.TYPE_STORIES.ordinal();
            if (!mListView.isGroupExpanded(groupId)) {
                mListView.expandGroup(groupId);
            }
        }
    }

    /**
     * Builds one row per tag, then adds a load-more row that works the same way as the one for
     * photos.
     */
    private void convertHashtags(final HashtagList hashTags) {
        if (hashTags != null && hashTags.list != null && !hashTags.list.isEmpty()) {
            for (String hash : hashTags.list) {
                mExploreAdapter.addHashtag(new HashTagRow(this, inflater, hash, hashClickListener));
            }
            if (hashTags.more) {
                LoadMoreRow more = new LoadMoreRow(this, SearchActivity.this.inflater,
                        new OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                loadMoreHashtags();
                                mExploreAdapter.removeLoadMoreHashtags();
                                mExploreAdapter.notifyDataSetChanged();
                            }

                        });
                mExploreAdapter.addHashtag(more);
            }
            mExploreAdapter.notifyDataSetChanged();

            int groupId = GroupType.TYPE_HASHTAGS.ordinal();
            if (!mListView.isGroupExpanded(groupId)) {
                mListView.expandGroup(groupId);
            }
        }
    }

    /**
     * Any existing users load-more row is removed before a new one is added, so at most one sits
     * at the end of the group. The new row has a null click listener and loads the next page
     * through OnShowMoreListener.onMore instead.
     */
    private void convertUsers(final UserList users) {
        if (users != null && users.list != null && !users.list.isEmpty()) {
            for (UserObject user : users.list) {
                mExploreAdapter.addPeople(new UserRow(this, inflater, user, userClickListener));
            }

            mExploreAdapter.removeLoadMoreUsers();
            if (users.more) {
                LoadMoreRow more = new LoadMoreRow(this, SearchActivity.this.inflater, null, true);
                more.setShowMoreListener(new OnShowMoreListener() {

                    @Override
                    public void onMore() {
                        loadMoreUsers();
                        mExploreAdapter.notifyDataSetChanged();
                    }
                });
                mExploreAdapter.addPeople(more);
            }

            mExploreAdapter.notifyDataSetChanged();

            int groupId = GroupType.TYPE_PEOPLES.ordinal();
            if (!mListView.isGroupExpanded(groupId)) {
                mListView.expandGroup(groupId);
            }
        }
    }

    /**
     * Both counters are zeroed first, so repeated convert calls do not add up. A category with
     * four stories, one of which has userPhotosCount above 0, ends with storiesCompleted 1 and
     * storiesCount 4.
     */
    private void calcStoriesCompleted(final ArrayList<StoryCategoryObject> tree) {
        if (tree != null) {
            for (StoryCategoryObject storyCategoryObject : tree) {
                storyCategoryObject.storiesCompleted = 0;
                storyCategoryObject.storiesCount = 0;
                for (StoryObject storyObject : storyCategoryObject.stories) {
                    if (storyObject.userPhotosCount > 0) {
                        storyCategoryObject.storiesCompleted++;
                    }
                    storyCategoryObject.storiesCount++;
                }
            }
        }
    }

    /**
     * Casts the clicked view's tag to PhotoObject; a tag of any other type throws
     * ClassCastException.
     */
    OnClickListener photoClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            startActivity(Intents.showSinglePhotoViewIntent(SearchActivity.this,
                    (PhotoObject) v.getTag()));
        }
    };

    OnClickListener userClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The tag must be a Long. Unboxing a null tag throws NullPointerException.
            long id = (Long) v.getTag();
            startActivity(Intents.showProfileIntent(SearchActivity.this, id));
        }
    };

    StoryCategoryRow.OnClickListener categoryClickListener = new StoryCategoryRow.OnClickListener() {

        @Override
        public void onClick(final int pos, final Object itemObject) {
            // Any StoryObject item opens the daily story set. Every other item is cast to
            // StoryCategoryObject and opens that category by its id.
            if (itemObject instanceof StoryObject) {
                // Daily
                startActivity(Intents.showDailyStorySetIntent(SearchActivity.this, false, null,
                        false, -1));
            } else {
                StoryCategoryObject sca = (StoryCategoryObject) itemObject;
                startActivity(Intents.showStorySetIntent(SearchActivity.this, sca.id, false, null,
                        false, -1L));
            }
            // Applies the slide animation to the activity just started.
            overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
        }
    };

    OnClickListener hashClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            String hashTag = (String) v.getTag();
            startActivity(Intents.showStoriesByHashtag(SearchActivity.this, hashTag));
        }
    };

    /**
     * Rebuilds the categories group. The daily story row comes first and is flagged true, followed
     * by one row per category, where the flag after the listener is true only for the last one.
     * With three categories those flags are false, false, true. The list must be non-null, because
     * list.size() is called on it.
     */
    private void convert(final ArrayList<StoryCategoryObject> list) {

        calcStoriesCompleted(list);

        mExploreAdapter.clearCategories();

        StoryCategoryRow sl = new StoryCategoryRow(this, inflater, Storage.instance.getDailyStory(),
                true, categoryClickListener, false, false, null);
        mExploreAdapter.addCategory(sl);

        for (int i = 0; i < list.size(); i++) {
            StoryCategoryObject cat_ed = list.get(i);
            sl = new StoryCategoryRow(this, inflater, cat_ed, false, categoryClickListener,
                    i == list.size() - 1, false, null);
            mExploreAdapter.addCategory(sl);
        }

        // dontHide is cleared before the stub is hidden. runOnUiThread runs the hide at once when
        // already on the UI thread, and otherwise posts it there.
        dontHide = false;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideWaitStub(false);
            }
        });

    }

    /**
     * Fetches suggestion strings for params[0] on a background thread, then replaces the
     * suggestion rows on the UI thread.
     */
    class SuggestionsAsyncTask extends AsyncTask<String, Void, String[]> {
        public static final String QUERY_KEYWORD = "query";

        @Override
        protected String[] doInBackground(final String... params) {

            // Builds the suggestion URL with the typed text as the query parameter.
            URL url = new HttpUriBuilder("search/suggest/", true).add(QUERY_KEYWORD, params[0])
                    .getURL();

            List<String> suggestions = new ArrayList<String>(10);
            try {
                suggestions.addAll(JacksonParcer.getSuggestions(url));
                System.out.println(suggestions);
            } catch (Exception e) {
                WHPLog.w(TAG, "", e);
                suggestions.clear();
            }

            String[] result = new String[suggestions.size()];
            result = suggestions.toArray(result);

            return result;
        }

        @Override
        protected void onPostExecute(final String[] strings) {
            // Replaces the old suggestions rather than appending to them, then expands only the
            // suggestions group and collapses the content groups.
            mExploreAdapter.clearSuggestions();

            for (String s : strings) {

                mExploreAdapter.addSuggestion(new SuggestionRow(SearchActivity.this, inflater, s));

            }

            mExploreAdapter.notifyDataSetChanged();
            mListView.collapseGroup(GroupType.TYPE_CATEGORIES.ordinal());
            mListView.collapseGroup(GroupType.TYPE_STORIES.ordinal());
            mListView.collapseGroup(GroupType.TYPE_PHOTOS.ordinal());
            mListView.collapseGroup(GroupType.TYPE_PEOPLES.ordinal());
            mListView.expandGroup(GroupType.TYPE_SUGGESTIONS.ordinal());
            mListView.collapseGroup(GroupType.TYPE_HASHTAGS.ordinal());
        }
    }

}
