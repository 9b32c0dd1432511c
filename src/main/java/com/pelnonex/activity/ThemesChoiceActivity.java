/*
 * Lets the user pick a story to add a photo to and returns the chosen id to the caller. The choice
 * is either the day's daily story, shown as a list header, or an entry in the story category tree.
 * The result defaults to RESULT_CANCELED; both pick paths set RESULT_OK with EXTRA_STORY_ID and
 * finish. Cached daily and category data are shown first, and service results fill in whatever was
 * missing.
 */
package com.pelnonex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.ThemesAdapter;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ThemesChoiceActivity extends AsyncMenuBaseActivity {
	private View cView;

	private ExpandableListView mListView;

	private ThemesAdapter mThemesAdapter;

	private View vDailyHeader;
	private CacheableImageView ivDailyCover;
	private TextView tvDailyDay;
	private TextView tvDailyMonth;
	private TextView tvDailyName;
	private Calendar mTmpCalendar = Calendar.getInstance();

	private SimpleDateFormat mDailyMonthFormat = new SimpleDateFormat("MMM");

	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The menu, billing, notification and camera buttons are switched off and the top bar on,
		// all before super.onCreate.
		enableMenu = false;
		enableTopBar = true;
		enableBilling = false;
		enableNotificationButton = false;
		enableCameraButton = false;

		mImageLoader = ImageLoader.getWrappedInstance(this);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		cView = inflater.inflate(R.layout.themes_choice_lay, null);
		vDailyHeader = inflater.inflate(R.layout.daily_header, null);

		super.onCreate(savedInstanceState);
		setLabel(R.string.themes_choice);

		// Leaving without a pick returns RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected View initContentView() {
		// The wait stub stays up until the story tree result clears dontHide.
		showWaitStub();
		dontHide = true;

		mListView = (ExpandableListView) cView.findViewById(R.id.list);
		// The daily header is added before setAdapter, so it sits above the category rows.
		mListView.addHeaderView(vDailyHeader);

		mThemesAdapter = new ThemesAdapter(this, mListView);
		mThemesAdapter.setApprovePhotoClickable(false);
		mListView.setAdapter(mThemesAdapter);

		ivDailyCover = (CacheableImageView) vDailyHeader.findViewById(R.id.ivDailyCover);
		tvDailyDay = (TextView) vDailyHeader.findViewById(R.id.tvDay);
		tvDailyMonth = (TextView) vDailyHeader.findViewById(R.id.tvMonth);
		tvDailyName = (TextView) vDailyHeader.findViewById(R.id.tvName);
		vDailyHeader.findViewById(R.id.dailyLay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onDailyClick();
			}

		});

		populateDailyLay();
		populateThemes();

		askForStories();

		return cView;
	}

	private void onDailyClick() {
		// With no daily story cached yet, tapping the header does nothing.
		if (Storage.instance.getDailyStory() != null) {
			Intent result = new Intent();
			result.putExtra("com.pelnonex.service.EXTRA_STORY_ID", Storage.instance.getDailyStory().id);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public void onAddPhotoClick(final int storyId) {
		Intent result = new Intent();
		result.putExtra("com.pelnonex.service.EXTRA_STORY_ID", storyId);
		setResult(RESULT_OK, result);
		finish();
	}

	private void populateDailyLay() {
		StoryObject dailyStoryObject = Storage.instance.getDailyStory();
		// With no cached daily story, the header stays blank until request 20 succeeds and this
		// method runs again.
		if (dailyStoryObject == null) {
			askForDaily();
		} else {
			mImageLoader.loadImage(dailyStoryObject.getPhotoUrl(), ivDailyCover,
					Storage.instance.storySetCoverImageLoadingOptions);
			mTmpCalendar.setTimeInMillis(dailyStoryObject.date);
			tvDailyDay.setText(String.valueOf(mTmpCalendar.get(Calendar.DAY_OF_MONTH)));
			String monthText = mDailyMonthFormat.format(mTmpCalendar.getTime());
			// Month abbreviations longer than three characters are cut, so a five-character
			// abbreviation keeps only its first three characters.
			if (monthText.length() > 3) {
				monthText = monthText.substring(0, 3);
			}

			tvDailyMonth.setText(monthText);
			tvDailyName.setText(dailyStoryObject.name.toUpperCase());
		}
	}

	private void populateThemes() {
		final ArrayList<StoryCategoryObject> storyCategoryObjects = Storage.instance.getStoryCategories();
		if (storyCategoryObjects != null) {
			mThemesAdapter.setCategories(storyCategoryObjects);
			mThemesAdapter.notifyDataSetChanged();
		}
	}

	private void askForDaily() {
		// Checked again here so that a daily story already cached does not trigger a request.
		if (Storage.instance.getDailyStory() == null) {
			startService(Intents.getDailyStoryIntent(this, getReceiver()));
		}
	}

	private void askForStories() {
		startService(Intents.getStoriesTreeIntent(this, getReceiver()));
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle resultData) {
		final int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		switch (request) {
		case 20:
			if (resultCode == 3) {
				populateDailyLay();
			}
			break;
		// Only the story tree result clears dontHide and hides the wait stub; the daily result
		// just refreshes the header.
		case 12:
			if (resultCode == 3) {
				populateThemes();
				dontHide = false;
				hideWaitStub(false);
			}
			break;
		}

		super.onReceiveResult(resultCode, resultData);
	}
}
