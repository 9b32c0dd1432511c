package com.pelnonex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text, when it needs more lines than the view allows (setLines / setMaxLines),
 * is cut at the end of the last allowed line with an ellipsis. Unless the XML names another
 * ellipsize mode, the end is cut.
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(final Context context) {
        this(context, null);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // END is set only when no ellipsize mode came from XML or a style, so a mode given there
        // is kept.
        if (getEllipsize() == null) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
