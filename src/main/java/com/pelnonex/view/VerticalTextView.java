package com.pelnonex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView set on its side: the text runs top to bottom (setTopDown(true), the default) or
 * bottom to top. Width and height swap, so the view is as wide as the text is tall.
 */
public class VerticalTextView extends TextView {

    private boolean mTopDown = true;

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopDown(final boolean topDown) {
        if (mTopDown != topDown) {
            mTopDown = topDown;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result. The text is laid out as if
        // horizontal, and the view takes its rotated size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        final TextPaint paint = getPaint();
        // super.onDraw is not called, so the paint must be given the current color and state
        // before the layout draws with it.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        if (mTopDown) {
            // Rotating then shifting by the width puts the text's top edge along the right side,
            // so the text reads downward.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            // The mirror case: the top edge lies along the left side, and the text reads upward.
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }
        // Padding is applied in the text's own frame, after the rotation.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }
}
