/*
 * An EditText that holds its text to a line limit by trimming one character per draw while the
 * text spans more lines than maxLines. It tells a listener whenever it trims, and whenever the
 * text is exactly 500 characters long. It also routes the back key to a given activity before the
 * input method handles it. Finally, it rewrites the editor options so that the keyboard's action
 * becomes Done and the enter key carries an action.
 */
package com.pelnonex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MaxLinesEditText extends EditText {

    /**
     * The line limit read by onDraw; only setMaxLines replaces it.
     */
    private int maxLines = 1;
    TransparentDialog tooLongDialog;
    private OnShowGlyphListener showGlyphListener;
    private Activity dispatchKeyEventListener;

    public MaxLinesEditText(Context context) {
        super(context);
    }
    public MaxLinesEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public MaxLinesEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The listener fires at exactly 500 characters, on every draw while the length stays
        // there, whether or not the text also gets trimmed.
        if(length() == 500) {
            if(showGlyphListener != null)
                showGlyphListener.onShowGlyph();
        }

        // Over the limit, one character is removed and this frame is skipped; the edit makes the
        // view redraw until the text fits. A cursor at position 0 removes the last character.
        if(getLineCount() > maxLines) {
            // A space just before the cursor, or no selection (start -1), also sends the deletion
            // to the end of the text; otherwise the character just before the cursor is removed.
            if(getSelectionStart() <= 0 || getEditableText().charAt(getSelectionStart() - 1) == ' ')
                getEditableText().delete(length() - 1, length());
            else
                getEditableText().delete(getSelectionStart() - 1, getSelectionStart());

            if(showGlyphListener != null)
                showGlyphListener.onShowGlyph();
        } else
            super.onDraw(canvas);
    }

    @Override
    public void setMaxLines(int maxlines) {
        // Only the field changes and TextView's own line limit is never set, so onDraw alone
        // enforces the limit, which defaults to 1 line.
        this.maxLines = maxlines;
    }

    public OnShowGlyphListener getShowGlyphListener() {
        return showGlyphListener;
    }
    public void setShowGlyphListener(OnShowGlyphListener showGlyphListener) {
        this.showGlyphListener = showGlyphListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // With an activity set, the back key goes to its dispatchKeyEvent before the input method
        // sees it, and that call's result decides whether the key is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && dispatchKeyEventListener != null) {
            return dispatchKeyEventListener.dispatchKeyEvent(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection scon = super.onCreateInputConnection(outAttrs);
        final int actions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Any action sharing a bit with IME_ACTION_DONE (6) becomes Done: NEXT is 5 and 5 & 6 = 4,
        // so it is replaced, while NONE (1) and unspecified (0) are kept; XOR with the masked
        // value clears the action bits before Done is set.
        if((actions & EditorInfo.IME_ACTION_DONE) != 0) {
            outAttrs.imeOptions ^= actions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // Clearing this flag lets the input method show the action on the enter key instead of a
        // plain enter.
        if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return scon;
    }

    public interface OnShowGlyphListener {
        void onShowGlyph();
    }
    public void setDispatchKeyEvent(Activity listener) {
        dispatchKeyEventListener = listener;
    }

}
