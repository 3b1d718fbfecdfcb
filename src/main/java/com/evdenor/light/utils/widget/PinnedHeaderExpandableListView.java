/*
 * Shows an expandable list that draws a pinned header view over its rows, showing the group of the
 * first visible row. A HeaderProvider supplies the header once and reconfigures it when that group
 * changes. refreshHeader runs on every scroll and positions the header so the next group's row
 * pushes it upward. Touches inside the header's vertical band are handled here: pressing and
 * releasing the same clickable header child clicks it, and otherwise a release may toggle the
 * group under the finger. The view is always its own scroll listener and forwards each event to
 * the caller's listener.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import ralviza.WeakMessageHandler;

public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener, WeakMessageHandler.MessageListener {

    /**
     * Set by setGroupClickListener. When false, a release on the header never toggles a group.
     */
    protected boolean groupClickEnabled = true;
    /**
     * Child of the header found at ACTION_DOWN. It is compared with the child under ACTION_UP to
     * decide whether to click.
     */
    private View pressedHeaderChild;
    private boolean touchPressed = false;
    /**
     * Starts at −1, so the first refreshHeader always configures the header.
     */
    private int currentGroup = -1;
    private HeaderProvider headerListener;
    private View headerView;
    private OnScrollListener scrollListener;
    /**
     * Computed in onLayout: a column at the right edge, with the indicator rectangle centered at
     * its top.
     */
    private RectF headerBounds = new RectF();
    private float headerEndMargin, headerRightOffset;
    private float indicatorHeight, indicatorWidth;
    private RectF indicatorBounds = new RectF();
    /**
     * Animation state: drawerPos moves from drawerStartPos to drawerTargetPos over drawerDuration
     * milliseconds.
     */
    private float drawerPos, drawerStartPos, drawerTargetPos;
    private int drawerDuration;
    private long drawerStartTime;
    private boolean headerPinned = false;
    private boolean collapsible = false;
    private Interpolator drawerInterpolator = new LinearInterpolator();
    private boolean childSelected;
    private int headerWidth;
    private int headerHeight;
    private float groupStep;
    private WeakMessageHandler drawerHandler;
    private boolean drawerRunning;
    private boolean drawerStarted;
    private long drawerAnimStart;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        initView();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called through drawerHandler. It marks the drawer animation as started, records the start
     * time and requests a redraw.
     */
    @Override
    public void onMessage(Message msg) {
        drawerRunning = true;
        drawerStarted = true;
        drawerAnimStart = SystemClock.elapsedRealtime();
        postInvalidate();
    }

    /**
     * collapsible is still false at this point (its initializer runs before the constructor body),
     * so a group-click listener that returns true is always installed, which consumes taps on
     * group rows. Calling setIsSupportCollapse later does not remove it.
     */
    private void initView() {
        drawerHandler = new WeakMessageHandler(this);
        setFadingEdgeLength(0);
        setOnScrollListener(this);
        if (!collapsible) {
            setOnGroupClickListener(new OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Passing this view itself stores null, so the forwarding methods never call back into
        // themselves.
        if (listener != this) {
            scrollListener = listener;
        } else {
            scrollListener = null;
        }
        // This view is always the listener registered with the superclass, so refreshHeader keeps
        // running whatever the caller sets.
        super.setOnScrollListener(this);
    }

    public void setGroupClickListener(OnGroupClickListener listener, boolean posToChild) {
        // posToChild controls whether a release on the header can expand or collapse the group
        // under it.
        groupClickEnabled = posToChild;
        super.setOnGroupClickListener(listener);
    }

    public void setOnHeaderUpdateListener(HeaderProvider listener) {
        this.headerListener = listener;
        // A null provider drops the header and zeroes its size, so dispatchDraw and
        // dispatchTouchEvent ignore the header band.
        if (listener == null) {
            headerView = null;
            headerWidth = headerHeight = 0;
            return;
        }
        headerView = listener.getHeaderView();
        // Forced, so the new header is configured right away even though currentGroup has not
        // changed.
        refreshHeader(true);
        requestLayout();
        postInvalidate();
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (headerView != null) {
            // The header is measured with the list's own specs, and the result is cached for
            // refreshHeader, which later remeasures it to exactly this size.
            measureChild(headerView, widthSpec, heightSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: width 1080, headerEndMargin 60 and headerRightOffset 20 give a column from x
        // 1000 to 1060, running the full height.
        headerBounds.set(getWidth() - headerEndMargin - headerRightOffset, 0, getWidth() - headerRightOffset, b - t);
        indicatorBounds.set(headerBounds.centerX() - (indicatorWidth / 2), 0, headerBounds.centerX() + (indicatorWidth / 2), indicatorHeight);

        if (headerView != null) {
            // Keeps the header's current top so the push-up offset set by refreshHeader survives a
            // layout pass.
            int ht = headerView.getTop();
            headerView.layout(0, ht, headerWidth, ht + headerHeight);
        }
    }

    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        // The header is drawn after the rows so it covers them, and only while the adapter has
        // items.
        if (getCount() > 0) {
            if (headerView != null && headerView.getVisibility() == VISIBLE) {
                drawChild(canvas, headerView, getDrawingTime());
            }
        }

    }

    @Override
    public void setSelectionFromTop(int groupPosition, int y) {
        // After setSelectedChild flags a group other than 0, the next call with y = 0 uses
        // headerHeight instead, so the row lands below the pinned header and not under it. The
        // flag is cleared on every call.
        y = childSelected && y == 0 ? headerHeight : y;
        childSelected = false;
        super.setSelectionFromTop(groupPosition, y);
    }

    @Override
    public boolean setSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup) {
        if (groupPosition != 0) {
            childSelected = true;
        }
        return super.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
    }

    /**
     * A DOWN event goes to the superclass, and then a copy retyped as MOVE goes through this
     * method again. The MOVE takes the else branch, and its result is returned.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            MotionEvent me = MotionEvent.obtain(ev);
            me.setAction(MotionEvent.ACTION_MOVE);
            super.onTouchEvent(ev);
            return onTouchEvent(me);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int action = ev.getAction();

        // The band check uses the header's live top and bottom, so a header pushed partly off
        // screen still captures touches in its visible part.
        if (headerView != null && headerView.getVisibility() == View.VISIBLE && y >= headerView.getTop() && y <= headerView.getBottom()) {
            if (action == MotionEvent.ACTION_DOWN) {
                pressedHeaderChild = findTouchedChild(headerView, x, y);
                touchPressed = true;
                // Consuming DOWN keeps the list from starting its own press or scroll under the
                // header.
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                View header = findTouchedChild(headerView, x, y);
                // Clicks only when UP lands on the same child that DOWN found. If no clickable
                // child was hit, both are the header itself.
                if (touchPressed && header == pressedHeaderChild && pressedHeaderChild.isClickable()) {
                    pressedHeaderChild.performClick();
                    invalidate(new Rect(0, 0, headerWidth, headerHeight));
                } else if (touchPressed && groupClickEnabled) {
                    // Finds the list row under the header at the touch point. The toggle only
                    // happens when collapsible is true, and a group of −1 is skipped.
                    final int pos = pointToPosition(x, y);
                    long pck = getExpandableListPosition(pos);
                    int groupPosition = getPackedPositionGroup(pck);
                    if (groupPosition != -1) {
                        if (touchPressed && collapsible) {
                            if (isGroupExpanded(groupPosition)) {
                                this.collapseGroup(groupPosition);
                                updateHeader();
                            } else {
                                this.expandGroup(groupPosition);
                                updateHeader();
                            }
                        }
                    }
                }
                touchPressed = false;
                return true;
            } else if (touchPressed) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    touchPressed = false;
                }
                return true;
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Searches only the direct children of root, from last to first (topmost when the default
     * order is used), with x and y converted into root's coordinates. Returns root itself when no
     * clickable child contains the point.
     */
    private View findTouchedChild(View root, int x, int y) {
        View o = root;
        if (o instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) o;
            int childCount = vg.getChildCount();
            View v = null;
            boolean useCustomOrder = isChildrenDrawingOrderEnabled();
            for (int i = childCount - 1; i >= 0; i--) {
                int c = useCustomOrder ? getChildDrawingOrder(childCount, i) : i;
                View hit = vg.getChildAt(c);
                if (isPointInView(hit, x - root.getLeft(), y - root.getTop())) {
                    v = hit;
                    break;
                }
            }
            o = v != null ? v : o;
        }
        return o;
    }

    private boolean isPointInView(View v, int x, int y) {
        // Non-clickable children never match, so touches on them fall back to the header view.
        return v.isClickable() && y >= v.getTop() && y <= v.getBottom() && x >= v.getLeft() && x <= v.getRight();
    }

    /**
     * Forces the provider to reconfigure the header for the current group, then redraws the header
     * rectangle.
     */
    public void updateHeader() {
        refreshHeader(true);
        invalidate(new Rect(0, 0, headerWidth, headerHeight));
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // Example: 4 groups give 25. With 0 groups the float division gives Infinity, not an
        // exception.
        groupStep = 100f / getExpandableListAdapter().getGroupCount();
    }

    private void setDrawlerPos(float targetPos) {
        drawerStartPos = drawerPos;
        drawerTargetPos = targetPos;
        // The duration is 1.5 ms per unit of distance, with a minimum of 30 ms. Example: moving
        // from 0 to 100 takes 150 ms.
        drawerDuration = (int) Math.max(Math.abs(1.5f * (drawerTargetPos - drawerStartPos)), 30);
        drawerStartTime = SystemClock.elapsedRealtime();
        updateDrawerPosition();
    }

    private void updateDrawerPosition() {
        long timePassed = Math.max(0, SystemClock.elapsedRealtime() - drawerStartTime);
        // A zero duration or elapsed time jumps straight to the target. Otherwise the position is
        // interpolated, and only the indicator column is invalidated.
        if (drawerDuration <= 0 || timePassed > drawerDuration) {
            drawerPos = drawerTargetPos;
        } else {
            float timeFrac = timePassed * 1f / drawerDuration;
            float currentPos = drawerStartPos + (drawerTargetPos - drawerStartPos) * drawerInterpolator.getInterpolation(timeFrac);
            drawerPos = currentPos;
            postInvalidate((int) indicatorBounds.left, (int) headerBounds.top, (int) indicatorBounds.right, (int) headerBounds.bottom);
        }
    }

    protected void refreshHeader(boolean force) {
        if (headerView != null) {
            int pos = getFirstVisiblePosition();
            long pck = getExpandableListPosition(pos);
            // The group of the first visible row. The group of the row after it decides below
            // whether the header must be pushed up.
            int group = getPackedPositionGroup(pck);

            pck = getExpandableListPosition(pos + 1);
            int nextGroup = getPackedPositionGroup(pck);

            if (headerListener != null) {
                // The provider is called only when the group changes or the call is forced.
                // Remeasuring to the cached size keeps the header's size fixed across groups.
                if (currentGroup != group || force) {
                    headerListener.configureHeader(headerView, group);
                    currentGroup = group;
                    headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
                }
            }

            // When the second visible row starts the next group, the header slides up as that row
            // reaches it. Example: headerHeight 48 and a row top at 30 give hy = 18, so the header
            // occupies −18..30 and its bottom meets the row.
            if (nextGroup == group + 1) {
                View gView = getChildAt(1);
                if (gView == null) {
                    Log.w("PinnedHeaderListView", "Warning : refreshHeader getChildAt(1)=null");
                } else if (gView.getTop() <= headerHeight) {
                    int hy = headerHeight - gView.getTop();
                    headerView.layout(0, -hy, headerWidth, headerHeight - hy);
                } else {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
            } else {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skipped for an empty list, since there is no first group to show.
        if (totalItemCount > 0) {
            refreshHeader(false);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    public void setIsSupportCollapse(boolean isSupportCollapse) {
        // After construction this flag is read only by the header-release branch of
        // dispatchTouchEvent.
        this.collapsible = isSupportCollapse;
    }

    /**
     * getHeaderView is called once in setOnHeaderUpdateListener. configureHeader is called with
     * the first visible group whenever that group changes or an update is forced.
     */
    public interface HeaderProvider {
        View getHeaderView();

        void configureHeader(View header, int groupPosition);
    }


}
