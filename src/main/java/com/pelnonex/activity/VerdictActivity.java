/*
 * Presents the approve or decline verdict for one photo. The PhotoObject comes from the intent or,
 * when it is absent, is fetched by id through a service, and the views are filled once it is
 * known. The first presentation reports the verdict as seen, cancels its notification and runs a
 * dot animation on mHandler that ends by showing the approved or the declined layout according to
 * approveStatus. mIsFistTime makes sure that presentation runs only once, whether onResume or the
 * photo result starts it.
 */
package com.pelnonex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.GCMIntentService;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.StoryObject;

import java.util.HashMap;

public class VerdictActivity extends MenuBaseActivity implements ImageLoader.OnImageLoadedListener {
	
	private static final String TAG = "whp.VerdictActivity";
	
	/**
	 * Cleared in startPresentation, so onResume and the photo result cannot start the presentation
	 * twice.
	 */
	private boolean mIsFistTime = true;
	
	private CacheableImageView bgPhoto;
	private CacheableImageView ivPhoto;
	private CacheableImageView ivIcon;
	private CacheableImageView ivResultIcon;
	private TextView tvStoryName;
	private TextView tvDecision;
	private TextView tvRewards;
	private View lViewsReward;
	private View lBottom;
	private View lPhoto;
	private View lNewStory;
	private View lTryMore;
	
	private Handler mHandler;
	private ImageLoader mImageLoader;
	private PhotoObject mPhotoObject;
	
	private boolean mIsPhotoInited = false;
	
	/** Point animation*/
	private int mPointCount = 0;
	private static final int POINT_COUNT = 3;
	private static final long ANIMATION_DURATION_POINT = 700;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags are set before super.onCreate, so they are in place while the base class's
		// onCreate runs.
		drawMenu = false;
		enableCameraButton  = false;
		enableNotificationButton = false;
		mImageLoader = ImageLoader.getWrappedInstance(this);
		mHandler = new Handler(); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verdict);
        mPhotoObject = getIntent().getParcelableExtra("com.pelnonex.service.EXTRA_PHOTO");
        mIsPhotoInited = mPhotoObject != null;
        if (mPhotoObject == null) {
        	// With no photo in the intent, the id (default -1) is sent to the service, and the
        	// photo arrives in onReceiveResult as request type 75.
        	long photoId = getIntent().getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
        	Intent intent = Intents.getPhotoIntent(this, photoId, getReceiver());
        	startService(intent);
        }
        // Optional; when absent, initPhoto uses the photo's largest URL for the display height.
        String photoPath = getIntent().getStringExtra("com.pelnonex.service.EXTRA_PHOTO_PATH");
        
        CacheableImageView ivClose = (CacheableImageView)findViewById(R.id.ivClose);
        mImageLoader.loadImage(getResources(), R.drawable.ic_close_photo_action, ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close(); } });
        lPhoto = findViewById(R.id.lPhoto);
        bgPhoto = (CacheableImageView) findViewById(R.id.bgPhoto);
        ivPhoto = (CacheableImageView) findViewById(R.id.ivPhoto);
        ivIcon = (CacheableImageView) findViewById(R.id.ivIcon);
        ivIcon.setBackgroundResource(0);
        ivResultIcon = (CacheableImageView) findViewById(R.id.ivResultIcon);
        ivResultIcon.setBackgroundResource(0);
        ivResultIcon.setImageDrawable(null);
        tvStoryName = (TextView) findViewById(R.id.tvStoryName);
        tvDecision = (TextView) findViewById(R.id.tvDecision);
        tvDecision.setText(" "); // shift for animating
        lBottom = findViewById(R.id.lBottom);
        // Kept invisible until the verdict is shown.
        lBottom.setVisibility(View.INVISIBLE);
        tvRewards = (TextView) findViewById(R.id.tvReward);
        lViewsReward = findViewById(R.id.lReward);
        lViewsReward.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close(); } });
        
        TextView tvViews = (TextView)findViewById(R.id.tvViews);
        TextView tvViewsCount = (TextView)findViewById(R.id.tvViewsCount);
        // Both reward views show the points of the "approved" entry, and both are blank when there
        // is no rewards map.
        HashMap<String, RewardObject> rewards = Storage.instance.getSimpleRewards();
        if (rewards != null) {
        	RewardObject o = rewards.get("approved");
        	int pointCount = o.getPoints();
        	tvViews.setText(String.valueOf(pointCount));
            tvViewsCount.setText(getString(R.string.verdict_reward_views, pointCount));
        } else {
        	tvViews.setText("");
        	tvViewsCount.setText("");
        }
        
        
        lNewStory = findViewById(R.id.lNewStory);
        
        lTryMore = findViewById(R.id.lTryMore);
        lTryMore.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { addNewPhoto(); } });
        
        CacheableImageView ivAddPhoto = (CacheableImageView) findViewById(R.id.ivAddPhoto);
        mImageLoader.loadImage(getResources(), R.drawable.ic_plus, ivAddPhoto);
        // Without a photo yet, initPhoto runs later from the service result instead.
        if (mPhotoObject != null) {
        	initPhoto(photoPath);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts only on the first resume that already has a photo; otherwise the photo result
		// starts the presentation.
		if( mIsFistTime  && mPhotoObject != null ) {
			startPresentation();
		}
	}
	
	private void startPresentation() {
		mIsFistTime = false;
		setApproveShown();
		startRewardAnimation();
	}
	
	private void initPhoto(String photoPath) {
		if (photoPath == null) {
			photoPath = mPhotoObject.getMaxSizeUrl(DisplayUtils.instance.getDisplayHeightPx());
		}
		// The background stays invisible until onImageLoaded fades it in, since this activity is
		// the load listener.
		bgPhoto.setVisibility(View.INVISIBLE);
		mImageLoader.loadImage(photoPath, bgPhoto, this);
		mImageLoader.loadImage(mPhotoObject.getPhotoUrlForStoryBg(), ivPhoto, Storage.instance.roundedImageOptions);
		mImageLoader.loadImage(mPhotoObject.story.getIconUrl(true), ivIcon);
		tvStoryName.setText(mPhotoObject.story.name);
		
		// The next-story row is hidden when there is no next level; otherwise it shows that
		// level's name and icon and opens it on tap.
		if (mPhotoObject.story.nextLevel == null) {
			lNewStory.setVisibility(View.GONE);
		} else {
			final StoryObject s = mPhotoObject.story.nextLevel;
			lNewStory.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goToNewStory(); } });
			TextView tvNewStoryName = (TextView)findViewById(R.id.tvNewStoryName);
			tvNewStoryName.setText(s.name);
			CacheableImageView ivNewStory = (CacheableImageView) findViewById(R.id.ivNewStory);
			mImageLoader.loadImage(s.getIconUrl(true), ivNewStory);
		}
	}

	@Override
	public void onImageLoaded(CacheableBitmapDrawable cbmp) {
		AnimUtils.show(bgPhoto, R.anim.fade_in);
	}

	@Override public void onPreExecute() {}
	@Override public void doInBackground(CacheableBitmapDrawable cbmp) {}
	
	private void close() {
		finish();
	}
	
	/**
	 * Opens the next level's to-do screen and finishes this activity.
	 */
	private void goToNewStory() {
		if (mPhotoObject.story.nextLevel != null) {
			Intent intent = Intents.showToDoIntent(this, mPhotoObject.story.nextLevel.id);
			startActivity(intent);
			close();
		}
	}
	
	private void addNewPhoto() {
		if( mPhotoObject != null ) {
			// Starts adding a photo for the same story; onActivityResult finishes this screen once
			// that returns RESULT_OK.
			onAddPhotoClick(mPhotoObject.story.id);
		}
	}
	
	private void  startRewardAnimation() {
		
		animatePoints();
		
	}
	
	private void animatePoints() {
		if( mPointCount > POINT_COUNT ) {
			endAnimation();
		}else {

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mPointCount; i++) {
				sb.append('.').append(' ');
			}
			
			tvDecision.setText( sb.toString() );
			mPointCount++;
			
			mHandler.postDelayed( new Runnable() {
				
				@Override
				public void run() {
					animatePoints();
				}
			}, ANIMATION_DURATION_POINT);
		}
	}
	
	private void endAnimation() {
		// A case-insensitive match on "success" shows the approved layout; any other value, null
		// included, shows the declined one.
		if ("success".equalsIgnoreCase(mPhotoObject.approveStatus)) {
			setApproved();
		} else {
			setDeclined();
		}
	}
	
	private void setDeclined() {
		ivIcon.setImageDrawable(null);
		ivResultIcon.setBackgroundResource(R.drawable.round_red_translucent);
		mImageLoader.loadImage(getResources(), R.drawable.ic_declined, ivResultIcon);
		lPhoto.setBackgroundResource(R.drawable.round_red);
		tvDecision.setText(R.string.verdict_declined);
		lBottom.setVisibility(View.VISIBLE);
		tvRewards.setVisibility(View.GONE);
		lViewsReward.setVisibility(View.GONE);
		lNewStory.setVisibility(View.GONE);;
		lTryMore.setVisibility(View.VISIBLE);
	}
	
	private void setApproved() {
		ivIcon.setImageDrawable(null);
		ivResultIcon.setBackgroundResource(R.drawable.round_green_translucent);
		mImageLoader.loadImage(getResources(), R.drawable.ic_approved, ivResultIcon);
		lPhoto.setBackgroundResource(R.drawable.round_green);
		tvDecision.setText(R.string.verdict_approved);
		lBottom.setVisibility(View.VISIBLE);
		tvRewards.setVisibility(View.VISIBLE);
		lViewsReward.setVisibility(View.VISIBLE);
		// The next-story row shows only on approval and only when a next level exists.
		if (mPhotoObject.story.nextLevel == null) {
			lNewStory.setVisibility(View.GONE);
		} else {
			lNewStory.setVisibility(View.VISIBLE);
		}
		lTryMore.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 130 : // take photo
			case 131 : // silent mode photo
				// Only a RESULT_OK from the take-photo or silent-mode requests closes this screen;
				// other codes leave it open.
				if (resultCode == RESULT_OK) finish();
		}
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle data) {
		int req = data.getInt("com.pelnonex.service.REQUEST_TYPE");
		switch (req) {
			case 120 : { // set approve status
				switch(resultCode) {
					case 3: // finished
					break;
					
					case 2: // error
					// Returning here skips super.onReceiveResult for a failed status update.
					return;
				}
			break;
			}
			case 75 : { // get photo
				switch(resultCode) {
					case 3: { // finished
					// initPhoto(null) makes initPhoto pick the largest URL for the display height.
					mPhotoObject = data.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
					
					initPhoto(null);
					
					// If the activity is paused, the presentation waits for onResume, which still
					// sees mIsFistTime set.
					if( mIsFistTime && !isPaused ) {
						startPresentation();
					}
					
					break;
					}
					
					case 2: // error
					break;
				}
			break;
			}
		}
		super.onReceiveResult(resultCode, data);
	}
	
	/**
	 * Tells the service the verdict was seen with the value "yes", then cancels the notification
	 * whose id comes from type 9021 and this photo's id.
	 */
	private void setApproveShown() {
		Intent intent = Intents.getSetApproveStatusIntent(this, getReceiver(), mPhotoObject.id, "yes");
		startService(intent);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 9021: verdict notification type
		int id = GCMIntentService.getNotificationId(9021, mPhotoObject.id);
		nm.cancel(id);
	}
}
