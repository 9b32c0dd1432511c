/*
 * Shows an editable caption, prefilled from the incoming text extra, and returns the edited text
 * as the activity result under the same key. Tapping the base parent view, pressing back, or a
 * layout where the soft keyboard seems hidden all call sendResult. sendResult only acts while the
 * activity is not already finishing, so when several of these fire together the result is set and
 * finish runs once.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.pelnonex.R;

public class EditTextActivity extends Activity {
	private EditText etCaption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text_lay);
		// Sets a default result, the incoming intent with RESULT_OK, which sendResult replaces
		// with the edited text.
		setResult(RESULT_OK, getIntent());
		this.etCaption = (EditText) this.findViewById(R.id.etCaption);

		// This is the literal value of Intent.EXTRA_TEXT, the key sendResult writes, so a caller
		// can pass a result straight back in.
		CharSequence text = getIntent().getCharSequenceExtra("android.intent.extra.TEXT");
		if (text != null) {
			this.etCaption.setText(text);
		}
		View baseParent = this.findViewById(R.id.baseparent);
		baseParent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				sendResult();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached 500 ms after resume, so layout passes in that window are not
		// checked. After that, any layout with a height gap of 100 px or less calls
		// onKeyboardInvisible and finishes the activity.
		etCaption.postDelayed(new Runnable() {

			public void run() {

				final View activityRootView = findViewById(R.id.baseparent);
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A large height difference means the soft keyboard is shown
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						// Example: a 1920 px root and a 1000 px base parent give a gap of 920, so
						// the keyboard counts as visible. A base parent of 1850 px gives 70, so
						// sendResult runs.
						if (heightDiff > 100) {
							onKeyboardVisible();
						} else {
							onKeyboardInvisible();
						}
					}
				});
			}
		}, 500);

	}

	private void onKeyboardVisible() {

	}

	private void onKeyboardInvisible() {
		sendResult();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();

		// Back down and back up both arrive here. The isFinishing guard in sendResult skips the
		// second call, and the event still goes on to super.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			sendResult();
		}
		return super.dispatchKeyEvent(event);
	}

	private void sendResult() {

		if (!isFinishing()) {
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_TEXT, etCaption.getEditableText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
