/*
 * Lets the user edit a caption with mention and hashtag helpers and returns the text as
 * Intent.EXTRA_TEXT. A tap on the background, the back key or the soft keyboard closing each call
 * sendResult, which sets the result and finishes. If the activity ends some other way, the result
 * is the intent it was started with.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.R;
import com.pelnonex.controllers.MentionController;
import com.pelnonex.view.MaxLinesEditText;
import com.pelnonex.view.overscroll.ListViewOverscroll;

public class EditCaptionActivity extends Activity {
	private static final String TAG = "whp.EditCaptionActivity";
	private MentionController mentionController;
	private MaxLinesEditText etCaption;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getWrappedInstance(this);

		setContentView(R.layout.edit_caption_lay);

		// The incoming intent is the default result until sendResult replaces it.
		setResult(Activity.RESULT_OK, getIntent());

		findViewById(R.id.baseparent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult();
			}
		});

		CacheableImageView cbMention = (CacheableImageView) findViewById(R.id.cbMention);
		imageLoader.loadImage(getResources(),R.drawable.mention_n,cbMention);

		CacheableImageView cbHashTag = (CacheableImageView) findViewById(R.id.cbHashTag);
		imageLoader.loadImage(getResources(),R.drawable.hashtag_n,cbHashTag);
		etCaption = (MaxLinesEditText) findViewById(R.id.etCaption);
		etCaption.setDispatchKeyEvent(this);
		etCaption.setMaxLines(4);
		ListView lvSubscriptions = (ListViewOverscroll) findViewById(R.id.lvMentions);
		ListView lvHastags = (ListViewOverscroll) findViewById(R.id.lvHastags);

		CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);

		// The controller takes over the edit text, both buttons and both suggestion lists,
		// starting from the text passed in as EXTRA_TEXT.
		mentionController = new MentionController.Builder(this)
				.setEditText(etCaption)
				.setMentionButton(cbMention)
				.setHashTagButton(cbHashTag)
				.setHashTagsListView(lvHastags)
				.setSubscriptionsListView(lvSubscriptions)
				.setText(text)
				.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout listener is attached 500 ms after resume; layout passes before then never
		// call sendResult.
		etCaption.postDelayed(new Runnable() {
			@Override
			public void run() {
				final View activityRootView = findViewById(R.id.baseparent);
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// a large height difference means the soft keyboard is shown
						if ((activityRootView.getRootView().getHeight() - activityRootView.getHeight()) > 100) {
							// Example: a root of 1920 and a content height of 1100 differ by 820,
							// so the keyboard counts as shown; a difference of 100 or less calls
							// onKeyboardInvisible and closes the screen.
							onKeyboardVisible();
						} else {
							onKeyboardInvisible();
						}
					}
				});
			}
		}, 500);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		imageLoader.restoreImageViews();
	}

	private void onKeyboardVisible() {

	}

	private void onKeyboardInvisible() {
		sendResult();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key arrives here for both its down and up events; the isFinishing check in
		// sendResult keeps the result from being set twice.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			sendResult();
		}
		return super.dispatchKeyEvent(event);
	}

	private void sendResult() {
		// Several triggers can fire for one close, so only the first call builds the result and
		// finishes.
		if (!isFinishing()) {
			Intent data = new Intent();
			data.putExtra(Intent.EXTRA_TEXT, mentionController.getText());
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
