/*
 * An ImageView that wraps each non-null bitmap in a BitmapDrawable subclass with anti-aliasing,
 * bitmap filtering and dithering turned on. On every draw that drawable logs a line. If the view's
 * current drawable is of the same kind and holds a bitmap, it also logs those three paint flags,
 * then draws as a plain BitmapDrawable would. A null bitmap goes straight to ImageView.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RotatedImageView extends ImageView
{
	/**
	 * Set on a canvas, this filter turns bitmap filtering on for every paint; remfil below turns
	 * it off.
	 */
	PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	PaintFlagsDrawFilter remfil = new PaintFlagsDrawFilter(
			Paint.FILTER_BITMAP_FLAG, 0);

	public RotatedImageView(Context context)
	{
		super(context);
	}

	public RotatedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RotatedImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

		throw new IllegalAccessError("not fully implemented!");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		if (bm == null) super.setImageBitmap(bm);
		else {
			RotatedBitmapDrawable bitmapDrawable = new RotatedBitmapDrawable(getResources(), bm);
			bitmapDrawable.setAntiAlias(true);
			bitmapDrawable.setFilterBitmap(true);
			bitmapDrawable.setDither(true);
			setImageDrawable(bitmapDrawable);
		}
	}
	class RotatedBitmapDrawable extends BitmapDrawable {		
		public RotatedBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}
		
		@Override
		public void draw(Canvas canvas) {
			Log.i(getClass().getName(), "draw");
			// This reads the view's current drawable, not this instance.
			Drawable d = RotatedImageView.this.getDrawable();
			if (d != null && d instanceof RotatedBitmapDrawable) {
				if (((RotatedBitmapDrawable)d).getBitmap() != null) {
			Log.i(getClass().getName(), ((RotatedBitmapDrawable)d).getPaint().isAntiAlias() + " $ " + 
					((RotatedBitmapDrawable)d).getPaint().isDither() + " $ " + 
					((RotatedBitmapDrawable)d).getPaint().isFilterBitmap());
				}
			}
			super.draw(canvas);
		}
	}
}
