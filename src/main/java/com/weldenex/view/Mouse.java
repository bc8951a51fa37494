/*
 * Overlays on-screen pointer controls and turns touches into pointer, move, scroll, scale and
 * fling callbacks on one OnMouseChangeListener. Touches on the layout itself go to GestureHandler,
 * which feeds a GestureDetector and, with two or more pointers, a ScaleGestureDetector, and times
 * long presses, drags and two-finger holds with queued LongPressHandler messages. Touches on the
 * child parts go through TouchDispatcher to handleButtonTouch or handleSmallTouch, which drag
 * views by translation and report the large mouse's position. MouseHandler runs delayed work:
 * shrinking the large mouse into the small one, pushing the small one to a side edge, and
 * repeating pointer events while the mouse sits at an edge. The touch mode set by setTouchMode
 * picks the visible view and whether single-finger scrolls move the cursor view or report touch
 * coordinates.
 */
package com.weldenex.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.util.VibratorHelper;

import java.lang.ref.WeakReference;

public class Mouse extends FrameLayout implements View.OnClickListener {

    /**
     * Child views found by id in onFinishInflate; every method that uses them assumes inflation
     * has finished.
     */
    private View mouseCursor;
	/**
	 * The large mouse; its layout position plus translation is the position dispatchPointer
	 * reports and updateEdges tests against the layout bounds.
	 */
	private View mouse;
	private View mouseCenter;
	private View smallMouse;
	private View mouseLeft;
	private View mouseRight;
	private View mouseBottom;
	private View mouseTop;

	/**
	 * Carries every MSG_MOUSE_* message and also runs the Fling runnable, so removing its messages
	 * or callbacks stops that work.
	 */
	private MouseHandler mMouseHandler;
	private Fling mFling;

	private GestureHandler mGestureHandler;

	// configuration
	private int mAutoHideDelay = 5 * 1000;
	/**
	 * Milliseconds for the shrink and grow scale animations; mMoveDuration is the length of the
	 * clamping moves made through moveBy.
	 */
	private long mAnimDuration = 200;
	private long mMoveDuration = 300;

	/**
	 * Pointer id taken on ACTION_DOWN in the child handlers; only moves by this pointer drag a
	 * view.
	 */
	private int mTouchPointerId;

	/**
	 * Message codes for MouseHandler; cancelAllMessages removes all three.
	 */
	private static final int MSG_MOUSE_HIDE = 0;
	private static final int MSG_MOUSE_SNAP_SMALL = 1;
	private static final int MSG_MOUSE_REPEAT_MOUSE_EVENT = 2;

	private OnMouseChangeListener listener;

	/**
	 * Edge flags, each -1, 0 or 1 for the low edge, inside, or the high edge; written by
	 * updateEdges for the mouse view or updateEdgeFlags for a touch point, and read by the repeat
	 * loop.
	 */
	private int edgeX, edgeY;
	/**
	 * Used only in updateEdges' bottom test, so the mouse counts as at the bottom edge that many
	 * pixels early.
	 */
	private int bottomInset; // bottom for layout

	/**
	 * Raw movement summed since the small mouse was pressed; compared with the touch slop on
	 * release to tell a drag from a tap.
	 */
	private float mTotalMovedX, mTotalMovedY;
	private float mTmpLastX, mTmpLastY;
	private int mTouchSlop;

	private int touchMode;

    /**
     * Mode values checked by setTouchMode and GestureHandler; setTouchMode also handles the value
     * 3, and any other value leaves visibilities as they were.
     */
    private final int modeHidden = 1;
    private final int modeCursor = 2;

    public Mouse(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Order matters: the handlers exist before setTouchMode runs, since it clears their messages
     * and, for the large-mouse mode, moves the mouse; mFling needs mMouseHandler to post on.
     */
    @Override
	protected void onFinishInflate() {

		mouseCursor = findViewById(R.id.mouse_cursor);

		mouse = findViewById(R.id.mouse);
		mouseCenter = findViewById(R.id.mouse_center);

		smallMouse = findViewById(R.id.small_mouse);
		mouseLeft = findViewById(R.id.mouse_left);

		mouseRight = findViewById(R.id.mouse_right);

		mouseBottom = findViewById(R.id.mouse_bottom);
		mouseTop = findViewById(R.id.mouse_top);

		// One dispatcher serves every child and routes by view id.
		final TouchDispatcher dispatcher = new TouchDispatcher();
		 mouseCenter.setOnTouchListener(dispatcher);
		mouseLeft.setOnTouchListener(dispatcher);
		mouseRight.setOnTouchListener(dispatcher);
		mouseTop.setOnClickListener(this);
		mouseBottom.setOnClickListener(this);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		// The touch listener returns true for every small-mouse event, so short taps reach onClick
		// through handleSmallTouch rather than through this click listener.
		smallMouse.setOnClickListener(this);
		smallMouse.setOnTouchListener(dispatcher);

		mMouseHandler = new MouseHandler(this);
		mGestureHandler = new GestureHandler();
		mFling = new Fling(mMouseHandler);

		// The initial mode comes from the stored settings.
		setTouchMode(AppSettings.getInstance(getContext()).getVncTouchMode());
	}

	@Override
	protected void onDetachedFromWindow() {

		// Drops pending hide, snap and repeat messages and stops a running fling so no delayed
		// step touches the view after detach.
		cancelAllMessages();
		if (mFling != null) {
			mFling.stop();
		}

		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child consumes land here; handleTouch always returns true so the layout
		// keeps getting the rest of the gesture.
		return this.mGestureHandler.handleTouch(event);
	}

	/**
	 * Drags the small mouse by raw-coordinate deltas of the tracked pointer; on release it snaps
	 * to a side if the summed movement reached the touch slop on either axis, else it acts as a
	 * click. Example: slop 8, total X 5 and Y -9, so |Y| reaches 8 and requestSnap runs.
	 */
	private boolean handleSmallTouch(View v, MotionEvent event) {
		final int action = event.getActionMasked();
		final int pid = event.getPointerId(event.getActionIndex());

		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Re-bases the last position when the tracked id goes down again, so the next move
			// starts from here instead of jumping.
			if (mTouchPointerId == pid) {
				mTmpLastX = event.getRawX();
				mTmpLastY = event.getRawY();
			}

			break;
		case MotionEvent.ACTION_DOWN:
			mTouchPointerId = pid;
			smallMouse.setPressed(true);
			mTmpLastX = event.getRawX();
			mTmpLastY = event.getRawY();
			mTotalMovedX = mTotalMovedY = 0;

			// A pending snap would move the view while the finger is dragging it.
			cancelSnapRequest();
			break;
		case MotionEvent.ACTION_CANCEL:
		// A cancel counts as a release, so a short cancelled touch still clicks.
		case MotionEvent.ACTION_UP:
			if (mTotalMovedX >= mTouchSlop || mTotalMovedX <= -mTouchSlop
					|| mTotalMovedY >= mTouchSlop || mTotalMovedY <= -mTouchSlop) {
				requestSnap();
			} else {
				onClick(v);
			}

			smallMouse.setPressed(false);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchPointerId == pid) {
				float dx = event.getRawX() - mTmpLastX;
				float dy = event.getRawY() - mTmpLastY;
				mTotalMovedX += dx;
				mTotalMovedY += dy;
				mTmpLastX = event.getRawX();
				mTmpLastY = event.getRawY();

				// Zero duration makes the view follow the finger; each call adds to the current
				// translation with no bounds check.
				animateTranslation(smallMouse, dx, dy, 0);

			}
			break;
		}

		return true;
	}

	/**
	 * Handles a press on any part of the large mouse: left and right send a down event at once,
	 * every part sends its up or cancel, and tracked-pointer moves drag the whole mouse and then
	 * report it. Auto-hide is paused while pressed and restarted on release.
	 */
	private boolean handleButtonTouch(View v, MotionEvent event) {
		final int action = event.getActionMasked();
		final int metaKey = event.getMetaState();
		final float x = event.getRawX();
		final float y = event.getRawY();
		final int pid = event.getPointerId(event.getActionIndex());

		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mTouchPointerId == pid) {
				mTmpLastX = x;
				mTmpLastY = y;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mTouchPointerId = pid;

			v.setPressed(true);

			// Keeps the large mouse from shrinking away under the finger.
			cancelAutoHide();

			mTmpLastX = x;
			mTmpLastY = y;

			if (v == mouseLeft || v == mouseRight) {
				// The center part sends no down event but still sends its up or cancel below.
				dispatchPointer(v, action, metaKey, 0, 0);
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scheduleAutoHide();

			// Ends any edge repeat before the final up is sent, so no repeated event follows it.
			stopRepeat();

			dispatchPointer(v, action, metaKey, 0, 0);

			v.setPressed(false);

			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchPointerId == pid) {
				float dx = x - mTmpLastX;
				float dy = y - mTmpLastY;
				mTmpLastX = x;
				mTmpLastY = y;

				// Dragging any part moves the whole mouse view, not only the touched part.
				animateTranslation(mouse, dx, dy, 0);

				dispatchEdgeEvent(v, action, metaKey);

			}

			break;
		}

		return true;
	}

	/**
	 * Reports the mouse's top-left in layout coordinates, its size, which button part is pressed,
	 * the given edge flags and a step of 20; nothing is sent while no listener is set.
	 */
	private void dispatchPointer(View v, int action, int metaKey, int edgeX, int edgeY) {
		if (listener != null) {
			listener.onPointer(
					mouse.getLeft() + mouse.getTranslationX(), mouse.getTop() + mouse.getTranslationY(),
					action, metaKey, v == mouseLeft, v == mouseRight, mouse.getWidth(), mouse.getHeight(), edgeX, edgeY, 20);
		}
	}

	/**
	 * True while the edge repeat loop runs; MouseHandler re-posts only while it stays true.
	 */
	private boolean repeating = false;

	/**
	 * At an edge, the first move schedules an immediate repeat and later moves send nothing, since
	 * the loop resends the event with current edge flags every 30 ms; away from edges each move
	 * sends one event with zero flags. Example: mouse left plus translation at -2 gives edgeX -1
	 * and starts the loop.
	 */
	private void dispatchEdgeEvent(View v, int action, int metaKey) {
		updateEdges();
		if (edgeX != 0 || edgeY != 0) {
			if (!repeating) {
				repeating = true;
				scheduleRepeat(v, action, metaKey, 0);
			}
		} else {
			repeating = false;
			dispatchPointer(v, action, metaKey, 0, 0);
		}
	}

	private void scheduleAutoHide() {
		// Removing first leaves only one hide pending, so each call restarts the 5 s countdown.
		this.mMouseHandler.removeMessages(MSG_MOUSE_HIDE);
		this.mMouseHandler.sendEmptyMessageDelayed(MSG_MOUSE_HIDE, mAutoHideDelay);
	}

	/**
	 * After 30 ms, shrinks a visible large mouse into the small one, or else pushes the small one
	 * to a side edge; each branch removes its pending message first so repeated calls do not
	 * stack.
	 */
	public void refreshCursorState() {
        if (mouse.getVisibility() == VISIBLE) {
            mMouseHandler.removeMessages(MSG_MOUSE_HIDE);
            mMouseHandler.sendEmptyMessageDelayed(MSG_MOUSE_HIDE, 30);
        } else {
            mMouseHandler.removeMessages(MSG_MOUSE_SNAP_SMALL);
            mMouseHandler.sendEmptyMessageDelayed(MSG_MOUSE_SNAP_SMALL, 30);
        }
    }

	private void cancelAutoHide() {
		this.mMouseHandler.removeMessages(MSG_MOUSE_HIDE);
	}

	private void requestSnap() {
        // Even a zero delay runs later through the queue, after the current touch event is
        // handled.
        this.mMouseHandler.sendEmptyMessageDelayed(MSG_MOUSE_SNAP_SMALL, 0);
    }

	private void cancelSnapRequest() {
        this.mMouseHandler.removeMessages(MSG_MOUSE_SNAP_SMALL);
    }

	private void scheduleRepeat(View target, int action, int metaKey, int delay) {
		// Packs the view, action and meta state into the message so MouseHandler can resend the
		// same pointer event.
		Message msg = this.mMouseHandler.obtainMessage(MSG_MOUSE_REPEAT_MOUSE_EVENT);
		msg.obj = target;
		msg.arg1 = action;
		msg.arg2 = metaKey;
		this.mMouseHandler.sendMessageDelayed(msg, delay);
	}

	private void stopRepeat() {
		// Clearing the flag matters too: dispatchEdgeEvent starts a new loop only while repeating
		// is false.
		this.repeating = false;
		this.mMouseHandler.removeMessages(MSG_MOUSE_REPEAT_MOUSE_EVENT);
	}

	private void cancelAllMessages() {
		// The null check covers calls before onFinishInflate has created the handler.
		if (this.mMouseHandler != null) {
			this.mMouseHandler.removeMessages(MSG_MOUSE_HIDE);
			this.mMouseHandler.removeMessages(MSG_MOUSE_SNAP_SMALL);
			this.mMouseHandler.removeMessages(MSG_MOUSE_REPEAT_MOUSE_EVENT);
		}
	}

	/**
	 * With no extra bounds the view is clamped to the layout, so moveBy(view, 0, 0, d) only pulls
	 * an out-of-bounds view back inside over d ms.
	 */
	private void moveBy(View view, float dx, float dy, long duration) {
        moveClamped(view, dx, dy, duration, 0, 0, null);
    }

	/**
	 * Output buffer for moveClamped, shared by onScroll and Fling.run; each reads it right after
	 * its own call on the same thread.
	 */
	private final float[] movedDelta = new float[2];

	/**
	 *
	 * @param view
	 * @param dx
	 * @param dy
	 * @param duration
	 * @param dw The extra bounds for visible area, in px, the width.
	 * @param dh The extra bounds for visible area, in px, the height.
	 * @param adjustedDelta If not null, return the delta value applied on dx
	 *            and dy.
	 */
	private void moveClamped(View view, float dx, float dy, long duration, float dw,
			float dh, float[] adjustedDelta) {

		// Translation limits that keep the view's left and top at or above 0 and its right and
		// bottom within the layout plus dw and dh. Example: left 100, right 150, width 400, dw 0
		// gives a range of -100 to 250; at translation 240, dx 30 aims at 270 and is cut to 10.
		final float minDx = -view.getLeft();
		final float maxDx = getWidth() + dw - view.getRight();
		final float minDy = -view.getTop();
		final float maxDy = getHeight() + dh - view.getBottom();

		final double toDx = view.getTranslationX() + dx;
		final double toDy = view.getTranslationY() + dy;

		if (toDx < minDx) {
			dx = minDx - view.getTranslationX();
		} else if (toDx > maxDx) {
			dx = maxDx - view.getTranslationX();
		}

		if (toDy < minDy) {
			dy = minDy - view.getTranslationY();
		} else if (toDy > maxDy) {
			dy = maxDy - view.getTranslationY();
		}

		// No animator is started when there is nothing to move.
		if (dx != 0 || dy != 0) {
			PropertyValuesHolder xp = PropertyValuesHolder.ofFloat("translationX",
					view.getTranslationX(), view.getTranslationX() + dx);
			PropertyValuesHolder yp = PropertyValuesHolder.ofFloat("translationY",
					view.getTranslationY(), view.getTranslationY() + dy);

			ObjectAnimator.ofPropertyValuesHolder(view, xp, yp).setDuration(duration).start();
		}

		// Reports the clamped deltas; a zero on an axis means the view was already at its limit
		// there or no move was asked for.
		if (adjustedDelta != null) {
			adjustedDelta[0] = dx;
			adjustedDelta[1] = dy;
		}
	}

	/**
	 * Sets -1 when the mouse's left or top edge is at or past 0, and 1 when its right edge reaches
	 * the width or its bottom reaches the height less bottomInset.
	 */
	private void updateEdges() {
		if (mouse.getLeft() + mouse.getTranslationX() <= 0)
			edgeX = -1;
		else if (mouse.getRight() + mouse.getTranslationX() >= getWidth())
			edgeX = 1;
		else
			edgeX = 0;

		if (mouse.getTop() + mouse.getTranslationY() <= 0)
			edgeY = -1;
		else if (mouse.getBottom() + mouse.getTranslationY() >= getHeight() - bottomInset)
			edgeY = 1;
		else
			edgeY = 0;
	}

	public void setBottomInset(int inset) {
		this.bottomInset = inset;
	}

	/**
	 * Cancels pending hide, snap and repeat messages, then shows nothing for modeHidden, the
	 * cursor for modeCursor, or the large mouse for 3, pulled back inside the layout over
	 * mMoveDuration.
	 */
	public void setTouchMode(int touchMode) {
		this.touchMode = touchMode;
		cancelAllMessages();
		switch (touchMode) {
		case modeHidden:
			mouse.setVisibility(View.INVISIBLE);
			smallMouse.setVisibility(View.INVISIBLE);
			mouseCursor.setVisibility(View.INVISIBLE);
			break;
		case modeCursor:
			mouse.setVisibility(View.INVISIBLE);
			smallMouse.setVisibility(View.INVISIBLE);
			mouseCursor.setVisibility(View.VISIBLE);
			break;
		case 3:
			smallMouse.setVisibility(View.INVISIBLE);
			mouse.setVisibility(View.VISIBLE);
			mouseCursor.setVisibility(View.INVISIBLE);
			moveBy(mouse, 0, 0, mMoveDuration);
			break;
		default:
			break;
		}
	}

	/**
	 * Flags a touch point, in view coordinates, as at an edge when within edgeSize px of it.
	 * Example: width 1080, edgeSize 150, x 950 gives 950 + 150 ≥ 1080, so edgeX is 1.
	 */
	private void updateEdgeFlags(MotionEvent e, final int edgeSize) {
		final float x = e.getX();
		final float y = e.getY();

		if (x <= edgeSize) {
			edgeX = -1;
		} else if (x + edgeSize >= getWidth()) {
			edgeX = 1;
		} else {
			edgeX = 0;
		}

		if (y <= edgeSize) {
			edgeY = -1;
		} else if (y + edgeSize >= getHeight()) {
			edgeY = 1;
		} else {
			edgeY = 0;
		}
	}

	/**
	 * Holds the view weakly so queued messages do not keep it reachable; a message arriving after
	 * it is gone does nothing.
	 */
	private static final class MouseHandler extends Handler {
		private WeakReference<Mouse> mRef;

		MouseHandler(Mouse m) {
			this.mRef = new WeakReference<Mouse>(m);
		}

		@Override
		public void handleMessage(Message msg) {
			Mouse mouse = mRef.get();
			if (mouse == null)
				return;

			switch (msg.what) {
			case MSG_MOUSE_HIDE:
				mouse.animateShrinkToSmall();
				break;
			case MSG_MOUSE_SNAP_SMALL:
				// Half the layout width as threshold sends the small mouse to the nearer side
				// edge.
				mouse.keepSmallInBounds(mouse.getCenterX(), 2);
				break;
			case MSG_MOUSE_REPEAT_MOUSE_EVENT:
				// The check ends the loop once dispatchEdgeEvent has cleared repeating; otherwise
				// each pass sends the event with current edge flags and re-posts itself 30 ms
				// later.
				if (mouse.repeating) {
					mouse.dispatchPointer((View) msg.obj, msg.arg1, msg.arg2, mouse.edgeX,
							mouse.edgeY);
					mouse.scheduleRepeat((View) msg.obj, msg.arg1, msg.arg2, 30);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves relative to the current translation with no clamping.
	 */
	private void animateTranslation(View view, float toX, float toY, long duration) {
		PropertyValuesHolder xp = PropertyValuesHolder.ofFloat("translationX",
				view.getTranslationX(), view.getTranslationX() + toX);
		PropertyValuesHolder yp = PropertyValuesHolder.ofFloat("translationY",
				view.getTranslationY(), view.getTranslationY() + toY);
		ObjectAnimator.ofPropertyValuesHolder(view, xp, yp).setDuration(duration).start();
	}

	/** Shrinks the mouse, then hides it and shows the small mouse in its place. */
	private void animateShrinkToSmall() {
		// Target scale is small size over large size, for example 40 / 200 = 0.2; the pivot is the
		// mouse center less its layout left and top. On end the mouse hides and
		// animateSmallToCenter places the small one.
		final float sx = (float) smallMouse.getWidth() / mouse.getWidth();
		final float sy = (float) smallMouse.getWidth() / mouse.getHeight();
		final float[] p = getMouseCenter();
		ScaleAnimation anim = new ScaleAnimation(1.0f, sx, 1.0f, sy, p[0] - mouse.getLeft(), p[1]
				- mouse.getTop());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mouse.setVisibility(View.INVISIBLE);
				animateSmallToCenter();
			}
		});
		anim.setDuration(mAnimDuration);
		mouse.startAnimation(anim);
	}

	/**
	 * Reverse of the shrink; on end the mouse is pulled back inside the layout and the auto-hide
	 * countdown restarts, so it shrinks again 5 s after growing unless pressed.
	 */
	private void animateGrowFromSmall() {
		final float sx = (float) smallMouse.getWidth() / mouse.getWidth();
		final float sy = (float) smallMouse.getWidth() / mouse.getHeight();
		final float[] p = getMouseCenter();
		ScaleAnimation anim = new ScaleAnimation(sx, 1.0f, sy, 1.0f, p[0] - mouse.getLeft(), p[1]
				- mouse.getTop());
		anim.setDuration(mAnimDuration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				settleMouse();
				scheduleAutoHide();
			}
		});
		mouse.startAnimation(anim);
	}

	/** Moves the small mouse onto the mouse center and shows it. */
	private void animateSmallToCenter() {
		// Both centers are in layout coordinates with translation; the small view's new
		// translation is its current one plus the gap between the centers. Example: mouse center
		// 300, small center 120, translation 10 gives 190.
		final float mx = mouse.getLeft() + mouse.getTranslationX() + mouse.getWidth() / 2f;
		final float my = mouse.getTop() + mouse.getTranslationY() + mouse.getHeight() / 2f;
		final float sx = smallMouse.getLeft() + smallMouse.getWidth() / 2f
				+ smallMouse.getTranslationX();
		final float sy = smallMouse.getTop() + smallMouse.getHeight() / 2f
				+ smallMouse.getTranslationY();

		PropertyValuesHolder xp = PropertyValuesHolder.ofFloat("translationX",
				smallMouse.getTranslationX(), mx - sx + smallMouse.getTranslationX());
		PropertyValuesHolder yp = PropertyValuesHolder.ofFloat("translationY",
				smallMouse.getTranslationY(), my - sy + smallMouse.getTranslationY());
		// Zero duration jumps the small mouse; the end listener then shows it and pushes it to a
		// side edge.
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(smallMouse, xp, yp).setDuration(
				0);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				smallMouse.setVisibility(View.VISIBLE);
				keepSmallInBounds(getCenterX(), 2);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		anim.start();
	}

	/**
	 * Half the layout width; both snap callers pass it as the threshold.
	 */
	public float getCenterX() {
		return getWidth() / 2f;
	}

	@Override
	public void onClick(View v) {
		// Only the small mouse acts, reached from handleSmallTouch when a touch moved less than
		// the slop.
		switch (v.getId()) {
		case R.id.small_mouse:
			animateToSmall();
			break;
		}
	}

	private class TouchDispatcher implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.mouse_center:
			case R.id.mouse_left:
			case R.id.mouse_right:
			case R.id.mouse_top:
			case R.id.mouse_bottom:
				return handleButtonTouch(v, event);
			case R.id.small_mouse:
				return handleSmallTouch(v, event);
			}

			// Other ids are left to the view's default touch handling.
			return false;
		}

	}

	/**
	 * Moves the large mouse in 10 ms so its center sits on the small mouse's center, then swaps
	 * visibility and grows it in place.
	 */
	private void animateToSmall() {
		float[] sp = getSmallCenter();
		float[] mp = getMouseCenter();
		PropertyValuesHolder xp = PropertyValuesHolder.ofFloat("translationX",
				mouse.getTranslationX(), mouse.getTranslationX() + sp[0] - mp[0]);
		PropertyValuesHolder yp = PropertyValuesHolder.ofFloat("translationY",
				mouse.getTranslationY(), mouse.getTranslationY() + sp[1] - mp[1]);
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mouse, xp, yp).setDuration(10);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				smallMouse.setVisibility(View.INVISIBLE);
				mouse.setVisibility(View.VISIBLE);
				animateGrowFromSmall();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		anim.start();
	}

	private void settleMouse() {
		moveBy(mouse, 0, 0, mMoveDuration);
	}

	/** axis: 2 keeps the small mouse off the left/right edges, 1 off the top/bottom edges. */
	private void keepSmallInBounds(final float threshold, final int axis) {
		// Worked with the half-width threshold both callers pass: width 1000, small 100, left 300
		// is ≤ 500, so it moves by -500, cut by moveClamped to left 0; left 600 is ≥ 400, so it
		// moves by +500, cut so its right edge sits at 1000.
		if (axis == 2) {
			final float max = getWidth() - smallMouse.getWidth() - threshold;
			float current = smallMouse.getLeft() + smallMouse.getTranslationX();
			if (current <= threshold)
				moveBy(smallMouse, -threshold, 0, mMoveDuration);
			else if (current >= max)
				moveBy(smallMouse, threshold, 0, mMoveDuration);
		} else if (axis == 1) {
			final float max = getHeight() - smallMouse.getHeight() - threshold;
			float current = smallMouse.getTop() + smallMouse.getTranslationY();
			if (current <= threshold)
				moveBy(smallMouse, 0, -threshold, mMoveDuration);
			else if (current >= max)
				moveBy(smallMouse, 0, threshold, mMoveDuration);
		}
	}

	/**
	 * Center in layout coordinates, including translation.
	 */
	private float[] getSmallCenter() {
		return new float[] { smallMouse.getLeft() + smallMouse.getTranslationX()
				+ smallMouse.getWidth() / 2f,
				smallMouse.getTop() + smallMouse.getTranslationY() + smallMouse.getHeight() / 2f, };
	}

	private float[] getMouseCenter() {
		return new float[] { mouse.getLeft() + mouse.getTranslationX() + mouse.getWidth() / 2f,
				mouse.getTop() + mouse.getTranslationY() + mouse.getHeight() / 2f, };
	}

	/**
	 * Callbacks the host receives; in onPointer, action holds a MotionEvent action, left and right
	 * name the pressed button, and edgeX and edgeY use the -1, 0, 1 flags.
	 */
	public interface OnMouseChangeListener {

		void onScale(ScaleGestureDetector e);

		void onTwoFingerScroll(float x, float y, float distanceY);

		void onPointer(float newX, float newY, int action, int metaKey, boolean left,
					   boolean right, int width, int height, int edgeX, int edgeY, int step);

		void onMove(float distanceX, float distanceY);

		void onFling(float velocityX, float velocityY);

		void onReset();
	}

	public void setMouseChangedListener(OnMouseChangeListener listener) {
		// Set this before the layout gets touches: GestureHandler calls the listener without a
		// null check.
		this.listener = listener;
	}

	/**
	 * Gesture callbacks for touches on the layout. GestureDetector's own long press is off; timed
	 * LongPressHandler messages decide between a long press, a drag after a recent tap, and a
	 * two-finger hold.
	 */
	private final class GestureHandler extends GestureDetector.SimpleOnGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		private final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
		private final long tapTimeout = ViewConfiguration.getTapTimeout();

		/**
		 * 50 dp in pixels, for example 100 px at density 2; used as the edge band for touch
		 * points.
		 */
		private final int edgeThresholdPx;
		private final GestureDetector gestureDetector;
		private final ScaleGestureDetector scaleDetector;
		/**
		 * Set while the scale detector is active or the factor is off 1; scrolls and flings are
		 * held back while it is true.
		 */
		private boolean scaling = false;

		/**
		 * Set by LongPressHandler when a press is held past the long-press timeout while a
		 * single-tap window is still queued, so tap then hold becomes a left-button drag.
		 */
		private boolean dragging = false;
		private Handler timerHandler;

		/**
		 * Codes for timerHandler; MSG_SINGLE_TAP and MSG_TOUCH_HOLD do nothing when delivered and
		 * act only as markers while still queued.
		 */
		private static final int MSG_SINGLE_TAP = 0;
		private static final int MSG_LONG_PRESS = 1;
		private static final int MSG_TOUCH_HOLD = 2;

		/**
		 * Set by a long press so that the same touch's later single-tap confirmation sends no left
		 * click.
		 */
		private boolean longPressed = false;
		/**
		 * GestureDetector calls onDoubleTap before onDown for the second press, so this flag skips
		 * the long-press timer for that press; endTouch clears it.
		 */
		private boolean doubleTapped = false;

		/**
		 * First finger's down point, where a two-finger hold is reported as a long press.
		 */
		private float downX, downY;

		/**
		 * Event time of the last two-finger scroll; flings within 100 ms of it skip the listener's
		 * onFling.
		 */
		private long lastScrollTime = 0L;

		/**
		 * Throttles two-finger scroll callbacks to one per 100 ms of event time.
		 */
		private long lastTwoFingerNotifyTime = 0L;

		public GestureHandler() {
			gestureDetector = new GestureDetector(getContext(), this);
			gestureDetector.setIsLongpressEnabled(false);
			scaleDetector = new ScaleGestureDetector(getContext(), this);
			timerHandler = new LongPressHandler(this, Mouse.this);
			edgeThresholdPx = (int) (50.0f * getContext().getResources().getDisplayMetrics().density);
		}

		public boolean handleTouch(MotionEvent event) {
			// The gesture detector sees every event; the scale detector only events with two or
			// more pointers.
			gestureDetector.onTouchEvent(event);

			if (event.getPointerCount() >= 2) {
				scaleDetector.onTouchEvent(event);
			}

			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger opens a hold window of tapTimeout, restarted by each extra
				// finger.
				scheduleHoldTimeout();
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the last finger inside the hold window reports a long press at the first
				// finger's down point; setLocation moves the event there, so endTouch uses that
				// point as well.
				if (isHoldPending()) {
					event.setLocation(downX, downY);
					onLongPress(event);
				}
				endTouch(event);
				break;
			}

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch first stops a running fling and schedules no long press.
			dragging = false;
			longPressed = false;
			if (mFling.running) {
				mFling.stop();
			} else if (!doubleTapped) {
				scheduleLongPress(e);
			}
			return true;
		}

		/**
		 * Ends a drag with a left-button event at the touch point, or at the cursor's top-left in
		 * modeCursor, then drops any pending long press.
		 */
		public void endTouch(MotionEvent event) {

			if (dragging) {
				float mouseX = touchMode != modeCursor ? event.getX() : mouseCursor.getLeft()
						+ mouseCursor.getTranslationX();
				float mouseY = touchMode != modeCursor ? event.getY() : mouseCursor.getTop()
						+ mouseCursor.getTranslationY();
				listener.onPointer(mouseX, mouseY, event.getActionMasked(), 0, true, false, 0, 0, 0, 0, 0);
			}

			cancelLongPress();
			doubleTapped = false;

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Sends a left down and up, then opens a single-tap window of longPressTimeout + 1000
			// ms from the tap's event time; holding a new press past the long-press timeout inside
			// it starts a drag.
			if (!longPressed) {

				float mouseX = touchMode != modeCursor ? e.getX() : mouseCursor.getLeft()
						+ mouseCursor.getTranslationX();
				float mouseY = touchMode != modeCursor ? e.getY() : mouseCursor.getTop()
						+ mouseCursor.getTranslationY();

				listener.onPointer(mouseX, mouseY, MotionEvent.ACTION_DOWN, 0, true, false, 0, 0, 0, 0, 0);
				listener.onPointer(mouseX, mouseY, MotionEvent.ACTION_UP, 0, true, false, 0, 0, 0, 0, 0);
				scheduleSingleTap(e);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			doubleTapped = true;
			// The two calls send two full left clicks, and each opens another single-tap window.
			onSingleTapConfirmed(e);
			onSingleTapConfirmed(e);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			this.longPressed = true;

			float mouseX = touchMode != modeCursor ? e.getX() : mouseCursor.getLeft()
					+ mouseCursor.getTranslationX();
			float mouseY = touchMode != modeCursor ? e.getY() : mouseCursor.getTop()
					+ mouseCursor.getTranslationY();
            // onReset is called before the right-button down and up pair.
            listener.onReset();
			listener.onPointer(mouseX, mouseY, MotionEvent.ACTION_DOWN, 0, false, true, 0, 0, 0, 0, 0);
			listener.onPointer(mouseX, mouseY, MotionEvent.ACTION_UP, 0, false, true, 0, 0, 0, 0, 0);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Any scroll cancels the pending long press; while a two-finger hold window is open
			// nothing else happens.
			cancelLongPress();
			if (isHoldPending()) {
				return true;
			}

			if (e2.getPointerCount() >= 2) {
				long eventTime = e2.getEventTime();
				// Two fingers: sends at most one scroll per 100 ms, and only for a vertical step
				// of at least 5 px when not scaling, for example distanceY 7 at 150 ms after the
				// last send.
				if (eventTime - lastTwoFingerNotifyTime >= 100) {
					if (!scaling && (distanceY >= 5 || distanceY <= -5)) {
						listener.onTwoFingerScroll(e2.getX(), e2.getY(), distanceY);
						lastTwoFingerNotifyTime = eventTime;
					}
				}
				lastScrollTime = eventTime;
			} else if (!scaling) {
				// Outside modeCursor a single finger either drags with edge flags from the touch
				// point or reports the raw scroll distance to onMove.
				if (touchMode != modeCursor) {
					updateEdgeFlags(e2, edgeThresholdPx);

					if (dragging) {
						listener.onPointer(distanceX + e2.getX(), e2.getY() + distanceY, MotionEvent.ACTION_DOWN, 0, true, false,
								edgeThresholdPx, edgeThresholdPx, edgeX, edgeY, 20);
					} else
						listener.onMove(distanceX, distanceY);
				} else {
					// GestureDetector distances are previous minus current, so the negation is the
					// finger's movement.
					final float toX = -distanceX;
					final float toY = -distanceY;
					// The cursor's own size is passed as extra bounds, so it can move until its
					// top-left reaches the far edge.
					moveClamped(mouseCursor, toX, toY, 0, mouseCursor.getWidth(),
							mouseCursor.getHeight(), movedDelta);
					// Only axes the cursor could not move on reach onMove. Example: at the right
					// limit, a move of +12, -3 yields clamped deltas 0 and -3, so onMove gets 12,
					// 0.
					if (movedDelta[0] == 0 && movedDelta[1] == 0) {
						listener.onMove(toX, toY);
					} else if (movedDelta[0] == 0) {
						listener.onMove(toX, 0);
					} else if (movedDelta[1] == 0) {
						listener.onMove(0, toY);
					}

					float mouseX = mouseCursor.getLeft() + mouseCursor.getTranslationX();
					float mouseY = mouseCursor.getTop() + mouseCursor.getTranslationY();
					if (dragging) {
						listener.onPointer(mouseX, mouseY, MotionEvent.ACTION_DOWN, 0, true, false, mouseCursor.getWidth(),
								mouseCursor.getHeight(), 0, 0, 10);
					}
				}

			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Either axis must pass 120 px/s; the local fling starts whenever the first branch
			// fails for mode or timing reasons while no scale, drag or hold is active.
			if (Math.abs(velocityX) > 120 || Math.abs(velocityY) > 120) {
				if (touchMode != modeCursor && !scaling
						&& e2.getEventTime() - lastScrollTime >= 100 && !dragging && !isHoldPending()) {
					listener.onFling(velocityX, velocityY);
				} else if (!scaling && !dragging && !isHoldPending()) {
					// start negates again, so the fling ends up with velocity / 8 in the fling
					// direction.
					mFling.start(-(velocityX / 8f), -(velocityY / 8f));
				}

			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float s = detector.getScaleFactor();
			// Factors more than 1.3% from 1 reach onScale. The second test can keep scaling set
			// without notifying; only when both fail is scaling cleared, letting scrolls and
			// flings through again.
			if (listener != null && (s >= 1.013 || s <= 0.987)) {
				listener.onScale(detector);
				scaling = true;
			} else if (s >= 1.003 || s <= 0.997) {
				scaling = true;
			} else {
				scaling = false;
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}

		private void scheduleSingleTap(MotionEvent e) {
			// Absolute uptime from the tap's event time, so the window does not depend on when
			// this runs.
			timerHandler.sendEmptyMessageAtTime(MSG_SINGLE_TAP,
					e.getEventTime() + longPressTimeout + 1000);
		}

		private void scheduleLongPress(MotionEvent e) {
			Message message = timerHandler.obtainMessage(MSG_LONG_PRESS);
			// A copy is queued because the detector's event can be reused after dispatch;
			// LongPressHandler recycles the copy after use.
			message.obj = MotionEvent.obtain(e);
			timerHandler.sendMessageAtTime(message, e.getEventTime() + longPressTimeout);
		}

		private void cancelLongPress() {
			timerHandler.removeMessages(MSG_LONG_PRESS);
		}

		private void scheduleHoldTimeout() {
			timerHandler.removeMessages(MSG_TOUCH_HOLD);
			timerHandler.sendEmptyMessageDelayed(MSG_TOUCH_HOLD, tapTimeout);
		}

		private boolean isHoldPending() {
			// True within tapTimeout of the last extra finger going down.
			return timerHandler.hasMessages(MSG_TOUCH_HOLD);
		}

	}

	/**
	 * Holds the gesture handler and the view weakly; a MSG_LONG_PRESS that fires while a
	 * single-tap window is queued starts a drag with a 100 ms vibration, otherwise it runs
	 * onLongPress with the copied event.
	 */
	private static final class LongPressHandler extends Handler {
		private WeakReference<GestureHandler> gestureRef;
		private WeakReference<Mouse> mouseRef;

		public LongPressHandler(GestureHandler handler, Mouse mouse) {
			this.gestureRef = new WeakReference<GestureHandler>(handler);
			this.mouseRef = new WeakReference<Mouse>(mouse);
		}

		@Override
		public void handleMessage(Message msg) {

			GestureHandler handler = gestureRef.get();
			Mouse mouse = mouseRef.get();

			if (handler == null || mouse == null) {
				return;
			}

			if (msg.what == GestureHandler.MSG_LONG_PRESS && hasMessages(GestureHandler.MSG_SINGLE_TAP)) {
				handler.dragging = true;
				VibratorHelper.vibrate(mouse.getContext(), 100L);
			} else if (msg.what == GestureHandler.MSG_LONG_PRESS) {
				MotionEvent e = (MotionEvent) msg.obj;
				handler.onLongPress(e);
				e.recycle();
			}
		}
	}

	/**
	 * Runs on mMouseHandler every 50 ms, moving the cursor by the current velocity and decaying it
	 * until both components are small.
	 */
	private class Fling implements Runnable {
		long lastUptime;
		private boolean running;
		PointF velocity = new PointF();

		Handler handler;

		Fling(Handler handler) {
			this.handler = handler;
		}

		void stop() {
			running = false;
			handler.removeCallbacks(this);
		}

		void start(float velocityX, float velocityY) {
			// The sign flip undoes the one in onFling; its first step runs 50 ms later.
			velocity.x = -velocityX;
			velocity.y = -velocityY;
			running = true;

			lastUptime = SystemClock.uptimeMillis();
			handler.postDelayed(this, 50);
		}

		public void run() {
			long thisUptime = SystemClock.uptimeMillis();
			long elapsed = thisUptime - lastUptime;
			lastUptime += elapsed;

			// Step is velocity times elapsed over 100 px. Example: fling 1600 px/s gives velocity
			// 200; 50 ms elapsed moves 100 px, and blocked axes send 50 px to onMove.
			final float toX = velocity.x * elapsed / 100;
			final float toY = velocity.y * elapsed / 100;

			moveClamped(mouseCursor, toX, toY, 0, 0, 0, movedDelta);

			if (movedDelta[0] == 0 && movedDelta[1] == 0) {
				listener.onMove(velocity.x * elapsed / 200, velocity.y * elapsed / 200);
			} else if (movedDelta[0] == 0) {
				listener.onMove(velocity.x * elapsed / 200, 0);
			} else if (movedDelta[1] == 0) {
				listener.onMove(0, velocity.y * elapsed / 200);
			}

			// Decay is 0.8 per 50 ms elapsed, so 200 becomes 160 after one regular step.
			double decay = Math.pow(0.8, (double) elapsed / 50);
			velocity.x *= decay;
			velocity.y *= decay;

			// Stops once both components are 0.5 or less.
			if (Math.abs(velocity.x) > 0.5 || Math.abs(velocity.y) > 0.5) {
				handler.postDelayed(this, 50);
			} else {
				stop();
			}
		}
	}

}
