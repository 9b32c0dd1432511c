/*
 * Draws a burst of light rays centered on a target view and rotated by setAngle. The rays are 18
 * wedges, every other one of 36 equal sectors, filled with a radial gradient that is transparent
 * at the center and at the edge. The radius comes from this view's own width after its first
 * layout, and the center comes from setTargetView. initContent rebuilds the shader and the
 * bounding oval when the size, the center or the color changes, but it does nothing until the
 * radius is known.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.pelnonex.R;

public class RewardLightsView extends View {
	/**
	 * Marks the radius as not yet measured.
	 */
	private static final int INVALID_VALUE = -1;
	private static final String TAG = "whp.RewardLightsView";
	private static final int SECTORS_COUNT = 36;
	private static final int COLOR_DEFAULT = 0x33dab600;
	/**
	 * Highest alpha a ray color may have.
	 */
	private static final int ALPHA = 0x33;
	private static final double RAYS_PROPORTION = 1.8181818181818181;

	private Paint mPaint;
	private RectF mOval;
	private float mAngle;
	private int mRadius = INVALID_VALUE;
	private int mDiameter;
	private int mColor = COLOR_DEFAULT;
	private int centerX;
	private int centerY;

	public RewardLightsView(Context context) {
		super(context);
		init();
	}

	public RewardLightsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RewardLightsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOval = new RectF();
		getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	ViewCompat.removeOnGlobalLayoutTree(
                		RewardLightsView.this, this
                    );
                    int width = getMeasuredWidth();
                    // The diameter is a fixed multiple of this view's measured width, taken once
                    // after the first layout.
                    mDiameter = (int)(width * RAYS_PROPORTION);
                    mRadius = mDiameter / 2;
                    initContent();
                }
            }
		);
	}

	public void setAngle(float angle) {
		this.mAngle = angle;
		invalidate();
	}

	/**
	 * Colors more opaque than ALPHA get their alpha replaced by it: 0xFF00FF00 becomes 0x3300FF00,
	 * while a color with alpha 0x20 is kept as is.
	 */
	public void setColor(int color) {
		int alpha = Color.alpha(color);
		if (alpha > ALPHA) {
		    color &= ~(alpha << 24);
		    color |= (ALPHA << 24);
		}
		Log.v(TAG, "setColor: " + Integer.toHexString(color));
		mColor = color;
		initContent();
	}

	/**
	 * Before the target is laid out its width is 0 and its position unknown, so the lookup waits
	 * for its first layout.
	 */
	public void setTargetView(final View target) {
		int measuredWidth = target.getMeasuredWidth();
		if (measuredWidth == 0) {
			target.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
	                @Override
	                public void onGlobalLayout() {
	                	ViewCompat.removeOnGlobalLayoutTree(
	                		target, this
	                    );
	                    findTargetPlace(target);
	                }
	            }
			);
		} else {
			findTargetPlace(target);
		}
	}

	private void findTargetPlace(View target) {
		// Starts from the target's center in its parent's coordinates and adds each ancestor's
		// offset until reaching a view whose parent is this view's parent. A target at left 10
		// with width 40, inside a container at left 100, yields centerX 130.
		centerX = target.getWidth() / 2 + target.getLeft();
		centerY = target.getHeight() / 2 + target.getTop();

		View lastView = target;
		while (lastView.getParent() != getParent()) {
			ViewParent parent = lastView.getParent();

			// A chain that reaches a non-ViewGroup parent without meeting this view's parent means
			// the two are in different trees.
			if (!(parent instanceof ViewGroup)) {
				throw new IllegalArgumentException(
					"Target view doesn't in same ViewGroup tree as RewardLightsView"
				);
			}

			lastView = (View)parent;
			centerX += lastView.getLeft();
			centerY += lastView.getTop();
		}

		initContent();
	}

	private void initContent() {
		if (mRadius != INVALID_VALUE) {
			Resources r = getResources();
			int rush = r.getDimensionPixelSize(R.dimen.badge_new_rays_rush);
			int[] gradientColors = new int[] {
				Color.TRANSPARENT, mColor, Color.TRANSPARENT
			};
			// The color peaks at rush pixels from the center: rush 20 with radius 200 puts it at
			// position 0.1, and it fades to transparent at the edge.
			float[] positions = new float[] {0, rush * 1f / mRadius, 1f};
			RadialGradient shader = new RadialGradient(
				centerX, centerY, mRadius, gradientColors, positions,
				Shader.TileMode.CLAMP
			);
			mPaint.setShader(shader);
			mOval.set(
				centerX - mRadius, centerY - mRadius, centerX + mRadius,
				centerY + mRadius
			);
			requestLayout();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each sector spans 10 degrees, and drawing only the even ones gives wedges starting at 0,
		// 20, ..., 340 degrees with gaps between them.
		final float angle = 360f / SECTORS_COUNT;
		canvas.save();
		canvas.rotate(mAngle, centerX, centerY);
		for (int i = 0; i < SECTORS_COUNT; i++) {
			if (i % 2 == 0) {
				canvas.drawArc(mOval, i * angle, angle, true, mPaint);
			}
		}

		canvas.restore();
	}

	@SuppressWarnings("deprecation")
	private static void removeOnGlobalLayoutTreeCompat(
        View v, ViewTreeObserver.OnGlobalLayoutListener list
    ) {
        // API 16 renamed the removal method, and older levels only have the deprecated name.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(list);
        } else {
        	v.getViewTreeObserver().removeOnGlobalLayoutListener(list);
        }
    }
}
