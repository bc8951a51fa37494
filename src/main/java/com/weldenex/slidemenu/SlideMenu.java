/*
 * Drags, flings and animates a three-pane slide menu by scrolling this group, not by moving its
 * children. onInterceptTouchEvent and onTouchEvent share onDown, checkDragStart and endGesture.
 * While dragging, scrollX is clamped to dragMinX..dragMaxX, and on release settle picks the target
 * and the new state. open, close and settle all go through moveTo, which either scrolls at once or
 * starts the Scroller that computeScroll steps each frame. state and the Scroller persist across
 * gestures, while the gesture flags are reset in onDown and endGesture.
 */
package com.weldenex.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单。Children in layout order: 0 the content, which fills this view, 1 the primary menu at
 * its left and 2 the secondary menu at its right (both optional, as wide as their layout params
 * say). All three move together through scrollX: negative shows the primary menu, positive the
 * secondary one. A horizontal drag is taken only when no view under the finger can scroll that
 * way or blocks the scroll, as ScrollHelper answers.
 */
public class SlideMenu extends ViewGroup {

    private static final int STATE_CLOSED = 0;
    private static final int STATE_PRIMARY_OPEN = 1;
    private static final int STATE_SECONDARY_OPEN = 2;

    private final Scroller scroller;
    /**
     * Distance in pixels a move must exceed before it counts as either a horizontal drag or a
     * vertical gesture.
     */
    private final int touchSlop;
    /**
     * Release speed in pixels per second above which settle treats the release as a fling.
     */
    private final int minFlingVelocity;
    /**
     * Obtained lazily on a gesture's first event and recycled in endGesture, so it is null between
     * gestures.
     */
    private VelocityTracker velocityTracker;

    /**
     * The position the menu is at or is moving to; a drag changes it only on release.
     */
    private int state = STATE_CLOSED;
    /**
     * True once this view owns the gesture. onInterceptTouchEvent returns it, so the child under
     * the finger gets a cancel and later events come to onTouchEvent.
     */
    private boolean dragging;
    // 本次手势不再尝试拖动
    private boolean ignoreGesture;
    // 菜单打开时按在内容上：内容不接收触摸，点击关闭菜单
    private boolean touchOnContent;
    private float downX;
    private float downY;
    /**
     * x of the previous handled move, used to scroll by the step since the last event rather than
     * since the down.
     */
    private float lastX;
    // 本次拖动的范围：从打开的菜单出发时只能回到关闭，不会越到另一侧
    private int dragMinX;
    private int dragMaxX;

    /**
     * The scaled values follow screen density, so the thresholds have the same physical size on
     * every device.
     */
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
    }

    public View getPrimaryMenu() {
        // Menus are found by child position only. A missing child gives null, which open and the
        // scroll limits treat as having no menu.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public View getSecondaryMenu() {
        return getChildCount() > 2 ? getChildAt(2) : null;
    }

    public boolean isOpen() {
        return state != STATE_CLOSED;
    }

    /**
     * 打开菜单
     *
     * @param secondary true 打开右侧副菜单，false 打开左侧主菜单
     * @param animate   是否动画
     */
    public void open(boolean secondary, boolean animate) {
        // Opening a side that has no menu does nothing and leaves state unchanged.
        if ((secondary ? getSecondaryMenu() : getPrimaryMenu()) == null) {
            return;
        }
        state = secondary ? STATE_SECONDARY_OPEN : STATE_PRIMARY_OPEN;
        // stateScrollX reads the measured menu width. If the view has not been measured yet,
        // onLayout scrolls to stateScrollX again once no drag or animation is running.
        moveTo(stateScrollX(), animate);
    }

    public void close(boolean animate) {
        state = STATE_CLOSED;
        // Closing from either side always targets scrollX 0.
        moveTo(0, animate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the offered size whatever the spec mode, so wrap_content behaves like match_parent.
        setMeasuredDimension(width, height);

        int contentWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The content is forced to this view's width. Menus get their layout-params width
            // resolved against it: match_parent makes a menu full width and a fixed size stays
            // fixed. Every child gets this view's exact height.
            int widthSpec = i == 0 ? contentWidthSpec
                    : getChildMeasureSpec(contentWidthSpec, 0, child.getLayoutParams().width);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            // The content fills the view from x 0, while the menus lie outside the bounds. For
            // example, with width 1080 and an 800 wide primary menu, that menu spans -800..0 and
            // is fully shown only at scrollX -800.
            getChildAt(0).layout(0, 0, width, height);
        }
        View primary = getPrimaryMenu();
        if (primary != null) {
            primary.layout(-primary.getMeasuredWidth(), 0, 0, height);
        }
        View secondary = getSecondaryMenu();
        if (secondary != null) {
            secondary.layout(width, 0, width + secondary.getMeasuredWidth(), height);
        }
        // Keeps an open menu fully shown when sizes change, e.g. when open ran before the layout.
        if (!dragging && scroller.isFinished()) {
            scrollTo(stateScrollX(), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the menu on the side being shown stays visible (ScrollHelper reads this).
        View primary = getPrimaryMenu();
        // A GONE menu is left GONE, so scrolling never undoes hiding a menu that way. At scrollX 0
        // both menus are VISIBLE but lie off screen.
        if (primary != null && primary.getVisibility() != GONE) {
            primary.setVisibility(l > 0 ? INVISIBLE : VISIBLE);
        }
        View secondary = getSecondaryMenu();
        if (secondary != null && secondary.getVisibility() != GONE) {
            secondary.setVisibility(l < 0 ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity is fed from here as well, because onTouchEvent never sees events while a child
        // is taking them.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                if (!scroller.isFinished()) {
                    // 动画中按下：停住并接管手势
                    scroller.abortAnimation();
                    startDrag();
                } else if (touchOnContent) {
                    // With a menu open, a down on the visible content is intercepted at once. The
                    // content never receives it, and a tap there ends in close in onTouchEvent.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
        }
        // Returning true takes the rest of the gesture away from the child under the finger.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch or it was intercepted; a drag already
                // started by stopping the animation is kept.
                if (!dragging) {
                    onDown(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    // A finger moving right gives a positive delta, which lowers scrollX and
                    // reveals more of the primary menu. Example: scrollX -200 moved by +50 gives
                    // -250, then it is clamped to the drag range.
                    int x = getScrollX() - (int) (ev.getX() - lastX);
                    scrollTo(Math.max(dragMinX, Math.min(dragMaxX, x)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The 1000 unit gives pixels per second, the same unit as minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    settle(velocityTracker.getXVelocity());
                } else if (touchOnContent) {
                    close(true);
                }
                endGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles as if released at zero speed, so it goes to the
                    // nearest resting position.
                    settle(0);
                }
                endGesture();
                break;
        }
        // Always consumes, so every later event of the gesture keeps arriving here after the down.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame takes the Scroller's next position until it finishes. invalidate requests
        // another draw, which calls computeScroll again.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    private void onDown(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = ev.getY();
        dragging = false;
        ignoreGesture = false;
        float contentX = ev.getX() + getScrollX();
        // contentX puts the touch in content coordinates, where the content spans 0..width. With
        // scrollX -800 and width 1080, x 900 gives 100 (on the content) and x 500 gives -300 (on
        // the primary menu).
        touchOnContent = state != STATE_CLOSED && contentX >= 0 && contentX < getWidth();
    }

    /**
     * Starts a drag on a mostly horizontal move past touchSlop toward a side the menu can still
     * move to, unless a view under the finger takes it.
     */
    private void checkDragStart(MotionEvent ev) {
        if (dragging || ignoreGesture) {
            return;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            int axis = dx > 0 ? 1 : -1;
            // axis 1 means the finger moves right, toward the primary side, and canMove asks
            // whether scrollX still has room that way. With no primary menu, minScrollX is 0, so a
            // closed menu cannot move right. The down point is shifted by the scroll so it matches
            // the children's layout positions.
            boolean canMove = axis > 0 ? getScrollX() > minScrollX() : getScrollX() < maxScrollX();
            // The content takes no touches while a menu is open over it.
            if (canMove && (touchOnContent
                    || !childTakesScroll(this, (int) downX + getScrollX(), (int) downY + getScrollY(), axis))) {
                startDrag();
                lastX = ev.getX();
            } else {
                // A refused horizontal attempt ends all drag attempts for this gesture, because
                // ignoreGesture stays set until endGesture.
                ignoreGesture = true;
            }
        } else if (Math.abs(dy) > touchSlop) {
            // A vertical move past the slop leaves the gesture to the children until it ends.
            ignoreGesture = true;
        }
    }

    private void startDrag() {
        dragging = true;
        // Starting from the secondary side (scrollX > 0) the range is 0..max, from the primary
        // side it is min..0, and from closed it covers both sides. Example: scrollX 300 with menus
        // 800 and 600 wide gives 0..600.
        dragMinX = getScrollX() > 0 ? 0 : minScrollX();
        dragMaxX = getScrollX() < 0 ? 0 : maxScrollX();
        if (getParent() != null) {
            // Stops ancestor views from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endGesture() {
        dragging = false;
        ignoreGesture = false;
        touchOnContent = false;
        // Recycled so the next gesture's trackVelocity starts a fresh tracker with no old samples.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Asks ScrollHelper about the topmost visible child under (x, y), given in parent's scrolled
     * coordinates, and then about its own children under the point.
     */
    private boolean childTakesScroll(ViewGroup parent, int x, int y, int axis) {
        // Walks from the last child to the first because later children draw on top. Only the
        // first visible child under the point is consulted; if it neither scrolls nor blocks, the
        // question passes to its own children.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (ScrollHelper.canScroll(child, axis) || ScrollHelper.blocksScroll(child, axis)) {
                return true;
            }
            // Converts the point into the child's own scrolled coordinates. For example, x 300 in
            // a child at left 100 with scrollX 40 becomes 240.
            return child instanceof ViewGroup && childTakesScroll((ViewGroup) child,
                    x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY(), axis);
        }
        // No visible child under the point means nothing takes the scroll.
        return false;
    }

    /**
     * A fling goes on to the next position in its direction; otherwise the menu settles on the
     * nearest one, a menu counting as open when more than half of it shows.
     */
    private void settle(float velocityX) {
        int x = getScrollX();
        int target;
        if (Math.abs(velocityX) > minFlingVelocity) {
            // A positive velocity means the finger moved right, toward the primary side: from the
            // secondary side it stops at closed, otherwise it opens the primary menu.
            if (velocityX > 0) {
                target = x > 0 ? 0 : minScrollX();
            } else {
                target = x < 0 ? 0 : maxScrollX();
            }
        } else if (x < minScrollX() / 2) {
            target = minScrollX();
        } else if (x > maxScrollX() / 2) {
            target = maxScrollX();
        } else {
            target = 0;
        }
        // Clamping stops a drag that began on one open menu from flinging over to the other. From
        // the secondary side the range is 0..max, so a primary target becomes 0.
        target = Math.max(dragMinX, Math.min(dragMaxX, target));
        // state follows the sign of the target and is set before the animation starts, so isOpen
        // reports the new position immediately.
        state = target < 0 ? STATE_PRIMARY_OPEN : (target > 0 ? STATE_SECONDARY_OPEN : STATE_CLOSED);
        moveTo(target, true);
    }

    private void moveTo(int x, boolean animate) {
        // Stops any running animation first so the new movement starts from the current scrollX.
        scroller.abortAnimation();
        if (animate) {
            // Scroller uses its default duration, and computeScroll applies each step.
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            invalidate();
        } else {
            scrollTo(x, 0);
        }
    }

    /**
     * Maps state to its resting scrollX using the current measured menu widths.
     */
    private int stateScrollX() {
        if (state == STATE_PRIMARY_OPEN) {
            return minScrollX();
        } else if (state == STATE_SECONDARY_OPEN) {
            return maxScrollX();
        }
        return 0;
    }

    private int minScrollX() {
        View primary = getPrimaryMenu();
        // A missing or GONE primary menu gives 0, which disables dragging and settling toward that
        // side.
        return primary == null || primary.getVisibility() == GONE ? 0 : -primary.getMeasuredWidth();
    }

    private int maxScrollX() {
        View secondary = getSecondaryMenu();
        return secondary == null || secondary.getVisibility() == GONE ? 0 : secondary.getMeasuredWidth();
    }
}
