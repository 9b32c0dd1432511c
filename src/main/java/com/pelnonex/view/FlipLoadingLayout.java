/*
 * Builds its whole view tree in code: a bottom-centred row holding a frame, which stacks the arrow
 * over a hidden spinner, followed by the label. The owner drives it through its states: reset when
 * idle, pullToRefresh and releaseToRefresh as the pull crosses the threshold, refreshing while
 * work runs, and onPull for the arrow's fade. mFlipped records which way the arrow points, so a
 * flip animation starts only when the direction really changes. reset and refreshing clear the
 * animation and the rotation it left behind.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnonex.R;

/**
 * The pull-to-refresh panel of MainControlView: an arrow and a label, centred at the bottom of
 * the panel. The arrow flips to point up once a release would refresh and flips back when the
 * pull falls short again; while refreshing a spinner takes its place. The panel is styled from
 * the PullToRefresh attributes (ptrHeaderBackground, ptrHeaderTextColor, ptrDrawable,
 * ptrHeaderTextAppearance).
 */
public class FlipLoadingLayout extends FrameLayout {

    /**
     * Duration of each half-turn of the arrow.
     */
    private static final int FLIP_DURATION_MS = 150;

    private final LinearLayout mInnerLayout;
    private final ImageView mHeaderImage;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    private final CharSequence mPullLabel;
    private final CharSequence mReleaseLabel;
    private final CharSequence mRefreshingLabel;
    private final Animation mRotateAnimation;
    private final Animation mResetRotateAnimation;
    /**
     * True while the arrow has been turned to point up. It guards the two flip animations, so
     * repeated calls do not restart them.
     */
    private boolean mFlipped;

    /**
     * The array must be indexed by the PullToRefresh styleable, because every read below uses
     * those indices; it is not recycled here.
     */
    public FlipLoadingLayout(final Context context, final TypedArray attrs) {
        super(context);

        mInnerLayout = new LinearLayout(context);
        mInnerLayout.setOrientation(LinearLayout.HORIZONTAL);
        mInnerLayout.setGravity(Gravity.CENTER);
        // 10 dp converted to pixels by screen density; at density 2 this is 20 px.
        final int padding = (int) (10 * getResources().getDisplayMetrics().density);
        mInnerLayout.setPadding(padding, padding, padding, padding);

        // The arrow and spinner are centred over each other in this frame, so swapping them does
        // not shift the label.
        final FrameLayout imageFrame = new FrameLayout(context);
        mHeaderImage = new ImageView(context);
        mHeaderImage.setScaleType(ImageView.ScaleType.CENTER);
        imageFrame.addView(mHeaderImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setIndeterminate(true);
        mHeaderProgress.setVisibility(View.GONE);
        final int progressSize = (int) (24 * getResources().getDisplayMetrics().density);
        imageFrame.addView(mHeaderProgress, new FrameLayout.LayoutParams(progressSize, progressSize, Gravity.CENTER));
        mInnerLayout.addView(imageFrame);

        mHeaderText = new TextView(context);
        mHeaderText.setPadding(padding, 0, 0, 0);
        mInnerLayout.addView(mHeaderText);

        // Bottom gravity keeps the content at the panel's lower edge while setHeight grows the
        // panel during a pull.
        addView(mInnerLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        // Each attribute is applied only when present, so unset ones leave the platform defaults
        // in place.
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
            setBackgroundDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground));
        }
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance)) {
            mHeaderText.setTextAppearance(context, attrs.getResourceId(R.styleable.PullToRefresh_ptrHeaderTextAppearance, 0));
        }
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
            final ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
            if (colors != null) {
                mHeaderText.setTextColor(colors);
            }
        }
        Drawable arrow = null;
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
            arrow = attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
        }
        // Falls back to the bundled arrow when the attribute is missing or resolves to no
        // drawable.
        if (arrow == null) {
            arrow = getResources().getDrawable(R.drawable.default_ptr_flip);
        }
        mHeaderImage.setImageDrawable(arrow);

        mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);

        // Turns -180 degrees about the image centre. fillAfter keeps the end rotation once the
        // animation stops, which is what leaves the arrow pointing up.
        mRotateAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(FLIP_DURATION_MS);
        mRotateAnimation.setFillAfter(true);
        // The reverse half-turn, also kept after it ends, so the arrow points back down.
        mResetRotateAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mResetRotateAnimation.setDuration(FLIP_DURATION_MS);
        mResetRotateAnimation.setFillAfter(true);

        // Starts in the idle pull state, with the arrow shown and the spinner hidden.
        reset();
    }

    /** Sets the panel's height in its layout params, which must already be set. */
    public void setHeight(final int height) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        // Makes the parent lay the panel out again with the new height.
        requestLayout();
    }

    /** Height of the arrow and label; a pull of this many pixels counts as a whole pull. */
    public int getContentSize() {
        // Measured height of the inner row; it is 0 before the first layout.
        return mInnerLayout.getHeight();
    }

    public void reset() {
        mFlipped = false;
        mHeaderText.setText(mPullLabel);
        // Clearing the animation drops the kept rotation, so the arrow points down again without a
        // flip.
        mHeaderImage.clearAnimation();
        mHeaderImage.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    public void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
        // Only an arrow that points up gets the reverse flip; otherwise just the label changes.
        if (mFlipped) {
            mFlipped = false;
            mHeaderImage.startAnimation(mResetRotateAnimation);
        }
    }

    public void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
        // Flips only an arrow that still points down, so repeated calls while past the threshold
        // do not restart the turn.
        if (!mFlipped) {
            mFlipped = true;
            mHeaderImage.startAnimation(mRotateAnimation);
        }
    }

    public void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        mHeaderImage.clearAnimation();
        // INVISIBLE rather than GONE keeps the arrow's space, so the frame keeps its size while
        // the spinner shows.
        mHeaderImage.setVisibility(View.INVISIBLE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The arrow fades in over the first part of the pull: fully shown once the pull reaches the
     * content size (scaleOfLayout 1).
     */
    public void onPull(final float scaleOfLayout) {
        // Clamped to 0..1: for example, 0.4 gives 40% opacity and 1.7 stays fully opaque.
        mHeaderImage.setAlpha(Math.max(0f, Math.min(1f, scaleOfLayout)));
    }
}
