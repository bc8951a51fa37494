/*
 * Shows a network-state message whose text colour animates from a start ARGB colour to an end one
 * each time the text is set. The constructor reads both colours, split into channel arrays, plus a
 * repeat count and duration, and builds a reversing 0→1 animator. While the view is attached it
 * listens to NetworkManager and to its own animator. onNetworkStateChanged picks a message for the
 * state value and calls setTextAnimated, and onAnimationUpdate blends the channels each frame.
 */
package com.weldenex.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.service.NetworkManager;

public class ColorGradualChangeTextView extends TextView implements ValueAnimator.AnimatorUpdateListener,NetworkManager.NetworkStateListener {

    private ValueAnimator animator;

    /**
     * Index 0 holds alpha, then red, green and blue, as filled by unpackArgb.
     */
    private int[] startArgb = new int[4];
    private int[] endArgb = new int[4];


    public ColorGradualChangeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorChangeTextView);
        unpackArgb(array.getColor(R.styleable.ColorChangeTextView_startColor, Color.parseColor("#000000")), startArgb);
        unpackArgb(array.getColor(R.styleable.ColorChangeTextView_endColor, Color.parseColor("#ffffff")), endArgb);
        // With the default repeat count of 0 the colour changes once from start to end; larger
        // counts bounce back and forth because the repeat mode is REVERSE.
        int repeat = array.getInt(R.styleable.ColorChangeTextView_repeatCount, 0);
        int duration = array.getInt(R.styleable.ColorChangeTextView_changeDuration, 400);
        array.recycle();

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setRepeatCount(repeat);
        animator.setRepeatMode(ValueAnimator.REVERSE);
    }


    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the addListener and addUpdateListener calls in onAttachedToWindow, so a
        // detached view receives no network callbacks or color updates.
        NetworkManager.getInstance().removeListener(this);
        animator.cancel();
        animator.removeAllUpdateListeners();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NetworkManager.getInstance().addListener(this);
        // Updates are received only while attached, so a run started earlier leaves the text
        // colour unchanged until the view is attached.
        animator.addUpdateListener(this);
    }

    public void setTextAnimated(String str) {
        setText(str);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float factor = valueAnimator.getAnimatedFraction();

        // Each channel is blended linearly and truncated; e.g. alpha 0 to 255 at fraction 0.5
        // gives 127.
        int a = (int) (startArgb[0] + (endArgb[0] - startArgb[0]) * factor);
        int r = (int) (startArgb[1] + (endArgb[1] - startArgb[1]) * factor);
        int g = (int) (startArgb[2] + (endArgb[2] - startArgb[2]) * factor);
        int b = (int) (startArgb[3] + (endArgb[3] - startArgb[3]) * factor);

        setTextColor(Color.argb(a, r, g, b));
    }

    private static void unpackArgb(int argb, int pack[]) {
        for (int i = 0; i < pack.length; i++) {
            // Byte i counted from the low end goes to index length-1-i, so 0x80FF0000 unpacks to
            // {128, 255, 0, 0}; the mask keeps the sign extension of negative colours out.
            pack[pack.length - 1 - i] = (argb >> i * 8) & 0xff;
        }
    }

    @Override
    public void onNetworkStateChanged(int value) {
        String state = "未知网络";
        // Values 2, 1 and 0 choose the wifi, mobile and no-network messages; any other value keeps
        // the unknown-network default.
        switch (value){
            case 2:
                state = "当前处于WIFI状态";
                break;
            case 1:
                state = "当前处于移动网络状态";
                break;
            case 0:
                state = "当前处于无网络状态";
                break;
        }
        setTextAnimated(state);
    }
}
