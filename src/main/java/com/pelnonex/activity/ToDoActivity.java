/*
 * Builds the to-do screen: a daily story header, then a tab bar that switches one expandable list
 * between a themes adapter and an achievements adapter, keeping each tab's scroll position. Data
 * is read from Storage first. When it is missing, or to refresh it, service requests are started
 * and their results come back through onReceiveResult, keyed by request type, which repopulates
 * the header or a list. initContentView relies on cView, vDailyLay, vTabBar and mCurrentTab, which
 * onCreate prepares before calling the base onCreate. A local broadcast receiver reports
 * approve-photo changes; while the activity is paused they are held in a flag and applied in
 * onResume.
 */
package com.pelnonex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AchievementsAdapter;
import com.pelnonex.adapters.ThemesAdapter;
import com.pelnonex.dialogs.DialogBuilder;
import com.pelnonex.dialogs.DialogBuilderFactory;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.view.TabBarExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ToDoActivity extends AsyncMenuBaseActivity {

    private static final String TAG = "whp." + ToDoActivity.class.getSimpleName();

    /**
     * Tab indices, also accepted through the EXTRA_TAB intent extra; any value other than
     * TAB_THEMES selects the achievements adapter in initContentView.
     */
    public static final int TAB_THEMES = 0;
    public static final int TAB_ACHIEVEMENTS = 1;

    private CheckedTextView cThemes;
    private CheckedTextView cAchievements;

    private ImageLoader mImageLoader;

    private View cView;

    private TabBarExpandableListView mListView;

    private ThemesAdapter mThemesAdapter;
    private AchievementsAdapter mAchievementsAdapter;

    //daily
    private View vDailyLay;
    private CacheableImageView ivDailyCover;
    private TextView tvDailyDay;
    private TextView tvDailyMonth;
    private TextView tvDailyName;
    //tab bar
    private View vTabBar;

    /**
     * Reused for every daily header fill, so no new Calendar is built per update; "MMM" is
     * formatted in the default locale.
     */
    private Calendar mTmpCalendar = Calendar.getInstance();
    private SimpleDateFormat mDailyMonthFormat = new SimpleDateFormat("MMM");

    /**
     * Saved first visible position and pixel offset of that row for each tab, captured when
     * leaving a tab and restored when returning to it.
     */
    private int mCurrentThemesPosition;
    private int mCurrentThemesTop;
    private int mCurrentAchievementsPosition;
    private int mCurrentAchievementsTop;

    private OnApprovePhotosChangedReceiver mApprovePhotoChangedReceiver;

    //Extras
    private int mBadgeIdToShow = -1;
    /**
     * -1 means no story to open; populateThemes consumes the id once and resets it.
     */
    private int mStoryIdToShow = -1;

    private int mCurrentTab = TAB_THEMES;

    /**
     * Set by the receiver while paused and cleared in onResume, so a change received in the
     * background is applied once on return.
     */
    private boolean mApprovePhotosChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate so the base class sees it during its own setup.
        enableCameraButton = false;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(this);
        cView = layoutInflater.inflate(R.layout.to_do_lay, null);
        cView.setBackgroundColor(Color.WHITE);

        vDailyLay = layoutInflater.inflate(R.layout.daily_header, null);
        vTabBar = layoutInflater.inflate(R.layout.to_do_tab_bar, null);

        getReceiver();

        mStoryIdToShow = getIntent().getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);

        // Falls back to the themes tab when the extra is absent.
        mCurrentTab = getIntent().getIntExtra("com.pelnonex.EXTRA_TAB", TAB_THEMES);

        // Called only after the views are inflated and the extras are read, because
        // initContentView uses them.
        super.onCreate(savedInstanceState);

        // The help button and the approve-photo receiver are set up only for a logged-in user, so
        // the receiver field stays null otherwise.
        if (Storage.instance.isLogged()) {
            setLabel(getString(R.string.menu_tasks));
            setSelectedMenuItem(R.id.tvTasks);
            CacheableImageView ivHelp = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
            ivHelp.setVisibility(View.VISIBLE);
            mImageLoader.loadImage(getResources(), R.drawable.ic_help, ivHelp);
            ivHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHelpClick();
                }
            });

            mApprovePhotoChangedReceiver = new OnApprovePhotosChangedReceiver();
            IntentFilter intentFilter = new IntentFilter("com.pelnonex.service.ACTION_APPROVE_PHOTOS_CHANGED");
            LocalBroadcastManager.getInstance(this).registerReceiver(mApprovePhotoChangedReceiver, intentFilter);
        }
    }

    @Override
    protected View initContentView() {
        //show loading icon
        showWaitStub();
        // Keeps the wait stub visible until the story tree result arrives; request 12 in
        // onReceiveResult clears this flag and hides the stub.
        dontHide = true;

        mListView = (TabBarExpandableListView) cView.findViewById(R.id.list);
        // Header first, then the tab bar, so the daily layout sits above the tabs in the list.
        mListView.addHeaderView(vDailyLay);
        mListView.setTabBar(vTabBar);

        //HTC devices
        if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
            mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        cThemes = (CheckedTextView) vTabBar.findViewById(R.id.cThemes);
        cThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onThemesTabClick();
            }
        });

        cAchievements = (CheckedTextView) vTabBar.findViewById(R.id.cAchievements);
        cAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAchievementsTabClick();
            }
        });

        // Syncs the checked state and fonts with mCurrentTab as read from the intent.
        populateTabsLay();

        //daily
        ivDailyCover = (CacheableImageView) vDailyLay.findViewById(R.id.ivDailyCover);
        //free view manually
        ivDailyCover.setFreeOnDetach(false);
        tvDailyDay = (TextView) vDailyLay.findViewById(R.id.tvDay);
        tvDailyMonth = (TextView) vDailyLay.findViewById(R.id.tvMonth);
        tvDailyName = (TextView) vDailyLay.findViewById(R.id.tvName);

        vDailyLay.findViewById(R.id.dailyLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDailyClick();
            }
        });

        //create adapter
        mThemesAdapter = new ThemesAdapter(this, mListView.getRefreshableView());
        // Both adapters are bound to the same inner list, and only one is attached at a time; the
        // tab clicks swap them.
        mAchievementsAdapter = new AchievementsAdapter(this, mListView.getRefreshableView());
        mAchievementsAdapter.setFromToDoActivity(true);

        ExpandableListAdapter adapter;

        if (mCurrentTab == TAB_THEMES) {
            adapter = mThemesAdapter;
        } else {
            adapter = mAchievementsAdapter;
        }

        mListView.getRefreshableView().setAdapter(adapter);

        // Either fills the header from cached data or starts a daily story request.
        populateDailyLay();

        // Only the visible tab is filled from cache here; the other tab's adapter receives data
        // when its request result arrives, since results populate it regardless of the tab.
        if (mCurrentTab == TAB_THEMES) {
            populateThemes();
        } else {
            populateAchievements();
        }

        // These requests run on every content build, even with cached data, so the lists refresh
        // from the service.
        askForApprovePhotos();
        askForStories();
        askForAchievements();

        return cView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mImageLoader.restoreImageViews();

        // A full redraw of the visible themes list already shows any photo change, so the pending
        // flag is dropped. Example: a broadcast while paused on the achievements tab sets the
        // flag, and here onApprovePhotoChanged applies it.
        if ((mCurrentTab == TAB_THEMES) && (mThemesAdapter != null)) {
            mThemesAdapter.notifyDataSetChanged();
            mApprovePhotosChanged = false;
        } else {
            if (mApprovePhotosChanged && (mThemesAdapter != null)) {
                mApprovePhotosChanged = false;
                mThemesAdapter.onApprovePhotoChanged();
            }
        }

        // Runs on each resume, but the storage flag limits it to a single display.
        showTutorialIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApprovePhotoChangedReceiver);
        mApprovePhotoChangedReceiver = null;
    }

    @Override
    protected void onUploadFinished() {
        super.onUploadFinished();

        // After an upload, the approve photo list is refetched and the approve tutorial may be
        // queued.
        askForApprovePhotos();
        showApproveTutorialIfNeeded();
    }

    private void onHelpClick() {
        // The help dialog matches the tab shown.
        if (mCurrentTab == TAB_THEMES) {
            DialogBuilder builder = DialogBuilderFactory.createHelpThemes();
            addDialogBuilderToQueue(builder);
        } else {
            DialogBuilder builder = DialogBuilderFactory.createHelpAchievements();
            addDialogBuilderToQueue(builder);
        }
    }

    private void onDailyClick() {
        // Does nothing until the daily story has loaded.
        if (Storage.instance.getDailyStory() != null) {
            Intent intent = Intents.showStoryIntent(this, Storage.instance.getDailyStory().id);
            startActivity(intent);
        }
    }

    private void onThemesTabClick() {
        // A click on the already checked tab is ignored, so the saved positions are not
        // overwritten with the same tab's values.
        if (!cThemes.isChecked()) {
            mCurrentAchievementsPosition = mListView.getRefreshableView().getFirstVisiblePosition();
            if (mListView.getChildCount() > 0) {
                View view = mListView.getRefreshableView().getChildAt(0);
                // The top is updated only when the list has children; otherwise the previously
                // saved offset is kept.
                mCurrentAchievementsTop = view.getTop();
            }
            mListView.getRefreshableView().setAdapter(mThemesAdapter);
            // Example: saved position 5 and top -40 place row 5 with 40 pixels scrolled above the
            // list top.
            mListView.getRefreshableView().setSelectionFromTop(mCurrentThemesPosition, mCurrentThemesTop);
            mCurrentTab = TAB_THEMES;
            // Updates the checked state and fonts after mCurrentTab changes.
            populateTabsLay();
        }
    }

    private void onAchievementsTabClick() {
        if (!cAchievements.isChecked()) {
            mCurrentThemesPosition = mListView.getRefreshableView().getFirstVisiblePosition();
            if (mListView.getChildCount() > 0) {
                View view = mListView.getRefreshableView().getChildAt(0);
                mCurrentThemesTop = view.getTop();
            }
            mListView.getRefreshableView().setAdapter(mAchievementsAdapter);
            // Mirrors onThemesTabClick: the themes position is saved before the adapter is
            // swapped, and then the achievements position is restored.
            mListView.getRefreshableView().setSelectionFromTop(mCurrentAchievementsPosition, mCurrentAchievementsTop);
            mCurrentTab = TAB_ACHIEVEMENTS;
            populateTabsLay();
        }
    }


    /**
     * Populate tab lay
     */
    private void populateTabsLay() {
        // Exactly one tab is checked and bold, chosen by mCurrentTab.
        cAchievements.setChecked(mCurrentTab == TAB_ACHIEVEMENTS);
        cThemes.setChecked(mCurrentTab == TAB_THEMES);

        if (mCurrentTab == TAB_ACHIEVEMENTS) {
            setHelveticaBold(cAchievements);
            setHelvetica(cThemes);
        } else {
            setHelveticaBold(cThemes);
            setHelvetica(cAchievements);
        }
    }

    /**
     * Populate daily lay
     */
    private void populateDailyLay() {
        StoryObject dailyStoryObject = Storage.instance.getDailyStory();

        if (dailyStoryObject == null) {
            // The header stays unfilled until request 20 succeeds and calls this method again.
            askForDaily();
        } else {

            mImageLoader.loadImage(dailyStoryObject.getPhotoUrl(), ivDailyCover, Storage.instance.storySetCoverImageLoadingOptions);
            // The date is in seconds; multiplying by a long avoids int overflow, since
            // 1,000,000,000 seconds is 1,000,000,000,000 ms, far beyond int range.
            mTmpCalendar.setTimeInMillis(dailyStoryObject.date * 1000L);
            tvDailyDay.setText(String.valueOf(mTmpCalendar.get(Calendar.DAY_OF_MONTH)));
            String monthText = mDailyMonthFormat.format(mTmpCalendar.getTime());
            // Some locales give month abbreviations longer than three characters, so the text is
            // cut to fit the header.
            if (monthText.length() > 3) {
                monthText = monthText.substring(0, 3);
            }

            tvDailyMonth.setText(monthText);
            tvDailyName.setText(dailyStoryObject.name.toUpperCase());
        }

    }

    /**
     * populate story categories
     */
    private void populateThemes() {
        ArrayList<StoryCategoryObject> storyCategoryObjects = Storage.instance.getStoryCategories();
        // Null means the story tree has not loaded; request 12 calls this method again once it
        // has.
        if (storyCategoryObjects != null) {
            mThemesAdapter.setCategories(storyCategoryObjects);

            if (mStoryIdToShow != -1) {
                // Applied only after the categories are set, so the adapter can find the story;
                // the id is then reset so later refreshes do not reopen it.
                mThemesAdapter.showStoryId(mStoryIdToShow);
                mStoryIdToShow = -1;
            }

            mThemesAdapter.notifyDataSetChanged();
        }
    }

    private void populateAchievements() {
        // Same pattern as populateThemes: null waits for request 121, and the badge id is consumed
        // only once.
        ArrayList<BadgeObject> badges = Storage.instance.toDoBadges;

        if (badges != null) {
            mAchievementsAdapter.setBadges(badges);

            if (mBadgeIdToShow != -1) {
                mAchievementsAdapter.showBadge(mBadgeIdToShow);
                mBadgeIdToShow = -1;
            }

            mAchievementsAdapter.notifyDataSetChanged();
        }
    }

    private void askForDaily() {
        // Rechecked so callers need not test; a request is started only while no daily story is
        // cached.
        if (Storage.instance.getDailyStory() == null) {
            startService(Intents.getDailyStoryIntent(this, getReceiver()));
        }
    }

    private void askForApprovePhotos() {
        startService(Intents.getMyApprovePhotosIntent(this, getReceiver()));
    }

    private void askForStories() {
        startService(Intents.getStoriesTreeIntent(this, getReceiver()));
    }

    private void askForAchievements() {
        startService(Intents.getBadgesIntent(this, getReceiver()));
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The request type decides which part of the screen is refreshed; other result codes leave
        // the screen unchanged for that request.
        int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        // 3 is the success result code
        if (request == 20) {
            // daily story
            if (resultCode == 3) {
                populateDailyLay();
            }
        } else if (request == 12) {
            // story tree
            if (resultCode == 3) {
                populateThemes();
                // The story tree is the request that ends the initial loading state, so the stub
                // is hidden only here.
                dontHide = false;
                hideWaitStub(false);
            }
        } else if (request == 117) {
            // my approve photos
            if (resultCode == 3) {
                // Redrawn only while themes is visible; when the themes tab is shown again,
                // setAdapter rebinds the adapter with current data.
                if (mCurrentTab == TAB_THEMES) {
                    if (mThemesAdapter != null) {
                        mThemesAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (request == 121) {
            // badges
            if (resultCode == 3) {
                populateAchievements();
            }
        }

        // Local handling runs before the base class sees the result.
        super.onReceiveResult(resultCode, resultData);
    }

    private void showTutorialIfNeeded() {
        if (Storage.instance.isNeedShowTutorialToDo()) {
            DialogBuilder builder = DialogBuilderFactory.createTutorialToDo();
            addDialogBuilderToQueue(builder);
            // Marked shown as soon as it is queued, so it is offered only once.
            Storage.instance.setTutorialToDoShown();
        }
    }

    private void showApproveTutorialIfNeeded() {
        if (Storage.instance.isNeedShowTutorialApprove()) {
            PhotoObject photo = Storage.instance.getLastUploadedPhoto();
            // The photo URL is chosen by the display height in pixels, so the tutorial image
            // matches the screen size.
            String photoUrl = photo.getMaxSizeUrl(DisplayUtils.instance.getDisplayHeightPx());
            DialogBuilder builder = DialogBuilderFactory.createTutorialApprove(photoUrl);
            addDialogBuilderToQueue(builder);
            Storage.instance.setTutorialApproveShown();
        }
    }

    /**
     * On approve photos changed receiver
     */
    private class OnApprovePhotosChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // isPaused comes from the base activity; while paused, only the flag is set, and
            // onResume applies it.
            if (isPaused) {
                mApprovePhotosChanged = true;
            } else {
                if (mThemesAdapter != null) {
                    mThemesAdapter.onApprovePhotoChanged();
                }
            }
        }
    }
}
