/*
 * Shows a tribunal tutorial overlay with a views counter whose frame is shifted so the counter
 * sits at a caller-given x coordinate, plus a hint text with an inline icon.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.utils.ViewUtils;
import com.pelnonex.view.ViewCompat;

public class HelpTribunalDialog extends Dialog {

	public static final String TAG = "whp.HelpTribunalDialog";

	/**
	 * viewsNumber is shown as text; vViewsX is the target x for that counter, applied after the
	 * first layout pass.
	 */
	public HelpTribunalDialog(Context context, int viewsNumber, final int vViewsX) {
		super(context, R.style.DefaultDialog);
		ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
		Resources res = context.getResources();

		setContentView(R.layout.turorial_tribunal);

		CacheableImageView ivClose = (CacheableImageView) findViewById(R.id.ivClose);
		imageLoader.loadImage(res, R.drawable.ic_close_photo_action, ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final TextView tvViews = (TextView) findViewById(R.id.tvViews);
		tvViews.setText(String.valueOf(viewsNumber));
		setUpViewsPosition(tvViews, vViewsX);

		// The resource is formatted with the word img as its argument, and an ImageSpan then
		// covers those three characters. The string must contain its argument, otherwise indexOf
		// returns -1 and setSpan rejects the range.
		String text = res.getString(R.string.help_tribunal_views, "img");
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_views_reward_in_text_n, ImageSpan.ALIGN_BASELINE);
		int spanIndex = text.indexOf("img");
		builder.setSpan(imageSpan, spanIndex, spanIndex + 3, 0);

		TextView tvViewsHint = (TextView) findViewById(R.id.tvViewsHint);
		tvViewsHint.setText(builder);
	}

	/**
	 * Waits for the first global layout, when positions are known, then removes itself so the
	 * requestLayout it triggers does not run it again. Example: vViewsX 300 with the counter at x
	 * 120 inside the frame gives leftMargin 180.
	 */
	private void setUpViewsPosition(final TextView tvViews, final int vViewsX) {
		ViewTreeObserver observer = tvViews.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewCompat.removeOnGlobalLayoutTree(tvViews, this);

				View frame = findViewById(R.id.lFrame);
				int xViewsInFrame = ViewUtils.getPositionInView(tvViews, frame).x;

				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
				params.leftMargin = vViewsX - xViewsInFrame;
				frame.requestLayout();
			}
		});
	}

}
