/*
 * Shows a five-day daily reward calendar. The constructor fills one panel per day from the
 * reward's per-day entries and picks texts and icons by reward type. It also sets each panel's
 * ViewAnimator by comparing that panel's day with the current reward day. Earlier days flip at
 * once to their second child without animation, and later days keep their first child. The current
 * day's animator is kept so onStart can flip it after a short delay.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.R;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.handlers.DailyRewardObject;

public class DailyRewardDialog extends Dialog {

  private static final String TAG = "whp.DailyRewardDialog";

  /**
   * Delay in milliseconds, as postDelayed expects, before the current day's panel flips in
   * onStart.
   */
  private static final long DELAY = 500;

  /**
   * Day panel ids in day order: position i holds day i + 1, and the array length sets how many
   * reward entries are read.
   */
  private static final int[] VIEW_IDS = new int[] { R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5 };

  private Activity mActivity;

  private ImageLoader mImageLoader;

  /**
   * Animator of the current day's panel, used by onStart; it is only assigned when reward.day is
   * between 1 and the number of panels.
   */
  private ViewAnimator mAnimator;

  private PluralResources mPluralResources;

  public DailyRewardDialog(final Context context, DailyRewardObject reward) {
    super(context, R.style.DailyRewardDialog);
    // The cast needs an Activity context and throws ClassCastException otherwise.
    mActivity = (Activity) context;
    setContentView(R.layout.daily_reward);
    mImageLoader = ImageLoader.getWrappedInstance(mActivity);
    final CacheableImageView ivClose = (CacheableImageView) findViewById(R.id.ivClose);
    mImageLoader.loadImage(mActivity.getResources(), R.drawable.ic_close_photo_action, ivClose);
    ivClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Tapping anywhere on the content view closes the dialog, the same as the close icon.
    findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    final Resources res = mActivity.getResources();

    // Either failure is only logged with an empty message, which leaves mPluralResources null.
    try {
      mPluralResources = new PluralResources(res);
    } catch (SecurityException e) {
      WHPLog.w(TAG, "", e);
    } catch (NoSuchMethodException e) {
      WHPLog.w(TAG, "", e);
    }

    if (reward != null) {
      int day = reward.day;
      Log.v(TAG, "day: " + day);
      for (int i = 0; i < VIEW_IDS.length; i++) {
        int id = VIEW_IDS[i];
        View dayView = findViewById(id);
        TextView tvTitle = (TextView) dayView.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) dayView.findViewById(R.id.tvSubtitle);
        ViewAnimator animator = (ViewAnimator) dayView.findViewById(R.id.animator);
        TextView tvReward = (TextView) dayView.findViewById(R.id.tvReward);
        TextView tvRewardFilled = (TextView) dayView.findViewById(R.id.tvRewardFilled);
        CacheableImageView ivReward = (CacheableImageView) dayView.findViewById(R.id.ivReward);
        CacheableImageView ivRewardFilled = (CacheableImageView) dayView.findViewById(R.id.ivRewardFilled);

        // Entries are fetched with the 1-based day number, so the first panel reads entry 1 and
        // the last reads entry 5.
        RewardObject rewardObject = reward.rewards.get(i + 1);

        // The day count selects the plural form and is also formatted into it; for example, i = 2
        // gives quantity 3 and the number 3 in the title.
        String title = String.format(mPluralResources.getQuantityString(R.plurals.daily_reward_days, i + 1), i + 1);
        String subtitle;
        String rewardS;
        // The type match ignores case. Awesome days show the formatted points text and the big
        // icon in both states. Other days show the bare point count with the small plain and
        // filled icons.
        if ("awesome".equalsIgnoreCase(rewardObject.getType())) {
          subtitle = res.getString(R.string.daily_reward_awesome_account, title);
          rewardS = res.getString(R.string.daily_reward_awesome_reward, rewardObject.getPoints());
          mImageLoader.loadImage(res, R.drawable.ic_reward_big, ivReward);
          mImageLoader.loadImage(res, R.drawable.ic_reward_big, ivRewardFilled);
        } else {
          int points = rewardObject.getPoints();
          subtitle = String.format(mPluralResources.getQuantityString(R.plurals.views, points), points);
          rewardS = String.valueOf(rewardObject.getPoints());
          mImageLoader.loadImage(res, R.drawable.ic_views_reward_small, ivReward);
          mImageLoader.loadImage(res, R.drawable.ic_views_reward_small_filled, ivRewardFilled);
        }

        // With day = 3, the panels for days 1 and 2 flip here instantly, with animations cleared
        // first so no transition plays. Day 3's animator is kept for onStart, and days 4 and 5
        // stay on their first child.
        if (i + 1 < day) {
          animator.setAnimateFirstView(false);
          animator.setInAnimation(null);
          animator.setOutAnimation(null);
          animator.showNext();
        } else if (i + 1 == day) {
          mAnimator = animator;
        }

        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
        tvReward.setText(rewardS);
        tvRewardFilled.setText(rewardS);
      }
    } else {
      // A null reward is rejected after the layout is already set, so construction fails instead
      // of showing empty panels.
      throw new IllegalStateException("Daily reward object is null");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Posting on the view delays the flip until 500 ms after start, and the current day keeps the
    // animator's own transitions, unlike earlier days.
    mAnimator.postDelayed(new Runnable() {

      @Override
      public void run() {
        mAnimator.showNext();
      }
    }, DELAY);
  }
}
