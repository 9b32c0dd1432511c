/*
 * A text view that, after its text is drawn, paints ribbon bitmaps over it: one wide ribbon for
 * single-line text, or a start, center or end ribbon per line joined by short connector pieces.
 * Sizes and horizontal offsets are given for a 320-wide reference and scaled through the owning
 * WPLayout once setWPLayout has been called.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;

public class RibbonTextView extends LayoutTextView {

	private static final int RIBBON_HEIGHT = 44;
	private static final int RIBBON_WIDTH = 250;

	private WPLayout mWPLayout;

	public RibbonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RibbonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RibbonTextView(Context context) {
		super(context);
	}

	/**
	 * Needed for proper rescale behavior
	 */
	public void setWPLayout(WPLayout wpLayout) {
		mWPLayout = wpLayout;
	}
	
	private float getAbsoluteValue(int sourceValue) {
		// Without a WPLayout the reference values are used as raw pixels, unscaled.
		return mWPLayout == null ? sourceValue : mWPLayout.getAbsoluteValue(sourceValue);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// The canvas is already at this view's top-left corner, so ribbons are drawn from 0,0.

		// Draw ribbons
		Layout layout = getLayout();
		int linesCount = layout.getLineCount();
		if (linesCount == 1) {
			drawBitmap(canvas, R.drawable.layout_ribbon_one_line, 270, 44, 0, 0);
			canvas.restore();
		} else {
			// Max mode 1 means the maximum is given in lines
			if (mMaxMode == 1 && linesCount > mMaximum) {
				linesCount = mMaximum;
			}
			// Only the first line's ribbon starts at x 0; every later line is inset by 10
			// reference units.
			int xRight = 10;
			int xLeft = 0;
			for (int i = 0; i < linesCount; i++) {
				if (i == 0) {
					drawBitmap(canvas, R.drawable.layout_ribbon_start, 260,
							RIBBON_HEIGHT, xLeft, 0);
				} else if (i == linesCount - 1) {
					drawBitmap(canvas, R.drawable.layout_ribbon_end, 260,
							RIBBON_HEIGHT, xRight, 0);
				} else {
					drawBitmap(canvas, R.drawable.layout_ribbon_center, RIBBON_WIDTH,
							RIBBON_HEIGHT, xRight, 0);
				}
				// Each line moves the canvas down one ribbon height, plus half a height for a
				// connector between lines. At a 640-wide layout the scale is 2, so three lines
				// draw at y 0, 132 and 264 with connectors at 88 and 220; the restore below undoes
				// all translations.
				canvas.translate(0, getAbsoluteValue(RIBBON_HEIGHT));
				// Draw ribbon between main ribbons only, do not draw in the last position
				if (i != linesCount - 1) {
					drawBitmap(canvas, R.drawable.layout_ribbon_between,
							RIBBON_WIDTH, RIBBON_HEIGHT/2, xRight, 0);
					canvas.translate(0, getAbsoluteValue(RIBBON_HEIGHT/2));
				}
			}
			canvas.restore();
		}
	}

	private void drawBitmap(Canvas canvas, int bitmapResource, int xSize,
			int ySize, int xStart, int yStart) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				bitmapResource);
		int width = (int) getAbsoluteValue(xSize);
		int height = (int) getAbsoluteValue(ySize);
		int left = (int) getAbsoluteValue(xStart);
		// The vertical position is left unscaled because callers pass 0 and place ribbons by
		// translating the canvas.
		int top = (int) yStart;

		Rect rect = new Rect(left, top, left + width, top + height);
		canvas.drawBitmap(bitmap, null, rect, null);
		// The bitmap is decoded on each draw and recycled right after it is drawn.
		bitmap.recycle();
	}

}
