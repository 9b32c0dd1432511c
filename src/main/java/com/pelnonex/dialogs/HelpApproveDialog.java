/*
 * Shows a tutorial overlay that rebuilds the approve-photo tape in a disabled, non-interactive
 * state, scrolled to the caller's position, with an explanation text chosen by type.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.TapeView;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.ApprovePhotoAdapter;
import com.pelnonex.service.data.PhotoObject;

import java.util.ArrayList;

public class HelpApproveDialog extends Dialog {

	public static final int TYPE_PROGRESS = 0;
	public static final int TYPE_VERDICT = 1;
	
	/**
	 * The context must be an Activity, because it is cast for the image loader and the adapter.
	 * type must be TYPE_PROGRESS or TYPE_VERDICT; any other value throws IllegalArgumentException
	 * after the layout is already built.
	 */
	public HelpApproveDialog(Context context, int firstVisiblePosition, int leftOffset, int type) {
		super(context, R.style.DefaultDialog);
		ImageLoader imageLoader = ImageLoader.getWrappedInstance((Activity) context);
		Resources res = context.getResources();

		setContentView(R.layout.tutorial_feed_approve);

		CacheableImageView ivClose = (CacheableImageView) findViewById(R.id.ivClose);
		imageLoader.loadImage(res, R.drawable.ic_close_photo_action, ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TapeView tapeView = (TapeView) findViewById(R.id.approveTape);
		// Interaction is switched off on both the tape and the adapter, so the copy can only be
		// looked at.
		tapeView.setEnabled(false);
		ApprovePhotoAdapter adapter = new ApprovePhotoAdapter((Activity) context);
		adapter.setShowStoryIcons(false);
		adapter.setAddPhotoAbility(false);
		adapter.setApprovePhotoClickable(false);
		ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotos();
		
		adapter.setPhotos(approvePhotos);
		tapeView.setAdapter(adapter);
		// firstVisiblePosition and leftOffset let the copy line up with the tape the user was
		// viewing.
		tapeView.setSelectionFromLeft(firstVisiblePosition, leftOffset);

		TextView tvText = (TextView) findViewById(R.id.tvText);
		int resId;
		switch (type) {
		case TYPE_PROGRESS:
			resId = R.string.help_tutorial_feed_approve_progress_text;
			tvText.setText(resId);
			break;
		case TYPE_VERDICT:
			resId = R.string.help_tutorial_feed_approve_verdict_text;
			tvText.setText(resId);
			break;
		default:
			throw new IllegalArgumentException("Illegal type: " + type);
		}
	}

}
