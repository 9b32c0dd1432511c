/*
 * Share toggle for the publish flow. Unlike the base controller's default, it can be switched on
 * and off repeatedly. Instead of posting anything, it records the checked state as a per-network
 * posting preference in Storage. It supplies network-coloured reward icons and text colours when
 * selected, and black ones otherwise.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.view.View;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SocialType;

import org.jetbrains.annotations.NotNull;

public class PublishShareController extends ShareController{

    public PublishShareController(@NotNull Activity activity, View iv, @NotNull SocialType socialType) {
        super(activity, iv, socialType);
        // Turns off the one-off lock, so a click on a checked button falls through in
        // ShareController.onClick and unchecks it.
        setOneOff(false);
        // The ShareController constructor has already run updateView, so this background first
        // appears on the next updateView call.
        setNotSelectedBg(R.drawable.round_gray_share);
    }

    @Override
    protected void initView(View iv) {
        super.initView(iv);
    }

    @Override
    protected int getViewsIconRes(boolean selected) {
        if (! selected){
            return R.drawable.ic_views_share_black;
        }

        switch (getSocialType()){
            case FACEBOOK:
                return R.drawable.ic_views_share_fb;
            case TWITTER:
                return R.drawable.ic_views_share_tw;
            case VKONTAKTE:
                return R.drawable.ic_views_share_vk;
        }
        // Reached for any social type other than the three handled. The base updateView calls this
        // whenever a reward badge is shown, so an unsupported type fails while the view is drawn.
        throw new IllegalArgumentException("Social type " + getSocialType() + " doesn't support");
    }

    @Override
    protected void updateView() {
        super.updateView();
        if (!isChecked()){
            tvReward.setTextColor(getResources().getColor(R.color.black));
        } else {
            switch (getSocialType()){
                case FACEBOOK:
                    tvReward.setTextColor(getResources().getColor(R.color.share_vk));
                    break;
                case TWITTER:
                    tvReward.setTextColor(getResources().getColor(R.color.share_tw));
                    break;
                case VKONTAKTE:
                    tvReward.setTextColor(getResources().getColor(R.color.share_vk));
                    break;
            }
        }
    }

    @Override
    protected void share() {
        // onClick flips the checked state before calling this, so the stored flag always mirrors
        // what the button now shows.
        switch (getSocialType()){
            case FACEBOOK:
                Storage.instance.setPostToFb(isChecked());
                break;
            case TWITTER:
                Storage.instance.setPostToTw(isChecked());
                break;
            case VKONTAKTE:
                Storage.instance.setPostToVk(isChecked());
                break;
        }
    }
}
