/*
 * A character style whose updateDrawState only writes a debug log and leaves the TextPaint
 * untouched, so the text it covers draws with its normal appearance.
 */
package com.pelnonex.view;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.Log;
import android.widget.TextView;

public class AwsomeUserSpan extends CharacterStyle  implements UpdateAppearance {
	private TextView textView;
	private int color;
	public AwsomeUserSpan(int color,TextView textView) {
		this.color = color;
		this.textView = textView;
	}
	@Override
	public void updateDrawState(TextPaint tp) {
		Log.d(getClass().getName() , "updateDrawState");
	}

}
