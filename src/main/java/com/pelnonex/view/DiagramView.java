/*
 * Draws a ring over the TextView's own text, since it paints after super.onDraw, in one of three
 * modes chosen by mStrokeType. In dashed mode the ring is split into equal dashes, and the first
 * mCompleted of them use the completed paint. In arcs mode the ring is cut into caller-given
 * sweeps that alternate between the two paints. In any other mode a full ring is overlaid with a
 * completed arc for the fraction mFilled. The paints are built once from styled attributes and
 * onLayout fits the oval to the measured size; none of the setters calls invalidate, so a change
 * shows on the next redraw.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnonex.R;

public class DiagramView extends TextView {

    private static final String TAG = "whp.DiagramView";
    private static final boolean DEBUG = false;

    /**
     * These are the values of mStrokeType; any other value, including one passed to setStrokeType,
     * takes the fill-fraction branch of onDraw.
     */
    public static final int STROKE_TYPE_NORMAL = 0;
    public static final int STROKE_TYPE_DASHED = 1;
    public static final int STROKE_TYPE_ARCS = 2;

    private Paint mFillNot;
    private Paint mFillCompleted;
    private RectF mOval;
    private boolean mDrawCircle = true;

    private int mCount = 1;
    private int mCompleted = 0;

    /**
     * Fraction of the ring drawn in the completed paint in normal mode, multiplied by 360, so 0.5
     * gives a 180-degree arc.
     */
    private float mFilled = 0f;

    /**
     * Sweep angles in degrees for arcs mode, drawn in order from the top plus mOffset; even
     * indexes use the completed paint and odd ones the other paint.
     */
    private float[] mArcs;

    /**
     * Degrees added to the starting angle in arcs and normal modes; dashed mode ignores it.
     */
    private float mOffset = 0f;

    private int mStrokeType = 0;

    private int mDebugNumber = -1;

    public DiagramView(Context context) {
        super(context);
        initView(null, 0);
    }

    public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public DiagramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        final Resources.Theme theme = getContext().getTheme();

        // Values come from the layout, then from the defStyle attribute in the theme; any value
        // not found keeps the defaults below, which are color 0 (fully transparent), normal stroke
        // type and 2 px.
        final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.DiagramView, defStyle,
                0);
        int colorFillNot = 0;
        int colorFillCompleted = 0;
        int fillStroke = 2;
        int n = a.getIndexCount();
        // getIndex returns positions within the R.styleable.DiagramView array, so the case numbers
        // follow the order of that declaration.
        for(int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch(attr) {
                case 0:
                    colorFillNot = a.getColor(attr, 0);
                    break;
                case 1:
                    colorFillCompleted = a.getColor(attr, 0);
                    break;
                case 2:
                    mStrokeType = a.getInt(attr, 0);
                    break;
                case 3:
                    fillStroke = a.getDimensionPixelSize(attr, 2);
                    break;

            }
        }
        // Both paints stroke outlines with round caps and share one width, which onLayout reads
        // from mFillNot to inset the oval.
        mFillNot = new Paint();
        mFillNot.setColor(colorFillNot);
        mFillNot.setAntiAlias(true);
        mFillNot.setStrokeCap(Paint.Cap.ROUND);
        mFillNot.setStyle(Paint.Style.STROKE);
        mFillNot.setStrokeWidth(fillStroke);

        mFillCompleted = new Paint();
        mFillCompleted.setColor(colorFillCompleted);
        mFillCompleted.setAntiAlias(true);
        mFillCompleted.setStrokeCap(Paint.Cap.ROUND);
        mFillCompleted.setStyle(Paint.Style.STROKE);
        mFillCompleted.setStrokeWidth(fillStroke);
        mFillCompleted.setDither(true);

        mOval = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mDrawCircle) {
            canvas.save();
            // A fixed 17-degree gap follows each of mCount dashes; with mCount 4 each dash sweeps
            // (360 - 68) / 4 = 73 degrees, the first starts at 188.5 and each next one starts 90
            // degrees later.
            if(mStrokeType == STROKE_TYPE_DASHED) {
                float angleStroke = 17f;

                float sAngle = 180 + angleStroke / 2;
                float sweep = 360;

                // A count of zero or below keeps a 360-degree sweep; a negative count then draws
                // nothing, because the loop never runs.
                if(mCount > 0) {
                    sweep = (360 - mCount * angleStroke) / mCount;
                }

                // A zero count is rewritten to 1 in the field itself, so getCount returns 1 after
                // the first draw; one full ring is drawn, completed if mCompleted is above 0.
                if(mCount == 0)
                    mCount = 1;
                for(int i = 0; i < mCount; i++) {
                    // Dashes with an index below mCompleted take the completed paint, so an
                    // mCompleted at or above mCount colors every dash.
                    canvas.drawArc(mOval, sAngle, sweep, false, i < mCompleted ? mFillCompleted
                            : mFillNot);
                    sAngle += sweep + angleStroke;
                }
            } else if(mStrokeType == STROKE_TYPE_ARCS) {
                // Arcs mode can also be reached through setStrokeType or the stroke attribute, and
                // then the array may still be null.
                if(mArcs == null) {
                    throw new IllegalStateException("You should set arcs");
                }
                // Canvas angles run clockwise from three o'clock, so -90 puts the first arc at
                // twelve o'clock.
                float startAngle = -90 + mOffset;
                int count = 0;
                // Sweeps are not checked against 360; arcs that add up to more wrap around and
                // overlap earlier ones.
                for(float arc : mArcs) {
                    Paint p = count % 2 == 0 ? mFillCompleted : mFillNot;
                    canvas.drawArc(mOval, startAngle, arc, false, p);
                    startAngle += arc;
                    count++;
                }
            } else {
                // The full ring in the other paint forms the track, and the completed arc is drawn
                // over it; an mFilled above 1 gives a sweep past 360, which draws as a full
                // circle.
                canvas.drawArc(mOval, 0, 360, false, mFillNot);

                float sweep = 360 * mFilled;
                // the zero is at 90 degree
                float startAngle = -90 + mOffset;
                canvas.drawArc(mOval, startAngle, sweep, false, mFillCompleted);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        final float stroke = mFillNot.getStrokeWidth();
        // The oval is inset by half the stroke width so that the stroke, centered on the oval's
        // edge, stays inside the view; a 100 by 100 view with a 4 px stroke gets an oval from 2,2
        // to 98,98.
        mOval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2);
    }

    public void setCompletedColor(int color) {
        mFillCompleted.setColor(color);
    }

    public void setNotCompletedColor(int color) {
        mFillNot.setColor(color);
    }

    public int getStrokeType() {
        return mStrokeType;
    }

    public void setStrokeType(int strokeType) {
        mStrokeType = strokeType;
    }

    public void setDrawCircle(boolean visible) {
        mDrawCircle = visible;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setCompleted(int completed) {
        mCompleted = completed;
    }

    public int getCount() {
        return mCount;
    }

    public int getCompleted() {
        return mCompleted;
    }

    public float getFilled() {
        return mFilled;
    }

    /**
     * Setting a fraction switches arcs mode back to normal and drops the arcs; in dashed mode the
     * value is stored but unused until the stroke type changes.
     */
    public void setFilled(float filled) {
        this.mFilled = filled;
        if(mStrokeType == STROKE_TYPE_ARCS) {
            this.mStrokeType = STROKE_TYPE_NORMAL;
            this.mArcs = null;
        }
    }

    /**
     * The array is stored, not copied, so later writes to it show on the next draw.
     */
    public void setArcs(float[] arcs) {
        mArcs = arcs;
        mStrokeType = STROKE_TYPE_ARCS;

    }

    public float[] getArcs() {
        return mArcs;
    }

    public void setOffset(float offsetDegrees) {
        this.mOffset = offsetDegrees;
    }

    public void setDebugNumber(int debugNumber) {
        this.mDebugNumber = debugNumber;
    }

}
