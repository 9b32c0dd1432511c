/*
 * An EditText that clears its own focus when Back reaches it before the input method does.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CenteringEditText extends EditText {

	public CenteringEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CenteringEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenteringEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        // The result still comes from super, so focus clearing is added on top of the normal
        // pre-IME handling of Back without consuming the key.
        return super.onKeyPreIme(keyCode, event);
    }
}
