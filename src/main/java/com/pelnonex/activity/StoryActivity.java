/*
 * Shows a pull-to-refresh list of photos for a story, category, hashtag or user, fetched page by
 * page from a background service. onCreate reads intent and deep-link parameters before the base
 * activity is created. initContentView wires the adapter, scroll paging and refresh, and
 * onLoadedUI sends the first request. askForData starts the service, onReceiveResult receives its
 * reply, and notifyContentChanged copies the cached PhotoList from Storage into the shared objects
 * list, updating total, offset and canLoadMore. An optional synthetic item with a negative id sits
 * at position 0 and turns taps into add-photo or story-over actions.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.PopPhotoAdapter;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.StoryCategoryObject;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.utils.PhotoSort;

import java.util.ArrayList;

public class StoryActivity extends AsyncMenuBaseActivity
{
	private static final String TAG = "whp." + StoryActivity.class.getSimpleName();
	/**
	 * Rows requested per page. The first request asks for one fewer when a header item takes a
	 * slot, so header plus photos still fill one page.
	 */
	private static final int PAGE_SIZE = 30;

	protected static final int FILTER_BY_USER = 0;
	protected static final int FILTER_ALL_PHOTOS = 2;
	
	public static final int FOOTER_EMPTY = -1;
	public static final int FOOTER_BUTTON = -2;
	/**
	 * Negative ids marking the synthetic header item. The click listener in getAdapter checks a
	 * tapped item's id against these two values.
	 */
	public static final int HEADER_BUTTON_ADD = -3;
	public static final int HEADER_BUTTON_STORY_OVER = -4;	

	/**
	 * Backing list handed to the PopPhotoAdapter constructor. notifyContentChanged clears and
	 * refills this same instance in place rather than assigning a new list.
	 */
	protected ArrayList<PhotoObject> objects = new ArrayList<PhotoObject>(); 
	protected TextView tvEmptyList;	
	protected ViewGroup lEmptyList;
	protected View waitHeart;
	protected PopPhotoAdapter adapter;
	
	private ImageLoader imageLoader;
	private PullToRefreshListView listView;
	private View footerView;
	private PhotoSort sortBy = PhotoSort.TREND;
	private String name;
	/**
	 * Switched to FILTER_BY_USER in getParameters when an EXTRA_UID other than -1 is supplied.
	 */
	private int filterBy = FILTER_ALL_PHOTOS;
	
	private View content;
	protected boolean canLoadMore = true;
	protected int total;
	protected long userId;
	/**
	 * Set by loadMore and cleared in onLoadMoreComplete, so the scroll listener cannot start a
	 * second request while one is pending.
	 */
	protected boolean loadingMore = false;
	
	// for load more, take care of header, if exists
	protected int limit = PAGE_SIZE;
	/**
	 * Set to the number of loaded photos after each load and reset to 0 by reloadList. Paging
	 * requests go by timestamp, not by this offset.
	 */
	protected int offset = 0;
	
	// Activity parameters
	private int storyId = -1;
	private int categoryId = -1;
	private String hashTag = null;	
	/**
	 * True for a daily story that is not the current daily story, or for a locked story. It
	 * decides the header id and whether taps open the add-photo flow.
	 */
	private boolean isClosed = false;
	private boolean lazy = false;
	
	/**
	 * Makes populateStoryInfo apply the label and closed state only once, on the first response
	 * that carries story data.
	 */
	private boolean isStoryInfoSet = false;

	/**
	 * Cached synthetic item, built lazily by getHeader. resetHeader clears it so that it is
	 * rebuilt with the current isClosed.
	 */
	protected PhotoObject header;
	private StoryObject storyObject;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		enableCameraButton = false;
		// initContentView dereferences content and listView, so they and the parameters are set up
		// before super.onCreate.
		imageLoader = ImageLoader.getWrappedInstance(this);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (content == null) content = inflater.inflate(R.layout.pop_photo_lay, null);
		
		listView = (PullToRefreshListView) content.findViewById(R.id.gvPopPhotos);
		
		getParameters();		
		super.onCreate(savedInstanceState);		
		if (Storage.instance.isLogged())
		{			
			// Later setLabel calls below override this one. For example, with no story and no
			// category the label becomes the all-categories string.
			setLabel(name == null ? getString(R.string.explore_StaticStoryCategories): name);
			
			final CacheableImageView ivSearch = (CacheableImageView) findViewById(R.id.ivTopBarLeft);
			imageLoader.loadImage(getResources(), R.drawable.ic_search, ivSearch);
			ivSearch.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					showSearch();						
				}
			});
			ivSearch.setVisibility(View.VISIBLE);
			if (storyId == -1)
			{
				if (categoryId == -1)
				{
					setLabel(getString(R.string.all_categories));
				}
				else
				{
					// If the category id is unknown to Storage, the label set above is kept.
					StoryCategoryObject c = Storage.instance.getStoryCategoryById(categoryId);
					if (c != null)
					{
						setLabel(c.name);
					}					
				}				
			}
			
			// In lazy mode the label is left for populateStoryInfo to set once data arrives.
			// Otherwise the EXTRA_STORY string replaces any earlier label.
			if (lazy) dontHide = true;
			else 
			{				
				String storyLabel = getIntent().getStringExtra("com.pelnonex.service.EXTRA_STORY");
				setLabel(storyLabel);				
			}
			
		}
		
	}

	
	private void getParameters()
	{
		/** get hash and story from deep linking */
		if (getIntent().getData() != null)
		{
			Uri url = getIntent().getData();
			// A tag deep link sets the hashtag and a display name prefixed with '#'; a last
			// segment of "sunset" gives the name "#sunset".
			if (url.getHost().equalsIgnoreCase("tag"))
			{				
				hashTag = url.getLastPathSegment();
				name = "#" + hashTag;					
			}
			else if (url.getHost().equalsIgnoreCase("story"))
			{				
				// A missing or non-numeric last path segment leaves storyId at -1. A story deep
				// link forces EXTRA_LAZY to false, so the story label from the intent is applied
				// below.
				try
				{
					storyId = Integer.valueOf(url.getLastPathSegment());
				}
				catch (NumberFormatException e)
				{
					Log.e(TAG, e.toString());
				}
				getIntent().putExtra("com.pelnonex.service.EXTRA_LAZY", false);
			}							
		}
		
		
		categoryId = getIntent().getIntExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", -1);
		
		
		// A story id taken from a deep link wins over the EXTRA_STORY_ID extra.
		if (storyId == -1)
		{
			storyId = getIntent().getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
		}
		
		if (storyId != -1 && Storage.instance.getDailyStories() != null)
		{
			for (StoryObject daily : Storage.instance.getDailyStories())
			{
				if (daily.id == storyId)
				{
					// A known daily story counts as closed only when a current daily story exists
					// and has a different id. If there is no current daily story, isClosed stays
					// false.
					if (Storage.instance.getDailyStory() != null && Storage.instance.getDailyStory().id != storyId) isClosed = true; 
					storyObject = daily;						
					break;
				}
			}
		}
		
		
		userId = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		if (userId != -1) filterBy = FILTER_BY_USER;
		
		if (hashTag == null) hashTag = getIntent().getStringExtra("com.pelnonex.service.EXTRA_HASHTAG");		
		sortBy = (PhotoSort) (getIntent().getSerializableExtra("com.pelnonex.service.EXTRA_STORY_SORT"));
		// When the extra is absent the sort falls back to DATE, replacing the TREND initializer.
		if (sortBy == null) sortBy = PhotoSort.DATE;
		
		if (name == null) name = getIntent().getStringExtra("com.pelnonex.service.EXTRA_NAME");
		
		PhotoList photos = Storage.instance.getStoryPhotos(storyId, getFilterUserId(), categoryId, sortBy);
		// Emptying the cached list means stale entries are not shown and the first load asks the
		// service for fresh data.
		if (photos != null) photos.list.clear();
		
		lazy = getIntent().getBooleanExtra("com.pelnonex.service.EXTRA_LAZY", false);
		
		// The header is rebuilt now that userId and isClosed are known. With a header, limit
		// becomes 29, so header plus photos make one 30-row page.
		resetHeader();
		header = getHeader();
		
		limit = header == null ? PAGE_SIZE : PAGE_SIZE - 1;			
		Log.d(TAG, "storyid = " + storyId + " lazy = " + lazy);		
		
	}


	@Override
	protected View initContentView()
	{
		dontHide = true;
		content.findViewById(R.id.headerInclude).setVisibility(View.GONE);		
		lEmptyList = (ViewGroup) content.findViewById(R.id.lEmptyList);
		tvEmptyList = (TextView) lEmptyList.findViewById(R.id.tvEmptyList);
		setHelvetica(tvEmptyList);
		
		// A loading footer is attached and removed again around setAdapter.
		showLoadingView();		
		listView.setAdapter(getAdapter());		
		hideLoadingView();
		
		// load the next page when the end of the list is reached
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
		{
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Fires when the last visible row reaches the end. For example, first 10 plus 8
				// visible against a total of 18 triggers when there are more than 3 rows, more
				// data and no pending request.
				if (totalItemCount > 3 && StoryActivity.this.canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount) && !loadingMore)
				{		
					showLoadingView();
					loadMore();
				}
			}
		};
		
		listView.setOnScrollListener(scrollListener);				
		listView.getRefreshableView().setScrollingCacheEnabled(false);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-to-refresh discards cached photos and refetches from the newest.
				reloadList();
			}
		});		
		return content;
	}

	@Override
	protected void onLoadedUI()
	{	   
		// start loading data
		loadMore();	
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, Storage.instance.changedStoryId + " = " +  storyId + " ?");
		// Storage marks a story as changed elsewhere. When it matches this story, the list is
		// re-read from the cache.
		if (Storage.instance.changedStoryId == storyId)
		{			
			notifyContentChanged();
		}
	}


	@Override
	protected void onUploadFinished()
	{
		// we should remove all photos from this story
		super.onUploadFinished();
		
		// After an upload this list is refetched, and a local broadcast asks other listeners to
		// reload their photos.
		reloadList();
		
		Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_RELOAD_PHOTOS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void onItemClicked(int position)
	{		
		// When a header exists it holds row 0, so the position is shifted down by one. The
		// trailing arguments pass the current filter and sort to the photo viewer.
		startActivity(Intents.showPhotoViewIntent
				(this, getHeader() != null ? position - 1 : position, storyId, getFilterUserId(), total, categoryId, hashTag, sortBy, false, -6));
	}	

	public void onHeaderClick(View view)
	{	
		// Closed stories show a dialog instead of starting the add-photo flow.
		if (isClosed)
		{
			Dialogs.getStoryClosedDialog(this).show();
		}
		else
		{
			onAddPhotoClick(storyId);	
		}		
	}
	
	protected void notifyContentChanged()
	{
		// With no cached PhotoList, objects is cleared and a fresh request is sent. With a
		// PhotoList but a null list, only total is updated before that request.
		PhotoList photos = Storage.instance.getStoryPhotos(storyId, getFilterUserId(), categoryId, sortBy);
		if (photos != null)
		{
			total = photos.total;
		}
		else
		{
			objects.clear();
		}
		if (photos != null && photos.list != null)
		{
			Log.d(TAG, "got from storage. size = " + photos.list.size());						
			objects.clear();
			objects.addAll(photos.list);
			
			offset = objects.size();
			
			dontHide = false;
			// hideWaitStub is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideWaitStub(false);
				}
			});
			hideWaitHeart();						
			
			// checkForEmptyList returns true only for an empty list seen by its owner. Only then
			// does tapping the stub open add-photo, and even that is ignored for closed stories.
			if (checkForEmptyList(objects.size()))
			{
				lEmptyList.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						if (!isClosed) onAddPhotoClick(storyId);					
					}
				});
			}
			if (!isStoryInfoSet && photos.story != null)
			{
				StoryObject story = photos.story;
				// This local shadows the field, and populateStoryInfo copies it over. A DAILY
				// story is closed unless it is the current daily story; other types use their
				// locked flag.
				boolean isClosed = false;
				if (story != null && "DAILY".equalsIgnoreCase(story.type))
				{
					StoryObject currentDaily = Storage.instance.getDailyStory();
					if (currentDaily == null || currentDaily.id != story.id) isClosed = true;
				}
				else
				{
					isClosed = story.locked;
				}			
				populateStoryInfo(story.name, isClosed);
			}
			// Runs after populateStoryInfo may have reset the header, so the re-added header gets
			// an id matching the new closed state. offset was taken before it was added, so it
			// counts only photos.
			addHeader();
			
			// Later pages use the full size, since the header was already allowed for in the first
			// page.
			limit = PAGE_SIZE;
			
			canLoadMore = photos.more;
			Log.d(TAG, objects.size() + " @ " + total + " " + limit);
			onLoadMoreComplete();
			getAdapter().notifyDataSetChanged();			
		}
		else
		{	
			askForData(true);
		}		
	}
	
	public void onLoadMoreComplete()
	{
		listView.onRefreshComplete();
		loadingMore = false;	
		hideLoadingView();		
	}

	private void populateStoryInfo(String name, boolean isClosed)
	{
		if (!isStoryInfoSet)
		{
			Log.d(TAG, "populateStoryInfo = " + name + " " + isClosed);			
			setLabel(name);
			// Clearing the header here makes the next getHeader use the updated isClosed.
			resetHeader();			
			this.isClosed = isClosed;
			if (adapter != null) adapter.notifyDataSetChanged();
			isStoryInfoSet = true;
		}
	}

	void reloadList()
	{
		if (Storage.instance != null)
		{
			PhotoList photos = Storage.instance.getStoryPhotos(storyId, getFilterUserId(), categoryId, sortBy);
			if (photos != null && photos.list != null)
			{
				photos.list.clear();
			}	
		}
		
		hideLoadingView();	
		
		// Recomputes the header and first-page limit as in getParameters, then requests from the
		// newest with maxTimestamp -1.
		resetHeader();
		header = getHeader();	
		
		limit = header == null ? PAGE_SIZE : PAGE_SIZE - 1;				
		
		offset = 0;		
						
		askForData(true);
	}
	
	protected void loadMore()
	{
		loadingMore = true;		
		askForData(false);
	}
	
	protected void askForData(boolean refresh) 
	{
		// Later pages are requested older than the last loaded item's timestamp. A refresh or an
		// empty list sends -1 instead.
		int nSize = objects.size();
		int maxTimestamp = -1;
		if (nSize > 0 && !refresh)
		{
			maxTimestamp = objects.get(nSize - 1).timestamp;
		}

		startService(Intents.getStoryPhotosIntent(this, getReceiver(), storyId, getFilterUserId(), -1, limit, sortBy, categoryId, hashTag, -1, maxTimestamp));
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{		
		int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		
		// 22: story photos request
		if (requestType == 22)
		{
			// 3: success
			if (resultCode == 3)
			{
				notifyContentChanged();
							
			}						
			// 2: failure
			else if (resultCode == 2)
			{	
				// On failure the loading state and wait indicators are cleared and the server's
				// error text is shown in a toast.
				onLoadMoreComplete();
				dontHide = false;
				hideWaitStub(false);		
				hideWaitHeart();  
				String message = resultData.getString("com.pelnonex.service.EXTRA_ERROR_TEXT");
				Toast.makeText(this, "Error. " + message, Toast.LENGTH_LONG).show();
			}
		}		
	}

	protected void addHeader()
	{
		// Skips when there is no adapter or header, or when the header is already present, so the
		// header never appears twice.
		if (getAdapter() == null || getHeader() == null || objects == null || objects.contains(getHeader())) return;
		else
		{		
			objects.add(0, getHeader());
		}
	}
		

	protected PhotoObject getHeader()
	{
		if (header == null)
		{
			// A header exists only when viewing all photos or the current user's own photos. Its
			// id is fixed when it is created.
			if (userId == -1 || userId == Storage.instance.getMyId())
			{
				header = new PhotoObject();
				header.id = isClosed ? HEADER_BUTTON_STORY_OVER : HEADER_BUTTON_ADD;
			}							
		}
		return header;
	}
	

	protected boolean checkForEmptyList(int count)
	{
		boolean answ = false;
		if (lEmptyList != null)
		{
			if (count == 0)
			{
				answ = true;
				if (getHeader() != null)
				{
					if (getHeader().id == HEADER_BUTTON_ADD)
					{
						tvEmptyList.setText(R.string.add_your_photo);
						tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_photo_story_stub, 0, 0);
					}
					else
					{
						tvEmptyList.setText(R.string.story_is_over);			
						tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_story_is_over_old,	0, 0);
					}				
					
					int textSize = getResources().getDimensionPixelSize(R.dimen.add_photo_text_size);
					tvEmptyList.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);		
					
					setHelvetica(tvEmptyList);
				}		
				
								
				// When userId is not the current user's id, the stub falls back to a plain empty
				// text with no drawable and the method returns false. This includes userId -1 (all
				// photos) whenever the current id is not -1.
				if (userId != Storage.instance.getMyId())
				{
					tvEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tvEmptyList.setText(R.string.empty);
					int textSize = getResources().getDimensionPixelSize(R.dimen.empty_stub_text_size);
					tvEmptyList.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);		
					setHelveticaBold(tvEmptyList);
					answ = false;
				}
				lEmptyList.setVisibility(View.VISIBLE);
			}
			else
			{
				lEmptyList.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}		
		}		
		
		return answ;
	}
	
	protected BaseAdapter getAdapter()
	{
		if (adapter == null)
		{
			adapter = new PopPhotoAdapter(this, objects, new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Each row view's tag holds its position in objects. Header ids are routed to
					// onHeaderClick and other rows to onItemClicked.
					Object objTag = v.getTag();
					if (objTag != null)
					{
						int position = (Integer) objTag;					
						long id = objects.get(position).id;
						if (id == HEADER_BUTTON_ADD)
						{
							onHeaderClick(v);
						}
						else if (id == HEADER_BUTTON_STORY_OVER)
						{
							onHeaderClick(v);
						}
						else
						{
							onItemClicked(position);
						}						
					}
				}
			}, isDisplayHeaderView());
		}
		return adapter;
	}
	
	protected void resetHeader()
	{
		header = null;
	}

	protected boolean isDisplayHeaderView()
	{
		// Passed to the adapter constructor on first creation, so an override must return its
		// value before getAdapter first runs.
		return false;
	}
	
	private boolean isMyProfile()
	{
		return userId == Storage.instance.getMyId();
	}

	// user id used for requests: -1 for all photos, otherwise the given user or the current one
	private long getFilterUserId()
	{
		long userId = this.userId;
		
		if (filterBy == FILTER_ALL_PHOTOS)
		{
			userId = -1;
		}	
		else
		{
			if (this.userId == -1)
			{
				userId = Storage.instance.getMyId();
			}
		}	
		
		return userId;
	}
		
	
	protected void hideWaitHeart()
	{
		if (waitHeart != null)
		{
			// Hides the indicator after a 100 ms delay, then notifies onStubHided.
			waitHeart.postDelayed(new Runnable()
			{			
				@Override
				public void run()
				{
					waitHeart.setVisibility(View.GONE);
					StoryActivity.this.onStubHided();
				}
			}, 100);
		}	
	}
	
	
	private void showLoadingView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// footerView keeps the most recently attached footer so that hideLoadingView can remove
		// it.
		footerView = inflater.inflate(R.layout.list_loading_more, null, false);
		listView.getRefreshableView().addFooterView(footerView);		
	}
	
	protected void hideLoadingView()
	{
		try
		{
			// The null check and the cleared reference make repeated calls do nothing, and any
			// exception from removal is logged instead of thrown.
			if (footerView != null)
			{
				listView.getRefreshableView().removeFooterView(footerView);
				footerView = null;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}		
	}

	

}
