/*
 * Shows a user's stories in two tabs: themes as an expandable category tree and dailies as a list.
 * Both share one ExpandableListView whose adapter is swapped when a tab is clicked. The uid comes
 * from the launching intent. Both data sets are requested from the service together, and each
 * result fills its adapter from Storage. Tapping a story in either tab opens it with the same uid.
 */
package com.pelnonex.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.DailiesAdapter;
import com.pelnonex.adapters.OnStoryClickListener;
import com.pelnonex.adapters.ThemesAdapter;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;

import java.util.ArrayList;

public class ThemesActivity extends AsyncMenuBaseActivity {

    /**
     * TABS_COUNT sizes the tabs array. The two tab constants double as its indices and as the view
     * tags compared in onTabClick.
     */
    protected static final int TABS_COUNT = 2;
    public static final int TAB_THEMES = 0;
    public static final int TAB_DAILIES = 1;

    public static final String TAG = "whp.ThemesActivity";

    protected int mCurrentTab = 0;

    private ExpandableListView mListView;
    private CheckedTextView[] tabs;

    private ThemesAdapter mThemesAdapter;
    private DailiesAdapter mDailiesAdapter;

    private ImageLoader mImageLoader;

    private View mContent;
    private long mUserId = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // mContent and mUserId are both set here before super.onCreate runs, and initContentView
        // reads both.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(this);
        mContent = layoutInflater.inflate(R.layout.themes_lay, null);
        onNewIntent(getIntent());
        super.onCreate(savedInstanceState);

        setLabel(R.string.themes);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A missing uid extra reads as -1 and aborts with IllegalArgumentException.
        mUserId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        if (mUserId == -1) {
            throw new IllegalArgumentException("Illegal uid");
        }
        mCurrentTab = TAB_THEMES;

        // The adapters exist only after initContentView. On first launch the fetch waits for
        // initContentView, while a later intent refetches for the new uid at once.
        if (mThemesAdapter != null) {
            askForData();
        }
    }

    @Override
    protected View initContentView() {
        // dontHide stays true until a themes or dailies result clears it.
        dontHide = true;

        mContent.findViewById(R.id.headerInclude).setVisibility(View.VISIBLE);

        mListView = (ExpandableListView) mContent.findViewById(R.id.lvThemes);
        // Over-scroll is forced on when the manufacturer string is htc, compared without case.
        if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
            mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        mThemesAdapter = new ThemesAdapter(this, mListView);
        mThemesAdapter.setShowCategoryInfo(false);
        mThemesAdapter.setOnStoryClickListener(new OnStoryClickListener() {
            @Override
            public void onStoryClick(final StoryObject story) {
                ThemesActivity.this.onStoryClick(story);
            }
        });
        mDailiesAdapter = new DailiesAdapter(this);
        mDailiesAdapter.setOnStoryClickListener(new OnStoryClickListener() {
            @Override
            public void onStoryClick(final StoryObject story) {
                ThemesActivity.this.onStoryClick(story);
            }
        });
        mListView.setAdapter(getAdapter());

        tabs = new CheckedTextView[TABS_COUNT];
        tabs[TAB_THEMES] = (CheckedTextView) mContent.findViewById(R.id.cThemes);
        tabs[TAB_DAILIES] = (CheckedTextView) mContent.findViewById(R.id.cDailies);

        for (int i = 0; i < TABS_COUNT; i++) {
            final CheckedTextView tab = tabs[i];
            // The index stored as the tag is an Integer, which onTabClick compares with
            // mCurrentTab and casts back.
            tab.setTag(i);
            tab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    onTabClick(v);
                }

            });
        }
        updateTabs();

        askForData();
        return mContent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mImageLoader.restoreImageViews();
    }

    private void updateTabs() {
        for (int i = 0; i < TABS_COUNT; i++) {
            final CheckedTextView tab = tabs[i];
            // The current tab is checked and bold; the others are unchecked in the regular face.
            if (i == mCurrentTab) {
                tab.setChecked(true);
                tab.setTypeface(Storage.instance.getTypefaceHelveticaBold());
            } else {
                tab.setChecked(false);
                tab.setTypeface(Storage.instance.getTypefaceHelvetica());
            }
        }
    }

    private void onTabClick(final View tab) {
        // Clicking the tab that is already current does nothing; otherwise the tab checks are
        // redrawn and the list gets the other adapter. equals works because the tag is a boxed
        // Integer and mCurrentTab is boxed for the call.
        if (!tab.getTag().equals(mCurrentTab)) {
            mCurrentTab = (Integer) tab.getTag();
            updateTabs();
            final BaseExpandableListAdapter adapter = getAdapter();
            mListView.setAdapter(adapter);
        }
    }

    private void onStoryClick(final StoryObject story) {
        Intent intent = Intents.showStoryIntent(ThemesActivity.this,
                story.id, -1, false, story.name, mUserId, "");
        startActivity(intent);
    }

    private BaseExpandableListAdapter getAdapter() {
        return mCurrentTab == TAB_THEMES ? mThemesAdapter : mDailiesAdapter;
    }

    private void populateThemes() {
        final ArrayList<StoryCategoryObject> stories = Storage.instance
                .getUserStoryTree();
        // A null tree leaves the adapter's previous categories in place. populateDailies follows
        // the same rule.
        if (stories != null) {
            mThemesAdapter.setCategories(stories, false);
            mThemesAdapter.notifyDataSetChanged();
        }
    }

    private void populateDailies() {
        final ArrayList<StoryObject> stories = Storage.instance.getUserDailyStories();
        if (stories != null) {
            mDailiesAdapter.setStories(stories);
            mDailiesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both requests run together and each is answered separately in onReceiveResult, so the tabs
     * fill in whichever order the results arrive.
     */
    private void askForData() {
        askForThemes();
        askForDailies();
    }

    private void askForThemes() {
        final Intent intent = Intents.getStoriesTreeIntent(this, getReceiver(), mUserId);
        startService(intent);
    }

    private void askForDailies() {
        final Intent intent = Intents.getDailyStoriesIntent(this, getReceiver(), 0, 999, mUserId);
        startService(intent);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        final int reqType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        switch (reqType) {
        case 12:
            // Either result hides the wait stub, so the first of the two to succeed clears it
            // while the other tab may still be empty.
            if (resultCode == 3) {
                populateThemes();
                dontHide = false;
                hideWaitStub(false);
            }
            break;
        case 21:
            if (resultCode == 3) {
                populateDailies();
                dontHide = false;
                hideWaitStub(false);
            }
            break;
        }
        super.onReceiveResult(resultCode, resultData);
    }

}
