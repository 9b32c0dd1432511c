package com.fenteren.libraries.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.fenteren.libraries.R;

/**
 * A light text view for the photo layouts: it lays its text out like a TextView (wrapping,
 * gravity, line spacing, a maximum in lines or pixels, an ellipsis) and can draw it rotated
 * about a pivot and slanted by a skew. Text sizes are in pixels.
 * <p/>
 * The text is drawn after {@link #onDraw(Canvas)}, so a subclass can paint decorations under it
 * there; rotation and skew apply to both.
 */
public class LayoutTextView extends View {

	/** {@link #mMaxMode} value: {@link #mMaximum} counts lines. */
	protected static final int LINES = 1;
	/** {@link #mMaxMode} value: {@link #mMaximum} is a height in pixels. */
	protected static final int PIXELS = 2;

	private static final float DEFAULT_TEXT_SIZE_SP = 15;

	protected int mMaxMode = LINES;
	protected int mMaximum = Integer.MAX_VALUE;
	private int mMinMode = LINES;
	private int mMinimum = 0;
	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMinWidth = 0;
	private int mMinEms = -1;

	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private CharSequence mText = "";
	private int mGravity = Gravity.TOP | Gravity.LEFT;
	private float mSpacingMult = 1f;
	private float mSpacingAdd = 0f;
	private TextUtils.TruncateAt mEllipsize;

	private float mRotate;
	private boolean mPivotSet;
	private int mPivotX;
	private int mPivotY;
	private float mSkew;

	private Layout mLayout;

	public LayoutTextView(Context context) {
		this(context, null);
	}

	public LayoutTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.layoutTextViewStyle);
	}

	public LayoutTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Paint density matches the display, as the text is measured in pixels.
		mTextPaint.density = getResources().getDisplayMetrics().density;
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LayoutTextView, defStyle, R.style.LayoutTextView);
		try {
			setEnabled(a.getBoolean(R.styleable.LayoutTextView_android_enabled, isEnabled()));
			if (a.hasValue(R.styleable.LayoutTextView_android_textSize)) {
				// getDimensionPixelSize already converts the dimension to whole pixels, the unit
				// setTextSize expects.
				setTextSize(a.getDimensionPixelSize(R.styleable.LayoutTextView_android_textSize, 0));
			}
			int typefaceIndex = a.getInt(R.styleable.LayoutTextView_android_typeface, -1);
			int textStyle = a.getInt(R.styleable.LayoutTextView_android_textStyle, Typeface.NORMAL);
			// A typeface is created only when a family or style is given, so the paint's default
			// stays otherwise.
			if (typefaceIndex >= 0 || textStyle != Typeface.NORMAL) {
				setTypeface(Typeface.create(getTypefaceFamily(typefaceIndex), textStyle));
			}
			setTextColor(a.getColor(R.styleable.LayoutTextView_android_textColor, mTextPaint.getColor()));
			setEllipsisMode(a.getInt(R.styleable.LayoutTextView_android_ellipsize, 0));
			setGravity(a.getInt(R.styleable.LayoutTextView_android_gravity, mGravity));
			CharSequence text = a.getText(R.styleable.LayoutTextView_android_text);
			if (text != null) {
				setText(text);
			}
			int lines = a.getInt(R.styleable.LayoutTextView_lines, -1);
			if (lines >= 0) {
				setLines(lines);
			}
			int height = a.getDimensionPixelSize(R.styleable.LayoutTextView_height, -1);
			if (height >= 0) {
				// A height attribute overrides lines set above it, since it is read later; it
				// fixes both minimum and maximum in pixels.
				mMaxMode = mMinMode = PIXELS;
				mMaximum = mMinimum = height;
			}
			int width = a.getDimensionPixelSize(R.styleable.LayoutTextView_width, -1);
			if (width >= 0) {
				mMaxWidth = mMinWidth = width;
			}
			mMinEms = a.getInt(R.styleable.LayoutTextView_minEms, -1);
			setLineSpacing(a.getDimension(R.styleable.LayoutTextView_lineSpacingExtra, mSpacingAdd),
					a.getFloat(R.styleable.LayoutTextView_lineSpacingMultiplier, mSpacingMult));
			mRotate = a.getFloat(R.styleable.LayoutTextView_rotate, 0f);
		} finally {
			a.recycle();
		}
	}

	private static Typeface getTypefaceFamily(int typefaceIndex) {
		switch (typefaceIndex) {
			case 1:
				return Typeface.SANS_SERIF;
			case 2:
				return Typeface.SERIF;
			case 3:
				return Typeface.MONOSPACE;
			default:
				return Typeface.DEFAULT;
		}
	}

	public void setText(CharSequence text) {
		mText = text == null ? "" : text;
		textChanged();
	}

	public CharSequence getText() {
		return mText;
	}

	/**
	 * @param size text size in pixels
	 */
	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
		textChanged();
	}

	float getTextSize() {
		return mTextPaint.getTextSize();
	}

	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
		textChanged();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setGravity(int gravity) {
		// A gravity with one axis missing keeps LEFT or TOP for it, so the alignment and offset
		// switches always see a value.
		if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
			gravity |= Gravity.LEFT;
		}
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			gravity |= Gravity.TOP;
		}
		mGravity = gravity;
		textChanged();
	}

	/**
	 * Makes the view exactly this many lines high; text beyond them is not shown.
	 */
	public void setLines(int lines) {
		mMaxMode = mMinMode = LINES;
		mMaximum = mMinimum = lines;
		textChanged();
	}

	/**
	 * Makes the view at most this many pixels high.
	 */
	public void setMaxHeight(int maxHeight) {
		mMaxMode = PIXELS;
		mMaximum = maxHeight;
		textChanged();
	}

	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
		textChanged();
	}

	/**
	 * @param add  pixels added to every line's height
	 * @param mult factor the line height is multiplied by
	 */
	public void setLineSpacing(float add, float mult) {
		mSpacingAdd = add;
		mSpacingMult = mult;
		textChanged();
	}

	/**
	 * Where text that does not fit is cut with an ellipsis, as the android:ellipsize values: 0
	 * none, 1 start, 2 middle, 3 end (4, marquee, cuts at the end as well).
	 */
	public void setEllipsisMode(int mode) {
		switch (mode) {
			case 1:
				mEllipsize = TextUtils.TruncateAt.START;
				break;
			case 2:
				mEllipsize = TextUtils.TruncateAt.MIDDLE;
				break;
			case 3:
			case 4:
				mEllipsize = TextUtils.TruncateAt.END;
				break;
			default:
				mEllipsize = null;
				break;
		}
		textChanged();
	}

	/**
	 * Draws the view rotated by degrees about (px, py), in the view's own pixels.
	 */
	public void setRotate(float degrees, int px, int py) {
		mRotate = degrees;
		mPivotX = px;
		mPivotY = py;
		mPivotSet = true;
		invalidate();
	}

	/**
	 * Slants the view horizontally: x moves by skew times the distance from the pivot's y.
	 */
	public void setSkew(float skew) {
		mSkew = skew;
		invalidate();
	}

	public TextPaint getPaint() {
		return mTextPaint;
	}

	/**
	 * @return the text layout of the last measure, or null before the first one
	 */
	public Layout getLayout() {
		return mLayout;
	}

	public int getLineCount() {
		return mLayout != null ? mLayout.getLineCount() : 0;
	}

	/**
	 * Bounds of a line in view pixels.
	 *
	 * @return the line's baseline in view pixels
	 */
	public int getLineBounds(int line, Rect bounds) {
		if (mLayout == null) {
			if (bounds != null) {
				bounds.set(0, 0, 0, 0);
			}
			return 0;
		}
		int baseline = mLayout.getLineBounds(line, bounds);
		int dy = getPaddingTop() + getVerticalOffset();
		if (bounds != null) {
			bounds.offset(getPaddingLeft(), dy);
		}
		return baseline + dy;
	}

	private void textChanged() {
		// Dropping the layout makes getLayout and getLineCount report none until the next measure.
		mLayout = null;
		requestLayout();
		invalidate();
	}

	/**
	 * Lays the text out at the given width with the current paint.
	 */
	Layout makeLayout(int width) {
		// Line limits apply to the layout only together with an ellipsis; otherwise all lines are
		// laid out, and drawText clips to the shown ones.
		int lines = mMaxMode == LINES ? mMaximum : Integer.MAX_VALUE;
		return StaticLayout.Builder.obtain(mText, 0, mText.length(), mTextPaint, Math.max(0, width))
				.setAlignment(getAlignment())
				.setLineSpacing(mSpacingAdd, mSpacingMult)
				.setIncludePad(true)
				.setEllipsize(mEllipsize)
				.setEllipsizedWidth(Math.max(0, width))
				.setMaxLines(mEllipsize != null ? lines : Integer.MAX_VALUE)
				.build();
	}

	/**
	 * Height of the lines of the layout that are shown, the maximum in lines applied.
	 */
	int getShownTextHeight(Layout layout) {
		int lineCount = layout.getLineCount();
		if (mMaxMode == LINES && lineCount > mMaximum) {
			lineCount = Math.max(0, mMaximum);
		}
		return layout.getLineTop(lineCount);
	}

	int getLineHeight() {
		// getFontMetricsInt(null) gives the font's recommended line spacing, which is then scaled
		// and extended like the layout's lines.
		return Math.round(mTextPaint.getFontMetricsInt(null) * mSpacingMult + mSpacingAdd);
	}

	private Layout.Alignment getAlignment() {
		// START and END are resolved by layout direction first, so only LEFT, RIGHT and
		// CENTER_HORIZONTAL reach the switch.
		switch (Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				return Layout.Alignment.ALIGN_CENTER;
			case Gravity.RIGHT:
				return Layout.Alignment.ALIGN_OPPOSITE;
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			float desired = 0;
			// Unwrapped width of the widest paragraph; rounded up so the text is not wrapped by a
			// fraction of a pixel.
			String[] paragraphs = mText.toString().split("\n", -1);
			for (String paragraph : paragraphs) {
				desired = Math.max(desired, Layout.getDesiredWidth(paragraph, mTextPaint));
			}
			width = (int) Math.ceil(desired) + hPadding;
			// minEms counts line heights, not character widths: 5 ems at a 20 px line height with
			// 10 px padding gives 110 px.
			int minWidth = mMinEms >= 0 ? mMinEms * getLineHeight() + hPadding : mMinWidth;
			// The minimum width is applied first, then the maximum width and an AT_MOST bound, so
			// both of those win over it.
			width = Math.max(width, Math.max(minWidth, getSuggestedMinimumWidth()));
			width = Math.min(width, mMaxWidth);
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		// The layout is rebuilt on every measure at the content width; makeLayout turns a negative
		// width into 0.
		mLayout = makeLayout(width - hPadding);

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = getDesiredHeight(mLayout);
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	private int getDesiredHeight(Layout layout) {
		int desired = getShownTextHeight(layout);
		if (mMaxMode == PIXELS) {
			desired = Math.min(desired, mMaximum);
		}
		int lineCount = layout.getLineCount();
		if (mMinMode == LINES) {
			if (lineCount < mMinimum) {
				// Missing lines are added at the current line height: 1 line with setLines(3) at
				// 20 px adds 40 px.
				desired += getLineHeight() * (mMinimum - lineCount);
			}
		} else {
			// A pixel height from the height attribute is a minimum as well as a maximum.
			desired = Math.max(desired, mMinimum);
		}
		desired += getPaddingTop() + getPaddingBottom();
		return Math.max(desired, getSuggestedMinimumHeight());
	}

	private int getVerticalOffset() {
		if (mLayout == null) {
			return 0;
		}
		int boxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int textHeight = getShownTextHeight(mLayout);
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				// Negative when the text is taller than the box: centered text spills both ways,
				// and bottom gravity shows the last lines.
				return (boxHeight - textHeight) / 2;
			case Gravity.BOTTOM:
				return boxHeight - textHeight;
			default:
				return 0;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Rotation is applied first and skew second, both about the same pivot; the translate pair
		// makes the skew shift x by skew times the distance from the pivot's y.
		boolean transformed = mRotate != 0 || mSkew != 0;
		if (transformed) {
			float px = mPivotSet ? mPivotX : getWidth() / 2f;
			float py = mPivotSet ? mPivotY : getHeight() / 2f;
			canvas.save();
			canvas.rotate(mRotate, px, py);
			canvas.translate(px, py);
			canvas.skew(mSkew, 0);
			canvas.translate(-px, -py);
		}
		super.draw(canvas);
		// Text is drawn after super.draw, so it sits above the background and whatever onDraw
		// paints, and it shares the same transform.
		drawText(canvas);
		if (transformed) {
			canvas.restore();
		}
	}

	private void drawText(Canvas canvas) {
		if (mLayout == null || mText.length() == 0) {
			return;
		}
		canvas.save();
		int left = getPaddingLeft();
		int top = getPaddingTop() + getVerticalOffset();
		// First clip keeps the text inside the padding, even when a vertical offset moves it up.
		canvas.clipRect(left, getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		canvas.translate(left, top);
		// Second clip hides lines past the maximum in lines. getShownTextHeight caps them, while
		// the layout may hold more.
		canvas.clipRect(0, 0, mLayout.getWidth(), getShownTextHeight(mLayout));
		mLayout.draw(canvas);
		canvas.restore();
	}
}
