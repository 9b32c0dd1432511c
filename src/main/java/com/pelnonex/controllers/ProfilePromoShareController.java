/*
 * Shares a profile promo: the constructor sets the reward type and refreshes the view, and share
 * sends a promo share request for the chosen social type to a service.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.service.data.SocialType;

import org.jetbrains.annotations.NotNull;

public class ProfilePromoShareController extends ShareController {	
	
	private long mPromoId = -1;
	
	public ProfilePromoShareController(@NotNull Activity activity, View v, @NotNull SocialType socialType) {	
		super(activity, v, socialType);
		
		setRewardType("profile_promo");
		
		updateView();
	}
	
	public void setPromoId(long promoId) {
		mPromoId = promoId;
	}	
	
	@Override
	protected void share() {
		// Until setPromoId supplies an id, the -1 default makes share do nothing.
		if (mPromoId != -1) {
			final Intent intent = Intents.getUserPromoShareIntent(getActivity(), getReceiver(), mPromoId, getSocialType());
			getActivity().startService(intent);
		}
	}
	
	@Override
	protected int getViewsIconRes(boolean isCanShare) {
		return isCanShare ? R.drawable.ic_views_reward_in_text_s : R.drawable.ic_views_reward_in_text_n;
	}
}
