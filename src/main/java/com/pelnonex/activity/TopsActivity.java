/*
 * Shows photos in a pull-to-refresh list with three tabs (popular, daily story, recent) and loads
 * further pages as the user scrolls near the bottom. loadMore and reloadList set the paging state
 * and call askForData, which starts a service request with the current offset and limit.
 * onReceiveResult then calls notifyContentChanged, which copies photos from Storage into the
 * shared objects list behind the adapter, updates offset and canLoadMore, and ends the loading
 * state through onLoadMoreComplete. Launch extras can pick a tab and ask for a photo by id or
 * position, and scrollIfNeeded scrolls to it once matching data has arrived.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.PopPhotoAdapter;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.utils.PhotoSort;

import java.util.ArrayList;

public class TopsActivity extends AsyncMenuBaseActivity {
    /**
     * Tab indices also index the tabs array, so DAILY is slot 1 and RECENT slot 2, whatever order
     * the layout shows them in.
     */
    public static final int TAB_POPULAR = 0;
    public static final int TAB_RECENT = 2;
    public static final int TAB_DAILY = 1;
    protected static final int TABS_COUNT = 3;

    public static final String TAG = "whp.TopsActivity";
    /**
     * The adapter is built on this same list, so every change to it must be followed by
     * notifyDataSetChanged on the adapter.
     */
    protected ArrayList<PhotoObject> objects = new ArrayList<PhotoObject>();

    /**
     * canLoadMore and loadingMore together stop the scroll listener from firing a second page
     * request while one is pending or when the server has no more.
     */
    protected boolean canLoadMore = true;
    protected boolean loadingMore = false;
    protected int limit = 30;
    /**
     * Number of photos already loaded, sent as the start of the next page; it is reset to 0 by
     * reloadList.
     */
    protected int offset = 0;
    protected View waitHeart;
    PullToRefreshListView listView;
    View content;
    protected int currentTab;
    protected PopPhotoAdapter adapter;
    protected ViewGroup lEmptyList;
    protected TextView tvEmptyList;
    private PhotoSort sortBy;
    private int storyId;

    protected int userId;
    /**
     * True only for a pull to refresh, where the old rows stay on screen until the new popular
     * page arrives and notifyPopularChanged clears them.
     */
    private boolean clearAfter;
    private View footerView;
    private CheckedTextView[] tabs;
    private ImageLoader imageLoader;
    /**
     * The value -1 means no tab, photo id or position was asked for by the launching intent.
     */
    private int tabToShow = -1;
    private long photoIdToShow = -1;
    private int photoPositionToShow = -1;

    /**
     * Sentinel ids for rows that are not photos; onItemClick sends the two header ids to
     * onHeaderClick instead of opening the viewer.
     */
    public static final int FOOTER_EMPTY = -1;
    public static final int FOOTER_BUTTON = -2;
    public static final int HEADER_BUTTON_ADD = -3;
    public static final int HEADER_BUTTON_STORY_OVER = -4;

    /**
     * Returns no header row here, so addHeader adds nothing and checkForEmptyList skips its header
     * branch unless an override supplies one.
     */
    protected PhotoObject getHeader() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        imageLoader = ImageLoader.getWrappedInstance(this);
        // Inflated once and before super.onCreate, so the view already exists when the base class
        // setup runs.
        if (content == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            content = inflater.inflate(R.layout.pop_photo_lay, null);
        }
        // Launch extras are read through the same path as later intents, so currentTab is set
        // before the tabs are built.
        onNewIntent(getIntent());
        super.onCreate(savedInstanceState);
        setLabel(R.string.menu_tops);

        CacheableImageView ivSearch = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ivSearch.getLayoutParams();
        lp.leftMargin = (int) getResources().getDimensionPixelSize(R.dimen.tops_search_margin_left);
        ivSearch.setVisibility(View.VISIBLE);
        imageLoader.loadImage(getResources(), R.drawable.ic_search, ivSearch);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        tabToShow = intent.getIntExtra("com.pelnonex.EXTRA_TAB", -1);
        photoIdToShow = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1L);
        photoPositionToShow = intent.getIntExtra("com.pelnonex.service.EXTRA_POSSITION", -1);

        // Only a tab that was actually passed replaces currentTab; the photo id and position wait
        // for scrollIfNeeded.
        if (tabToShow != -1) {
            currentTab = tabToShow;
        }
    }

    @Override
    protected View initContentView() {
        // dontHide stays true until a result arrives; each result path in this class sets it back
        // to false before calling hideWaitStub.
        dontHide = true;
        setSelectedMenuItem(R.id.tvTops);
        content.findViewById(R.id.headerInclude).setVisibility(View.VISIBLE);

        lEmptyList = (ViewGroup) content.findViewById(R.id.lEmptyList);
        tvEmptyList = (TextView) lEmptyList.findViewById(R.id.tvEmptyList);
        setHelvetica(tvEmptyList);

        listView = (PullToRefreshListView) content.findViewById(R.id.gvPopPhotos);
        // The footer is added before setAdapter and removed right after, because older ListView
        // versions only support footers added before the adapter is set.
        showLoadingView();
        listView.setAdapter(getAdapter());
        hideLoadingView();
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last row is visible, e.g. 31 rows, first visible 26 and 5 visible
                // gives 31 >= 31; the count includes footer rows, and lists of 3 rows or fewer
                // never trigger paging.
                if (totalItemCount > 3 && canLoadMore && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore) {
                    showLoadingView();
                    loadMore();
                }
            }
        };
        listView.setOnScrollListener(scrollListener);
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull to refresh keeps the current rows (clearAfter true) rather than blanking
                // the list while the request runs.
                reloadList(true);
            }
        });
        tabs = new CheckedTextView[TABS_COUNT];
        tabs[TAB_POPULAR] = (CheckedTextView) content.findViewById(R.id.cPopular);
        tabs[TAB_DAILY] = (CheckedTextView) content.findViewById(R.id.cDaily);
        tabs[TAB_RECENT] = (CheckedTextView) content.findViewById(R.id.cRecent);

        for (int i = 0; i < TABS_COUNT; i++) {
            CheckedTextView tab = tabs[i];
            // The boxed index lets onTabClick compare the tag with currentTab and adopt it as the
            // new tab.
            tab.setTag(Integer.valueOf(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTabClick(view);
                }
            });
        }
        updateTabs();
        // Requests the first page for the current tab as soon as the view is built.
        loadMore();
        return content;
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.restoreImageViews();
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one tab, the current one, is checked and drawn bold; the others get the regular
     * typeface.
     */
    protected void updateTabs() {
        for (int i = 0; i < TABS_COUNT; i++) {
            CheckedTextView tab = tabs[i];
            if (i == currentTab) {
                tab.setChecked(true);
                tab.setTypeface(Storage.instance.getTypefaceHelveticaBold());
            } else {
                tab.setChecked(false);
                tab.setTypeface(Storage.instance.getTypefaceHelvetica());
            }
        }
    }

    private void onTabClick(View tab) {
        // equals autoboxes currentTab, so this compares values; clicking the tab already shown
        // does nothing.
        if (!tab.getTag().equals(currentTab)) {
            currentTab = (Integer) tab.getTag();
            updateTabs();
            showLoadingView();
            // reloadList(false) clears the list immediately, so a tab switch never shows the
            // previous tab's photos.
            reloadList(false);
        }
    }

    public void onHeaderClick(View view) {
    }

    /**
     * The footer is inflated lazily and removed before being added, so it is never attached twice.
     */
    private void showLoadingView() {
        if (footerView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.list_loading_more, null, false);
        }
        listView.getRefreshableView().removeFooterView(footerView);
        listView.getRefreshableView().addFooterView(footerView);
    }

    protected void hideLoadingView() {
        try {
            if (footerView != null) {
                listView.getRefreshableView().removeFooterView(footerView);
                // Dropping the reference makes the next showLoadingView inflate a fresh footer;
                // any failure while removing is only logged.
                footerView = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }


    /**
     * Popular opens the viewer by position alone, while daily and recent pass the storyId and
     * sortBy chosen in notifyContentChanged; any other tab value starts nothing.
     */
    protected void onPhotoClicked(int position) {
        Intent intent;
        switch (currentTab) {
            case TAB_POPULAR:
                intent = Intents.showPhotoViewIntent(this, position);
                intent.putExtra("com.pelnonex.service.EXTRA_CODE", -1);
                startActivity(intent);
                break;
            case TAB_RECENT:
            case TAB_DAILY:
                intent = Intents.showPhotoViewIntent(this, position,
                        storyId, -1L, 999999, -1, null, sortBy, false, -6);
                startActivity(intent);
                break;
        }
    }

    /**
     * Created lazily around the shared objects list, with clicks routed to onItemClick.
     */
    protected BaseAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PopPhotoAdapter(this, objects, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            }, true);
        }
        return adapter;
    }

    private void onItemClick(View v) {
        // The row tag holds the position in objects; rows without a tag are ignored.
        Object tag = v.getTag();
        if(tag != null){
            int position = (Integer)tag;
            PhotoObject photoObj = objects.get(position);
            long id = photoObj.id;

            int maxWidth = DisplayUtils.instance.getDisplayWidthPx();
            // A third of the screen width picks the URL, e.g. 1080 px gives 360, and that URL is
            // tracked by the loader before anything is opened.
            maxWidth = maxWidth / 3;
            String url = photoObj.getMaxSizeUrl(maxWidth);
            imageLoader.track(url);

            if (id == TopsActivity.HEADER_BUTTON_ADD) {
                onHeaderClick(v);
            } else if (id == TopsActivity.HEADER_BUTTON_STORY_OVER) {
                onHeaderClick(v);
            } else {
                onPhotoClicked(position);
            }
        }
    }

    protected void notifyContentChanged() {
        Log.v(TAG, "notifyContentChanged");

        // Popular merges pages from Storage.popularPhotosNewest; the other tabs read a full cached
        // list keyed by story and sort order.
        if (currentTab == TAB_POPULAR) {
            notifyPopularChanged();
        } else {
            // Daily uses the daily story id with TREND ordering and recent uses -1 with DATE, the
            // same keys clearCache removes.
            storyId = currentTab == TAB_DAILY ? Storage.instance.getDailyStory().id : -1;
            sortBy = currentTab == TAB_RECENT ? PhotoSort.DATE : PhotoSort.TREND;
            PhotoList photos = Storage.instance.getStoryPhotos(storyId, -1L, -1, sortBy);

            // A missing cache entry empties the list and then falls through to askForData; an
            // entry with a null list requests data without clearing.
            if (photos == null) {
                objects.clear();
            }
            if(photos != null && photos.list != null){
                Log.d(TAG, "got from storage. size = "+photos.list.size());

                objects.clear();
                objects.addAll(photos.list);
                // The cached list replaces objects and offset becomes its size, taken before
                // addHeader, so a header row never counts toward paging.
                offset = objects.size();
                dontHide = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitStub(false);
                    }
                });
                hideWaitHeart();
                // The header goes in after offset is set and before the adapter is notified.
                addHeader();
                limit = 30;
                // The server's more flag decides whether scrolling may ask for another page.
                canLoadMore = photos.more;
                Log.d(TAG, objects.size() + " @ " + limit);
                onLoadMoreComplete();
                getAdapter().notifyDataSetChanged();
                scrollIfNeeded();
            }else{
                // Cache miss: request the data; the service reply comes back through
                // onReceiveResult, which calls this method again.
                askForData();
            }
        }
    }

    private void notifyPopularChanged() {
        // Only a pull to refresh gets here with old rows still present, and they are dropped only
        // now that the new page is in hand.
        if (clearAfter) {
            objects.clear();
        }

        if (Storage.instance.popularPhotosNewest != null) {
            objects.addAll(Storage.instance.popularPhotosNewest);
            // The merged list is stored and the newest page nulled, so a repeated call cannot
            // append the same page twice.
            Storage.instance.setPopularPhotos(objects);
            Storage.instance.popularPhotosNewest = null;
            checkForEmptyList(objects.size());
            // For example 60 loaded of a total of 75 leaves canLoadMore true; 75 of 75 ends
            // paging.
            canLoadMore = objects.size() < Storage.instance.popularPhotosCount;
            dontHide = false;
            hideWaitStub(false);
            offset = objects.size();
            onLoadMoreComplete();
            getAdapter().notifyDataSetChanged();
            scrollIfNeeded();
        }
    }

    private void scrollIfNeeded() {
        // Runs only when the tab shown is the one the intent asked for and a photo id or position
        // was given.
        if (currentTab != tabToShow || (photoIdToShow == -1 && photoPositionToShow == -1)) {
            //scroll is not needed
            return;
        }
        if (photoPositionToShow == -1) {
            //find position among the first photos
            int top10 = 10;
            top10 = Math.min(objects.size(), top10);
            for (int i = 0; i < top10; i++) {
                PhotoObject photo = objects.get(i);
                if (photo.id == photoIdToShow) {
                    photoPositionToShow = i + 1;
                    break;
                }
            }
        }
        photoPositionToShow--;
        // Positions above 500 are rejected with an exception rather than scrolled to.
        if (photoPositionToShow > 500) {
            throw new IllegalArgumentException("Illegal photo position to show: " + photoPositionToShow);
        }
        int scrollPosition = 0;
        int itemId;
        // advance through the list rows until the row holding the wanted photo is reached
        do {
            // Starts at row 1 and stops at the first row whose item id minus one reaches the
            // wanted position, then steps back one row before scrolling with a 10 px top offset.
            itemId = (int) adapter.getItemId(++scrollPosition) - 1;
        } while (itemId < photoPositionToShow);
        scrollPosition--;

        listView.getRefreshableView().setSelectionFromTop(scrollPosition, 10);
        // Both targets are cleared so later loads do not scroll again.
        photoIdToShow = -1;
        photoPositionToShow = -1;


    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Request types and statuses are compared as raw numbers; as the log messages show, status
        // 3 is handled as finished and 2 as an error.
        int req = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        if (req == 3) {
            if (resultCode == 3) {
                // Assumes Storage.popularPhotosNewest was filled before this result is delivered.
                Log.i(TAG, "REQUEST_GET_POPULAR_PHOTO finished. " + Storage.instance.popularPhotosNewest.size());
                notifyContentChanged();
            } else if (resultCode == 2) {
                Log.i(TAG, "REQUEST_GET_POPULAR_PHOTO STATUS_ERROR");
                dontHide = false;
                hideWaitStub(false);
                onLoadMoreComplete();
            }
        } else if (req == 22) {
            if (resultCode == 3) {
                notifyContentChanged();
            } else if (resultCode == 2) {
                onLoadMoreComplete();
                dontHide = false;
                hideWaitStub(false);
                hideWaitHeart();
                // The service's error text is shown to the user in a long toast.
                String error = resultData.getString("com.pelnonex.service.EXTRA_ERROR_TEXT");
                Toast.makeText(this, "Error. " + error, Toast.LENGTH_LONG).show();
            }
        }
        super.onReceiveResult(resultCode, resultData);
    }

    /**
     * Returns true only when the list is empty and the viewer is the list's owner (userId equals
     * the stored id of the current user); a null lEmptyList or a non-empty list gives false.
     */
    protected boolean checkForEmptyList(int size) {
        boolean showAdd = false;
        if (lEmptyList != null) {
            if (size == 0) {
                showAdd = true;
                if (getHeader() != null) {

                    if (getHeader().id == HEADER_BUTTON_ADD) {
                        tvEmptyList.setText(R.string.add_your_photo);
                        tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_photo_story_stub, 0, 0);
                    } else {
                        tvEmptyList.setText(R.string.story_is_over);
                        tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_story_is_over_old, 0, 0);
                    }
                    int textSize = (int) getResources().getDimensionPixelSize(R.dimen.add_photo_text_size);
                    tvEmptyList.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    setHelvetica(tvEmptyList);
                }
                // For other users this replaces any header prompt with the plain empty text and
                // turns the add prompt off.
                if (userId != Storage.instance.getMyId()) {
                    tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvEmptyList.setText(R.string.empty);
                    int textSize = (int) getResources().getDimensionPixelSize(R.dimen.empty_stub_text_size);
                    tvEmptyList.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    setHelveticaBold(tvEmptyList);
                    showAdd = false;
                }
                lEmptyList.setVisibility(View.VISIBLE);
            } else {
                lEmptyList.setVisibility(View.GONE);
                // A non-empty list hides the empty stub and makes sure the list itself is visible.
                listView.setVisibility(View.VISIBLE);
            }
        }
        return showAdd;
    }


    protected void addHeader() {
        // The contains check keeps the header from being inserted again when the same list is
        // refilled.
        if (getAdapter() != null && getHeader() != null &&
                objects != null && !objects.contains(getHeader())) {
            objects.add(0, getHeader());
        }
    }

    protected void loadMore() {
        // Clears any leftover popular page so a stale result is not merged, and makes new results
        // append rather than replace.
        Storage.instance.popularPhotosNewest = null;
        clearAfter = false;
        loadingMore = true;
        askForData();
    }

    public void onLoadMoreComplete() {
        listView.onRefreshComplete();
        loadingMore = false;
        hideLoadingView();
    }

    protected void askForData() {
        switch (currentTab) {
            case TAB_POPULAR:
                startService(Intents.getPopularPhotosIntent(this, getReceiver(), offset, limit));
                break;
            case TAB_DAILY:
                // Daily pages by offset within the daily story, with -1 as the last argument.
                startService(Intents.getDailyPhotosIntent(this, getReceiver(), Storage.instance.getDailyStory().id, offset, limit, -1));
                break;

            case TAB_RECENT:
                int nSize = objects.size();
                int maxTimestamp = -1;
                if (nSize > 0 && offset > 0) {
                    // The recent tab pages by the timestamp of the last loaded photo, or -1 for
                    // the first page (nothing loaded yet, or a pull to refresh, which keeps the
                    // old list on screen but starts again from offset 0).
                    maxTimestamp = objects.get(nSize - 1).timestamp;
                }
                startService(Intents.getRecentPhotosIntent(this, getReceiver(), offset, limit, maxTimestamp));
                break;
        }
    }

    /**
     * false clears the rows at once (tab switch); true leaves them until results arrive, and in
     * both cases paging restarts at offset 0.
     */
    void reloadList(boolean clearAfter) {
        if (clearAfter == false) {
            objects.clear();
        }

        // Dropping the cached list makes notifyContentChanged miss and ask the service instead of
        // showing stale data.
        clearCache();

        this.clearAfter = clearAfter;
        offset = 0;
        // The adapter is told to hide its header on the recent tab only.
        adapter.setShowHeader(currentTab != TAB_RECENT);
        askForData();
    }

    /**
     * The keys match those notifyContentChanged looks up; the popular tab has no entry to clear
     * here.
     */
    private void clearCache() {
        switch (currentTab) {
            case TAB_DAILY:
                Storage.instance.clearStoryPhotos(Storage.instance.getDailyStory().id, -1, -1, PhotoSort.TREND);
                break;
            case TAB_RECENT:
                Storage.instance.clearStoryPhotos(-1, -1, -1, PhotoSort.DATE);
                break;
        }
    }

    protected void hideWaitHeart() {
        if (waitHeart != null) {
            // Hides after a 100 ms delay and then calls onStubHided; nothing happens if
            // showWaitHeart never found the view.
            waitHeart.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitHeart.setVisibility(View.GONE);
                    onStubHided();
                }
            }, 100);
        }
    }

    protected void showWaitHeart() {
        // Looked up lazily, and the visibility changes are posted to the UI thread so this can be
        // called from any thread.
        if (waitHeart == null) {
            waitHeart = findViewById(R.id.pbWaitList);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lEmptyList != null) {
                    lEmptyList.setVisibility(View.GONE);
                }
                if (waitHeart != null) {
                    waitHeart.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void onSearchClick() {
        Intent intent = Intents.showSearchIntent(this);
        startActivity(intent);
    }
}
