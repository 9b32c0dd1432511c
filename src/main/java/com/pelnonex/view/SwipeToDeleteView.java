package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.commonsware.cwac.merge.MergeAdapter;

/**
 * A list row that can be swiped away. Its top-most child (the row's content) follows a sideways
 * drag, showing what lies beneath it; let go past a third of the row's width, it slides out and
 * the row's item is deleted: taken out of the inner adapter, the merge adapter is told, and the
 * DeleteDelegate gets the item. Let go earlier, it slides back. Rows with swiping disabled
 * (setSwipeEnable(false)) behave as plain rows.
 */
public class SwipeToDeleteView extends FrameLayout {

    public interface DeleteDelegate {
        /**
         * The delegate receives the item after it has been taken out of the inner adapter and the
         * merge adapter has been told.
         */
        void deleteItem(Object object);
    }

    private static final long SLIDE_DURATION_MS = 200;

    private GalleryListView mListView;
    private ArrayAdapter<?> mInnerAdapter;
    private MergeAdapter mMergeAdapter;
    private DeleteDelegate mDeleteDelegate;
    private boolean mSwipeEnable = true;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public SwipeToDeleteView(final Context context) {
        this(context, null);
    }

    public SwipeToDeleteView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToDeleteView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListView(final GalleryListView listView) {
        mListView = listView;
    }

    public void setInnerAdapter(final ArrayAdapter<?> innerAdapter) {
        mInnerAdapter = innerAdapter;
    }

    public void setMergeAdapter(final MergeAdapter mergeAdapter) {
        mMergeAdapter = mergeAdapter;
    }

    public void setDeleteCommentDelegate(final DeleteDelegate delegate) {
        mDeleteDelegate = delegate;
    }

    public void setSwipeEnable(final boolean enable) {
        mSwipeEnable = enable;
    }

    private View getContentView() {
        // The last child is drawn on top, so it is the one that moves; the children beneath stay
        // in place.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /** True once a move from the down point is sideways and beyond the touch slop. */
    private boolean startsSwipe(final MotionEvent ev) {
        final float dx = Math.abs(ev.getX() - mDownX);
        return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Disabled or empty rows never intercept, so taps and clicks reach the children as usual.
        if (!mSwipeEnable || getContentView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsSwipe(ev)) {
                    beginSwipe();
                }
                break;
        }
        // The children receive every touch until a swipe starts; only after that are the later
        // events taken from them.
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final View content = getContentView();
        if (!mSwipeEnable || content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // Claiming the down makes the MOVE and UP events arrive here even when no child
                // took the down.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && startsSwipe(ev)) {
                    beginSwipe();
                }
                if (mSwiping) {
                    // The content follows the finger from the down point in either direction: a dx
                    // of 50 moves it 50 px right.
                    content.setTranslationX(ev.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    final float dx = ev.getX() - mDownX;
                    // A cancel always slides the content back. An up deletes only past a third of
                    // the width: on a 300 px row, more than 100 px.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3f) {
                        // The content slides out by the full width toward the side it was dragged
                        // to.
                        slideOutAndDelete(dx > 0 ? getWidth() : -getWidth());
                    } else {
                        content.animate().translationX(0).setDuration(SLIDE_DURATION_MS);
                    }
                }
                return true;
        }
        return true;
    }

    private void beginSwipe() {
        mSwiping = true;
        // The list must not take the gesture over as a scroll while the row is being swiped.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void slideOutAndDelete(final int toX) {
        final View content = getContentView();
        content.animate().translationX(toX).setDuration(SLIDE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The row view is reused for other items, so it is put back before the list
                // changes.
                content.setTranslationX(0);
                deleteItem();
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void deleteItem() {
        if (mListView == null || mMergeAdapter == null) {
            return;
        }
        // The list counts header views in its positions but the merge adapter does not, so the
        // headers are subtracted.
        final int position = mListView.getPositionForView(this) - mListView.getHeaderViewsCount();
        // A row no longer in the list gives INVALID_POSITION (-1), which ends up below 0 here and
        // is ignored.
        if (position < 0 || position >= mMergeAdapter.getCount()) {
            return;
        }
        final Object item = mMergeAdapter.getItem(position);
        // The item is removed from the inner adapter by equals; the merge adapter is notified
        // afterwards so the list lays out again.
        if (mInnerAdapter != null) {
            ((ArrayAdapter) mInnerAdapter).remove(item);
        }
        mMergeAdapter.notifyDataSetChanged();
        // The delegate is told last, after the list already shows the row gone.
        if (mDeleteDelegate != null) {
            mDeleteDelegate.deleteItem(item);
        }
    }
}
