/*
 * Shows lines of text inside a circle whose outline ring shrinks to nothing over a set duration,
 * then notifies an OnCountDownListener. Text, colours, sizes and duration come from XML attributes
 * in the constructor, which also builds the paints and a ValueAnimator from 1 to 0 that rewrites
 * sweepAngle each frame. startCountDown posts a delayed message whose handler shows the view and
 * restarts the animator. cancelCountDown drops pending messages and stops the animator, and is
 * also called on detach and from clearAnimation. onMeasure makes the view square and sets the arc,
 * background and text positions that onDraw uses.
 */
package com.weldenex.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.example.maintenancemaster.R;

/**
 * 这个View用来在页面上显示一个倒计时。
 */
public class CircleCountDownView extends View {

    /**
     * Null when no text attribute is given, in which case measuring treats the text as zero width
     * and height and nothing is drawn.
     */
    private String[] lines;

    private int textColor;
    private int textSize;

    private int backgroundColor;
    private int strokeWidth;
    private int arcColor;

    private int duration;

    private int textY;
    private int textX;

    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint arcPaint;

    private RectF arcRect;
    private RectF backgroundRect;

    private ValueAnimator animator;
    private OnCountDownListener countDownListener;
    /**
     * Starts at 360 so a full ring is drawn before any countdown; during the animation it is
     * negative.
     */
    private int sweepAngle = 360;
    /**
     * Set by onAnimationCancel and reset by onAnimationStart, so onAnimationEnd can tell a
     * finished countdown from a cancelled one, since a cancel also ends the animator.
     */
    private boolean cancelled = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // Message 1 is the delayed start posted by startCountDown.
            if (message.what == 1) {
                setVisibility(VISIBLE);
                restartAnimation();
            }

        }
    };

    public CircleCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleCountDownView);
        String text = array.getString(R.styleable.CircleCountDownView_countDownText);
        if (text != null) {
            // Lines are split on CRLF when the text contains it, otherwise on LF, so a string with
            // neither becomes a single line.
            if (text.contains("\r\n")) {
                lines = text.split("\r\n");
            } else {
                lines = text.split("\n");
            }
        }
        textColor = array.getColor(R.styleable.CircleCountDownView_countDownTextColor, Color.BLACK);
        // Defaults are 12 scaled pixels for text and 2 density pixels for the stroke, rounded to
        // the nearest pixel; the countdown defaults to 5000 ms.
        textSize = array.getDimensionPixelSize(R.styleable.CircleCountDownView_countDownTextSize, (int) (dm.scaledDensity * 12 + 0.5));
        strokeWidth = array.getDimensionPixelSize(R.styleable.CircleCountDownView_arcStrokeWidth, (int) (dm.density * 2 + 0.5f));
        arcColor = array.getColor(R.styleable.CircleCountDownView_arcColor, Color.BLACK);
        backgroundColor = array.getColor(R.styleable.CircleCountDownView_circleBackgroundColor, Color.TRANSPARENT);
        duration = array.getInteger(R.styleable.CircleCountDownView_countDownDuration, 5000);
        array.recycle();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        //描边处理
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        arcRect = new RectF();
        backgroundRect = new RectF();

        //实例化倒计时动画(1~0)
        animator = ValueAnimator.ofFloat(1, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Maps the animated value to degrees rounded to the nearest whole one and negates
                // it, so the arc is drawn counterclockwise from 3 o'clock; e.g. 0.25 gives 90.5,
                // rounded to 90, stored as -90.
                sweepAngle = (int) ((Float) animator.getAnimatedValue() * 360 + 0.5f);
                sweepAngle = -1 * sweepAngle;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a countdown that ran to its end without being cancelled reaches the
                // listener.
                if (!cancelled && countDownListener != null) {
                    /* 倒计时动画结束后,调用监听 */
                    countDownListener.onCountDownFinished();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        animator.setDuration(duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画背景圆
        canvas.drawArc(backgroundRect, 0, 360, true, backgroundPaint);

        arcPaint.setColor(arcColor);
        //画描边
        canvas.drawArc(arcRect, 0, sweepAngle, false, arcPaint);

        textPaint.setColor(textColor);
        if (lines != null && lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                // Lines are spaced exactly textSize apart, the same height getTextBlockHeight
                // assumes when sizing the view.
                canvas.drawText(lines[i], textX, textY + textSize * i, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = getMaxTextWidth();
        /* 获得文字的最大宽度 */
        int textBlockHeight = getTextBlockHeight();
        /* 获得文字的最大高度 */

        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                // When the width is not fixed it is the widest line plus horizontal padding; the
                // height is worked out the same way from the text block.
                width = getPaddingLeft() + maxWidth + getPaddingRight();
                /* 当组件的宽度为文字最大宽度时 */
                break;

            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;

            default:
                width = -1;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                height = getPaddingTop() + textBlockHeight + getPaddingBottom();
                break;

            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;

            default:
                height = -1;
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        // The larger of the two sizes is used for both sides, so the view is always square even
        // when one dimension was given exactly.
        int size = width > height ? width : height;

        // Centres the widest line; e.g. size 200 and a 90 px line give (110 / 2) + 0.5 = 55.5,
        // stored as 55.
        textX = (int) ((size - maxWidth) / 2f + 0.5f);
        // For example, with size 200, a 60 px text block of three 20 px lines and a font bottom
        // of 5, the first baseline is at (200 - 60 - 5) / 2 + 20 = 87.5, which rounds to 88.
        textY = (int) ((size - textBlockHeight - fontMetrics.bottom) / 2f + textSize + 0.5f);

        setMeasuredDimension(size, size);

        // The ring is inset by half the stroke width so the stroke, which straddles its path,
        // stays inside the view; e.g. a 6 px stroke gives an inset of 3.
        int padding = (int) (strokeWidth / 2f + 0.5);
        arcRect.set(
                getPaddingLeft() + padding,
                getPaddingTop() + padding,
                size - getPaddingRight() - padding,
                size - getPaddingBottom() - padding);

        // The filled background is inset by the full stroke width so it sits within the ring.
        backgroundRect.set(
                getPaddingLeft() + strokeWidth,
                getPaddingTop() + strokeWidth,
                size - getPaddingRight() - strokeWidth,
                size - getPaddingBottom() - strokeWidth);
    }

    private int getMaxTextWidth() {
        int maxWidth = 0;

        if (lines != null && lines.length > 0) {
            // Each line's width is rounded to the nearest pixel before comparison; the result is 0
            // when there is no text.
            maxWidth = (int) (textPaint.measureText(lines[0]) + 0.5f);

            for (int i = 1; i < lines.length; i++) {

                int width = (int) (textPaint.measureText(lines[i]) + 0.5f);

                if (maxWidth <= width) {
                    maxWidth = width;
                }
            }
        }

        return maxWidth;
    }

    private int getTextBlockHeight() {
        int height = 0;

        if (lines != null && lines.length > 0) {
            // Height is line count times textSize, e.g. 3 lines at 20 px give 60; font ascent and
            // descent are not added.
            height = lines.length * textSize;
        }

        return height;
    }

    /**
     * 在传入的毫秒数之后显示自身并开始倒计时动画
     * @param delayMillis 延迟的毫秒数
     */
    public void startCountDown(int delayMillis) {
        if (handler != null) {
            // Each call queues another message; the first one handled removes all the others
            // through cancelCountDown before the animator starts.
            handler.sendEmptyMessageDelayed(1, delayMillis);
        }
    }

    private void restartAnimation() {
        // Cancelling first drops every pending start message and stops a running countdown, so its
        // listener is not called before the animation starts again.
        cancelCountDown();

        if (animator != null) {
            animator.start();
        }
    }

    public void cancelCountDown() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        cancelCountDown();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before detach keeps a queued start from making the view visible, or a running
        // animator from invalidating it, after it has left the window.
        cancelCountDown();
        super.onDetachedFromWindow();
    }

    public void setOnCountDownListener(OnCountDownListener listener) {
        countDownListener = listener;
    }

    public interface OnCountDownListener {
        void onCountDownFinished();
    }
}
