/*
 * Base for a round social-network toggle button showing the network icon and an optional reward
 * badge. A click either flips the checked state and calls the subclass's share(), or, when the
 * network isn't linked in Storage, launches WebAuthActivity with a ResultReceiver. A successful
 * auth result starts the settings service with a fresh receiver. When that service reports back
 * with a provider, the original click is replayed, so the toggle completes after linking.
 * Subclasses provide share() and the reward icon; updateView redraws the background and reward
 * badge from the checked state.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.RewardObject;
import com.pelnonex.service.data.SocialType;

import org.jetbrains.annotations.NotNull;

public abstract class ShareController extends BaseController {

    private static final String TAG = "whp.ShareController";

    /**
     * Both tables are keyed by SocialType ordinal; a type without an entry gets 0 back from
     * SparseIntArray.get.
     */
    private final static SparseIntArray ICONS;
    private final static SparseIntArray BG_S;
    private final static int BG_N_RES_DEFAULT = R.drawable.round_empty;
    private AlertDialog alreadyLinkedDialog;

    static {
        ICONS = new SparseIntArray();
        ICONS.append(SocialType.FACEBOOK.ordinal(), R.drawable.ic_share_fb);
        ICONS.append(SocialType.TWITTER.ordinal(), R.drawable.ic_share_tw);
        ICONS.append(SocialType.VKONTAKTE.ordinal(), R.drawable.ic_share_vk);

        BG_S = new SparseIntArray();
        BG_S.append(SocialType.FACEBOOK.ordinal(), R.drawable.round_fb);
        BG_S.append(SocialType.TWITTER.ordinal(), R.drawable.round_tw);
        BG_S.append(SocialType.VKONTAKTE.ordinal(), R.drawable.round_vk);
    }

    private int mBgNRes = BG_N_RES_DEFAULT;

    private SocialType mSocialType;
    private CacheableImageView ivShareIcon;
    protected TextView tvReward;

    /**
     * Key into Storage's simple rewards map; updateView hides the reward badge if there is no
     * entry for it.
     */
    private String mRewardType = "share_self";
    private boolean mIsChecked = false;
    /**
     * When true, a checked button ignores further clicks, so sharing can only be turned on.
     */
    private boolean mOneOff = true;

    /**
     * Created during construction, so it posts to the constructing thread's looper; every receiver
     * from getReceiver shares it.
     */
    private Handler mHandler = new Handler();

    public ShareController(@NotNull Activity activity, View iv, @NotNull SocialType socialType ) {
        super(activity, iv);
        mSocialType = socialType;
        // Runs updateView, including any subclass override, before the subclass constructor body.
        // It needs mSocialType set just above and ivShareIcon and tvReward already bound.
        initContent();
    }

    public void setNotSelectedBg(int res){
        mBgNRes = res;
    }

    public SocialType getSocialType(){
        return mSocialType;
    }

    public boolean isChecked(){
        return mIsChecked;
    }

    public void setSelected(boolean selected){
        // Sets the state and redraws without calling share() or checking the link, unlike a click.
        mIsChecked = selected;
        updateView();
    }

    public void setOneOff(boolean oneOff){
        mOneOff = oneOff;
    }

    protected void setRewardType(String rewardType){
        mRewardType = rewardType;
    }

    @Override
    protected View createView() {
        return getInflater().inflate(R.layout.share_button, null);
    }

    @Override
    protected void initView(View iv) {
        ivShareIcon     = (CacheableImageView) iv.findViewById(R.id.ivShareIcon);
        tvReward        = (TextView) iv.findViewById(R.id.tvReward);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareController.this.onClick();
            }
        });
    }

    protected void initContent(){
        int res = ICONS.get(mSocialType.ordinal());
        getImageLoader().loadImage(getResources(), res, ivShareIcon);
        updateView();
    }

    abstract protected int getViewsIconRes(boolean selected);

    protected void updateView(){
        if (mIsChecked){
            int res = BG_S.get(mSocialType.ordinal());
            ivShareIcon.setBackgroundResource(res);
        } else {
            ivShareIcon.setBackgroundResource(mBgNRes);
        }

        // Looks up the reward by mRewardType; a null map or a missing key hides the badge. For
        // example, a reward worth 5 points shows "+5" with the subclass's views icon at its right.
        RewardObject rwd = Storage.instance.getSimpleRewards() == null ? null : Storage.instance.getSimpleRewards().get(mRewardType);
        if (rwd != null){
            tvReward.setVisibility(View.VISIBLE);
            tvReward.setText("+" + rwd.getPoints());
            int viewsIconRes = getViewsIconRes(mIsChecked);
            tvReward.setCompoundDrawablesWithIntrinsicBounds(0, 0, viewsIconRes, 0);
        } else {
            tvReward.setVisibility(View.GONE);
        }
    }

    abstract protected void share();

    private void onClick() {
        // A checked one-off button is final. With oneOff false, the click falls through and
        // unchecks it.
        if (mIsChecked && mOneOff) return;
        // An unlinked network doesn't toggle here. connect starts auth, and the click is replayed
        // once the settings request reports a provider.
        if (checkConnection()) {
            mIsChecked = !mIsChecked;
            updateView();
            share();
        } else {
            connect();
        }
    }

    protected boolean checkConnection() {
        boolean result = true;
        // Each current enum case is listed, so default only fires for a SocialType constant beyond
        // these three.
        switch (mSocialType) {
            case FACEBOOK:
                result = Storage.instance.isLinkedFb();
                break;
            case TWITTER:
                result = Storage.instance.isLinkedTw();
                break;
            case VKONTAKTE:
                result = Storage.instance.isLinkedVk();
                break;
            default:
                throw new IllegalStateException("Social type " + mSocialType + " doesn't support");
        }
        return result;
    }

    protected void connect() {
        getShareToken(mSocialType);
    }

    protected void getShareToken(SocialType socialType) {
        Intent intent = new Intent(getActivity(), WebAuthActivity.class);
        intent.putExtra("com.pelnonex.service.EXTRA_CONNECT", true);
        // auth provider codes: 1 - Twitter, 2 - Facebook, 3 - VKontakte
        switch (socialType) {
            case FACEBOOK:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
                break;
            case TWITTER:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 1);
                break;
            case VKONTAKTE:
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 3);
                break;
        }

        // Results come back through this receiver's callback into onReceiveResult.
        intent.putExtra("com.pelnonex.service.RECEIVER", getReceiver());
        getActivity().startActivityForResult(intent, 18);
    }

    protected ResultReceiver getReceiver() {
        DetachableResultsReceiver receiver = new DetachableResultsReceiver(mHandler);
        // The listener forwards to this controller's onReceiveResult, so the receiver keeps a
        // reference to the controller.
        receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {
            public void onReceiveResult(int resultCode, Bundle resultData) {
                ShareController.this.onReceiveResult(resultCode, resultData);
            }
        });
        return receiver;
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Both branches key off this value, so a bundle without it reads 0 and is ignored.
        int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        // 18 - social auth request, 48 - settings request; result 3 - finished, 0 - error
        if (requestType == 18) {
            if (resultCode == 3) {
                Log.d(TAG, "onReceiveResult STATUS_FINISHED");
                // -1 marks a missing provider. It, and any code other than the three known ones,
                // logs an error and stops before the settings service starts.
                int type = resultData.getInt("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                if (type == 2) {
                    Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.Facebook);
                } else
                if (type == 1) {
                    Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.Twitter);
                } else
                if (type == 3) {
                    Flurry.onSocialLinked(Flurry.LinkScreen.other, Flurry.LinkProv.VK);
                } else {
                    Log.e(TAG, "WTF?!");
                    return;
                }
                // A fresh receiver is passed so the settings service's result comes back here as
                // the settings request, whose branch below replays the click.
                Intent intent = Intents.getSettingsIntent(getActivity(), getReceiver());
                intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", type);
                getActivity().startService(intent);
            } else if (resultCode == 0) {
                Log.d(TAG, "onReceiveResult STATUS_FINISHED");
                // On failure, the button is forced back to unchecked and redrawn before the error
                // is shown.
                mIsChecked = false;
                updateView();
                Toast.makeText(getActivity(), Storage.instance.getString(R.string.something_goes_wrong_PhotoView), Toast.LENGTH_LONG).show();
                String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                if (errorCode != null) {
                    // The comparison ignores case. Any other non-null code is appended to a second
                    // toast, while a null code shows only the first toast.
                    if (errorCode.equalsIgnoreCase("API_AlreadyInUse")) {
                        showAlreadyLinkedDialog();
                    } else {
                        Toast.makeText(getActivity(), Storage.instance.getString(R.string.something_goes_wrong__PhotoPreview) + errorCode, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            if (requestType == 48) {
                if (resultCode == 3) {
                    int type = resultData.getInt("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
                    // Only a known provider replays the click, which rechecks the link before
                    // toggling and sharing.
                    if (type != -1) {
                        onClick();
                    }
                }
            }
        }
    }

    private void showAlreadyLinkedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setCancelable(true)
                .setMessage(Storage.instance.getString(R.string.this_account_is_already_linked_with_we_heart_pics_PhotoPreview))
                .setPositiveButton(Storage.instance.getString(R.string.ok_PhotoPreview),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Refers to the field, which holds the dialog built just below by
                                // the time the button can be pressed; each call replaces the field
                                // with a new dialog.
                                alreadyLinkedDialog.dismiss();
                            }
                        });

        alreadyLinkedDialog = alertDialogBuilder.create();
        alreadyLinkedDialog.show();
    }

}
