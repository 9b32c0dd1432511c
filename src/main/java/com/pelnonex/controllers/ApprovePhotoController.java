/*
 * Binds one PhotoObject's approval state to an ApprovePhotoView: it loads the photo, colours the
 * diagram from the approve status and points, shows either a story icon or an attention icon, and
 * opens a screen on tap. setPhotoObject skips all work when id, status and points match the
 * current object; otherwise it loads the image and calls updateState, which setShowIcons also
 * calls. A status of "inprogress" (any case) selects the in-progress look and the promote-photo
 * screen; any other status selects the approved look and the verdict screen. Both screen launches
 * cast the view's context to Activity.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.view.ApprovePhotoView;
import com.pelnonex.view.DiagramView;

public class ApprovePhotoController implements View.OnClickListener {
    private static final String TAG = "whp.ApprovePhotoController";
    private static final boolean DEBUG = false;
    private ApprovePhotoView mApproveView;
    private ImageLoader mImageLoader;
    private CacheableImageView ivPhoto;
    private TextView tvDebug;
    private boolean mIsClickable = true;

    private PhotoObject mPhotoObject;
    private DiagramView vDiagram;
    private Context mContext;
    private CacheableImageView ivAttention;
    private boolean isShowIcons;
    private CacheableImageView ivIcon;
    private View frame;


    /**
     * Clicks are enabled from construction, matching the initial mIsClickable value of true;
     * initView must finish before any setter runs, because they all use the cached child views.
     */
    public ApprovePhotoController(ApprovePhotoView approveView) {
        mApproveView = approveView;
        mApproveView.setOnClickListener(this);
        mContext = mApproveView.getContext();
        initView();
    }

    private void initView() {
        mImageLoader = ImageLoader.getWrappedInstance(mApproveView.getContext());

        View v = mApproveView;
        // Each id must exist in the inflated layout: findViewById returns null for a missing id,
        // and the next call on it throws a NullPointerException.
        ivPhoto = (CacheableImageView) v.findViewById(R.id.ivPhoto);
        ivPhoto.setFreeOnDetach(false);
        ivIcon = (CacheableImageView) v.findViewById(R.id.ivIcon);
        ivIcon.setFreeOnDetach(false);

        ivAttention = (CacheableImageView) v.findViewById(R.id.ivAttention);
        ivAttention.setFreeOnDetach(false);

        frame = v.findViewById(R.id.frame);

        vDiagram = (DiagramView) v.findViewById(R.id.vDiagram);
        tvDebug = (TextView) v.findViewById(R.id.tvDebug);
        // The icon stays hidden until updateState shows it, which happens only for an in-progress
        // photo with isShowIcons set.
        ivIcon.setVisibility(View.GONE);

    }

    public void setPhotoObject(PhotoObject photoObject) {
        // Only id, status and points are compared, so an object that differs only in its URL or
        // story does not reload the image or icons.
        if (equalsState(mPhotoObject, photoObject)) return;

        mPhotoObject = photoObject;

        // A null photo hides the whole view and drops the bitmap; setting a later photo loads the
        // image and makes the view visible again.
        if (mPhotoObject == null) {
            mApproveView.setVisibility(View.GONE);
            ivPhoto.setImageDrawable(null);
            return;
        } else {
            mApproveView.setVisibility(View.VISIBLE);
            mImageLoader.loadImage(mPhotoObject.getPhotoUrlForStoryBg(), ivPhoto, Storage.instance.roundedImageOptions);
        }


        updateState();
    }

    public void setShowIcons(boolean b) {
        // Stored even when no photo is set: updateState then returns early, and the flag takes
        // effect on the next setPhotoObject.
        isShowIcons = b;

        updateState();
    }

    public void setDebugPosition(int position) {
        tvDebug.setText(String.valueOf(position));
        vDiagram.setDebugNumber(position);
    }

    public void setClickable(boolean isClickable) {
        mIsClickable = isClickable;
        if (mIsClickable) {
            mApproveView.setOnClickListener(this);
        } else {
            // A null listener detaches this controller, so onClick no longer fires until
            // setClickable(true) registers it again.
            mApproveView.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The constant is the receiver, so the match is case-insensitive: "InProgress" and
        // "inprogress" both open the photo actions.
        if ("inprogress".equalsIgnoreCase(mPhotoObject.approveStatus)) {
            showPhotoActions();
        } else {
            showVerdict();
        }
    }

    private void updateState() {
        if (mPhotoObject == null) return;
        // Each branch resets the views the other branch changed (icon, attention image, frame
        // background), because this controller is reused for successive photos.
        if (mPhotoObject.approveStatus.equalsIgnoreCase("inprogress")) {

            vDiagram.setNotCompletedColor(getResources().getColor(R.color.white));
            vDiagram.setCompletedColor(getResources().getColor(R.color.awesome_red));

            vDiagram.setFilled(mPhotoObject.approvePoints);

            ivAttention.setVisibility(View.GONE);
            ivAttention.setImageDrawable(null);

            if (isShowIcons) {
                ivIcon.setVisibility(View.VISIBLE);
                frame.setVisibility(View.VISIBLE);
                // Resource 0 removes the bg_approve_icon background that the approved branch may
                // have set earlier.
                frame.setBackgroundResource(0);
                if (mPhotoObject.story == null) {
                    ivIcon.setImageDrawable(null);
                } else {
                    mImageLoader.loadImage(mPhotoObject.story.getIconUrl(true), ivIcon);
                }
            } else {
                ivIcon.setVisibility(View.GONE);
                frame.setVisibility(View.GONE);
            }
        } else {
            vDiagram.setNotCompletedColor(getResources().getColor(R.color.approved_state));
            vDiagram.setCompletedColor(getResources().getColor(R.color.approved_state));
            frame.setVisibility(View.VISIBLE);
            frame.setBackgroundResource(R.drawable.bg_approve_icon);

            ivIcon.setVisibility(View.GONE);
            ivIcon.setImageDrawable(null);

            ivAttention.setVisibility(View.VISIBLE);
            mImageLoader.loadImage(getResources(), R.drawable.ic_attention, ivAttention);
        }

    }

    /**
     * Compare statuses by defined fields, excluding content of photo
     */
    private boolean equalsState(PhotoObject pOld, PhotoObject pNew) {
        // Two nulls count as equal, so repeated setPhotoObject(null) calls do not hide the view
        // again.
        if (pOld == null && pNew == null) return true;
        if (pOld == null || pNew == null) return false;
        // id is compared by value with ==; approveStatus.equals is called on the old object, so
        // both objects need a status.
        return pOld.id == pNew.id
                && pOld.approveStatus.equals(pNew.approveStatus)
                && pOld.approvePoints == pNew.approvePoints;
    }

    private void showVerdict() {
        // The launch needs an Activity; a view built with any other Context makes this cast throw
        // ClassCastException.
        Activity context = (Activity) mApproveView.getContext();
        Intent intent = Intents.showVerdict(context, mPhotoObject, null);
        context.startActivity(intent);
    }

    private void showPhotoActions() {
        Activity context = (Activity) mApproveView.getContext();
        Intent intent = Intents.showPromotePhotoActivity(context, mPhotoObject);
        context.startActivity(intent);
    }

    private Resources getResources() {
        return mContext.getResources();
    }
}
