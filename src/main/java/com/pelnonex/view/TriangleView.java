package com.pelnonex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelnonex.R;

/**
 * A filled triangle. Its corners (corner1x … corner3y, floats) are fractions of the view's width
 * and height, so 0,0 is the top left and 1,1 the bottom right; triangleColor fills it. Without
 * attributes it fills the top left half of the view.
 */
public class TriangleView extends View {

    /**
     * Corners as x,y pairs: (0,0) top left, (1,0) top right, (0,1) bottom left. Together they fill
     * the top-left half of the view.
     */
    private final float[] mCorners = { 0f, 0f, 1f, 0f, 0f, 1f };
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public TriangleView(final Context context) {
        this(context, null);
    }

    public TriangleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, defStyle, 0);
            // corner1x … corner3y are indices 0 … 5, in the order of mCorners.
            for (int i = 0; i < mCorners.length; i++) {
                // An attribute that is left out keeps the default corner at that index.
                mCorners[i] = a.getFloat(R.styleable.TriangleView_corner1x + i, mCorners[i]);
            }
            mPaint.setColor(a.getColor(R.styleable.TriangleView_triangleColor, mPaint.getColor()));
            a.recycle();
        }
    }

    public void setColor(final int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        // mPath is reused on every draw. Without the reset, each draw would add another triangle
        // to it.
        mPath.reset();
        // Fractions are scaled by the current size on each draw, so the triangle follows resizes.
        // For example, corner 0.5,1 in a 200×100 view lands at (100,100).
        mPath.moveTo(mCorners[0] * w, mCorners[1] * h);
        mPath.lineTo(mCorners[2] * w, mCorners[3] * h);
        mPath.lineTo(mCorners[4] * w, mCorners[5] * h);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
