/*
 * Turns an Intent into one rewards API call and routes its parsed result into the shared Storage
 * singleton. The constructor reads the request type code and its parameters from extras.
 * getRequest maps the code to a rewards route with its parameters. requestResult switches on the
 * same code to a result method that fetches and parses the reply through JacksonParcer, stores it,
 * and sends a finished or error message. Only codes 116 and 121–126 are handled: any other code
 * throws IllegalArgumentException in both switches, so the two must be changed together.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.OkObject;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SocialType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rewards API handler.
 */
public class RewardsHandler extends RequestHandler {

    /**
     * Request type code that picks both the route in getRequest and the result method in
     * requestResult; an absent extra gives -1, which both methods reject.
     */
    private int reqType;
    /**
     * The numeric extras default to -1 when absent; limit and userId are sent only by type 122,
     * and rewardId only by type 125.
     */
    private int limit;
    private int rewardId;
    private long userId;
    /**
     * Used only by type 123, where a null code aborts the request.
     */
    private String badgeCode;
    private SocialType social;

    public RewardsHandler(Intent intent) {
        super(intent);
        reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
        limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
        rewardId = intent.getIntExtra("com.pelnonex.EXTRA_REWARD_ID", -1);
        userId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        badgeCode = intent.getStringExtra("com.pelnonex.EXTRA_REWARD_CODE");
        // Null when the extra is absent; type 123 calls getShortName on it.
        social = (SocialType) intent.getSerializableExtra("com.pelnonex.EXTRA_SOCIAL_TYPE");
    }

    @Override
    protected URL getRequest() {
        // Starts as null, but every case either assigns it or throws, so it is set by the time
        // getURL is called.
        HttpUriBuilder builder = null;

        switch (reqType) {
            case 121:
                // route: rewards/badges/
                // params: none
                // take all badges available to do
                builder = new HttpUriBuilder("rewards/badges/", true);
                break;
            case 122:
                // route: rewards/badges/my/
                // params: limit (integer)
                // user (uid)
                // take some user badges
                builder = new HttpUriBuilder("rewards/badges/my/", true)
                        .add("limit", limit)
                        .add("user", userId);
                break;
            case 123:
                // route: rewards/badges/share/
                // params: code (reward code), social (social short name)
                builder = new HttpUriBuilder("rewards/badges/share/", true);
                // The reward code is required for sharing: without it a NullPointerException is
                // thrown before any request is made.
                if (badgeCode != null) {
                    builder.add("code", badgeCode)
                            .add("social", social.getShortName());
                } else {
                    throw new NullPointerException("badgeCode is null");
                }
                break;
            case 124:
                // route: rewards/daily/
                // get day badge
                builder = new HttpUriBuilder("rewards/daily/", true);
                break;
            case 125:
                // route: rewards/make_old/
                // params: reward (reward id)
                builder = new HttpUriBuilder("rewards/make_old/", true).add("reward", rewardId);
                break;
            case 126:
                // route: rewards/badges/my/
                // params: limit (integer)
                // user (own uid)
                // take own badges
                builder = new HttpUriBuilder("rewards/badges/my/", true)
                        .add("limit", 1000)
                        .add("user", Storage.instance.getMyId());
                break;
            case 116:
                // The only route in this switch built with false as the builder's second argument.
                builder = new HttpUriBuilder("rewards/simple/", false);
                break;
            default:
                throw new IllegalArgumentException("Illegal request type: " + reqType);
        }

        return builder.getURL();
    }

    @Override
    public void requestResult() {
        // Without a receiver no request is made at all.
        if (receiver == null) return;

        switch (reqType) {
            case 116:
                requestSimpleResult();
                break;
            case 121:
                requestBadgesResult();
                break;
            case 122:
                requestBadgesMyResult();
                break;
            case 123:
                requestBadgesShareResult();
                break;
            case 124:
                requestDailyRewardResult();
                break;
            case 125:
                requestMakeOldResult();
                break;
            case 126:
                requestGetNewBadgesResult();
                break;
            default:
                throw new IllegalArgumentException("Illegal request type: " + reqType);
        }
    }

    /**
     * Each result method follows the same steps: a parse exception is forwarded to
     * sendErrorMessage, a null result sends sendErrorMessage(null), and anything else is stored
     * and reported with sendFinishedMessage.
     */
    private void requestSimpleResult() {
        ArrayList<RewardObject> rewards = null;
        try {
            rewards = JacksonParcer.getSimpleRewards(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (rewards == null) {
            sendErrorMessage(null);
        } else {
            // Indexes rewards by their code; when two rewards share a code, the later one in the
            // list replaces the earlier, so two rewards with code "x" leave only the second.
            HashMap<String, RewardObject> simpleRewardsMap = new HashMap<String, RewardObject>(rewards.size());
            for (RewardObject reward : rewards) {
                simpleRewardsMap.put(reward.getCode(), reward);
            }
            // Replaces the whole stored map, not merging it with any earlier one.
            Storage.instance.setSimpleRewards(simpleRewardsMap);
            sendFinishedMessage();
        }
    }

    private void requestBadgesResult() {
        ArrayList<BadgeObject> badges = null;
        try {
            badges = JacksonParcer.getBadges(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (badges == null) {
            sendErrorMessage(null);
        } else {
            // Replaces the stored to-do badge list with the parsed list.
            Storage.instance.toDoBadges = badges;
            sendFinishedMessage();
        }
    }

    private void requestBadgesMyResult() {
        ArrayList<BadgeObject> badges = null;
        try {
            badges = JacksonParcer.getBadges(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (badges == null) {
            sendErrorMessage(null);
        } else {
            // Type 122 overwrites profileBadges, while type 126 hits the same route but merges
            // into newBadges.
            Storage.instance.profileBadges = badges;
            sendFinishedMessage();
        }
    }

    private void requestGetNewBadgesResult() {
        ArrayList<BadgeObject> badges = null;
        try {
            badges = JacksonParcer.getBadges(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (badges == null) {
            sendErrorMessage(null);
        } else {
            // add only new badges
            for (BadgeObject b : badges) {
                // Keeps only badges flagged isNew and skips any that newBadges already contains
                // under BadgeObject equality; the list is only appended to here, never cleared.
                if (b.isNew && !Storage.instance.newBadges.contains(b))
                    Storage.instance.newBadges.add(b);
            }
            sendFinishedMessage();
        }
    }

    /**
     * Only checks that an OkObject was parsed; its contents are not inspected before reporting
     * success.
     */
    private void requestBadgesShareResult() {
        OkObject badges = null;
        try {
            badges = JacksonParcer.getOkObject(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (badges == null) {
            sendErrorMessage(null);
        } else {
            sendFinishedMessage();
        }
    }

    private void requestDailyRewardResult() {
        DailyRewardObject dailyRewardObject = null;
        try {
            dailyRewardObject = JacksonParcer.getDailyReward(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (dailyRewardObject == null) {
            sendErrorMessage(null);
        } else {
            // Replaces the stored daily reward object.
            Storage.instance.mDailyRewardObject = dailyRewardObject;
            sendFinishedMessage();
        }
    }

    /**
     * Like the share result, success means only that a non-null OkObject came back.
     */
    private void requestMakeOldResult() {
        OkObject res = null;
        try {
            res = JacksonParcer.getOkObject(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (res == null) {
            sendErrorMessage(null);
        } else {
            sendFinishedMessage();
        }
    }
}
