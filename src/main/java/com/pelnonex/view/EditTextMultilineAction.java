package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Multi-line EditText whose keyboard still shows the action key given by android:imeOptions
 * (a multi-line field would otherwise get a new-line key in its place).
 */
public class EditTextMultilineAction extends EditText {

    public EditTextMultilineAction(final Context context) {
        super(context);
    }

    public EditTextMultilineAction(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMultilineAction(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The flag is cleared after super has filled outAttrs, because a multi-line field sets it
        // there. The keyboard then shows the imeOptions action instead of a new-line key.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
