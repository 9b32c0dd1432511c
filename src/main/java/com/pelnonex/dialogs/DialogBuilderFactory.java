/*
 * Produces DialogBuilder objects that capture the arguments one kind of dialog needs and delay
 * building it until build receives the host activity. The feed, to-do and tribunal builders check
 * the activity's class and return null when it does not match, so a builder can be offered to any
 * activity. The remaining builders construct a dialog directly or delegate to Dialogs without a
 * check. Both approve builders also attach a show listener that scrolls the given TapeView back to
 * the captured position.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.fenteren.libraries.view.TapeView;
import com.pelnonex.activity.FeedActivity;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.activity.TribunalActivity;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.PhotoFeedCountersObject;
import com.pelnonex.service.handlers.DailyRewardObject;

import org.jetbrains.annotations.Nullable;

public class DialogBuilderFactory {

  /**
   * Builds only on FeedActivity and returns null elsewhere. It differs from createHelpApprove only
   * in passing 0 instead of 1 as the last HelpApproveDialog argument.
   */
  public static DialogBuilder createTutorialApproveProgress(final int firstVisiblePosition, final int leftOffset,
      final TapeView lApprove) {
    return new DialogBuilder() {

      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfFeedActivity = activity instanceof FeedActivity;
        if (activityInstanceOfFeedActivity) {
          dialog = new HelpApproveDialog(activity, firstVisiblePosition, leftOffset, 0);
          // When the dialog appears, the tape scrolls to the captured position at offset 0, but
          // only if it already has children; leftOffset goes only to the dialog.
          dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
              if (lApprove.getChildCount() > 0)
                lApprove.setSelectionFromLeft(firstVisiblePosition, 0);
            }
          });

        }
        return dialog;
      }
    };
  }

  /**
   * Only FeedActivity hosts get this tutorial; the builder returns null for any other activity.
   */
  public static DialogBuilder createTutorialFeed() {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfFeedActivity = activity instanceof FeedActivity;
        if (activityInstanceOfFeedActivity) {
          dialog = Dialogs.getTutorialFeedDialog(activity);
        }
        return dialog;
      }
    };
  }

  /**
   * No activity type check happens here; the captured counters and adapter id go straight to
   * Dialogs.
   */
  public static DialogBuilder createHelpFeed(final PhotoFeedCountersObject mFeedCounters,
      final int currentAdapterId) {
    return new DialogBuilder() {

      @Override
      public Dialog build(Activity activity) {
        return Dialogs.getHelpFeedDialog(activity, mFeedCounters, currentAdapterId);
      }
    };
  }

  /**
   * Captures nothing and delegates to Dialogs for any activity, the same as the achievements help
   * builder below.
   */
  public static DialogBuilder createHelpThemes() {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        return Dialogs.getHelpThemesDialog(activity);
      }
    };
  }

  public static DialogBuilder createHelpAchievements() {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        return Dialogs.getHelpAchievementsDialog(activity);
      }
    };
  }

  /**
   * Captures the photo URL now and hands it to Dialogs when build runs.
   */
  public static DialogBuilder createTutorialApprove(final String photoUrl) {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        return Dialogs.getTutorialApproveDialog(activity, photoUrl);
      }
    };
  }

  public static DialogBuilder createTutorialToDo() {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfToDoActivity = activity instanceof ToDoActivity;
        if (activityInstanceOfToDoActivity) {
          dialog = Dialogs.getTutorialTodoDialog(activity);
        }
        return dialog;
      }
    };
  }

  /**
   * Captures the adapter id and likes count for HelpTribunalDialog; non-tribunal activities get
   * null.
   */
  public static DialogBuilder createHelpTribunal(final int adapterId, final int tutLikesCount) {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfTribunalActivity = activity instanceof TribunalActivity;
        if (activityInstanceOfTribunalActivity) {
          dialog = new HelpTribunalDialog(activity, adapterId, tutLikesCount);
        }
        return dialog;
      }
    };
  }

  /**
   * Returns null unless the host is a TribunalActivity.
   */
  public static DialogBuilder createTutorialTribunal() {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfTribunalActivity = activity instanceof TribunalActivity;
        if (activityInstanceOfTribunalActivity) {
          dialog = Dialogs.getTutorialTribunalDialog(activity);
        }
        return dialog;
      }
    };
  }

  /**
   * Never returns null despite the annotation; a null rewardObj makes DailyRewardDialog throw
   * IllegalStateException during build.
   */
  public static DialogBuilder createDailyReward(final DailyRewardObject rewardObj) {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        return new DailyRewardDialog(activity, rewardObj);
      }
    };
  }

  /**
   * Identical to createTutorialApproveProgress except that it passes 1 as the last
   * HelpApproveDialog argument.
   */
  public static DialogBuilder createHelpApprove(final int firstVisiblePosition, final int leftOffset,
      final TapeView lApprove) {
    return new DialogBuilder() {

      @Override
      public Dialog build(Activity activity) {
        Dialog dialog = null;
        boolean activityInstanceOfFeedActivity = activity instanceof FeedActivity;
        if (activityInstanceOfFeedActivity) {
          dialog = new HelpApproveDialog(activity, firstVisiblePosition, leftOffset, 1);
          dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
              if (lApprove.getChildCount() > 0)
                lApprove.setSelectionFromLeft(firstVisiblePosition, 0);
            }
          });

        }
        return dialog;
      }
    };
  }

  /**
   * Always constructs a NewAchievementDialog for the captured badge, whatever the activity type.
   */
  public static DialogBuilder createNewAchievement(final BadgeObject newBadge) {
    return new DialogBuilder() {

      @Nullable
      @Override
      public Dialog build(Activity activity) {
        return new NewAchievementDialog(activity, newBadge);
      }
    };
  }
}
