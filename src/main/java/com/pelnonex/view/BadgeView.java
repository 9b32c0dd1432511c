package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelnonex.R;

/**
 * Simple view that draws a round "badge", optionally with a small circle in its corner.
 * 
 *
 */
public class BadgeView extends View {
	
	public enum Form {
		SINGLE,
		DOUBLE
	}
	
	private static final String TAG = "whp.BadgeView";
	
	/**
	 * In degrees; the big arc start 66.25674 equals 45 + ALPHA.
	 */
	public static final float ALPHA = 21.256735f; // The angle between horizontal axes and corresponding tangency line from point at IV quadrant of the smaller circle;
	
	private RectF mBigBounds, mSmallBounds;
	private Path mPath;
	private Paint mPaint;
	private Form mForm;
	private int mSmallRadius;
	/**
	 * In degrees, chosen per screen density in init(); stays 0 above DENSITY_XXXHIGH.
	 */
	private float mBeta; // Angle between horizontal axes and radius drown to corresponding intersection point at IV quadrant of the smaller circle.
	private int xCenterSmall, yCenterSmall; // Center coordinates of smaller circle.

	public BadgeView(Context context) {
		super(context);
		init();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	/**
	 * Init Paint, Path and Bounds. Compute mBeta value depending on DM.densityDPI.
	 */
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setStyle(Paint.Style.FILL);
		// No alpha byte, so this default color is fully transparent until setColor supplies an
		// ARGB value.
		mPaint.setColor(0xDAB600);
		
		mPath = new Path();
		// EVEN_ODD lets the overlapping small arc cut a gap out of the big circle rather than
		// merge with it.
		mPath.setFillType(Path.FillType.EVEN_ODD);
		
		mBigBounds = new RectF();
		mSmallBounds = new RectF();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// Rebuilds dpi from the density scale, e.g. 1.5 * 160 = 240 for a high-density screen.
		int densityDpi = (int)(dm.density * DisplayMetrics.DENSITY_DEFAULT);
		
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
			mBeta = 70.70299f;
		else if (densityDpi <= 213) // TV Density
			mBeta = 73.73966f;
		else if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
			mBeta = 77.06283f;
		else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
			mBeta = 75.802315f;
		else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
			mBeta = 77.4639f;
		else if (densityDpi <= DisplayMetrics.DENSITY_XXXHIGH)
			mBeta = 77.46389f;
	}
	
	/**
	 * Set paint color of view.
	 * 
	 * @param color ARGB color.
	 */
	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}
	
	/**
	 * Set present form of the view.
	 *  
	 * @param form SINGLE or DOUBLE.
	 */
	public void setForm(Form form) {
		// Recomputing only on change; the path also depends on measured size, which onMeasure
		// handles.
		if (form != mForm) {
			mForm = form;
			computePath();
			invalidate();
		}
	}
	
	
	/**
	 * Getter for mBeta.
	 * 
	 */
	public float getBeta() {
		return mBeta;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
		if (mForm == Form.DOUBLE)
			canvas.drawCircle(xCenterSmall, yCenterSmall, mSmallRadius, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The path uses measured width and height, so it is rebuilt after every measure.
		computePath();
	}
	
	
	/**
	 * Compute the shape of view.
	 * 
	 */
	private void computePath() {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		Resources res = getResources();
		
		int xCenterBig = w / 2;
		int yCenterBig = h / 2;
		// Radius is 2px under half the width; the height is not used for it, so a tall view still
		// draws a circle fitted to the width.
		int mBigRadius = w / 2 - 2;
		
		mPath.rewind();
		
		if (mForm == Form.DOUBLE) {
			
			mSmallRadius = res.getDimensionPixelSize(R.dimen.badge_small_radius);
			// The cut-out around the small circle is wider than the small circle by badge_dash,
			// leaving a gap ring.
			int mTransparentRadius = mSmallRadius + res.getDimensionPixelSize(R.dimen.badge_dash);
			
			// The small circle touches the bottom-right corner of the view.
			xCenterSmall = w - mSmallRadius;
			yCenterSmall = h - mSmallRadius;
			
			mBigBounds.set(
					xCenterBig - mBigRadius, 
					yCenterBig - mBigRadius,
					xCenterBig + mBigRadius, 
					yCenterBig + mBigRadius
					);
			float bigSectorStart = 66.25674f; // 45 + ALPHA
			// Sweep 383.74326 - 66.25674 = 317.48652 degrees, leaving the bottom-right gap where
			// the small circle sits.
			float bigSectorEnd = 383.74326f; // 360 + 45 - ALPHA
			mPath.addArc(
					mBigBounds,
					bigSectorStart, // Start angle
					bigSectorEnd - bigSectorStart // Sweep angle
					);
			
			mSmallBounds.set(
					xCenterSmall - mTransparentRadius, 
					yCenterSmall - mTransparentRadius, 
					xCenterSmall + mTransparentRadius, 
					yCenterSmall + mTransparentRadius);
			float smallSectorStart = 180f + 45f + mBeta; // 45f is the angle between horizontal axes and IV diagonal quadrant line
			// The sweep is -2 * mBeta, so the small arc runs counter-clockwise, e.g. -141.40598
			// degrees at medium density.
			float smallSectorEnd = 180f + 45f - mBeta;
			mPath.addArc(
					mSmallBounds,
					smallSectorStart,
					smallSectorEnd - smallSectorStart
					);
			mPath.close();
		} else { // then SINGLE
			mPath.addCircle(
					xCenterBig,
					yCenterBig,
					mBigRadius,
					Path.Direction.CW
					);
		}
	}
}
