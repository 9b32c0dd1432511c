/*
 * Shares a badge by building an intent from the receiver, the badge code and the social type and
 * starting it as a service; setBadge must come before share runs, which reads mBadge.code. The
 * views icon switches between two drawables by checked state.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.SocialType;

import org.jetbrains.annotations.NotNull;

public class BadgeShareController extends ShareController {
    private BadgeObject mBadge;

    public BadgeShareController(@NotNull Activity activity, View v, @NotNull SocialType socialType) {
        super(activity, v, socialType);
    }

    public void setBadge(BadgeObject badge) {
        mBadge = badge;
    }

    @Override
    protected void share() {
        Intent intent = Intents.getBadgesShareIntent(getActivity(), getReceiver(), mBadge.code, getSocialType());
        getActivity().startService(intent);
    }

    @Override
    protected int getViewsIconRes(boolean isChecked) {
        return isChecked ? R.drawable.ic_views_reward_in_text_s : R.drawable.ic_views_reward_in_text_n;
    }
}
