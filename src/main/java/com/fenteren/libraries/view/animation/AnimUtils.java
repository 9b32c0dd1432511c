package com.fenteren.libraries.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Shows or hides a view with an animation resource: show makes the view visible and plays the
 * animation; hide plays it and makes the view GONE when it ends. Each call first ends the
 * animation the view is still playing.
 */
public class AnimUtils {

	public static void show(View view, int animRes) {
		show(view, animRes, null);
	}

	public static void show(View view, int animRes, Animation.AnimationListener listener) {
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
		animation.setAnimationListener(listener);
		// Ends a show or hide still playing before this one starts.
		view.clearAnimation();
		// Visible first, so the animation is seen.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static void hide(View view, int animRes) {
		hide(view, animRes, null);
	}

	public static void hide(final View view, int animRes, final Animation.AnimationListener listener) {
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
		// Wraps the caller's listener, which may be null, and forwards every callback to it.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE only at the end so the hide plays while visible; the caller's
				// onAnimationEnd runs after.
				view.setVisibility(View.GONE);
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null) {
					listener.onAnimationRepeat(animation);
				}
			}
		});
		view.clearAnimation();
		view.startAnimation(animation);
	}
}
