/*
 * Binds one photo feed item's view to a PhotoObject and turns taps on it into service requests and
 * screen launches. The constructor inflates the layout and caches its child views in a
 * ViewHolderPhoto. updatePhotoView then fills them for a given photo, and updateContent decides
 * which of caption, location, comments and the approve panel are shown. Like toggles and approve
 * votes start a service with a receiver from getReceiver. The reply comes back through
 * onReceiveResult, which undoes the displayed like change on failure or marks the vote as cast.
 * Every handler reads the shared photo field, so they act on whichever photo was bound last.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.view.CheckedImageButton;
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.TransparentDialog;

import java.util.ArrayList;

/**
 * One controller owns one inflated view, and initPhotoView stores the controller as that view's
 * tag.
 */
public class PhotoBlockController {
	
	private static final String TAG = "whp.PhotoBlockController";

	private Context context;
	private Typeface helvetica;
	private Typeface helveticaBold;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private View view;
	private PluralResources pluralResources;	
	private Handler handler;	
	private AdapterScrollDetector scrollDetector;
	/**
	 * Colour passed to the glimmer effect when it starts, and restored on the user name when it is
	 * stopped.
	 */
	private final int defaultUserNameColor;
	
	/**
	 * Photo last bound by updatePhotoView; the click handlers, the like toggle and result handling
	 * all read it and change its counts.
	 */
	private PhotoObject photo;
	private ViewHolderPhoto photoHolder;
	private boolean isMissionClickEnable = true;
	
	/**
	 * Together with mIsVoted, decides in updateContent whether the approve panel replaces caption,
	 * location and comments.
	 */
	private boolean mShowApproveControl = false;
	private boolean mIsVoted = false;

	private LikeListener likeListener;
	/**
	 * Passed unchanged into each like request intent.
	 */
	private boolean inRate;
	private ApproveVoteListener mApproveVoteListener;
	
	/**
	 * Needs an Activity because click and result handling cast the stored context back to
	 * Activity. The view is created and wired before the constructor returns, so getView is usable
	 * right away.
	 */
	public PhotoBlockController(Activity context, AdapterScrollDetector scrollDetector) {
		this.context = context;

		final Resources res = context.getResources();
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		helvetica = Storage.instance.getTypefaceHelvetica(); 
		helveticaBold = Storage.instance.getTypefaceHelveticaBold();
		
		this.scrollDetector = scrollDetector;
		defaultUserNameColor = res.getColor(R.color.red_author_text);
		
		// If PluralResources cannot be built, the failure is only logged and pluralResources stays
		// null.
		try {
			pluralResources = new PluralResources(res);
		} catch (SecurityException e) {
			WHPLog.w(TAG, "", e);					
		} catch (NoSuchMethodException e) {
			WHPLog.w(TAG, "", e);					
		}		
		
		handler = new Handler();
		
		this.imageLoader = ImageLoader.getWrappedInstance(context);
		
		// Created before createView and initPhotoView so the photo's touch listener forwards to a
		// live detector.
		photoGestureDetector = new GestureDetector(context, onPhotoClickListener);
		
		view = createView();
		initPhotoView(view);
	}
	private GestureDetector photoGestureDetector;
	/**
	 * Subclasses may supply another layout here, but initPhotoView looks up every id it uses in
	 * the returned view.
	 */
	protected View createView() {
		return inflater.inflate(R.layout.feed_item_photo, null);
	}
	protected void initPhotoView(View view) { 
		Log.v(TAG, "createPhotoView: "+view);
		photoHolder = new ViewHolderPhoto();		
		final ViewHolderPhoto holder = photoHolder;				
		
		holder.ivPhoto = (CacheableImageView) view.findViewById(R.id.ivPhoto);
		// Every touch on the photo goes to the gesture detector; since onDown returns true, the
		// detector sees the whole sequence and can tell a single tap from a double tap.
		holder.ivPhoto.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return photoGestureDetector.onTouchEvent(event);
			}

		});
		
		holder.tvStoryName = (TextView) view.findViewById(R.id.tvText);
		holder.tvStoryName.setTypeface(helvetica);
		holder.tvUser = (TextView) view.findViewById(R.id.tvUser);
		holder.tvUser.setTypeface(helvetica);
		holder.tvUser.setMovementMethod(LinkMovementMethod.getInstance());		
		holder.tvComments = (Button) view.findViewById(R.id.bComments);
		holder.tvComments.setTypeface(helvetica);
		
		holder.bHeart = (CheckedImageButton) view.findViewById(R.id.bHeart);
		holder.lLikeCount = (ViewGroup) view.findViewById(R.id.lLikeCount);
		holder.tvLikeCount = (TextView) view.findViewById(R.id.tvLikeCount);
		holder.tvLikeCount.setTypeface(helveticaBold);
		
		holder.tvCaptionBody = (TextView) view.findViewById(R.id.etCaptionBody);
		holder.tvCaptionBody.setTypeface(helvetica);
		
		holder.tvLocationName = (TextView) view.findViewById(R.id.tvLocationName);
		holder.tvLocationName.setTypeface(helvetica);
		
		holder.tvLocationCity = (TextView) view.findViewById(R.id.tvLocationCity);
		holder.tvLocationCity.setTypeface(helvetica);
		
		// set up approve vote controls
		holder.lApprove = view.findViewById(R.id.lApprove);
		// Hidden by default; only updateContent shows it.
		holder.lApprove.setVisibility(View.GONE);
		holder.tvApproveText = (TextView) view.findViewById(R.id.tvApprove);
		holder.ivApproveYes = (CacheableImageView) view.findViewById(R.id.ivYes);
		holder.ivApproveNo = (CacheableImageView) view.findViewById(R.id.ivNo);
		
		view.setTag(this);
	}
	public View getView() {
		return view;
	}
	/**
	 * Rebinds every field for a new or refreshed photo. onReceiveResult also calls this with the
	 * same photo to redraw after undoing a like. The position becomes the image view's id only
	 * when a new URL is loaded.
	 */
	public void updatePhotoView(PhotoObject photo, int position) {
		this.photo = photo;			
		final ViewHolderPhoto holder = photoHolder;		
		
		if (holder.ivPhoto == null) {
			Log.e(TAG, "Error: holder.ivPhoto == null");
			return;
		}
		// set photo picture
		if (photo.getPhotoUrl() != null) {
			String prevTag = (String) holder.ivPhoto.getTag();
			// The URL doubles as the image view's tag, so rebinding the same photo, for example
			// after a like is undone, skips a reload; a different URL or an untagged view starts a
			// load.
			if (prevTag == null || !prevTag.equals(photo.getPhotoUrl())) {
				holder.ivPhoto.setTag(photo.getPhotoUrl());
				imageLoader.loadImage(photo.getPhotoUrl(), holder.ivPhoto, Storage.instance.bigImageLoadingOptions);
				holder.ivPhoto.setId(position);
			}			
		} else {
			holder.ivPhoto.setImageDrawable(null);
		}

		// set story text
		if (photo.story != null) {			
			holder.tvStoryName.setText(photo.story.name);
			// Copied into a final local so the listener keeps this story's id even after another
			// photo is bound.
			final int storyId = photo.story.id;						
			holder.tvStoryName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onStoryClick(storyId);						
				}
			});
		} else {
			holder.tvStoryName.setText(null);
			holder.tvStoryName.setOnClickListener(null);
		}

		// With no user, the name text, listener and glimmer state are left as the previous bind
		// set them.
		if (photo.user != null) {
			// set user text
			holder.tvUser.setText(photo.user.name);
			final long userId = photo.user.id;
			holder.tvUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUserClick(userId);
				}
			});
			
			// The glimmer is stopped explicitly for ordinary users so an effect started for an
			// earlier photo does not carry over.
			if (photo.user.isAwesome) {				
				GlimmerAnimations.startTextViewGlimEffect(scrollDetector, holder.tvUser, photo.user.awsomness, defaultUserNameColor);
			} else {
				GlimmerAnimations.stopTextViewGlimEffect(holder.tvUser, defaultUserNameColor);
			}
		}
		
		// set like count		
		holder.bHeart.setOnCheckedChangeListener(null);
		// The listener was removed first so that setChecked during binding does not fire
		// onLikeClick and send a like request; it is reattached right after.
		if(photo.wasvote > 0){//checked
			holder.tvLikeCount.setTypeface(helveticaBold);
			holder.tvLikeCount.setText(String.valueOf(photo.like));
			holder.bHeart.setChecked(true);
		} else {
			holder.tvLikeCount.setTypeface(helvetica);
			holder.tvLikeCount.setText(String.valueOf(photo.like));
			holder.bHeart.setChecked(false);
		}
		holder.bHeart.setOnCheckedChangeListener(new CheckedImageButton.OnCheckedChangeListener() {								
			
			@Override
			public void onCheckedChanged(CheckedImageButton buttonView,
					boolean isChecked) {
				onLikeClick(buttonView, isChecked);						
			}
		});
	
		// Tapping the count area delegates to the heart button's click.
		holder.lLikeCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoHolder.bHeart.performClick();
			}
		});
		
		updateContent();
	}
	/**
	 * Decides visibility from photo and the approve flags alone, so onVoted can rerun it without
	 * rebinding images. Example: with mShowApproveControl true, approveStatus "InProgress" and
	 * mIsVoted false, showApprove is true and the approve panel replaces caption, location and
	 * comments; once mIsVoted is true the normal fields return.
	 */
	private void updateContent() {
		ViewHolderPhoto holder = photoHolder;		
    	
     // process comments button
    	final int commentsCount = photo.commentsCount;
    	if (commentsCount == 0) {
    		holder.tvComments.setVisibility(View.GONE);
    	} else {
    		holder.tvComments.setVisibility(View.VISIBLE);
    		// Example: 3 comments picks the plural form for 3, with "3" as the format argument.
    		String commentsText = pluralResources.getQuantityString(R.plurals.photo_comments_plurals, commentsCount, String.valueOf(commentsCount));
    		holder.tvComments.setText(commentsText);
    		holder.tvComments.setOnClickListener(new View.OnClickListener() {												
    			@Override
    			public void onClick(View v) {
    				onCommentClick();
    			}
    		});
    	}
    	
    	boolean showApprove = false;
    	// The status comparison ignores case, and a null approveStatus just yields false.
    	if (mShowApproveControl && "inprogress".equalsIgnoreCase(photo.approveStatus)) {
    		// if voted then hide control
    		showApprove = !mIsVoted;
    	}
    			
    	// process caption body
    	if (TextUtils.isEmpty(photo.caption) || photo.layout || showApprove) {
    		// Hidden when there is no caption, when photo.layout is set, or while the approve
    		// panel takes its place.
    		holder.tvCaptionBody.setVisibility(View.GONE);
    	} else {
    		holder.tvCaptionBody.setText(photo.caption);
    		holder.tvCaptionBody.setVisibility(View.VISIBLE);
    	}
    	
    	// process location    	
    	if (photo.location == null || photo.layout || showApprove) {
    		holder.tvLocationName.setVisibility(View.GONE);
    		holder.tvLocationCity.setVisibility(View.GONE);
    	} else {
    		// name    		
    		if (TextUtils.isEmpty(photo.location.name)) {
    			// Name and address are handled separately, so a location with only an address
    			// shows just the city line.
    			holder.tvLocationName.setVisibility(View.GONE);
    		} else {
    			holder.tvLocationName.setVisibility(View.VISIBLE);
    			holder.tvLocationName.setText(photo.location.name);
    		}
    		// address
    		if (TextUtils.isEmpty(photo.location.address)) {
    			holder.tvLocationCity.setVisibility(View.GONE);
    		} else {
    			holder.tvLocationCity.setVisibility(View.VISIBLE);
    			holder.tvLocationCity.setText(photo.location.address);
    		}
    	} 	
    	
    	// process approve controls
    	if (showApprove && "inprogress".equalsIgnoreCase(photo.approveStatus)) {
    		// Hides the comments button even when there are comments, overriding the choice made
    		// at the top of this method.
    		holder.tvComments.setVisibility(View.GONE);
    		holder.tvCaptionBody.setVisibility(View.GONE);
    		holder.tvLocationName.setVisibility(View.GONE);
    		holder.tvLocationCity.setVisibility(View.GONE);
    		holder.lApprove.setVisibility(View.VISIBLE);    		
    		// The icons load only once per view; a drawable already present means an earlier bind
    		// loaded it.
    		if (holder.ivApproveNo.getDrawable() == null) {
    			imageLoader.loadImage(context.getResources(), R.drawable.ic_no, holder.ivApproveNo);
    		}
    		if (holder.ivApproveYes.getDrawable() == null) {
    			imageLoader.loadImage(context.getResources(), R.drawable.ic_yes, holder.ivApproveYes);
    		}
    		// Re-enabled and reset to the neutral background because vote disables both buttons
    		// and voteYes or voteNo recolours one; without this a rebind would keep that state.
    		holder.ivApproveYes.setEnabled(true);
    		holder.ivApproveNo.setEnabled(true);
    		holder.ivApproveYes.setBackgroundResource(R.drawable.bg_approve_action);
    		holder.ivApproveNo.setBackgroundResource(R.drawable.bg_approve_action);
    		holder.ivApproveYes.setOnClickListener(new View.OnClickListener() {									
				
				@Override
				public void onClick(View v) {
					voteYes();
				}
			});
    		holder.ivApproveNo.setOnClickListener(new View.OnClickListener() {									
				
				@Override
				public void onClick(View v) {
					voteNo();
				}
			});
    		if (photo.story == null) {
    			holder.tvApproveText.setVisibility(View.GONE);
    		} else {
    			holder.tvApproveText.setVisibility(View.VISIBLE);
    			holder.tvApproveText.setText(photo.story.description);
    		}
    	} else {
    		holder.lApprove.setVisibility(View.GONE);
    	}
	}
	/**
	 * Opens the photo viewer with just this photo and asks it to scroll to the comments; with no
	 * photo bound, nothing starts.
	 */
	private void onCommentClick() {
		Log.v(TAG, "on comment click");		

		ArrayList<PhotoObject> photos = null;
		if(photo != null) {
			photos = new ArrayList<PhotoObject>();
			photos.add(photo);
		}
		if(photos != null) {							
			Intent intent = Intents.showPhotoViewIntent(context, photos, 0, -2);
			intent.putExtra("com.pelnonex.service.EXTRA_SCROLL_TO_COMMENTS", true);
			
			startActivity(intent);
		}	
	}
	
	private void onStoryClick(int storyId) {
		Intent intent = Intents.showStoryIntent(context, storyId);
		startActivity(intent);
	}
	
	/**
	 * Unlike the other launches, this uses a slide transition instead of the scale-up from the
	 * photo in startActivity.
	 */
	private void onUserClick(long userId) {
		Intent intent = Intents.showProfileIntent(context, userId);
		((Activity) context).startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right_parent, R.anim.slide_out_left_parent);
	}
	
	/**
	 * Applies the like at once: the request goes to the service, a glyph dialog flashes for 500
	 * ms, and the count and wasvote change without waiting for the reply. Example: like 10,
	 * checked, gives 11 and wasvote 1; unchecking then gives 10 and 0. If the service reports
	 * failure, onReceiveResult reverses the change. Any exception is caught and logged.
	 */
	private void onLikeClick(CheckedImageButton button, boolean isChecked) {				
		try {
			final TransparentDialog likeGlyphDialog = Dialogs.getImageLikingGlyphDialog(context);			
			final Intent intent = Intents.getLikeIntent(context, getReceiver(), photo.user, photo.id, isChecked, inRate);
			context.startService(intent);
			
			likeGlyphDialog.show();
			// The dismissal is posted on the same handler, so it runs on the thread that built
			// this controller.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					likeGlyphDialog.dismiss();					
				}
			}, 500);
			
			final Resources r = context.getResources();
			if(isChecked) {
				photo.like ++;
				photo.wasvote = 1;
				photoHolder.tvLikeCount.setText(String.valueOf(photo.like));
				photoHolder.tvLikeCount.setTypeface(helveticaBold);
			}else {
				photo.like --;
				photo.wasvote = 0;
				photoHolder.tvLikeCount.setText(String.valueOf(photo.like));
				photoHolder.tvLikeCount.setTypeface(helvetica);				
			}					
		}catch(Throwable t) {
			Log.e(TAG, t.toString());
		}		
	}
	/**
	 * Holds child views found once in initPhotoView so that binding does not repeat findViewById.
	 */
	public static class ViewHolderPhoto {		
		public CacheableImageView ivPhoto;
		public Button tvComments;		
		public TextView tvStoryName;
		public TextView tvUser;
		public TextView tvCaptionBody;
		public TextView tvLocationName;
		public TextView tvLocationCity;		
		public TextView tvLikeCount;
		public CheckedImageButton bHeart;		
		public ViewGroup lLikeCount;
		public View lApprove;
		public TextView tvApproveText;
		public CacheableImageView ivApproveNo;
		public CacheableImageView ivApproveYes;		
	}
	
	private void voteYes() {		
		photoHolder.ivApproveYes.setBackgroundResource(R.drawable.bg_approve_yes);
		vote(1);
	}
	
	private void voteNo() {
		photoHolder.ivApproveNo.setBackgroundResource(R.drawable.bg_approve_no);
		vote(-1);
	}
	
	/**
	 * Both buttons are disabled together so one bind sends at most one vote; updateContent enables
	 * them again on the next refresh. The value is 1 for yes and -1 for no.
	 */
	private void vote(int vote) {
		photoHolder.ivApproveNo.setEnabled(false);
		photoHolder.ivApproveYes.setEnabled(false);
		
		Intent intent = Intents.getApproveIntent(getContext(), getReceiver(), photo.id, vote);
		getContext().startService(intent);
	}
	
	/**
	 * Builds a fresh receiver for each request and posts its results on handler, so every like and
	 * vote reply reaches onReceiveResult on that handler's thread.
	 */
	private DetachableResultsReceiver getReceiver() {
		DetachableResultsReceiver receiver = new DetachableResultsReceiver(handler);
		receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {
			
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				PhotoBlockController.this.onReceiveResult(resultCode, resultData);
			}
		});
		return receiver;
	}
	
	/**
	 * Dispatches on the request type stored in the result bundle and then on the result code;
	 * replies that arrive once the Activity is finishing are dropped.
	 */
	private void onReceiveResult(final int resultCode, final Bundle resultData) {
		final int position;
		
		if (((Activity) context).isFinishing()) {
			// Activity has gone, so return
			return;
		}
     
		final int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		// like request
		if(requestType == 7) {
			if(resultCode == 3) {//success													
				
				if (likeListener != null) {
					final boolean isLiked = resultData.getBoolean("com.pelnonex.service.EXTRA_IS_LIKED");
					likeListener.onLiked(isLiked);
				}
				
				// When posting to open graph is enabled, a confirmed like is also sent as an open
				// graph request, using the restored social token and a URL built from the returned
				// photo id.
				if (Storage.instance.isPostToOpenGraph()) {
					// postToOpenGraph					
					long likedId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
					if (likedId == -1) {
						Log.d(TAG, "ERROR! LikedId == -1");
					} else {
						String siteUrl = "http://photos.example/photo/" + likedId;
						Intent ogInitent = Intents.getOpenGraphLikeIntent(context, WebAuthActivity.restoreToken(context, SocialType.FACEBOOK).getToken(), siteUrl);
						context.startService(ogInitent);
					}
				}
			}else if(resultCode == 2 || resultCode == 5) {								
				//restore values
				final boolean isLiked = resultData.getBoolean("com.pelnonex.service.EXTRA_IS_LIKED");				
				// -1 marks a missing extra; an id of -1 matches no bound photo, so the change is
				// not undone and only a log line is written.
				final long likedId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
				position = resultData.getInt("com.pelnonex.service.EXTRA_POSSITION", -1);

				Log.e(getClass().getName(), "error while liking. pos = " + position + "isLiked = " + isLiked);
				
				// The change is undone only for the photo still bound here. Example: a failed like
				// with isLiked true and like 11 goes back to 10 and wasvote 0, then
				// updatePhotoView redraws the heart unchecked.
				if (photo.id == likedId) {
					if(isLiked) {
						photo.like --;
						photo.wasvote = 0;				
					}else {
						photo.like ++;
						photo.wasvote = 1;				
					}
					// refresh view
					updatePhotoView(photo, position);
				} else {
					Log.e(TAG, "photo.id != likedId. " + position + " != " + likedId);
				}
								
				// error that needs the no-internet dialog
				if (resultCode == 5) {
					Activity activity = (Activity)context;
					if(!activity.isFinishing()) {
						try{
							Dialogs.getNoInternetDialog(context).show();
						}catch(Throwable t) {
							Log.e(TAG, "Dialogs.getNoInternetDialog error: "+t.toString());
						}
					}
				}			
				
				final String errCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				// A ban error carries the blocking user's name, which is shown in a long toast
				// built from a string resource.
				if ("API_Banned".equalsIgnoreCase(errCode)) {					
					IdNameObject user = resultData.getParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT");
					final String username = user.name;
					
					String text;
					Resources r = context.getResources();
					text = String.format(r.getString(R.string.username_blocked_you), username);
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		// approve vote request
		} else if (requestType == 119) {
			// A success and an "API_Rejected" error both count as voted, so the panel hides in
			// either case.
			if (resultCode == 3) {
				long voteId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID");				
				onVoted(voteId);
			} else if (resultCode == 2) {
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				if ("API_Rejected".equalsIgnoreCase(errorCode)) {
					long voteId = resultData.getLong("com.pelnonex.service.EXTRA_PHOTO_ID");									
					onVoted(voteId);
				}
			}
		}
	}
	
	/**
	 * Updates this view only when the id matches the bound photo, but always tells the listener,
	 * which hears about votes on photos no longer shown here.
	 */
	private void onVoted(long photoId) {
		if (photoId == photo.id) {
			setVoted(true);
			updateContent();
		}
		if (mApproveVoteListener != null) {
			mApproveVoteListener.onVoted(photoId);
		}
	}
	
	@SuppressWarnings("unused")
	private boolean isMine(PhotoObject photoObject) {
		return ((Storage.instance.getMyId() != -3) && (photoObject.user.id == Storage.instance.getMyId()));
	}
	public interface LikeListener {
		public void onLiked(boolean isLiked);
	}

	public LikeListener getLikeListener() {
		return likeListener;
	}

	public void setLikeListener(LikeListener likeListener) {
		this.likeListener = likeListener;
	}

	public boolean isInRate() {
		return inRate;
	}

	public void setInRate(boolean inRate) {
		this.inRate = inRate;
	}
	public boolean isMissionClickEnable() {
		return isMissionClickEnable;
	}
	public void setMissionClickEnable(boolean isMissionClickEnable) {
		this.isMissionClickEnable = isMissionClickEnable;
	}

	public boolean isShowApproveControl() {
		return mShowApproveControl;
	}
	public void setShowApproveControl(boolean showApproveControl) {
		this.mShowApproveControl = showApproveControl;
	}

	public boolean isVoted() {
		return mIsVoted;
	}
	public void setVoted(boolean isVoted) {
		this.mIsVoted = isVoted;
	}
	
	public interface ApproveVoteListener {
		public void onVoted(long photoId);
	}

	public ApproveVoteListener getApproveVoteListener() {
		return mApproveVoteListener;
	}
	public void setApproveVoteListener(ApproveVoteListener approveVoteListener) {
		this.mApproveVoteListener = approveVoteListener;
	}
	
	protected Context getContext() {
		return context;
	}
	
	/**
	 * Launches with a scale-up animation from the photo image's full bounds; ActivityCompat starts
	 * the activity without the options on platforms that lack them.
	 */
	private void startActivity(Intent intent) {
		ImageView ivPhoto = photoHolder.ivPhoto;
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(ivPhoto, 0, 0, ivPhoto.getWidth(), ivPhoto.getHeight());
		Bundle bundle = options.toBundle();
		Activity activity = ((Activity) context);
        ActivityCompat.startActivity(activity, intent, bundle);
	}
	/**
	 * Same scale-up launch, but the result goes to the hosting Activity rather than to this
	 * controller.
	 */
	private void startActivityForResult(Intent intent, int requestCode) {
		ImageView ivPhoto = photoHolder.ivPhoto;
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(ivPhoto, 0, 0, ivPhoto.getWidth(), ivPhoto.getHeight());
		Bundle bundle = options.toBundle();
		Activity activity = ((Activity) context);
	    ActivityCompat.startActivityForResult(activity, intent, requestCode, bundle);
	}
	
	/**
	 * A single tap opens the photo viewer for the bound photo and passes the root view's id, not
	 * the position stored as the image view's id. A double tap toggles the heart, whose listener
	 * then sends a like as a direct tap would. onDown returns true so the detector keeps tracking
	 * the gesture.
	 */
	private GestureDetector.SimpleOnGestureListener onPhotoClickListener = new GestureDetector.SimpleOnGestureListener() {		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			ArrayList<PhotoObject> photos = new ArrayList<PhotoObject>(1);
			photos.add(photo);		
			Intent intent = Intents.showPhotoViewIntent(context, photos, 0, -2);
			intent.putExtra("com.pelnonex.EXTRA_PHOTO_FEED_ITEM_ID", view.getId());
			startActivityForResult(intent, 80);
			return super.onSingleTapConfirmed(e);
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// double tap : fast toggle of bHeart
			photoHolder.bHeart.setChecked(!photoHolder.bHeart.isChecked());
			return super.onDoubleTap(e);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}		
		
		
	};
}
