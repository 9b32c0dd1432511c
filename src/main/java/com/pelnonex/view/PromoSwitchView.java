/*
 * A two-position switch: a gray track with an X icon on the left and a V icon on the right, over
 * which a green "billet" showing price text slides. Touches go through a GestureDetector. Scrolls
 * drag the billet between the padding bounds, while flings and taps animate it to one end, and a
 * release after dragging snaps it to the nearer end. Each animation end commits the billet
 * position and derives the checked state from it, notifying the listener only when the state
 * really changes. The right end, rightBound, is recomputed on every draw, and the first draw
 * places the billet according to the current state.
 */
package com.pelnonex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;

@SuppressLint("NewApi")
public class PromoSwitchView extends RelativeLayout implements Checkable {
	private static final String TAG = "whp.PromoSwitchView";

	public interface OnCheckedChangeListener {
		void checkedChange(PromoSwitchView promoSwitchView, boolean isChecked);
	}

	/**
	 * Receives the detector's callbacks; isScrolling marks a drag in progress so that onTouchEvent
	 * can snap the billet when the finger lifts.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean isScrolling = false;
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			isScrolling = true;
			scrollBy(distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			isScrolling = false;
			float curX = billet.getX();
			// A billet already resting at either end needs no animation.
			if (curX <= getPaddingLeft() || curX >= rightBound) {
				return true;
			}
			float from;
			float to;
			// Positive velocity heads right, so the remaining distance is up to rightBound;
			// otherwise the distance is the current x, travelled toward the left padding.
			if (velocityX > 0f) {
				from = rightBound - curX;
				to = rightBound;
			} else {
				from = curX;
				to = getPaddingLeft();
			}

			velocityX = Math.abs(velocityX);
			// Duration is distance over speed in milliseconds, so the billet keeps the finger's
			// pace: with curX 50, rightBound 200 and velocityX 1500 px/s, from is 150 and the
			// animation lasts 100 ms.
			long duration = (long) Math.abs(from / velocityX * 1000);
			animateTo(to, 0f, duration);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap flips the state with a callback and animates, then reports a click so that
			// click listeners and accessibility see it.
			toggle();
			performClick();
			return true;
		}
	}

	private GestureDetector gestureDetector;
	private GestureListener gestureListener;		

	/**
	 * Largest x of the billet, its left edge when flush with the right padding; zero until the
	 * first draw sets it.
	 */
	private int rightBound;
	private int leftBound;
	
	public PromoSwitchView(Context context) {
		this(context, null);
	}

	public PromoSwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PromoSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources res = getResources();
		int backgroundColor = res.getColor(R.color.promo_photo_btn_gray);
		setBackgroundColor(backgroundColor);

		int padding = res.getDimensionPixelOffset(R.dimen.promo_switch_padding);
		setPadding(padding, padding, padding, padding);

		ImageView ivX = new ImageView(context);
		ivX.setImageResource(R.drawable.ic_promo_x);
		// Each icon gets its own copy of the shared wrap-content params, so the rules and margins
		// added here do not leak into the static instance or into the other icon.
		LayoutParams params = new LayoutParams(originalLayoutParams);
		params.addRule(CENTER_VERTICAL);
		params.addRule(ALIGN_PARENT_LEFT);
		params.leftMargin = res.getDimensionPixelOffset(R.dimen.promo_switch_icon_margin);
		ivX.setLayoutParams(params);
		addView(ivX);

		ImageView ivV = new ImageView(context);
		ivV.setImageResource(R.drawable.ic_promo_v);
		params = new LayoutParams(originalLayoutParams);
		params.addRule(CENTER_VERTICAL);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.rightMargin = res.getDimensionPixelOffset(R.dimen.promo_switch_icon_margin);
		ivV.setLayoutParams(params);
		addView(ivV);

		// Added after both icons, so it is drawn above them and covers whichever icon lies beneath
		// it.
		billet = new BilletView(context);
		int minWidth = res.getDimensionPixelOffset(R.dimen.promo_switch_billet_minWidth);
		int height = res.getDimensionPixelOffset(R.dimen.promo_switch_billet_height);
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		params.addRule(CENTER_VERTICAL);
		setGravity(CENTER_VERTICAL);
		billet.setMinimumWidth(minWidth);
		addView(billet, params);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The detector is created here rather than in the constructor, and onTouchEvent relies on
		// it existing.
		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		// With long press enabled, holding the finger still would end the gesture and no further
		// scroll events would arrive.
		gestureDetector.setIsLongpressEnabled(false);
	}

	private static final LayoutParams originalLayoutParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
	);

	private BilletView billet;

	@Override
	protected void onDraw(Canvas canvas) {
		// rightBound is still zero before the first draw, which is how the first pass is detected.
		boolean notInitialized = rightBound == 0;
		int width = getWidth();
		int billetWidth = billet.getWidth();
		// Example: width 300, billet width 120 and right padding 10 give rightBound 170.
		rightBound = width - billetWidth - getPaddingRight();

		if (notInitialized) {
			// Only the first draw snaps the billet to the stored state, so later draws never undo
			// a drag or an animation in progress.
			updateViewState();
		}
		super.onDraw(canvas);
	}

	public void setOnCheckedChangeListener(
		OnCheckedChangeListener payTypeChangedListener
	) {
		this.onCheckedChangeListener = payTypeChangedListener;
	}

	/**
	 * Changes the state with a listener call and jumps the billet to its end without animation;
	 * setting the current value again does nothing.
	 */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			setCheckedInner(checked);
			updateViewState();
		}
	}

	/**
	 * Same as setChecked but without the listener call, for state that is set from outside.
	 */
	public void setCheckedWithoutCallBack(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			updateViewState();
		}
	}
	
	/**
	 * The single place that notifies the listener, so every path fires it at most once per actual
	 * change.
	 */
	private void setCheckedInner(boolean checked) {
		if (this.checked != checked) { // just to perform one time set
			this.checked = checked;
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.checkedChange(this, checked);
			}
		}
	}

	private OnCheckedChangeListener onCheckedChangeListener;
	private boolean checked = false;

	private void updateViewState() {
		// Checked puts the billet at rightBound, unchecked at x 0.
		float x = checked ? rightBound : 0f;
		billet.setX(x);
		billet.postInvalidate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// The state changes and the listener fires before the billet starts moving.
		setCheckedInner(!checked);
		animatedScroll(checked);
	}

	/**
	 * Called when an animation ends: the state follows the billet's final position, and rightBound
	 * / 2 is integer division, so with rightBound 170 any x above 85 counts as checked.
	 */
	private void updateState() {
		float x = billet.getX();
		setCheckedInner(x > rightBound / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The lift is checked before the detector sees the event, so a drag ending here snaps to
		// the nearer end.
		if (event != null) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP && gestureListener.isScrolling) {
				gestureListener.isScrolling = false;
				finishScroll();
			}
		}
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the whole gesture coming here, including the move and up events.
		return true;
	}

	private void finishScroll() {
		float x = billet.getX();
		// Same half-way rule as updateState: x 90 with rightBound 170 animates to the right.
		animatedScroll(x > rightBound / 2);
	}
	
	/**
	 * The detector's distanceX is the previous x minus the current one, so subtracting it moves
	 * the billet with the finger, clamped to [left padding, rightBound]. On API levels below 11
	 * dragging has no effect.
	 */
	private void scrollBy(float distanceX) {
		if (Build.VERSION.SDK_INT >= 11) {
			float x = billet.getX();
			x -= distanceX;
			if (x > rightBound) {
				x = rightBound;
			} else if (x < getPaddingLeft()) {
				x = getPaddingLeft();
			}
			billet.setX(x);
			invalidate();
		}
	}

	private void animatedScroll(boolean toTheRight) {
		animatedScroll(toTheRight, 0f);
	}

	private void animatedScroll(boolean toTheRight, float fromX) {
		float to = toTheRight ? rightBound : getPaddingLeft();
		// Toggles and drag releases always take 200 ms.
		animateTo(to, fromX, 200);
	}

	private void animateTo(final float toX, float fromX, long duration) {
		// A view animation only shifts where the billet is drawn, so the target is given as an
		// offset from the current x: toX - getX() is the distance to travel.
		Animation trans = new TranslateAnimation(
			fromX, toX - billet.getX(), 0, 0
		);
		trans.setDuration(duration);

		LinearInterpolator linear = new LinearInterpolator();
		trans.setInterpolator(linear);
		trans.setFillEnabled(true);
		trans.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The real position is committed only at the end, and the state is then re-derived
				// from it.
				billet.setX(toX);
				postInvalidate();
				updateState();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		billet.startAnimation(trans);
	}

	/**
	 * The sliding green block, with the price text centered inside it.
	 */
	private class BilletView extends FrameLayout {
		private TextView tvPrice;

		public BilletView(Context context) {
			super(context);
			int backgroundColor = getResources().getColor(R.color.promo_photo_green);
			setBackgroundColor(backgroundColor);

			tvPrice = new TextView(context);
			int textSize = getResources().getDimensionPixelSize(R.dimen.promo_switch_textSize);
			tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tvPrice.setTextColor(getResources().getColor(R.color.white));

			// In edit mode, as in a layout editor, plain bold is used instead of the typeface from
			// Storage.
			if (!isInEditMode()) {
				tvPrice.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
			} else {
				tvPrice.setTypeface(null, Typeface.BOLD);
			}
			tvPrice.setText("128.78 руб.");
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
			);
			params.gravity = Gravity.CENTER;
			addView(tvPrice, params);
		}

		/**
		 * Below API 11 there is no View.setX, so the position is kept as the left margin in the
		 * RelativeLayout params, and getX reads it back the same way.
		 */
		public void setX(float x) {
			if (Build.VERSION.SDK_INT >= 11) {
				super.setX(x);
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
				params.leftMargin = (int) x;
			}
		}

		public float getX() {
			float result;
			if (Build.VERSION.SDK_INT >= 11) {
				result = super.getX();
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
				result = params.leftMargin;
			}
			return result;
		}

		public void setPrice(String price) {
			tvPrice.setText(price);
		}
	}

	/**
	 * Replaces the text shown on the billet.
	 */
	public void setPrice(String price) {
		billet.setPrice(price);
	}
}
