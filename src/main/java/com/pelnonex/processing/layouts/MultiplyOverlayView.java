package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image view whose picture is blended over what lies beneath it in multiply mode, so a dark
 * overlay darkens the photo and white leaves it as it is.
 */
public class MultiplyOverlayView extends ImageView {

	private static final PorterDuffXfermode MULTIPLY = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

	public MultiplyOverlayView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// mutate() gives this drawable its own state, so the multiply mode does not spread to
		// other drawables from the same resource. Other drawable types draw normally. The mode
		// must be set before super.onDraw.
		if (drawable instanceof BitmapDrawable) {
			((BitmapDrawable) drawable.mutate()).getPaint().setXfermode(MULTIPLY);
		}
		super.onDraw(canvas);
	}
}
