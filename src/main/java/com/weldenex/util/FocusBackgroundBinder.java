/*
 * Links the focus state of one EditText to the look of other views. A single listener on starter
 * switches each views[i] between the two resources in bindResources[i] whenever focus changes.
 * ImageViews get image resources and all other views get background resources.
 */
package com.weldenex.util;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class FocusBackgroundBinder {
    /**
     * @param starter       起始输入框控件
     * @param views         需要随焦点切换资源的其他控件, ImageView 设置图片, 其他控件设置背景
     * @param bindResources 绑定的资源, [i][0] 为失去焦点时的资源, [i][1] 为获得焦点时的资源
     */
    public static void bindFocusResources(EditText starter,
                                          final View[] views, final int[][] bindResources) {
        // This replaces any focus listener already set on starter. Both arrays are captured by
        // reference, so later changes to their contents take effect at the next focus change.
        starter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private void setFocusedResource(int i){
                // views and bindResources must be index-aligned, with each row holding at least
                // two entries, or focus changes throw ArrayIndexOutOfBoundsException. Example:
                // with views {icon, line} and resources {{a,b},{c,d}}, gaining focus sets icon's
                // image to b and line's background to d.
                if (views[i]  instanceof ImageView) {
                    ((ImageView) views[i]).setImageResource(bindResources[i][1]);
                } else {
                    views[i].setBackgroundResource(bindResources[i][1]);
                }

            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    for (int i = 0; i < views.length; i++) {
                        setFocusedResource(i);
                    }
                } else {
                    for (int i = 0; i < views.length; i++) {
                        setUnfocusedResource(i);
                    }
                }
            }
            // Mirrors setFocusedResource using column 0, so losing focus with the example above
            // gives icon image a and line background c.
            private void setUnfocusedResource(int i){
                if (views[i]  instanceof ImageView) {
                    ((ImageView) views[i]).setImageResource(bindResources[i][0]);
                } else {
                    views[i].setBackgroundResource(bindResources[i][0]);
                }

            }
        });
    }
}
