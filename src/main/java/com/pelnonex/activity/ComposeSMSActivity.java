/*
 * Builds its layout in code, with a phone field, a message field and a row of Cancel and OK; OK
 * goes through send, which checks both fields before returning them.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelnonex.R;

/**
 * Composes the free SMS invite: a phone number and a text. Send returns both to InviteActivity
 * (EXTRA_PHONE, EXTRA_TEXT), which has the server send the SMS; Cancel returns nothing.
 */
public class ComposeSMSActivity extends Activity {

	private EditText etPhone;
	private EditText etSmsBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built in code and no layout resource is used.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		etPhone = new EditText(this);
		// Ids let each EditText's text be saved and restored when the activity is recreated.
		etPhone.setId(R.id.etPhone);
		etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		etPhone.setHint("Phone number");
		root.addView(etPhone);

		etSmsBody = new EditText(this);
		etSmsBody.setId(R.id.etSmsBody);
		etSmsBody.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		etSmsBody.setMinLines(3);
		etSmsBody.setHint("Message");
		root.addView(etSmsBody);

		LinearLayout buttons = new LinearLayout(this);
		Button btCancel = new Button(this);
		btCancel.setId(R.id.btCancel);
		btCancel.setText(android.R.string.cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// A width of 0 with weight 1 splits the row evenly between the two buttons.
		buttons.addView(btCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button bSend = new Button(this);
		bSend.setId(R.id.bSend);
		bSend.setText(android.R.string.ok);
		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		buttons.addView(bSend, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		setContentView(root);
	}

	/**
	 * Stays on the screen while the number or the text is empty.
	 */
	private void send() {
		// Trimming makes a field of only spaces count as empty, for example "  " becomes "".
		String phone = etPhone.getText().toString().trim();
		String text = etSmsBody.getText().toString().trim();
		// The phone is checked first, so focus goes to the first empty field.
		if (TextUtils.isEmpty(phone)) {
			etPhone.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(text)) {
			etSmsBody.requestFocus();
			return;
		}
		Intent result = new Intent();
		// The caller reads these keys back from the result.
		result.putExtra("com.pelnonex.service.EXTRA_PHONE", phone);
		result.putExtra("com.pelnonex.service.EXTRA_TEXT", text);
		setResult(RESULT_OK, result);
		finish();
	}
}
