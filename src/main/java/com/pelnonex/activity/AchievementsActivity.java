/*
 * Shows one user's badges in an expandable list. onCreate prepares the list and reads the user id
 * before the base onCreate starts the background content load. initContentView attaches the
 * adapter and asks the service for badges. A successful reply refills the adapter from Storage and
 * releases the wait stub.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AchievementsAdapter;

public class AchievementsActivity extends AsyncMenuBaseActivity{

	private ExpandableListView mList;
	private AchievementsAdapter mAchievementsAdapter;
	private long userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableCameraButton = false;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mList and userId must be set before super.onCreate, because the base onCreate starts the
		// loader that calls initContentView and askForAchievements, which both use them.
		mList = (ExpandableListView) inflater.inflate(R.layout.achievements_lay, null);
		// HTC_FIX
		if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
			mList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}
		// end HTC_FIX
		userId = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		super.onCreate(savedInstanceState);
		setLabel(R.string.achievements_title);
	}

	@Override
	protected View initContentView() {
		// dontHide stays true until the badges arrive, and onReceiveResult clears it just before
		// hiding the stub.
		dontHide = true;
		mAchievementsAdapter = new AchievementsAdapter(this, mList);
		mAchievementsAdapter.setShowNextLevelInfo(false);
		mList.setAdapter(mAchievementsAdapter);
		askForAchievements();
		return mList;
	}

	private void askForAchievements() {
		// The reply comes back through getReceiver() into onReceiveResult as the achievements
		// request type.
		Intent intent = Intents.getBadgesMyIntent(getApplicationContext(),
				getReceiver(), userId, 1000);

		startService(intent);
	}
	
	private void updateAchievements(){
		// The badges are read from the shared Storage singleton, not from the result bundle.
		mAchievementsAdapter.setBadges(Storage.instance.profileBadges);
		mAchievementsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");

		// 122: achievements request, 3: success
		if (request == 122) {
			if (resultCode == 3) {
				updateAchievements();
				dontHide = false;
				hideWaitStub(false);
			}
		}
		
		// The base handler still runs for every reply, handled or not.
		super.onReceiveResult(resultCode, resultData);
	}
	
	
	
}
