/*
 * Coordinates a collapsible header, a ListView and a pull-to-refresh indicator stacked in one
 * vertical LinearLayout, so that one vertical drag first collapses or reopens the header and only
 * then scrolls the list or pulls the indicator down. onInterceptTouchEvent classifies each gesture
 * into a touch mode and onTouchEvent carries it out. Both share mTouchMode, mMotionY, mDirection
 * and the pointer id. Refresh progress lives in mRefreshState and changes through setRefreshState,
 * which drives the indicator and starts CloseAnimation to settle it. initView must run after the
 * child views exist, and view heights are captured on their first layout pass.
 */
package com.pelnonex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnonex.R;

/**
 * The constructors insert the indicator as child 0. initView then finds the tabs, header and list
 * by id and logs a warning unless the total child count is five.
 */
public class MainControlView extends LinearLayout {
    private static final String TAG = "whp.MainControlView";
    private static final boolean DEBUG = false;

    /**
     * Last Y used to compute vertical deltas. onTouchEvent advances it on every move, while
     * onInterceptTouchEvent advances it only when the list keeps the gesture.
     */
    private int mMotionY;
    private int mFirsY;
    private int mMotionX;
    private boolean mIsAttached;
    /**
     * Current gesture classification, written only through setTouchMode, and TOUCH_MODE_REST
     * between gestures.
     */
    private int mTouchMode = TOUCH_MODE_REST;
    /**
     * Sign of the latest vertical delta: 1 for a downward drag, -1 for upward, and 0 after a down
     * or a release. changeScrollModeIfNeeded reads it to pick the next mode.
     */
    private int mDirection = 0;

    private ViewGroup mTabsView;
    private View mHeaderView;
    private ListView mListView;
    /**
     * List height from its first layout, before setNewListHeight adds the header height to it.
     */
    private int mListHeight;
    private FlipLoadingLayout mPullToRefresh;
    /**
     * Full height of the indicator; the indicator is hidden by giving it a top margin of minus
     * this value.
     */
    private int mPullToRefreshHeight;
    /**
     * Outside listener; the list's own scroll listener forwards to it after updating
     * mFirstVisibleItem.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private OnRefreshListener mOnRefreshListener;
    private int mTouchSlop;
    /**
     * Id of the pointer whose Y drives the gesture; set on down and cleared on release.
     */
    private int mActivePointerId = INVALID_POINTER;
    /**
     * Header height from its first layout. Header resizing is clamped to the range 0 to this
     * value, and reaching this value means the header is fully open.
     */
    private int mOriginalHeaderHeight;
    private static final int INVALID_POINTER = -1;
    /**
     * Index of the first list row whose top is fully visible. Any value other than 0 makes
     * onInterceptTouchEvent leave the whole gesture to the list.
     */
    private int mFirstVisibleItem = 0;

    public interface OnRefreshListener {
        void onRefresh(View refreshView);
    }

    private static final float FRICTION = 2.0f;

    /**
     * The touch mode values are only ever compared with each other for equality.
     */
    private static final int TOUCH_MODE_REST = -1;

    private static final int TOUCH_MODE_DOWN = 4;
    private static final int TOUCH_MODE_SCROLL_HEADER = 1;
    private static final int TOUCH_MODE_SCROLL_LIST = 2;
    private static final int TOUCH_MODE_PULL_TO_REFRESH = 5;
    private State mRefreshState = State.RESET;
    /**
     * Set by initView. It lets the indicator's first layout re-run list sizing through reinit when
     * initView has already run.
     */
    private boolean isInited = false;


    public MainControlView(final Context context) {
        super(context);
        handleAttributeSet(null);
    }

    public MainControlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(attrs);
    }

    @TargetApi(11)
    public MainControlView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        handleAttributeSet(attrs);
    }

    private void handleAttributeSet(final AttributeSet attrs) {
        // Runs for all three constructors, before any child from the layout exists.
        mPullToRefreshHeight = getResources().getDimensionPixelSize(R.dimen.pull_to_refresh_height);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();

        // Indicator styling comes from the PullToRefresh styleable of the attributes passed to the
        // constructor.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mPullToRefresh = new FlipLoadingLayout(getContext(), typedArray);
        // On the indicator's first layout, pull it up by its own height so it sits hidden above
        // the header. The listener then removes itself, so this runs only once.
        mPullToRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                removeGlobalLayoutListener(mPullToRefresh, this);
                ViewGroup.MarginLayoutParams params = (MarginLayoutParams) mPullToRefresh.getLayoutParams();
                params.topMargin = -mPullToRefreshHeight;
                mPullToRefresh.setHeight(mPullToRefreshHeight);

                mPullToRefresh.requestLayout();
                // If initView already sized the list during a layout that did not yet include the
                // indicator's offset, the list is measured again.
                if (isInited) {
                    reinit();
                }
            }
        });

        // Index 0 places the indicator above every inflated child in the vertical stack.
        addView(mPullToRefresh, 0);

        mPullToRefresh.setBackgroundColor(Color.WHITE);
    }

    public void initView() {
        // Must be called after the layout's children have been added. With no children present it
        // only logs and leaves the header, tabs and list fields null. The touch handlers
        // dereference those fields, so initView must succeed before the first touch.
        if (getChildCount() == 0) {
            Log.w(TAG, "empty in initial");
        } else {
            // Five is the expected total, including the indicator added by the constructor; a
            // mismatch is only logged.
            if (getChildCount() != 5) {
                Log.w(TAG, "Invalid child count: " + getChildCount());
            }
            mTabsView = (ViewGroup) findViewById(R.id.lTabs);
            mHeaderView = findViewById(R.id.lHeader);
            // Captures the header's full height once, on its first layout. Later header resizing
            // uses that height as its upper bound.
            mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    removeGlobalLayoutListener(mHeaderView, this);
                    mOriginalHeaderHeight = mHeaderView.getHeight();
                }
            });
            mListView = (ListView) findViewById(R.id.list);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A first row partly scrolled above the top counts as gone. For example,
                    // firstVisibleItem 0 with its top at -5 stores 1, so header scrolling only
                    // starts once row 0 is fully visible.
                    if (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0) {
                        mFirstVisibleItem = firstVisibleItem;
                    } else {
                        mFirstVisibleItem = firstVisibleItem + 1;
                    }
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            });

            // Once the list is laid out, record its height and make it taller by the header
            // height, so collapsing the header reveals list rows rather than empty space.
            // setNewListHeight reads mOriginalHeaderHeight; if the header listener has not set it
            // yet, the list keeps its measured height.
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    removeGlobalLayoutListener(mListView, this);
                    mListHeight = mListView.getHeight();
                    setNewListHeight();
                }
            });

            isInited = true;
        }
    }

    /**
     * Sets the list back to MATCH_PARENT and, after the next layout, adds the header height again.
     * This way the extra height is based on a fresh measurement, instead of being added on top of
     * a height that already includes it.
     */
    private void reinit() {
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    removeGlobalLayoutListener(mListView, this);
                    mListHeight = mListView.getHeight();
                    setNewListHeight();
                }
            });
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onInterceptTouchEvent ignores every event while this is false.
        mIsAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
    }

    /**
     * Hiding uses INVISIBLE, so the indicator still occupies its slot. With refreshing disabled,
     * setTouchMode refuses pull mode and setRefreshState turns RELEASE_TO_REFRESH into
     * PULL_TO_REFRESH.
     */
    public void setRefreshingEnable(boolean isEnable) {
        mPullToRefresh.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        mIsRefreshingEnable = isEnable;
    }

    private boolean mIsRefreshingEnable = true;

    public boolean isRefreshingEnable() {
        return mIsRefreshingEnable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public ListView getListView() {
        return mListView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public ViewGroup getTabsView() {
        return mTabsView;
    }

    /**
     * Relies on mListHeight and mOriginalHeaderHeight from earlier layouts. For example, a 1000px
     * list with a 200px header is given 1200px.
     */
    private void setNewListHeight() {
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        if (params != null) {
            // extend the list by the header height so it can scroll under the header
            params.height = mListHeight + mOriginalHeaderHeight;
        }
        mListView.requestLayout();
    }

    /**
     * Restores the initial geometry at once, without animation: the indicator collapses to height
     * 0 at margin 0, the header is fully open, the pointer is cleared and the state is RESET. The
     * touch mode is left unchanged.
     */
    public void resetStateToInit() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
        params.height = 0;
        params.topMargin = 0;

        params = (ViewGroup.MarginLayoutParams) mHeaderView.getLayoutParams();
        params.height = mOriginalHeaderHeight;

        mPullToRefresh.requestLayout();
        mHeaderView.requestLayout();

        mActivePointerId = -1;
        mRefreshState = State.RESET;
    }

    private int getHeaderSize() {
        // The indicator's content size, used as the denominator of the pull percentage in
        // pullEvent.
        return mPullToRefresh.getContentSize();
    }

    private int getMaximumPullScroll() {
        return Math.round(getHeight() / 2f);
    }


    public final boolean isRefreshing() {
        return mRefreshState == State.REFRESHING ||
                mRefreshState == State.MANUAL_REFRESHING;
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Only enters MANUAL_REFRESHING when neither refreshing state is active, so repeated calls do
     * not restart the animation or call the listener again.
     */
    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            setRefreshState(State.MANUAL_REFRESHING, doScroll);
        }
    }

    /**
     * Only acts while refreshing; moving to RESET animates the indicator closed.
     */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setRefreshState(State.RESET);
        }
    }

    /**
     * mRefreshState is assigned before the switch, so the handlers, and CloseAnimation's
     * constructor through isRefreshing, see the new state. REFRESHING and MANUAL_REFRESHING read
     * params[0], so callers must pass the boolean for those two states. OVERSCROLLING has no
     * handler.
     */
    final void setRefreshState(State state, boolean... params) {
        mRefreshState = !mIsRefreshingEnable && state == State.RELEASE_TO_REFRESH ? State.PULL_TO_REFRESH : state;

        switch (mRefreshState) {
            case RESET:
                onReset();
                break;
            case PULL_TO_REFRESH:
                onPullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                onReleaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                onRefreshing(params[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Closes toward the hidden position, a top margin of minus the indicator height, because the
     * state is no longer a refreshing one when CloseAnimation is built.
     */
    protected void onReset() {
        mPullToRefresh.reset();
        animateClosePullToRefresh();
    }

    protected void onPullToRefresh() {
        mPullToRefresh.pullToRefresh();
    }

    protected void onReleaseToRefresh() {
        mPullToRefresh.releaseToRefresh();
    }

    /**
     * The state is already a refreshing one, so CloseAnimation settles the indicator at margin 0,
     * fully shown at its normal height. The listener is then told to start work.
     */
    protected void onRefreshing(final boolean doScroll) {
        mPullToRefresh.refreshing();

        animateClosePullToRefresh();
        callRefreshListener();
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /**
     * Clearing first stops any running close animation, so the new one starts from the current
     * margin and height.
     */
    private void animateClosePullToRefresh() {
        mPullToRefresh.clearAnimation();
        Animation animation = new CloseAnimation();
        mPullToRefresh.startAnimation(animation);
    }

    public enum State {
        /**
         * When the Pull-to-Refresh View is in its initial state
         */
        RESET(0x0),

        /**
         * When the Pull-to-Refresh View is being pulled/dragged, but not to the
         * point where the list will be refreshed when released.
         */
        PULL_TO_REFRESH(0x1),

        /**
         * When the Pull-to-Refresh View has been pulled to the point that
         * refresh will be invoked if the user releases their touch.
         */
        RELEASE_TO_REFRESH(0x2),

        /**
         * When the Pull-to-Refresh View is refreshing
         */
        REFRESHING(0x8),

        /**
         * When the Pull-to-Refresh View's manual refresh is called
         */
        MANUAL_REFRESHING(0x9),

        /**
         * When the Pull-to-Refresh View is overscrolling
         */
        OVERSCROLLING(0x10);

        /**
         * Maps an int to a specific state.
         *
         * @param stateInt - int to map a State to
         * @return State that stateInt maps to, or RESET by default.
         */
        static State mapIntToValue(final int stateInt) {
            // Linear scan over the declared values; for example 0x9 maps to MANUAL_REFRESHING.
            for (State value : State.values()) {
                if (stateInt == value.getIntValue()) {
                    return value;
                }
            }

            // If not, return default
            return RESET;
        }


        private int mIntValue;

        /**
         * Constructor for internal object.
         *
         * @param intValue - int to give the state it maps to
         */
        State(int intValue) {
            mIntValue = intValue;
        }

        /**
         * @return the int value of this enum value.
         */
        int getIntValue() {
            return mIntValue;
        }

    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once the list is scrolled past its first row, every event goes to the list untouched.
        if (!mIsAttached) {
            return false;
        } else if (mFirstVisibleItem != 0) {
            return false;
        }
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The down is also handed to the list's interceptor, so the list has the start of
                // the gesture if this view later lets it keep scrolling.
                mActivePointerId = event.getPointerId(0);
                mMotionY = mFirsY = (int) event.getY();
                mMotionX = (int) event.getX();
                mDirection = 0;
                setTouchMode(TOUCH_MODE_DOWN);
                mListView.onInterceptTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // If the tracked pointer is missing from this event, fall back to the first
                // pointer and track that one from now on.
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1)
                    pointerIndex = 0;
                mActivePointerId = event.getPointerId(pointerIndex);
                final int firstY = (int) event.getY(pointerIndex);
                final int firstX = (int) event.getX(pointerIndex);
                final int diffY = firstY - mMotionY;
                final int diffX = firstX - mMotionX;

                // Mostly horizontal moves are never intercepted; for example dx 30 with dy 10
                // stays with the children.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    return false;
                }
                // Until the slop is passed, the gesture stays unclassified and remains with the
                // children.
                if (mTouchMode == TOUCH_MODE_DOWN && Math.abs(diffY) < mTouchSlop) {
                    return false;
                }
                switch (mTouchMode) {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_SCROLL_HEADER: {
                        // While refreshing with the indicator still partly visible, every drag
                        // moves the indicator.
                        if (handleRefreshingStateOnTouch()) {
                            return true;
                        }
                        boolean doScroll = checkTouchMode(diffY);
                        if (mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                            doScroll = true;
                        }
                        return doScroll;
                    }
                    case TOUCH_MODE_SCROLL_LIST: {
                        // In list mode the header takes the move back only in two cases: dragging
                        // down at the top while the header is not fully open, or dragging up while
                        // some header still shows.
                        final int direction = diffY > 0 ? 1 : -1;
                        final boolean ifFirstItemInList =
                                direction == 1 && mFirstVisibleItem == 0
                                        && mHeaderView.getHeight() < mOriginalHeaderHeight;
                        final boolean ifNotCompletelyScrolledHeader =
                                direction == -1 && mHeaderView.getHeight() > 0;
                        boolean doListScroll = true;
                        if (ifFirstItemInList || ifNotCompletelyScrolledHeader) {
                            doListScroll = !checkTouchMode(diffY);
                        }
                        // The list keeps the move. Advancing the reference point keeps the next
                        // delta relative to where the list left off.
                        if (doListScroll) {
                            mMotionY = firstY;
                            mMotionX = firstX;
                            return false;
                        }
                        return true;
                    }
                    case TOUCH_MODE_PULL_TO_REFRESH: {
                        return true;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rewriting the action to CANCEL means the list receives a cancel, not an up,
                // after a header or pull drag, so the release is not taken as a tap on a row.
                if (mTouchMode == TOUCH_MODE_SCROLL_HEADER || mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                if (mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                    // A release past the threshold enters REFRESHING, which keeps the indicator
                    // open and calls the listener. A release during a refresh does the same,
                    // calling the listener again. Any shorter pull animates closed.
                    if (mRefreshState == State.RELEASE_TO_REFRESH || mRefreshState == State.REFRESHING) {
                        setRefreshState(State.REFRESHING, true);
                    } else {
                        setRefreshState(State.RESET);
                    }
                }
                mActivePointerId = INVALID_POINTER;
                mDirection = 0;
                // Marks the reference point as unset until the next down sets it.
                mMotionY = Integer.MIN_VALUE;
                setTouchMode(TOUCH_MODE_REST);
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Classifies a gesture that has just passed the slop and returns whether this view should
     * intercept it. Down drags at the top open the header until it is full, then switch to pull
     * mode and the PULL_TO_REFRESH state unless already REFRESHING. Up drags collapse the header
     * while any of it shows, and otherwise go to the list. Example: with the header at 120 of 200
     * and diffY -15, the result is SCROLL_HEADER and true.
     */
    private boolean checkTouchMode(final int diffY) {
        boolean doScroll = true;
        mDirection = diffY > 0 ? 1 : -1;
        if (mDirection > 0) {
            if (mFirstVisibleItem == 0 && mHeaderView.getHeight() != mOriginalHeaderHeight) {
                setTouchMode(TOUCH_MODE_SCROLL_HEADER);
            } else if (mHeaderView.getHeight() == mOriginalHeaderHeight) {
                if (mRefreshState != State.REFRESHING) {
                    setRefreshState(State.PULL_TO_REFRESH);
                }
                setTouchMode(TOUCH_MODE_PULL_TO_REFRESH);
            } else {
                setTouchMode(TOUCH_MODE_SCROLL_LIST);
                doScroll = false;
            }
        } else if (mHeaderView.getHeight() > 0) {
            setTouchMode(TOUCH_MODE_SCROLL_HEADER);
        } else {
            setTouchMode(TOUCH_MODE_SCROLL_LIST);
            doScroll = false;
        }
        return doScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Defaults to consumed; only the list-forwarding paths and the default case replace it.
        boolean result = true;
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1)
                    pointerIndex = 0;
                mActivePointerId = event.getPointerId(pointerIndex);
                final int currentY = (int) event.getY(pointerIndex);
                // Deltas here are per event, since mMotionY is advanced on every move.
                final int diffY = currentY - mMotionY;
                mDirection = diffY > 0 ? 1 : -1;
                mMotionY = currentY;
                switch (mTouchMode) {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_SCROLL_HEADER: {
                        if (handleRefreshingStateOnTouch()) {
                            return true;
                        }
                        // Resize the header first, then let the new height and direction pick the
                        // next mode, so a single move can hand over to the list or the indicator.
                        startHeaderScrollIfNeeded(diffY);
                        changeScrollModeIfNeeded();
                        if (mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                            startPullEvent();
                        } else if (mTouchMode == TOUCH_MODE_SCROLL_LIST) {
                            // The list gets this move as a new down, so its scroll starts from the
                            // current point instead of replaying the distance the header absorbed.
                            startListViewScroll(event);
                        }
                        break;
                    }
                    case TOUCH_MODE_SCROLL_LIST: {
                        final int direction = diffY > 0 ? 1 : -1;
                        final boolean ifFirstItemInList =
                                direction == 1 && mFirstVisibleItem == 0 && mHeaderView.getHeight() < mOriginalHeaderHeight;
                        final boolean ifNotCompletelyScrolledHeader =
                                direction == -1 && mHeaderView.getHeight() > 0;
                        final boolean doHeaderScroll = ifFirstItemInList || ifNotCompletelyScrolledHeader;
                        if (doHeaderScroll) {
                            startHeaderScrollIfNeeded(diffY);
                            changeScrollModeIfNeeded();
                        } else {
                            // Otherwise the list scrolls on the raw event.
                            result = mListView.onTouchEvent(event);
                        }
                        break;
                    }
                    case TOUCH_MODE_PULL_TO_REFRESH: {
                        // After the indicator moves, the list gets the same event as a new down. A
                        // later switch back to list mode therefore starts the list's scroll from
                        // here.
                        pullEvent(diffY);
                        startListViewScroll(event);
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchMode == TOUCH_MODE_SCROLL_HEADER || mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                if (mTouchMode == TOUCH_MODE_PULL_TO_REFRESH) {
                    if (mRefreshState == State.RELEASE_TO_REFRESH || mRefreshState == State.REFRESHING) {
                        setRefreshState(State.REFRESHING, true);
                    } else {
                        setRefreshState(State.RESET);
                    }
                }
                mActivePointerId = INVALID_POINTER;
                mDirection = 0;
                mMotionY = Integer.MIN_VALUE;
                setTouchMode(TOUCH_MODE_REST);
                // The list always receives the end of the gesture, as a cancel after header or
                // pull drags.
                result = mListView.onTouchEvent(event);
                break;

            default:
                // Other actions, including down, use the plain View handling.
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    /**
     * Grows or shrinks the header by the raw delta, clamped to 0..mOriginalHeaderHeight. For
     * example, 150 + 80 with a full height of 200 gives 200. The return value is always true.
     */
    private boolean startHeaderScrollIfNeeded(final int diffY) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mHeaderView.getLayoutParams();
        if (params != null) {
            params.height += diffY;
            //hide/show list header if needed
            if (params.height <= 0) {
                params.height = 0;
            } else if (params.height >= mOriginalHeaderHeight) {
                params.height = mOriginalHeaderHeight;
            }
        } else {
            Log.e(TAG, "startHeaderScrollIfNeeded: params is null");
        }
        mHeaderView.requestLayout();
        return true;
    }

    /**
     * Picks the mode from the header's new height. Collapsed while dragging up hands over to the
     * list, and full while dragging down enters pull mode. Full while dragging up leaves the mode
     * unchanged, and any height in between means header scrolling.
     */
    private void changeScrollModeIfNeeded() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mHeaderView.getLayoutParams();
        if (params != null) {
            if (params.height <= 0 && mDirection < 0) {
                setTouchMode(TOUCH_MODE_SCROLL_LIST);
            } else if (params.height >= mOriginalHeaderHeight) {
                if (mDirection > 0) {
                    if (mRefreshState != State.REFRESHING) {
                        setRefreshState(State.PULL_TO_REFRESH);
                    }
                    setTouchMode(TOUCH_MODE_PULL_TO_REFRESH);
                }
            } else {
                setTouchMode(TOUCH_MODE_SCROLL_HEADER);
            }
        } else {
            Log.e(TAG, "changeScrollModeIfNeeded: params is null");
        }
    }

    private void startListViewScroll(final MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        mListView.onTouchEvent(event);
    }

    private void startPullEvent() {
        // nothing to prepare when a pull starts
    }

    /**
     * Moves the indicator by half the finger delta. While its top margin is negative, the margin
     * changes; past zero, the extra goes into its height, and a height below normal is pushed back
     * into a negative margin. Example with height H 100: margin -10 and diffY 40 give margin 10,
     * folded into height 110 and margin 0. Then diffY -60 gives height 80, reset to 100 with
     * margin -20.
     */
    private void pullEvent(final int diffY) {
        final int itemDimension = getHeaderSize();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
        if (params.topMargin < 0) {
            // Integer division truncates toward zero, so a one-pixel move leaves the margin
            // unchanged.
            params.topMargin += diffY / 2;
            if (params.topMargin < -mPullToRefreshHeight) {
                // Clamp so the indicator never goes above its hidden position.
                params.topMargin = -mPullToRefreshHeight;

                //we have finished pull
                setTouchMode(TOUCH_MODE_SCROLL_LIST);
            }
        }
        if (params.topMargin >= 0) {
            if (params.topMargin > 0) {
                params.height += params.topMargin;
                params.topMargin = 0;
            } else {
                params.height += diffY / 2;
            }
            if (params.height < mPullToRefreshHeight) {
                params.topMargin -= (mPullToRefreshHeight - params.height);
                params.height = mPullToRefreshHeight;
            }
        }
        mPullToRefresh.requestLayout();
        if (params.height != 0 && !isRefreshing()) {
            // Fraction revealed, measured from the hidden position against the content size. For
            // example, margin -40 with H 100 and content size 80 gives 60 / 80 = 0.75.
            float pullPercent = Math.abs(params.topMargin + mPullToRefreshHeight) / ((float) itemDimension);
            mPullToRefresh.onPull(pullPercent);
        }

        // A margin of 0 or more means the indicator is fully shown, which is the release
        // threshold. Dropping back below it returns to PULL_TO_REFRESH, for example from
        // RELEASE_TO_REFRESH. REFRESHING is never changed here.
        if (mRefreshState != State.PULL_TO_REFRESH && mRefreshState != State.REFRESHING && params.topMargin < 0) {
            setRefreshState(State.PULL_TO_REFRESH);
        } else if (mRefreshState == State.PULL_TO_REFRESH && params.topMargin >= 0) {
            setRefreshState(State.RELEASE_TO_REFRESH);
        }
    }


    /**
     * Returns true, and switches to pull mode, only in REFRESHING with the indicator at least
     * partly visible; MANUAL_REFRESHING does not count.
     */
    private boolean handleRefreshingStateOnTouch() {
        if (mRefreshState == State.REFRESHING) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
            if (params.topMargin > -mPullToRefreshHeight) {
                setTouchMode(TOUCH_MODE_PULL_TO_REFRESH);
                return true;
            }
        }
        return false;
    }

    /**
     * Every mode change goes through here. Pull mode is refused while refreshing is disabled,
     * leaving the previous mode in place.
     */
    private void setTouchMode(final int newValue) {
        if (mIsRefreshingEnable || newValue != TOUCH_MODE_PULL_TO_REFRESH) {
            mTouchMode = newValue;
        }
    }

    /**
     * Settles the indicator in two phases on one timeline. First the height goes from its
     * stretched value toward mPullToRefreshHeight. Then the top margin moves toward the end
     * position, which is 0 while refreshing and minus the height otherwise. onAnimationEnd writes
     * the exact final height and margin.
     */
    private class CloseAnimation extends Animation {

        private int mStartMarginTop;
        private int mEndMarginTop;
        private int mStartHeight;

        private int mOverallPath;
        private float mChangeModeTime;

        private CloseAnimation() {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
            mStartMarginTop = params.topMargin;
            mStartHeight = params.height;
            mEndMarginTop = isRefreshing() ? 0 : -mPullToRefreshHeight;

            // Total distance of both phases; mChangeModeTime is the share taken by the height
            // phase. For example, start height 140, H 100, start margin 0 and end margin 0 give a
            // path of 40 and a share of 1, so only the height moves. A zero path gives 0, so every
            // frame takes the margin branch.
            mOverallPath = mStartHeight - mPullToRefreshHeight + mStartMarginTop - mEndMarginTop;
            mChangeModeTime = mOverallPath == 0 ? 0 : (mStartHeight * 1f - mPullToRefreshHeight) / mOverallPath;

            setInterpolator(new AccelerateInterpolator());
            setDuration(250);
            // The internal listener is installed on the superclass, and the public setter is
            // overridden to store a second listener. The end snap therefore always runs, and any
            // outside listener is still notified.
            super.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mAnimationListener != null) {
                        mAnimationListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
                    params.height = mPullToRefreshHeight;
                    params.topMargin = mEndMarginTop;

                    Log.d(TAG, "onCloseAnimationEnd: height: " + params.height + " topMargin: " + params.topMargin);
                    mPullToRefresh.requestLayout();
                    if (mAnimationListener != null) {
                        mAnimationListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (mAnimationListener != null) {
                        mAnimationListener.onAnimationRepeat(animation);
                    }
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPullToRefresh.getLayoutParams();
            // Height phase: interpolates linearly from the start height to the normal height over
            // the interval [0, mChangeModeTime).
            if (interpolatedTime < mChangeModeTime) {
                params.height = (int) (mStartHeight + interpolatedTime / mChangeModeTime * (mPullToRefreshHeight - mStartHeight));
            } else {
                params.topMargin = (int) (mStartMarginTop + (1 - mChangeModeTime) * interpolatedTime * (mEndMarginTop - mStartMarginTop));
            }
            mPullToRefresh.requestLayout();
        }

        private AnimationListener mAnimationListener;

        @Override
        public void setAnimationListener(AnimationListener listener) {
            mAnimationListener = listener;
        }
    }

    /**
     * Uses the method name available on API 16 and later, and the older deprecated one before
     * that.
     */
    private static void removeGlobalLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Names a MotionEvent action for logging. An unlisted value is split into a pointer index in
     * bits 8 to 15 and an action in the low byte, so 0x0105 gives ACTION_POINTER_DOWN(1). Anything
     * else is printed as its decimal value.
     */
    public static String actionToString(final int action) {
        String result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                result = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_UP:
                result = "ACTION_UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                result = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                result = "ACTION_HOVER_MOVE";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                result = "ACTION_OUTSIDE";
                break;
            case MotionEvent.ACTION_SCROLL:
                result = "ACTION_SCROLL";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                result = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                result = "ACTION_HOVER_EXIT";
                break;
            default: {
                int pointerIndex = (0xff00 & action) >> 8;
                switch (action & 0xff) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        result = "ACTION_POINTER_DOWN" + "(" + pointerIndex + ")";
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        result = "ACTION_POINTER_UP" + "(" + pointerIndex + ")";
                        break;
                    default:
                        result = Integer.toString(action);
                }
                break;
            }
        }
        return result;
    }

}
