/*
 * Shows the story sets of one category, or a paged daily list, and lets the user open a story or,
 * when started with ACTION_PICK_STORY, confirm one and return its id as the result. A vertical
 * pager holds a daily label followed by one label per category, so page p maps to categoryPos p -
 * 1, and each page change rebuilds the list through loadList. The daily list is filled in pages:
 * loadMore starts a service with an offset and PAGE_SIZE, and serviceListener copies the new
 * entries from Storage into adapterDaily. Both adapters take per-story photo counts and cover
 * photos from the userStoriesObject map that arrives in the intent.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.service.data.UserStoryCoverObject;
import com.pelnonex.view.CirclePageIndicator;
import com.pelnonex.view.VerticalPager;
import com.pelnonex.view.VerticalTextView;
import com.pelnonex.view.overscroll.ListViewOverscroll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class StorySetActivity extends MenuBaseActivity {
	private static final String TAG = "whp.StorySetActivity";
	/**
	 * Shared by both modes: loadList swaps its adapter, item click listener and scroll listener
	 * whenever the category changes.
	 */
	private ListViewOverscroll lvStorySets;
	private StorySetAdapter adapter;
	private DailyStorySetAdapter adapterDaily;
	private ImageLoader imageLoader;

	private DetachableResultsReceiver serviceReceiver;

	/**
	 * Shared by every row so that each photo frame gets its own tilt angle.
	 */
	private static final Random random = new Random();

	private LinearLayout yesNoLayout;

	private TextView tvEmpty;

	/**
	 * Number of daily stories requested by each loadMore call.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * Index into Storage's category list, or -1 for the daily list; kept equal to the pager page
	 * minus one.
	 */
	private int categoryPos;
	private VerticalPager pager;

	/**
	 * Taken from EXTRA_PERSON and handed to the adapters as myProfile, where it turns on the
	 * add-photo buttons.
	 */
	boolean personalization;
	/**
	 * Keyed by story id; a missing map or a missing key is read as "no photos" by getFirstPhoto
	 * and getUserPhotosCount.
	 */
	private HashMap<Integer, UserStoryCoverObject> userStoriesObject;

	private static final int STATE_BROWSE = 1, STATE_PICK_STORY = 2;
	private int state = STATE_BROWSE;

	/**
	 * loadingMore is true from loadMore until a service result arrives and blocks duplicate page
	 * requests; canLoadMore goes false once total is reached.
	 */
	private boolean loadingMore = false;
	private boolean canLoadMore = true;
	private View footerView;
	private int offset = 0;
	/**
	 * Stays -1 until the first daily result reports EXTRA_TOTAL.
	 */
	int total = -1;
	/**
	 * -1 when the intent carries no EXTRA_UID; any other value that differs from the current
	 * user's id sorts the category list by photos.
	 */
	private long uid = -1;

	public static final String EXTRA_PERSON = "com.pelnonex.extra.PERSON";
	public static final String ACTION_PICK_STORY = "com.pelnonex.PICK_STORY";

	BroadcastReceiver refreshListBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * The tag is the story id that getView stores on the add-photo button; clicks are ignored in
	 * pick mode.
	 */
	View.OnClickListener plusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (state != STATE_PICK_STORY) {
				int storyId = (Integer) v.getTag();
				onAddPhotoClick(storyId);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getWrappedInstance(this);
		drawMenu = false;
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only the pick action switches to STATE_PICK_STORY; any other action, or none, keeps
		// browse mode.
		if (action != null && action.equals(ACTION_PICK_STORY)) {
			state = STATE_PICK_STORY;
		}

		// The receiver forwards service results to serviceListener on the main thread through the
		// Handler.
		if (serviceReceiver == null) {
			serviceReceiver = new DetachableResultsReceiver(new Handler());
			serviceReceiver.setListener(serviceListener);
		}

		int categoryId = getIntent().getIntExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", -1);
		Log.d(getClass().getName(), "categoryid = " + categoryId);
		// The resulting position decides which branch loadList takes; -1 selects the daily list.
		categoryPos = Storage.instance.getStoryPosById(categoryId);

		// An unchecked cast of the extra; when the extra is absent the map is null, and both
		// lookup helpers then report no photos.
		userStoriesObject = (HashMap<Integer, UserStoryCoverObject>) getIntent().getExtras().get("com.pelnonex.service.EXTRA_USER_STORIES");
		personalization = getIntent().getBooleanExtra(EXTRA_PERSON, false);
		uid = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		// The layout must be set before initContentView, because that method looks up every view
		// by id.
		setContentView(R.layout.storyset_lay);
		initContentView();

		initUploadProgressBar();

		// Unregistered again in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshListBroadcast, new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS"));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Gives the image loader a chance to refill its views when the activity returns to the
		// foreground.
		imageLoader.restoreImageViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshListBroadcast);
	}

	/**
	 * Loads the list for the starting category first, then builds the pager with a daily label
	 * followed by one label per category, which is why a page index equals categoryPos + 1.
	 */
	protected void initContentView() {
		lvStorySets = (ListViewOverscroll) findViewById(R.id.lvStoryList);

		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		setHelveticaBold(tvEmpty);

		ImageButton ibSetBack = (ImageButton) findViewById(R.id.ibSetBack);
		ibSetBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});


		loadList();
		pager = (VerticalPager) findViewById(R.id.pager);
		pager.setVisibility(View.INVISIBLE);
		pager.addOnScrollListener(new VerticalPager.OnScrollListener() {
			public void onViewScrollFinished(int currentPage) {
				// For example, settling on page 3 gives categoryPos 2; the list is reloaded only
				// when the position has actually changed.
				if (categoryPos != currentPage - 1) {
					categoryPos = currentPage - 1;
					loadList();
				}
			}

			@Override
			public void onScroll(int scrollX) {

			}
		});

		VerticalTextView vtvLabel = new VerticalTextView(this, null);
		vtvLabel.setTypeface(Storage.instance.getTypefaceHelvetica());
		vtvLabel.setText(R.string.daily_StaticStoryCategories);
		vtvLabel.setGravity(Gravity.BOTTOM);
		vtvLabel.setTopDown(false);
		vtvLabel.setTextAppearance(this, R.style.TopPanelLabelText);
		vtvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		pager.addView(vtvLabel);

		ArrayList<StoryCategoryObject> categories = Storage.instance.getStoryCategories();

		for (StoryCategoryObject categoryData : categories) {
			VerticalTextView vtvLabel1 = new VerticalTextView(this, null);
			vtvLabel1.setTypeface(Storage.instance.getTypefaceHelvetica());
			vtvLabel1.setText(categoryData.name);
			vtvLabel1.setGravity(Gravity.BOTTOM);
			vtvLabel1.setTopDown(false);
			vtvLabel1.setTextAppearance(this, R.style.TopPanelLabelText);
			vtvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			pager.addView(vtvLabel1);
		}
		// The indicator draws one dot per page added above.
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setRadius(2);

		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				// don't show pager until it has been correctly laid out
				pager.jumpToPage(categoryPos + 1);
				pager.setVisibility(View.VISIBLE);
			}
		}, 80);
	}


	/**
	 * Resets offset and then builds either a category adapter, with no pagination, or the daily
	 * adapter, which pages through the service.
	 */
	private void loadList() {
		offset = 0;
		if (categoryPos != -1) {
			final StoryCategoryObject categoryObject = Storage.instance.getStoryCategory(categoryPos);

			if (categoryObject == null) {
				// Shows a toast and then throws, so an unknown category position ends the activity
				// with an exception.
				Toast.makeText(Storage.instance.getContext(), "Category was null", Toast.LENGTH_LONG).show();
				throw new IllegalArgumentException("Null Category");
			}
			ArrayList<StoryObject> stories = categoryObject.stories;
			// When another user's profile is shown, the stories are copied into a new list so that
			// sorting does not reorder the category's own list.
			if (uid != -1 && uid != Storage.instance.getMyId()) {
				stories = new ArrayList<StoryObject>();
				for (StoryObject s : categoryObject.stories) {
					stories.add(s);
				}

				// Stories with photos move ahead of stories without; Collections.sort is stable,
				// so each group keeps its order, e.g. counts A0 B2 C0 D5 become B, D, A, C.
				Collections.sort(stories, new Comparator<StoryObject>() {

					@Override
					public int compare(StoryObject storyObject, StoryObject storyObject2) {
						int count1 = getUserPhotosCount(storyObject.id);
						int count2 = getUserPhotosCount(storyObject2.id);
						if (count1 > 0 && count2 <= 0) {
							// goes to front of array
							return -1;
						}
						if (count2 > 0 && count1 <= 0) {
							// goes to end of array
							return 1;
						}
						return 0;
					}
				});
			}
			adapter = new StorySetAdapter(this, R.layout.storyset_item, stories, personalization, categoryObject.id, plusClickListener);
			// Removes any daily-list pagination listener left from an earlier loadList call, so
			// that scrolling a category does not request daily pages.
			lvStorySets.setOnScrollListener(null);
			lvStorySets.setAdapter(adapter);
			lvStorySets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					if (state == STATE_BROWSE) {
						// Remembers the tapped row so that getView can mark it as selected.
						adapter.selectedStoryPos = pos;
						startActivity(Intents.showStoryIntent(StorySetActivity.this, adapter.getItem(pos).id, categoryPos, false, adapter.getItem(pos).name, uid, null));
					} else {
						// Reads from the adapter, which holds the rows in the order shown.
						selectedCategoryId = adapter.getItem(pos).id;
						confirmSelection(view);
					}
				}
			});
			// Exactly one of the empty text and the list is visible.
			tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			lvStorySets.setVisibility(adapter.getCount() != 0 ? View.VISIBLE : View.GONE);
		} else {
			// Starts the daily list empty each time the daily page is shown; adapterDaily is built
			// on the list that Storage now returns.
			Storage.instance.setDailyStories(new ArrayList<StoryObject>());
			adapterDaily = new DailyStorySetAdapter(this, R.layout.storyset_item, Storage.instance.getDailyStories(), plusClickListener);

			// The first page is requested before the scroll listener is attached; that request
			// sets loadingMore and shows the footer.
			loadMore();

			// Load the next page once the last row becomes visible
			AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					if (totalItemCount > 0 && canLoadMore) {
						// Fires when the last visible row reaches the end, e.g. first 20 + visible
						// 10 >= total 30; loadingMore keeps a scroll during a request from sending
						// another.
						if (firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore) {
							loadMore();
						}
					}
				}
			};

			lvStorySets.setOnScrollListener(scrollListener);

			lvStorySets.setAdapter(adapterDaily);
			lvStorySets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

					// The loading footer takes a list position beyond the adapter's count, so taps
					// on it fall outside this check and are ignored.
					if (pos < adapterDaily.getCount() && adapterDaily.getItem(pos) != null) {
						if (state == STATE_BROWSE) {
							adapterDaily.selectedStoryPos = pos;
							boolean setStory = true;

							// setStory is false when the tapped story is already Storage's current
							// daily story.
							if (Storage.instance.getDailyStory() != null) {
								if (Storage.instance.getDailyStory().id == adapterDaily.getItem(pos).id)
									setStory = false;
							}

							Intent intent = Intents.showStoryIntent(StorySetActivity.this, adapterDaily.getItem(pos).id, -1, setStory, adapterDaily.getItem(pos).name, uid, null);
							startActivity(intent);
						} else {
							if (state == STATE_PICK_STORY) {
								// In pick mode only the first daily row can be confirmed, which
								// matches isEnabled in DailyStorySetAdapter.
								if (pos == 0) {
									selectedCategoryId = adapterDaily.getItem(pos).id;
									confirmSelection(view);
								}
							}
						}
					}

				}
			});

		}
	}

	/**
	 * The offset is the number of rows already loaded: the first call uses 0, and after 30 rows
	 * the next request asks for items from 30 onward.
	 */
	protected void loadMore() {
		loadingMore = true;
		if (adapterDaily != null) {
			offset = adapterDaily.getCount();
		}

		showLoadingView();
		startService(Intents.getDailyStoriesIntent(this, serviceReceiver, offset, PAGE_SIZE, uid));
	}

	/**
	 * Holds the story id of the row being confirmed; the Yes button reads it when it builds the
	 * result.
	 */
	int selectedCategoryId = -1;
	RelativeLayout.LayoutParams lp = null;

	private int getSelectedCategoryId() {
		return selectedCategoryId;
	}

	/**
	 * Builds the yes/no overlay once and then moves it onto the tapped row; the row's first child
	 * must be a RelativeLayout. Yes returns the story id with area type "story" as RESULT_OK and
	 * finishes; No hides the overlay.
	 */
	private void confirmSelection(View view) {
		if (yesNoLayout == null) {
			// 80 dp tall, full width and pinned to the top of the row.
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.instance.dpToPx(80));
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			yesNoLayout = (LinearLayout) lInflater.inflate(R.layout.category_select_yes_no_overlay_move, null);

			yesNoLayout.findViewById(R.id.ivYes).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "selected story id = " + getSelectedCategoryId());
					Intent data = new Intent().putExtra("com.pelnonex.service.EXTRA_STORY_ID", getSelectedCategoryId()).putExtra("com.pelnonex.service.EXTRA_AREA_TYPE", "story");
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			});
			yesNoLayout.findViewById(R.id.ivNo).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					yesNoLayout.setVisibility(View.GONE);
				}
			});
		}

		// A view may have only one parent, so the overlay is detached from the previous row before
		// it is added to the new one.
		if (yesNoLayout.getParent() != null)
			((ViewGroup) yesNoLayout.getParent()).removeView(yesNoLayout);
		((RelativeLayout) ((ViewGroup) view).getChildAt(0)).addView(yesNoLayout, lp);
		yesNoLayout.setVisibility(View.VISIBLE);
	}

	private void showLoadingView() {
		// Removes any footer that is still showing, so the list never holds more than one loading
		// footer.
		hideLoadingView();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.list_loading_more, null, false);
		footerView.setBackgroundColor(getResources().getColor(R.color.menu_background));
		lvStorySets.addFooterView(footerView);
	}

	/**
	 * Any error from removing the footer is logged and not passed on.
	 */
	private void hideLoadingView() {
		try {
			if (footerView != null && lvStorySets != null) {
				lvStorySets.removeFooterView(footerView);
				footerView = null;
			}
		} catch (Throwable t) {
			WHPLog.w(TAG, "", t);
		}
	}

	/**
	 * Handles only request type 21: result code 3 appends the new daily stories and updates
	 * pagination, code 2 only clears loadingMore, and every code of that request hides the footer.
	 */
	private final DetachableResultsReceiver.OnReceiveResultListener serviceListener = new DetachableResultsReceiver.OnReceiveResultListener() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultData.getInt("com.pelnonex.service.REQUEST_TYPE")) {
			case 21: {
				switch (resultCode) {
				case 3: {
					loadingMore = false;
					total = resultData.getInt("com.pelnonex.service.EXTRA_TOTAL", -1);
					int oldSize = adapterDaily.getCount();
					// Adds only the entries past the adapter's old size, e.g. an old size of 30
					// and 60 stored stories adds items 30 to 59.
					for (int i = oldSize; i < Storage.instance.getDailyStories().size(); i++) {
						adapterDaily.add(Storage.instance.getDailyStories().get(i));
					}

					// With a total of 45 and 45 rows this becomes false; a missing EXTRA_TOTAL
					// gives -1, which also stops further loading.
					canLoadMore = total > adapterDaily.getCount();
					// The empty view is updated only while the daily page is still the one shown.
					if (categoryPos == -1) {
						tvEmpty.setVisibility(adapterDaily.getCount() == 0 ? View.VISIBLE : View.GONE);
						lvStorySets.setVisibility(adapterDaily.getCount() != 0 ? View.VISIBLE : View.GONE);
					}
					adapterDaily.notifyDataSetChanged();
					break;
				}
				case 2:
					loadingMore = false;
					break;
				default:
					break;
				}
				hideLoadingView();
				break;
			}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open confirmation overlay and finishes only when none is showing.
		if (yesNoLayout != null && yesNoLayout.getVisibility() == View.VISIBLE) {
			yesNoLayout.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * Caches a row's subviews in the row's tag so that recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		public CacheableImageView ivBackground;
		public CacheableImageView ivUserPhotos;
		public View vSelected;
		public TextView tvLabel;
		public CacheableImageView ivAddPhoto;
		public View ivLastPhotoFrame;
		public CacheableImageView ivLastPhoto;
		public TextView tvUserPhotosCount;
		public View ivDisabled;
	}

	/**
	 * Runs once per newly inflated row: it looks up the subviews, loads the static counter and
	 * add-photo images, hides the counter and stores the holder as the view's tag.
	 */
	public ViewHolder getViewHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.ivBackground = (CacheableImageView) view.findViewById(R.id.ivBackgr);
		holder.ivUserPhotos = (CacheableImageView) view.findViewById(R.id.ivUserPhotos);
		imageLoader.loadImage(getResources(), R.drawable.story_user_photos_counter_n, holder.ivUserPhotos);
		holder.ivUserPhotos.setVisibility(View.GONE);
		holder.vSelected = view.findViewById(R.id.vCurrentStory);
		holder.tvLabel = (TextView) view.findViewById(R.id.tvStorysetName);
		holder.tvLabel.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		holder.tvUserPhotosCount = (TextView) view.findViewById(R.id.tvUserPhotoCount);
		holder.tvUserPhotosCount.setVisibility(View.GONE);
		holder.tvUserPhotosCount.setTypeface(Storage.instance.getTypefaceHelveticaBold());
		holder.ivAddPhoto = (CacheableImageView) view.findViewById(R.id.ivAddPhoto);
		imageLoader.loadImage(getResources(), R.drawable.ic_add_photo, holder.ivAddPhoto);
		holder.ivLastPhoto = (CacheableImageView) view.findViewById(R.id.ivLastPhoto);
		holder.ivLastPhotoFrame = view.findViewById(R.id.ivLastPhotoFrame);
		holder.ivDisabled = view.findViewById(R.id.ivDisabled);
		view.setTag(holder);

		return holder;
	}

	private static void doRotateAndVisible(final View view) {
		// tilt the view by a random angle
		int next = random.nextInt(6);
		RotateAnimation scaleAnim = new RotateAnimation(0, (float) 6 + next, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
		scaleAnim.setStartOffset(0);
		// A zero duration together with fill-after applies the tilt at once and keeps it; the view
		// is made visible when the animation ends.
		scaleAnim.setDuration(0);
		// make last state remain
		scaleAnim.setFillAfter(true);
		scaleAnim.setFillEnabled(true);
		view.clearAnimation();
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		view.startAnimation(scaleAnim);
	}

	/**
	 * Daily list adapter: myProfile is copied from personalization at construction, and in pick
	 * mode every row except the first is drawn as disabled.
	 */
	class DailyStorySetAdapter extends ArrayAdapter<StoryObject> {

		public int selectedStoryPos;
		boolean myProfile;
		LayoutInflater inflater;
		private View.OnClickListener plusClickListener;

		public DailyStorySetAdapter(Context context, int textViewResourceId, ArrayList<StoryObject> storySets, View.OnClickListener plusClickListener) {
			super(context, textViewResourceId, storySets);
			this.plusClickListener = plusClickListener;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myProfile = personalization;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.storyset_item, null);
				holder = getViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tvLabel.setText(getItem(position).name);

			// Rows are recycled, so every optional part is reset before this row's data is
			// applied.
			holder.ivUserPhotos.setVisibility(View.GONE);
			holder.tvUserPhotosCount.setVisibility(View.GONE);
			holder.ivAddPhoto.setVisibility(View.GONE);

			if (state != STATE_PICK_STORY) {
				holder.ivAddPhoto.setOnClickListener(null);
			}
			holder.ivLastPhotoFrame.setVisibility(View.GONE);
			holder.ivLastPhoto.setImageDrawable(null);
			holder.ivLastPhotoFrame.setBackgroundDrawable(null);
			holder.ivLastPhotoFrame.clearAnimation();

			PhotoObject photo = getFirstPhoto(getItem(position).id);
			if (photo != null) {
				// Photo counts and the tilted last photo appear only on enabled rows.
				if (isEnabled(position)) {
					holder.ivUserPhotos.setVisibility(View.VISIBLE);
					holder.tvUserPhotosCount.setVisibility(View.VISIBLE);
					holder.tvUserPhotosCount.setText("" + getUserPhotosCount(getItem(position).id));
					doRotateAndVisible(holder.ivLastPhotoFrame);
					holder.ivLastPhotoFrame.setBackgroundResource(R.drawable.pict_holder);
					imageLoader.loadImage(photo.getSquareSmallPhotoUrl(), holder.ivLastPhoto, Storage.instance.smallImageLoadingOptions);
				}
			} else {
				// The add-photo button is offered only on the first row, and only on one's own
				// profile.
				if (myProfile && position == 0) {
					int storyId = getItem(position).id;
					holder.ivAddPhoto.setTag(storyId);
					holder.ivLastPhoto.setVisibility(View.GONE);
					holder.ivAddPhoto.setVisibility(View.VISIBLE);
					if (state != STATE_PICK_STORY) {
						holder.ivAddPhoto.setOnClickListener(plusClickListener);
					}
				}
			}

			// Only the row stored in selectedStoryPos shows the marker; every other row hides it.
			if (selectedStoryPos != -1 && selectedStoryPos == position) {
				holder.vSelected.setVisibility(View.VISIBLE);
			} else {
				holder.vSelected.setVisibility(View.GONE);
			}

			holder.ivDisabled.setVisibility(isEnabled(position) ? View.GONE : View.VISIBLE);
			imageLoader.loadImage(getItem(position).getPhotoUrl(), holder.ivBackground, Storage.instance.storySetCoverImageLoadingOptions);

			return view;
		}

		/**
		 * Same as state != STATE_PICK_STORY || position == 0, e.g. position 2 in pick mode returns
		 * false and shows the disabled overlay.
		 */
		@Override
		public boolean isEnabled(int position) {
			// in picking mode only the first item is selectable
			return (state == STATE_PICK_STORY && position == 0) || state != STATE_PICK_STORY;
		}
	}

	/**
	 * Adapter for one category: rows with photos show the count and the tilted last photo, and on
	 * one's own profile every row without photos gets the add-photo button.
	 */
	public class StorySetAdapter extends ArrayAdapter<StoryObject> {

		public int selectedStoryPos = -1;
		boolean myProfile;
		int categoryId;
		LayoutInflater inflater;
		private View.OnClickListener plusClickListener;

		public StorySetAdapter(Context context, int textViewResourceId, ArrayList<StoryObject> storySets, boolean myProfile, int categoryId, View.OnClickListener plusClickListener) {
			super(context, textViewResourceId, storySets);
			this.plusClickListener = plusClickListener;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.myProfile = myProfile;
			this.categoryId = categoryId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.storyset_item, null);
				holder = getViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tvLabel.setText(getItem(position).name);

			holder.ivUserPhotos.setVisibility(View.GONE);
			holder.tvUserPhotosCount.setVisibility(View.GONE);
			holder.ivAddPhoto.setVisibility(View.GONE);

			if (state != STATE_PICK_STORY) {
				holder.ivAddPhoto.setOnClickListener(null);
			}
			holder.ivLastPhotoFrame.setVisibility(View.GONE);
			holder.ivLastPhoto.setImageDrawable(null);
			holder.ivLastPhotoFrame.setBackgroundDrawable(null);
			holder.ivLastPhotoFrame.clearAnimation();

			PhotoObject photo = getFirstPhoto(getItem(position).id);
			if (photo != null) {
				holder.ivUserPhotos.setVisibility(View.VISIBLE);
				holder.tvUserPhotosCount.setVisibility(View.VISIBLE);
				holder.tvUserPhotosCount.setText("" + getUserPhotosCount(getItem(position).id));
				doRotateAndVisible(holder.ivLastPhotoFrame);
				holder.ivLastPhotoFrame.setBackgroundResource(R.drawable.pict_holder);
				imageLoader.loadImage(photo.getSquareSmallPhotoUrl(), holder.ivLastPhoto, Storage.instance.smallImageLoadingOptions);
			} else {
				if (myProfile) {
					int storyId = getItem(position).id;
					holder.ivAddPhoto.setTag(storyId);
					holder.ivAddPhoto.setVisibility(View.VISIBLE);
					if (state != STATE_PICK_STORY) {
						holder.ivAddPhoto.setOnClickListener(plusClickListener);
					}
				}
			}

			// Marks the tapped row as selected.
			if (selectedStoryPos != -1) {
				if (selectedStoryPos == position) {
					holder.vSelected.setVisibility(View.VISIBLE);
				}
			}

			imageLoader.loadImage(getItem(position).getPhotoUrl(), holder.ivBackground, Storage.instance.storySetCoverImageLoadingOptions);

			return view;
		}
	}

	/**
	 * Returns the cover photo stored for the story id, or null when there is no map or no entry
	 * for that id.
	 */
	private PhotoObject getFirstPhoto(int id) {
		if (userStoriesObject == null || !userStoriesObject.containsKey(id)) {
			return null;
		}
		UserStoryCoverObject hashData = userStoriesObject.get(id);
		return hashData.cover;
	}

	/**
	 * Returns the photo count stored for the story id, or 0 when there is no entry; the sort
	 * comparator in loadList relies on this default.
	 */
	private int getUserPhotosCount(int id) {
		if (userStoriesObject == null || !userStoriesObject.containsKey(id)) {
			return 0;
		}
		UserStoryCoverObject hashData = userStoriesObject.get(id);
		return hashData.photosCount;
	}

	/**
	 * Sends the reload broadcast that refreshListBroadcast is registered to receive.
	 */
	@Override
	protected void onUploadFinished() {
		Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
