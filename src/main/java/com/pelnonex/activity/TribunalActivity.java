/*
 * Runs a swipe-through rating screen: a ViewPager whose adapter shows one page per photo in
 * rateList plus one trailing loading page. Data arrives asynchronously: list, views-count and
 * per-photo requests go out as service intents carrying getReceiver(), and onReceiveResult routes
 * each reply by its REQUEST_TYPE to append photos, show the views count or refresh one page.
 * nextPhotoPosition tracks how far the user has swiped, and reaching the end of the list sends
 * another list and count request. Two flags allow only one list request and one count request at a
 * time, and the list is read from Storage.instance.rateList, which onDestroy clears.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.controllers.PhotoBlockController;
import com.pelnonex.controllers.RateBlockController;
import com.pelnonex.dialogs.DialogBuilder;
import com.pelnonex.dialogs.DialogBuilderFactory;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class TribunalActivity extends AsyncMenuBaseActivity {
    private static final String TAG = "whp.TribunalActivity";

    private static final String EXTRA_FIRST_TIME = "com.pelnonex.EXTRA_FIRST_TIME";

    /**
     * Used both as the ViewPager's off-screen limit and as how many pages onObjectNotFound rebinds
     * after a removal.
     */
    private static final int OFFSCREEN_PAGE_LIMIT = 3;
    private ViewPager viewPager;

    /**
     * Starts as the immutable empty list, so updateList swaps in an ArrayList before its first
     * addAll.
     */
    private List<PhotoObject> rateList = Collections.emptyList();
    /**
     * One past the index of the last photo reached by swiping; the page at this index is the next
     * unseen one.
     */
    private int nextPhotoPosition = 0;

    private ImageLoader imageLoader;
    private ViewGroup topBar;
    private TextView tvViews;
    private View photoView;

    private Handler animationHandler;

    /**
     * Guard for updateRateList, cleared when a reply with request type 93 arrives.
     */
    private boolean isListUpdating = false;

    /**
     * Guard for updateViewsCount; it is cleared only when a request type 95 reply comes back with
     * result code 3.
     */
    private boolean isBatteryRateUpdating = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // These flags and cView are set before super.onCreate, and initContentView reads cView and
        // photoController, so both must exist before it runs.
        enableCameraButton = false;
        enableNotificationButton = true;
        enableMenu = true;
        enableTopBar = true;

        animationHandler = new Handler();
        imageLoader = ImageLoader.getWrappedInstance(this);
        cView = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.rate, null);

        // adapterScrollDetector is a field initializer, so it already exists when the controller
        // is built here.
        photoController = new PhotoBlockController(this, adapterScrollDetector);

        super.onCreate(savedInstanceState);

        setLabel(R.string.rate_label);

        CacheableImageView ivHelp = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
        ivHelp.setVisibility(View.VISIBLE);
        imageLoader.loadImage(getResources(), R.drawable.ic_help, ivHelp);

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onHelpClick();
            }
        });
    }

    @Override
    protected View initContentView() {
        // Set before the first list request so the wait stub stays up until onReceiveResult or
        // onNoInternet clears it.
        dontHide = true;

        photoView = photoController.getView();
        photoView.setVisibility(View.GONE);
        viewPager = (ViewPager) cView.findViewById(R.id.vpRate);

        rateAdapter = new RateAdapter();
        viewPager.setAdapter(rateAdapter);
        viewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // A negative offset snaps the pager back to the last reached photo,
                // nextPhotoPosition - 1.
                if (positionOffset < 0) {
                    viewPager.setCurrentItem(nextPhotoPosition-1, true);
                }
            }

            @Override
            public void onPageSelected(final int position) {
                // The first page change after the swipe glyph is set up turns the glyph off for
                // good in Storage.
                if (isGlyphShown) {
                    Storage.instance.setNeedShowRateGlyph(false);
                    hideGlyph();
                }

                // Going back more than one page pulls the marker back by one; landing exactly on
                // the marker advances it. With nextPhotoPosition 3, selecting page 3 makes it 4,
                // and selecting page 1 makes it 2.
                if (position < nextPhotoPosition - 1) {
                    nextPhotoPosition--;
                } else if (position == nextPhotoPosition) {
                    nextPhotoPosition++;
                    onNextPhoto();
                }
            }
        });

        CacheableImageView ivHelp = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
        imageLoader.loadImage(getResources(), R.drawable.ic_help, ivHelp);
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onHelpClick();
            }
        });

        topBar = (ViewGroup) cView.findViewById(R.id.topBar);

        initTopBar();

        photoController.setInRate(true);

        // Both requests are marked first-time, so the list reply hides the wait stub and moves to
        // the first photo.
        updateRateList(true);
        updateViewsCount(true);

        return cView;
    }

    @Override
    protected void onLoadedUI() {
        isUILoaded = true;
    }

    @Override
    protected void onNoInternet() {
        Log.i(TAG, "onNoInternet");
        dontHide = false;
        hideWaitStub(false);
        super.onNoInternet();
    }

    private void initTopBar() {
        tvViews = (TextView)topBar.findViewById(R.id.tvViews);
        // The listener body is empty.
        tvViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        // Stays invisible until a count reply makes it visible.
        tvViews.setVisibility(View.INVISIBLE);

        TextView tvGetCharges = (TextView) topBar.findViewById(R.id.tvGetCharges);
        tvGetCharges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showGetCharges();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSelectedMenuItem(R.id.tvTribunal);
        // On the first resume the count was already requested from initContentView; later resumes
        // refresh it.
        if (isUILoaded) {
            updateBatteryRate();
        }

        showTutorialIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        imageLoader.restoreImageViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared list kept in the Storage singleton.
        Storage.instance.rateList = null;
    }

    private void updateBatteryRate() {
        updateViewsCount(false);
    }

    /**
     * The flag is carried in the intent and comes back in the reply bundle, where onReceiveResult
     * reads it by EXTRA_FIRST_TIME.
     */
    private void updateViewsCount(final boolean isFirstTime) {
        if (!isBatteryRateUpdating) {
            isBatteryRateUpdating = true;
            Log.v(TAG, "updateViewsCount");

            Intent intent = Intents.getRateViewsIntent(getApplicationContext(), getReceiver());
            intent.putExtra(EXTRA_FIRST_TIME, isFirstTime);
            startService(intent);
        }
    }

    private void updateRateList() {
        updateRateList(false);
    }

    private void updateRateList(final boolean isFirstTime) {
        if (!isListUpdating) {
            isListUpdating = true;

            Intent intent = Intents.getRateListIntent(getApplicationContext(), getReceiver());
            intent.putExtra(EXTRA_FIRST_TIME, isFirstTime);
            startService(intent);
        }
    }

    /**
     * Called once the first list arrives; with nextPhotoPosition 0 it shows page 0 and sets the
     * marker to 1. The bound check also stops it moving past the loading page.
     */
    private void nextPhoto() {
        Log.v(TAG, "nextPhoto");
        if (rateList != null && nextPhotoPosition < rateAdapter.getCount()) {
            viewPager.setCurrentItem(nextPhotoPosition++);
            onNextPhoto();
        }
    }

    private void onNextPhoto() {
        // When the marker reaches the list size (the loading page), more photos and a fresh count
        // are requested.
        if (nextPhotoPosition >= rateList.size()) {
            updateRateList();
            updateBatteryRate();
        }
    }

    /**
     * The position goes into the intent so the reply can be matched back to its page.
     */
    private void getPhotoInfo(final PhotoObject photo, final int position) {
        final Intent intent = Intents.getPhotoIntent(getApplicationContext(), getReceiver(), photo.id, true);
        intent.putExtra("com.pelnonex.service.EXTRA_POSSITION", position);
        startService(intent);
    }

    /**
     * The tutorial is marked shown when it is queued.
     */
    private void showTutorialIfNeeded() {
        if (Storage.instance.isNeedShowTutorialTribunal()) {
            DialogBuilder builder = DialogBuilderFactory.createTutorialTribunal();
            addDialogBuilderToQueue(builder);
            Storage.instance.setTutorialTribunalShown();
        }
    }

    private void showGetCharges() {
        final Intent it = new Intent(getApplicationContext(), TribunalPurchaseActivity.class);
        startActivity(it);
    }

    private void onHelpClick() {
        Point viewsPosition = ViewUtils.getPositionInView(tvViews, topBar);
        // The rate is floored to a whole number, so 4.7 becomes 4, and tvViews' x offset within
        // the top bar is passed so the dialog can be placed relative to it.
        int rate = (int) Math.floor(mRate);
        final int x = viewsPosition.x;
        DialogBuilder builder = DialogBuilderFactory.createHelpTribunal(rate, x);
        addDialogBuilderToQueue(builder);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        final int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        // Request type 93: result code 3 appends the stored list; result code 2 only removes the
        // wait stub.
        if (requestType == 93) {
            isListUpdating = false;
            if (resultCode == 3) {
                rateAdapter.updateList(Storage.instance.rateList);

                boolean isFirstTime = resultData.getBoolean(EXTRA_FIRST_TIME);
                if (isFirstTime) {
                    if (Storage.instance.isNeedShowRateGlyph()) {
                        showGlyph(R.drawable.glyph_swipe);
                    }
                    isGlyphShown = true;

                    dontHide = false;
                    hideWaitStub(false);
                    nextPhoto();
                }
                // Called on every successful list reply so the pager picks up the larger count.
                rateAdapter.notifyDataSetChanged();
            } else if (resultCode == 2) {
                dontHide = false;
                hideWaitStub(false);
            }
        } else if (requestType == 95) {
            if (resultCode == 3) {
                // The float is kept in mRate for onHelpClick, and the label shows it floored.
                mRate = resultData.getFloat("com.pelnonex.EXTRA_RATE_VIEWS"); // float
                tvViews.setVisibility(View.VISIBLE);
                tvViews.setText(String.valueOf((int)Math.floor(mRate)));
                isBatteryRateUpdating = false;
            }
        } else if (requestType == 75) {
            if (resultCode == 3) {
                PhotoObject photo = (PhotoObject) resultData.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
                // The position echoed back from getPhotoInfo says which page to refresh.
                int position = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION");
                rateAdapter.updateItem(photo, position);
            } else if (resultCode == 2) {
                String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                if ("API_ObjectNotFound".equalsIgnoreCase(errorCode)) {
                    Log.w(TAG, "API_ObjectNotFound error on REQUEST_GET_PHOTO");
                    int position = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION");
                    onObjectNotFound(position);
                    // Returns early, so super.onReceiveResult never sees this error.
                    return;
                }
            }
        }
        super.onReceiveResult(resultCode, resultData);
    }

    private void onObjectNotFound(final int position) {
        // Removing shifts every later photo down by one, so live pages from position onward are
        // rebound. With position 2 and size 5 becoming 4, pages 2, 3 and 4 receive items 2, 3 and
        // null, and page 4 turns into the loading page.
        rateList.remove(position);
        // Stops at the first page without a controller, after at most OFFSCREEN_PAGE_LIMIT pages.
        for (int i = position; i < rateAdapter.getCount() && i < position + OFFSCREEN_PAGE_LIMIT && rateAdapter.contains(i); i++) {
            PhotoObject po = null;
            if (i < rateList.size()) {
                po = rateList.get(i);
            }
            rateAdapter.updateItem(po, i);
            // the loading page has no photo to fetch
            if (po != null) {
                getPhotoInfo(po, i);
            }
        }

        rateAdapter.notifyDataSetChanged();
    }

    /**
     * REGULAR pages index rateList; the single LOADING page sits at index rateList.size().
     */
    private enum PageType { REGULAR, LOADING }

    private class RateAdapter extends PagerAdapter {
        /**
         * Controllers are keyed by page position, added in instantiateItem and removed in
         * destroyItem.
         */
        private SparseArray<RateBlockController> controllers = new SparseArray<RateBlockController>();
        /**
         * Ids voted on in this session, so a page rebuilt after being destroyed still shows its
         * vote.
         */
        private HashSet<Long> votedPhotos = new HashSet<Long>();

        public void updateList(final List<PhotoObject> list) {
            // The old size is the index of the loading page, which becomes a real photo once items
            // are appended. With 10 photos, page 10 shows the new item 10.
            int loadingPosition = rateList.size();
            if (rateList.isEmpty()) {
                rateList = new ArrayList<PhotoObject>();
            }
            rateList.addAll(list);

            RateBlockController controller = controllers.get(loadingPosition);
            // Only a loading page that is currently instantiated and now has a photo is rebound
            // and fetched.
            if (controller != null && loadingPosition < rateList.size()) {
                controller.hideWaitStub();
                PhotoObject photoObject = rateList.get(loadingPosition);
                controller.updatePhotoView(photoObject, loadingPosition);
                getPhotoInfo(photoObject, loadingPosition);
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            RateBlockController controller = controllers.get(position);
            // A controller that already exists for the position is reused instead of creating a
            // new one.
            if (controller == null) {
                controller = new RateBlockController(TribunalActivity.this, adapterScrollDetector);
                controller.setApproveVoteListener(new PhotoBlockController.ApproveVoteListener() {

                    @Override
                    public void onVoted(final long photoId) {
                        votedPhotos.add(photoId);
                    }
                });
                controllers.append(position, controller);
            }

            if (getType(position) == PageType.REGULAR) {
                final PhotoObject photo = rateList.get(position);
                controller.setVoted(votedPhotos.contains(photo.id));
                controller.updatePhotoView(photo, position);
                getPhotoInfo(photo, position);
            } else {
                controller.showWaitStub();
            }

            final View v = controller.getView();
            // The id records the position, which getItemPosition hands back to ViewPager.
            v.setId(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
            controllers.remove(position);
        }

        /**
         * A null photo is acceptable when the position is past the list, because the loading
         * branch never reads it.
         */
        private void updateItem(final PhotoObject photo, final int position) {
            RateBlockController controller = controllers.get(position);
            if (controller != null) {
                if (getType(position) == PageType.REGULAR) {
                    controller.updatePhotoView(photo, position);
                } else {
                    controller.showWaitStub();
                }
            }
        }

        @Override
        public int getCount() {
            // The extra page is the loading page.
            return rateList.size() + 1;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view.equals(object);
        }

        public boolean contains(final int position) {
            return controllers.get(position) != null;
        }

        @Override
        public int getItemPosition(final Object object) {
            View v = (View) object;
            return v.getId();
        }

        public PageType getType(final int position) {
            // Positions at or past the end of the list are loading pages.
            return (position < rateList.size()) ? PageType.REGULAR : PageType.LOADING;
        }

    }

    /**
     * The last views count received, kept as a float and floored where it is shown.
     */
    private float mRate;

    private PhotoBlockController photoController;
    private RateAdapter rateAdapter;

    private ViewGroup cView;

    /**
     * Set on the first list reply whether or not the glyph was actually shown.
     */
    private boolean isGlyphShown;

    /**
     * The wrapped scroll listener does nothing in either callback.
     */
    AdapterScrollDetector adapterScrollDetector = new AdapterScrollDetector(new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    });
    /**
     * Set by onLoadedUI; onResume refreshes the count only after it is set.
     */
    private boolean isUILoaded = false;
}
