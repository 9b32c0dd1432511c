/*
 * A FrameLayout that inflates the clock layout into itself and keeps references to its two arrow
 * images. Each time a visibility change reports VISIBLE, it starts both arrows' animations again
 * from animation resources.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnonex.R;

/**
 * Clock animation view.
 * 
 */
public class Clock extends FrameLayout {
	private ImageView ivSmallArrow, ivBigArrow;
	
	public Clock(Context context) {
		// The shorter constructors chain into the three-argument one, so the layout is inflated
		// once per instance whichever constructor is used.
		this(context, null);
	}
	
	public Clock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Clock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this frame places the layout's views directly under it, which is what lets
		// findViewById below find the arrow images.
		inflater.inflate(R.layout.clock_lay, this, true);
		Log.d(getClass().getName(), "construct");
		ivSmallArrow = (ImageView) findViewById(R.id.ivClockSmallArrow);
		ivBigArrow = (ImageView) findViewById(R.id.ivClockBigArrow);
	}
	
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		Log.d(getClass().getName(), "vis = " + visibility);
		// Every VISIBLE report loads new animation instances and replaces whatever each arrow was
		// running. The change may come from this view or from an ancestor, since only the reported
		// value is checked.
		if (visibility == View.VISIBLE) {
			Log.d(getClass().getName(), "started anim");
			ivBigArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.clock_big_arrow));
			ivSmallArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.clock_small_arrow));
		}
		super.onVisibilityChanged(changedView, visibility);
	}
}
