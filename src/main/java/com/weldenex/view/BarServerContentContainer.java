/*
 * Lets the user drag this layout sideways by changing its translationX, kept within 0 and its own
 * width, and then animates it to one end or the other. onInterceptTouchEvent takes over the
 * gesture once a horizontal move passes the touch slop, and onTouchEvent moves the view and feeds
 * a VelocityTracker. On release, settle or snapToEnd start the Scroller, and computeScroll copies
 * its position into translationX frame by frame. When an end is reached it tells the
 * OnCompleteScrollListener. velocityTracker exists only between onAttachedToWindow and
 * onDetachedFromWindow.
 */
package com.weldenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class BarServerContentContainer extends LinearLayout {

    private VelocityTracker velocityTracker;
    /**
     * Drives the settle animation along x only; its current x is applied as translationX in
     * computeScroll.
     */
    private Scroller scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
    private boolean dragging;
    /**
     * lastX and lastY hold the previous event's raw coordinates, so every delta is measured from
     * the last event rather than from the first touch.
     */
    private int lastX;
    private int lastY;
    /**
     * Raw x at the moment dragging began, compared with lastX in settle to tell the fling
     * direction.
     */
    private int downX;
    private final int touchSlop;

    public BarServerContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
    }

    public void setOnCompleteScrollListener(OnCompleteScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        velocityTracker.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because this view's own translation would shift
        // event-local coordinates while it is being dragged.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        boolean intercept = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that lands while the settle animation runs stops it where it is and
                // takes the gesture, so the user grabs the moving view.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    intercept = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.abs(x - lastX);
                int dy = Math.abs(y - lastY);
                // Only a move that is at least the touch slop and more horizontal than vertical
                // starts a drag, leaving vertical gestures to the children.
                if (dx >= touchSlop && dx > dy) {
                    dragging = true;
                    intercept = true;
                    downX = x;
                }
                break;
        }

        lastX = x;
        lastY = y;
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // A copy is given the raw coordinates before being tracked so the velocity is
                    // in screen space; the copy is recycled right after.
                    MotionEvent rawEvent = MotionEvent.obtain(event);
                    rawEvent.setLocation(x, y);
                    velocityTracker.addMovement(rawEvent);
                    rawEvent.recycle();
                    moveBy(x - lastX);
                } else if (Math.abs(x - lastX) > touchSlop) {
                    dragging = true;
                    downX = x;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // A tap or other release with no drag still animates the view to the end at its
                // full width.
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    settle(vx);
                } else {
                    snapToEnd();
                }
                // Cleared on every release so the next gesture's velocity does not include old
                // samples.
                velocityTracker.clear();
                dragging = false;
                break;
        }

        lastX = x;
        lastY = y;

        // Always consumes the event so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void moveBy(int dx) {
        int maxWidth = getWidth();
        float translationX = getTranslationX() + dx;

        // A step that would leave the 0..width range is dropped entirely rather than clamped, so
        // the view stops just short of an edge.
        if (translationX < 0 || translationX > maxWidth) {
            dx = 0;
        }

        setTranslationX(getTranslationX() + dx);
    }

    /**
     * A fling faster than 400 px/s follows the drag direction; a slower release goes to the far
     * end only past a third of the width, e.g. width 900 with translation 301 animates to 900,
     * while 300 returns to 0.
     */
    private void settle(float vx) {
        if (Math.abs(vx) > 400) {
            if (lastX > downX) {
                animateTo(getWidth(), vx);
            } else {
                animateTo(0, vx);
            }
        } else {
            if (getTranslationX() > getWidth() / 3) {
                animateTo(getWidth(), vx);
            } else {
                animateTo(0, vx);
            }
        }
    }

    private OnCompleteScrollListener scrollListener;

    private void snapToEnd() {
        animateTo(getWidth(), 0);
    }

    private void animateTo(int x, float vx) {
        scroller.abortAnimation();
        final float speed = Math.abs(vx);
        final int dx = (int) (x - getTranslationX());
        // Duration is three times the time the distance would take at the release speed, capped at
        // 300 ms: dx 300 at 6000 px/s gives 50 ms × 3 = 150 ms, while at 1500 px/s it gives 600
        // ms, capped to 300.
        final int dt = Math.min(Math.round(Math.abs(dx / speed) * 1000) * 3, 300);
        scroller.startScroll((int) getTranslationX(), 0, dx, 0, dt);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setTranslationX(scroller.getCurrX());

            // The end callback fires once translationX is at or beyond the width, the start
            // callback once it is at or below 0.
            if (getTranslationX() >= getWidth()) {
                dispatchEndReached();
            } else if (getTranslationX() <= 0) {
                dispatchStartReached();
            }

            invalidate();
        }
    }

    private void dispatchEndReached() {
        if (scrollListener != null) {
            scrollListener.onEndReached();
        }
    }

    private void dispatchStartReached() {
        if (scrollListener != null) {
            scrollListener.onStartReached();
        }
    }

    public interface OnCompleteScrollListener {
        void onStartReached();

        void onEndReached();
    }
}
