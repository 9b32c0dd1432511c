/*
 * A blank view that calls an optional listener every time it is drawn, which callers can take as a
 * sign that it is on screen. The callback runs on each onDraw, so it can fire many times while the
 * view stays visible.
 */
package com.pelnonex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ShownIndicator extends View {

    public ShownIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShownIndicator(Context context) {
        super(context);
    }

    public interface OnShownListener {
        void onViewShown(View v);
    }

    public void setOnShownListener(OnShownListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (listener != null) {
            listener.onViewShown(this);
        }
        super.onDraw(canvas);
    }

    private OnShownListener listener;
}
