/*
 * Shows a reward popup for a newly earned badge: the badge view, animated lights in the badge
 * colour, its description and share buttons. On creation it also starts a service request to mark
 * the badge as no longer new. The result returns through a receiver on this dialog's handler,
 * which clears the badge's isNew flag.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.controllers.BadgeController;
import com.pelnonex.controllers.BadgeShareController;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.SocialType;
import com.pelnonex.view.RewardLightsView;
import com.pelnonex.view.animations.RewardLightsAnimation;

public class NewAchievementDialog extends Dialog {

	private Activity mActivity;
	private Handler mHandler;
	private ImageLoader mImageLoader;

	private BadgeObject mBadgeObject;

	private View vBadgeItem;

	/**
	 * context must be an Activity; it is kept for resources, the image loader, the controllers and
	 * starting the service.
	 */
	public NewAchievementDialog(Context context, BadgeObject badge) {
		super(context, R.style.DailyRewardDialog);
		mActivity = (Activity) context;
		mBadgeObject = badge;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Handler binds to the looper of the thread running onCreate, and result callbacks are
		// delivered there.
		mHandler = new Handler();
		setContentView(R.layout.badge_new);
		mImageLoader = ImageLoader.getWrappedInstance(mActivity);

		initCloseButton();
		initBadgeView();
		// Must run after initBadgeView, because the lights target a view inside vBadgeItem.
		initRewardLights();
		initDescription();
		initShare();

		makeBadgeOld();
	}

	private void initCloseButton() {
		CacheableImageView ivClose = (CacheableImageView) this.findViewById(R.id.ivClose);
		mImageLoader.loadImage(getResources(), R.drawable.ic_close_photo_action, ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void initBadgeView() {
		BadgeController badgeController = new BadgeController(mActivity);
		// reward style
		badgeController.setStyle(BadgeController.Style.REWARD);
		vBadgeItem = badgeController.getView();
		ViewGroup lTop = (ViewGroup) findViewById(R.id.lTop);
		lTop.addView(vBadgeItem);

		// update content
		badgeController.setRewardObject(mBadgeObject);
		badgeController.updateContent();
	}

	private void initRewardLights() {
		RewardLightsView vLights = (RewardLightsView) findViewById(R.id.vLights);

		int color = BadgeController.getBadgeColor(getResources(), mBadgeObject.colorId);
		// Keeps the badge colour's RGB and replaces its alpha. Example: 0xFFFF8800 with tint 25
		// gives 0x19FF8800, about 10% opaque.
		int bgColor = applyTint(color, 25);
		vLights.setColor(color);
		vLights.setBackgroundColor(bgColor);
		vLights.setTargetView(vBadgeItem.findViewById(R.id.vBadge));

		Animation a = new RewardLightsAnimation(vLights);
		vLights.startAnimation(a);
	}

	/**
	 * tint becomes the alpha byte and must lie in 0..255; higher values lose their upper bits in
	 * the shift.
	 */
	private int applyTint(int color, int tint) {
		return (tint << 24) | (color & 0x00ffffff);
	}

	private void initDescription() {
		TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvDescription.setText(mBadgeObject.description);
	}
	
	private void initShare() {
		View fbShare = findViewById(R.id.shareFb);
		View twShare = findViewById(R.id.shareTw);
		View vkShare = findViewById(R.id.shareVk);
		
		BadgeShareController fbShareController = new BadgeShareController(mActivity, fbShare, SocialType.FACEBOOK);
		BadgeShareController twShareController = new BadgeShareController(mActivity, twShare, SocialType.TWITTER);
		BadgeShareController vkShareController = new BadgeShareController(mActivity, vkShare, SocialType.VKONTAKTE);
		
		fbShareController.setBadge(mBadgeObject);
		twShareController.setBadge(mBadgeObject);
		vkShareController.setBadge(mBadgeObject);
		
		// VK share only for USSR locale or a linked VK account
		if(!Storage.instance.isUSSRLocale() && !Storage.instance.isLinkedVk()){
			vkShare.setVisibility(View.GONE);
		}else{
			vkShare.setVisibility(View.VISIBLE);
		}
	}

	private void makeBadgeOld() {
		// The receiver from getReceiver travels in the intent so the service can report back.
		Intent intent = Intents.getRewardMakeOldIntent(getContext(), getReceiver(), mBadgeObject.id);
		mActivity.startService(intent);
	}

	protected Resources getResources() {
		return mActivity.getResources();
	}

	/**
	 * Builds a new receiver on each call; it forwards results on mHandler's thread to
	 * onReceiveResult.
	 */
	protected ResultReceiver getReceiver() {
		DetachableResultsReceiver receiver = new DetachableResultsReceiver(mHandler);
		receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				NewAchievementDialog.this.onReceiveResult(resultCode, resultData);
			}
		});
		return receiver;
	};

	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Bundle.getInt yields 0 when the key is absent, so such results never match the check
		// below.
		int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		// make-badge-old request succeeded
		if (requestType == 125 && resultCode == 3) {
			mBadgeObject.isNew = false;
		}
	}

}
