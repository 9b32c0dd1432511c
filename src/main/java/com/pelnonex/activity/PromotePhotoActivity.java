/*
 * Shows the photo passed in the launching intent, with four actions: close, promote through a
 * purchase, open the tribunal screen, and cancel voting. The photo is loaded from a URL chosen for
 * the display height. When no URL is available, the photo is requested from a service, and
 * onReceiveResult feeds the reply back into setPhoto. The photo view stays hidden until the image
 * loader reports success, then fades in. onCreate must assign ivPhoto before it calls onNewIntent.
 */
package com.pelnonex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.billing.Product;
import com.pelnonex.service.data.PhotoObject;

public class PromotePhotoActivity extends MenuBaseActivity implements ImageLoader.OnImageLoadedListener
{
	private ImageLoader mImageLoader;
	private PhotoObject mPhotoObject;
	private CacheableImageView ivPhoto;
	private boolean mGoingTribunal;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// These flags are set before super.onCreate so they are already in place when the base
		// activity's creation runs.
		enableCameraButton = false;
		enableNotificationButton = false;
		enableMenu = false;
		drawMenu = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promote_photo_dialog);

		mImageLoader = ImageLoader.getWrappedInstance(this);

		ivPhoto = (CacheableImageView) findViewById(R.id.ivPhoto);

		CacheableImageView ivClose = (CacheableImageView) findViewById(R.id.ivClose);
		mImageLoader.loadImage(getResources(), R.drawable.ic_close_photo_action, ivClose);
		ivClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		CacheableImageView ivPromote = (CacheableImageView) findViewById(R.id.ivActionPromote);
		mImageLoader.loadImage(getResources(), R.drawable.ic_lightning, ivPromote);
		findViewById(R.id.lActionPromote).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				promotePhoto();
			}
		});

		CacheableImageView ivGoTribunal = (CacheableImageView) findViewById(R.id.ivGoTribunal);
		mImageLoader.loadImage(getResources(), R.drawable.ic_views_big_n, ivGoTribunal);
		findViewById(R.id.lGoTribunal).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openTribunal();
			}
		});

		CacheableImageView ivCancelVoting = (CacheableImageView) findViewById(R.id.ivCancel);
		mImageLoader.loadImage(getResources(), R.drawable.ic_close_voting, ivCancelVoting);
		findViewById(R.id.lCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelVoting();
			}
		});

		// The launching intent goes through the same path as later intents, so photo loading lives
		// in one place; ivPhoto must already be found above.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A missing photo extra throws, crashing the screen rather than leaving the dialog empty.
		mPhotoObject = intent.getParcelableExtra("com.pelnonex.service.EXTRA_PHOTO");
		if(mPhotoObject == null)
			throw new IllegalArgumentException("EXTRA_PHOTO is null");

		// The view stays hidden so the new image appears only through the fade-in in
		// onImageLoaded.
		ivPhoto.setVisibility(View.INVISIBLE);
		setPhoto();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		ivPhoto.requestLayout();
	}

	private void setPhoto()
	{
		// A null URL means no suitable size is known, so the photo is fetched through the service
		// instead of loaded.
		String url = mPhotoObject.getMaxSizeUrl(DisplayUtils.instance.getDisplayHeightPx());
		if(url == null)
			askForPhoto(mPhotoObject.id);
		else
			mImageLoader.loadImage(url, ivPhoto, Storage.instance.bigImageLoadingOptions, this);
	}

	private void askForPhoto(long photoId)
	{
		// The reply arrives through getReceiver at onReceiveResult, which calls setPhoto again.
		Intent intent = Intents.getPhotoIntent(this, photoId, getReceiver());
		startService(intent);
	}

	private void promotePhoto()
	{
		// The base class runs the purchase and calls onPromoBought, which closes this screen.
		buyPromo(mPhotoObject, Product.Type.PROMO_PHOTO_300);
	}

	@Override
	protected void onPromoBought()
	{
		finish();
	}

	private void openTribunal()
	{
		mGoingTribunal = true;
		Intent intent = Intents.showTribunalIntent(this);
		startActivity(intent);
	}

	private void cancelVoting()
	{
		// The "no" status for this photo is sent to the service, and the screen closes without
		// waiting for the reply.
		Intent intent = Intents.getSetApproveStatusIntent(this, getReceiver(), mPhotoObject.id, "no");
		startService(intent);
		finish();
	}

	/**
	 * Only the final onImageLoaded callback does work; the other loader callbacks are empty.
	 */
	@Override
	public void onPreExecute()
	{
	}

	@Override
	public void doInBackground(CacheableBitmapDrawable result)
	{
	}

	@Override
	public void onImageLoaded(CacheableBitmapDrawable result)
	{
		AnimUtils.show(ivPhoto, R.anim.fade_in);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		switch(resultData.getInt("com.pelnonex.service.REQUEST_TYPE"))
		{
			// photo request answered; on success show the received photo
			case 75:
			{
				if(resultCode == 3)
				{
					// The returned photo replaces the current one and setPhoto runs again; if it
					// still has no URL, the service is asked once more.
					mPhotoObject = resultData.getParcelable("com.pelnonex.service.EXTRA_PHOTO");
					setPhoto();
				}
			}
		}
		
		// Every result, whether handled here or not, is also passed to the base activity.
		super.onReceiveResult(resultCode, resultData);
	}
}
