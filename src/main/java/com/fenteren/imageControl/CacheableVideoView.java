/*
 * A VideoView that plays CacheableVideo content, makes playback loop, and fills whatever space its
 * parent gives it. Content swaps release the old video's use count and stop its playback before
 * the new URI is loaded. A start request is remembered in mIsStarted, so calling startVideo before
 * content arrives makes onContentSet begin playback once it comes. stopVideo and onContentUnset
 * clear mInitialized, and startVideo then reloads the URI from the current video.
 */
package com.fenteren.imageControl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CacheableVideoView extends VideoView implements CacheableView<CacheableVideo>
{
	private CacheableVideo mVideo;

	/**
	 * mInitialized means a URI is set and its player is open (not stopped). mIsStarted means playback was requested, possibly before
	 * content arrived.
	 */
	private boolean mInitialized;
	private boolean mIsStarted;

	public CacheableVideoView(Context context)
	{
		super(context);
		init();
	}

	public CacheableVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CacheableVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// On the first completion, looping is switched on and playback restarts; from then
				// on the player loops by itself.
				if (mp != null && !mp.isLooping())
				{
					mp.setLooping(true);
					mp.start();
				}
			}
		});

	}

	@Override
	public void setCacheableContent(CacheableVideo content)
	{
		CacheableVideo prevVideo = mVideo;

		// The old video is released first, so its display count drops and its playback stops
		// before the new one is loaded.
		if (prevVideo != null)
		{
			onContentUnset(prevVideo);
		}
		mVideo = content;
		// Passing null leaves the view with no URI and no current video.
		if (content != null)
		{
			onContentSet(content);
		}
	}

	@Override
	public void onContentSet(CacheableVideo content)
	{
		content.setBeingUsed(true);

		Uri uri = Uri.parse(content.getUri());
		setVideoURI(uri);

		mInitialized = true;
		// Starts playback if it was requested before this content arrived.
		if (mIsStarted)
		{
			startVideo();
		}

	}

	@Override
	public void onContentUnset(CacheableVideo content)
	{
		content.setBeingUsed(false);
		if (isPlaying())
		{
			stopPlayback();
		}
		// Clearing mInitialized makes a later startVideo reload the URI from mVideo.
		setVideoURI(null);
		mInitialized = false;
	}

	@Override
	public boolean isFreeOnDetach()
	{
		return false;
	}

	@Override
	public void setFreeOnDetach(boolean isFreeOnDetach)
	{
		// Freeing on detach is fixed off for this view, as isFreeOnDetach always returns false.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Fill the space given by the parent regardless of the video size
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public void startVideo()
	{
		// Reloads the URI after stopVideo or an unset, as long as a video is still held.
		if (!mInitialized && mVideo != null)
		{
			setVideoURI(Uri.parse(mVideo.getUri()));
			mInitialized = true;
		}
		if (mInitialized && !isPlaying())
		{
			start();
		}
		// Set even when no video is held yet, so a later onContentSet starts playback.
		mIsStarted = true;
	}

	public void pauseVideo()
	{
		pause();
		mIsStarted = false;
	}

	public void stopVideo()
	{
		stopPlayback();
		mInitialized = false;
		mIsStarted = false;
	}

}
