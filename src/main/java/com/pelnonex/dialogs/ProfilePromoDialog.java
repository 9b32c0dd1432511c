/*
 * Shows a dialog that asks a background service to generate a profile promo, waits for the reply,
 * then loads the promo image and lets the user share it through three share controllers. onCreate
 * builds the views with the image and share row hidden, the progress bar visible and the share
 * buttons disabled, then starts the request. The reply comes back on a handler-bound receiver and
 * is routed to onReceiveResult. A successful reply gives the promo id to each controller and loads
 * the image, whose load callback reveals the content and enables sharing; a failed reply shows a
 * toast and closes the dialog.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.controllers.ProfilePromoShareController;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.ProfilePromoObject;
import com.pelnonex.service.data.SocialType;

@SuppressWarnings("deprecation")
public class ProfilePromoDialog extends Dialog {

    private static final String TAG = "whp." + ProfilePromoDialog.class.getSimpleName();

    private Activity mActivity;
    private ProgressBar vProgressBar;
    private CacheableImageView ivPromo;
    private View lShare;

    private Handler mHandler;
    private ImageLoader mImageLoader;

    private ProfilePromoShareController fbShare, twShare, vkShare;

    public ProfilePromoDialog(Context context) {
        super(context, R.style.DefaultDialog);
        // The cast makes an Activity context a precondition; any other Context throws
        // ClassCastException here. The activity is kept for resources, service starts and the
        // share controllers.
        mActivity = (Activity) context;
        mImageLoader = ImageLoader.getWrappedInstance(mActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before generatePromo runs, because getReceiver builds the result receiver on
        // this handler and replies are delivered through it.
        mHandler = new Handler();

        setContentView(R.layout.profile_promo);

        CacheableImageView ivClose = (CacheableImageView) findViewById(R.id.ivClose);
        mImageLoader.loadImage(mActivity.getResources(), R.drawable.ic_close_photo_action, ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ivPromo = (CacheableImageView) findViewById(R.id.ivPromo);
        // The image and share row start invisible, still taking layout space, and are faded in by
        // onImageLoaded while the progress bar shows in the meantime.
        ivPromo.setVisibility(View.INVISIBLE);

        vProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        vProgressBar.setVisibility(View.VISIBLE);
        lShare = findViewById(R.id.lShare);
        lShare.setVisibility(View.INVISIBLE);
        View vShareFb = findViewById(R.id.shareFb);
        View vShareTw = findViewById(R.id.shareTw);
        View vShareVk = findViewById(R.id.shareVk);
        // disable until image loaded
        vShareFb.setEnabled(false);
        vShareTw.setEnabled(false);
        vShareVk.setEnabled(false);
        // The controllers are created now but receive their promo id only in onPromoGenerated; the
        // disabled views keep them from acting before then.
        fbShare = new ProfilePromoShareController(mActivity, vShareFb, SocialType.FACEBOOK);
        twShare = new ProfilePromoShareController(mActivity, vShareTw, SocialType.TWITTER);
        vkShare = new ProfilePromoShareController(mActivity, vShareVk, SocialType.VKONTAKTE);
        // The third share view is hidden unless isUSSRLocale or isLinkedVk is true; its controller
        // is still created and later enabled, only its visibility changes.
        if(!Storage.instance.isUSSRLocale() && !Storage.instance.isLinkedVk()) {
            vShareVk.setVisibility(View.GONE);
        } else {
            vShareVk.setVisibility(View.VISIBLE);
        }

        // This is the last step of onCreate, so every view and controller that the reply handlers
        // touch already exists.
        generatePromo();
    }

    /**
     * Runs on a successful reply. Each controller gets the id first, then the image load starts;
     * sharing is enabled only from that load's completion callback.
     */
    private void onPromoGenerated(ProfilePromoObject promoObject) {
        fbShare.setPromoId(promoObject.id);
        twShare.setPromoId(promoObject.id);
        vkShare.setPromoId(promoObject.id);
        // getDimensionPixelSize converts the dimension resource to whole pixels, for example 120dp
        // at density 2.0 gives 240, and that value is passed to getSizedUrl.
        int minImgSize = mActivity.getResources().getDimensionPixelSize(R.dimen.profile_promo_img_size);
        mImageLoader.loadImage(promoObject.getSizedUrl(minImgSize), ivPromo, new ImageLoader.SimpleOnImageLoadedListener(){

            @Override
            public void onImageLoaded(CacheableBitmapDrawable cacheableBitmap) {
                ProfilePromoDialog.this.onImageLoaded();
            }});
    }

    /**
     * Reached only from the image-load callback in onPromoGenerated; if that callback never fires,
     * the progress bar stays up and sharing stays disabled.
     */
    private void onImageLoaded() {
        vProgressBar.setVisibility(View.GONE);
        AnimUtils.show(ivPromo, R.anim.fade_in);
        AnimUtils.show(lShare, R.anim.fade_in);
        // enable after image loaded
        fbShare.getView().setEnabled(true);
        twShare.getView().setEnabled(true);
        vkShare.getView().setEnabled(true);
    }

    private void generatePromo() {
        // The intent carries the receiver from getReceiver, so replies sent to that receiver come
        // back to onReceiveResult rather than as a return value.
        Intent intent = Intents.getUserPromoGenerateIntent(mActivity, getReceiver());
        mActivity.startService(intent);
    }

    protected ResultReceiver getReceiver() {
        DetachableResultsReceiver receiver = new DetachableResultsReceiver(mHandler);
        // The listener only forwards to onReceiveResult; both methods are protected, so a subclass
        // can change how replies are handled.
        receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                ProfilePromoDialog.this.onReceiveResult(resultCode, resultData);
            }
        });
        return receiver;
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only replies with request type 128 are handled. Result code 3 with a promo object
        // continues to onPromoGenerated, result code 2 shows an error and closes, and any other
        // code or request type is ignored.
        int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        if (requestType == 128) {
            if (resultCode == 3) {
                ProfilePromoObject promoObject = (ProfilePromoObject) resultData.getParcelable("com.pelnonex.EXTRA_PROFILE_PROMO");
                // A success reply without the promo parcelable throws instead of leaving the
                // dialog waiting with its spinner.
                if (promoObject == null) {
                    throw new IllegalStateException("Promo object can not be null");
                }
                onPromoGenerated(promoObject);
            } else if (resultCode == 2) {
                vProgressBar.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
    }

}
