/*
 * Draws one circle per child of a VerticalPager and fills one of them, using scroll state the
 * pager pushes in. onScroll sets a fractional page offset; onViewScrollFinished settles it on a
 * whole page and asks for a new measure. setViewPager must be called before any scroll callback
 * arrives, since onScroll reads mPager. onMeasure and onDraw both place circles from the radius r:
 * each circle is 2r wide with an r gap, so centres are 3r apart.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnonex.R;

/**
 * A row (or, with android:orientation="vertical", a column) of circles, one per page of a
 * VerticalPager; the current page's circle is filled. Unless snap is set, the filled circle
 * slides along as the pager scrolls. Styled by the CirclePageIndicator attributes: radius,
 * fillColor, pageColor, strokeColor, strokeWidth, centered, snap.
 */
public class CirclePageIndicator extends View implements VerticalPager.OnScrollListener {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mOrientation;
    private boolean mCentered;
    private boolean mSnap;

    private VerticalPager mPager;
    private int mCurrentPage;
    /**
     * Scroll position in pages. For example, scrollY 1200 on a 600 px pager gives 2.0; the value
     * is fractional between pages.
     */
    private float mPageOffset;

    public CirclePageIndicator(final Context context) {
        this(context, null);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        // Values come from the XML first, then from the style named by defStyle, then from the
        // defaults given below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, LinearLayout.HORIZONTAL);
        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, true);
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, false);
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, 3 * density);
        mPaintPage.setStyle(Paint.Style.FILL);
        // The default page colour is fully transparent, so only the outline is drawn unless
        // pageColor is set.
        mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, 0x00000000));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, 0xFFDDDDDD));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, density));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, 0xFFFFFFFF));
        a.recycle();
    }

    public void setViewPager(final VerticalPager pager) {
        mPager = pager;
        // Starts from the pager's current page, so snap mode fills the right circle before any
        // scroll finishes.
        mCurrentPage = pager.getCurrentPage();
        pager.addOnScrollListener(this);
        requestLayout();
        invalidate();
    }

    public void setRadius(final float radius) {
        mRadius = radius;
        requestLayout();
        invalidate();
    }

    @Override
    public void onScroll(final int scrollY) {
        final int height = mPager.getHeight();
        // Before layout the pager's height is 0, and the division would give an infinite or NaN
        // offset.
        if (height > 0) {
            mPageOffset = (float) scrollY / height;
            invalidate();
        }
    }

    @Override
    public void onViewScrollFinished(final int currentPage) {
        mCurrentPage = currentPage;
        // Sets the offset to the whole page, so in non-snap mode the fill ends exactly on a
        // circle.
        mPageOffset = currentPage;
        // The pager's pages may have been added since the last layout.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // Each pager child counts as one page. With no pager the count is 0, and onDraw returns at
        // once.
        return mPager == null ? 0 : mPager.getChildCount();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        final boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
        final int longSize = horizontal ? getWidth() : getHeight();
        final int longPaddingStart = horizontal ? getPaddingLeft() : getPaddingTop();
        final int longPaddingEnd = horizontal ? getPaddingRight() : getPaddingBottom();
        final int shortPaddingStart = horizontal ? getPaddingTop() : getPaddingLeft();

        // Centre-to-centre distance: a 2r circle plus an r gap.
        final float step = mRadius * 3;
        final float shortOffset = shortPaddingStart + mRadius;
        float longOffset = longPaddingStart + mRadius;
        if (mCentered) {
            // Centres the row between the paddings. Example: width 100, no padding, r 3 (so step
            // 9) and 4 pages gives longOffset 3 + (100 - 36 + 3) / 2 = 36.5. The centres 36.5,
            // 45.5, 54.5 and 63.5 then sit evenly about 50.
            longOffset += ((longSize - longPaddingStart - longPaddingEnd) - count * step + mRadius) / 2f;
        }

        // The fill is shrunk by half the stroke width so it stops at the stroke's inner edge. With
        // zero stroke width, pageRadius equals mRadius and the outline below is skipped.
        final float pageRadius = mPaintStroke.getStrokeWidth() > 0 ? mRadius - mPaintStroke.getStrokeWidth() / 2f : mRadius;
        for (int i = 0; i < count; i++) {
            final float along = longOffset + i * step;
            final float x = horizontal ? along : shortOffset;
            final float y = horizontal ? shortOffset : along;
            // A fully transparent page paint would draw nothing, so the call is skipped.
            if (mPaintPage.getAlpha() > 0) {
                canvas.drawCircle(x, y, pageRadius, mPaintPage);
            }
            if (pageRadius != mRadius) {
                canvas.drawCircle(x, y, mRadius, mPaintStroke);
            }
        }

        // In snap mode the fill sits on the settled page. Otherwise the fractional offset places
        // it between circles while scrolling; for example, 1.5 puts it halfway between the second
        // and third circle.
        final float position = mSnap ? mCurrentPage : mPageOffset;
        final float along = longOffset + position * step;
        canvas.drawCircle(horizontal ? along : shortOffset, horizontal ? shortOffset : along, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int count = getPageCount();
        // count circles of 2r plus count - 1 gaps of r, plus one pixel, rounded up. Example: 5
        // pages at r 3 gives 30 + 12 + 1 = 43 px.
        final int longSize = (int) Math.ceil(count * 2 * mRadius + (count - 1) * mRadius + 1);
        final int shortSize = (int) Math.ceil(2 * mRadius + 1);
        // Horizontal puts the long size on the width; vertical puts it on the height.
        if (mOrientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(
                    resolveSize(longSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(shortSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(
                    resolveSize(shortSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(longSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }
}
