/*
 * A span that supplies no drawable of its own: getDrawable returns null whichever vertical
 * alignment it was built with.
 */
package com.pelnonex.view;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class ImageTextSpan extends DynamicDrawableSpan {

    public ImageTextSpan() {
        super();

    }
    public ImageTextSpan(int verticalAlignment) {
        super(verticalAlignment);
    }
    
    @Override
    public Drawable getDrawable() {
        return null;
    }

}
