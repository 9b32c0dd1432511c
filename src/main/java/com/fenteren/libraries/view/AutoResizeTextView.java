package com.fenteren.libraries.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A LayoutTextView that picks its text size between a minimum and a maximum: the largest size at
 * which the text fits the view's width and height (and its maximum of lines). In resize mode 1
 * the text must fit the width without wrapping, one line per paragraph.
 * <p/>
 * With flexible text size the search starts from the maximum every time, so the text grows back
 * when it gets shorter; without it the size never grows above the one last chosen.
 */
public class AutoResizeTextView extends LayoutTextView {

	/** Resize mode: wrapped text must fit the box. */
	private static final int RESIZE_MODE_FIT = 0;
	/** Resize mode: every paragraph must fit the width on one line. */
	private static final int RESIZE_MODE_SINGLE_LINE = 1;

	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8;
	/**
	 * The binary search stops once the bounds are within half a pixel of each other.
	 */
	private static final float PRECISION = 0.5f;

	private float mMaxTextSize;
	private float mMinTextSize;
	private boolean mFlexibleTextSize = true;
	private int mResizeMode = RESIZE_MODE_FIT;
	/** Size given by setTextSize; the upper bound when no maximum is set. */
	private float mBaseTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mBaseTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	public void setTextSize(float size) {
		mBaseTextSize = size;
		super.setTextSize(size);
	}

	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
		requestLayout();
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
		requestLayout();
	}

	public void setFlexibleTextSize(boolean flexibleTextSize) {
		mFlexibleTextSize = flexibleTextSize;
		requestLayout();
	}

	/**
	 * @param resizeMode {@link #RESIZE_MODE_FIT} or {@link #RESIZE_MODE_SINGLE_LINE}
	 */
	public void setResizeMode(int resizeMode) {
		mResizeMode = resizeMode;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// An unspecified height means no limit. Integer.MAX_VALUE marks that case, and the padding
		// step below skips it so it stays recognisable.
		int height = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
		// A maximum height in pixels caps the box even when the parent offers more.
		if (mMaxMode == PIXELS) {
			height = Math.min(height, mMaximum);
		}
		if (height != Integer.MAX_VALUE) {
			height -= getPaddingTop() + getPaddingBottom();
		}

		// fits() leaves the paint at whatever size it tried last. The chosen size is set again
		// below.
		float oldSize = getPaint().getTextSize();
		float size = fitTextSize(width, height);
		getPaint().setTextSize(size);
		// The text is measured again only when the size changed, so the measured size matches the
		// size drawn.
		if (size != oldSize) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Binary search for the largest size from min to the upper bound at which the text fits.
	 */
	private float fitTextSize(int width, int height) {
		float hi = mMaxTextSize > 0 ? mMaxTextSize : mBaseTextSize;
		// Without flexible size, the current paint size caps the bound, so the text can shrink but
		// never grow back.
		if (!mFlexibleTextSize) {
			hi = Math.min(hi, getPaint().getTextSize());
		}
		// The lower bound is clamped to the upper one, so a minimum above it cannot invert the
		// range.
		float lo = Math.min(mMinTextSize, hi);
		// Empty text or no width skips the search. So does text that already fits at the upper
		// bound.
		if (getText().length() == 0 || width <= 0 || fits(hi, width, height)) {
			return hi;
		}
		// hi is known not to fit. For example, lo 16 and hi 48 try 32, then 24 or 40, and so on,
		// until the gap is 0.5 or less.
		while (hi - lo > PRECISION) {
			float mid = (lo + hi) / 2;
			if (fits(mid, width, height)) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		// lo itself is never tested, so the minimum comes back even when the text does not fit at
		// it.
		return lo;
	}

	private boolean fits(float size, int width, int height) {
		getPaint().setTextSize(size);
		if (mResizeMode == RESIZE_MODE_SINGLE_LINE) {
			// The limit -1 keeps trailing empty paragraphs. They have zero width and never fail.
			for (String paragraph : getText().toString().split("\n", -1)) {
				if (Layout.getDesiredWidth(paragraph, getPaint()) > width) {
					return false;
				}
			}
		}
		// Single-line mode still builds the layout, so the height and line limits apply there too.
		Layout layout = makeLayout(width);
		if (mMaxMode == LINES && layout.getLineCount() > mMaximum) {
			return false;
		}
		// The top of the line after the last one is the full text height.
		return layout.getLineTop(layout.getLineCount()) <= height;
	}
}
