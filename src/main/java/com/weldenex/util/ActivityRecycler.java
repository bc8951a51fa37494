/*
 * Tears down an Activity's views and references so they can be garbage-collected. recycleActivity
 * drops the window background, walks the content view tree clearing backgrounds and ImageView
 * drawables, and then detaches every child. It then uses reflection to null the activity's own
 * reference fields, dismissing any showing Dialog or PopupWindow first. Last, it nulls any
 * InputMethodManager field that points at a View created with this same activity. Each pass uses
 * only the Activity it is given, and no state is kept between calls.
 */
package com.weldenex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

public class ActivityRecycler {

    public static void recycleActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        // Releases the drawable held by the window itself before the content tree is walked.
        activity.getWindow().setBackgroundDrawable(null);
        ViewGroup group = activity.findViewById(android.R.id.content);

        // The whole tree is walked before removeAllViews, because once the children are detached
        // they can no longer be reached from the content group to have their drawables cleared.
        recycleView(group);
        if (group != null) {
            group.removeAllViews();
        }

        // Field clearing runs after the view work, so the views and dialogs the fields reference
        // have already been stripped or dismissed when the references are dropped.
        clearActivityFields(activity);
        // The activity doubles as the Context whose views are matched by identity against the
        // input method manager's fields.
        fixInputMethodLeak(activity);
    }

    // release view
    private static void recycleView(View v) {
        // CircleImageView is not support
        if (v.getClass().getName().equals("android.support.v4.widget.CircleImageView")) {
            // Returning here also skips the child walk below, so such a view and its whole subtree
            // keep their drawables.
            return;
        }

        if (v != null && v.getBackground() != null) {
            // setBackground exists only from API 16 (JELLY_BEAN); older releases have only
            // setBackgroundDrawable, which clears the background the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                v.setBackground(null);
            }else{
                v.setBackgroundDrawable(null);
            }
        }

        // An ImageView loses both its background (above) and its image drawable.
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // The child count is read once; the recursion clears drawables but never adds or
            // removes children, so the count stays valid. Recursion depth equals the depth of the
            // hierarchy.
            int size = group.getChildCount();

            for (int i = 0; i < size; i++) {
                View child = group.getChildAt(i);
                recycleView(child);
            }
        }
    }

    // clear Activity fields
    private static void clearActivityFields(Activity activity) {
        if (activity == null) {
            return;
        }

        // getDeclaredFields covers only the fields declared on the concrete runtime class, static
        // ones included. Fields inherited from Activity or intermediate base classes are not
        // touched.
        Field[] declaredFields = activity.getClass().getDeclaredFields();
        if (declaredFields != null) {
            for (Field field : declaredFields) {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                try {

                    Object obj = field.get(activity);

                    // Primitive fields come back from Field.get as wrapper objects. They are
                    // skipped because they hold no references and a primitive field cannot be set
                    // to null.
                    if (obj instanceof Byte
                            || obj instanceof Short
                            || obj instanceof Integer
                            || obj instanceof Long
                            || obj instanceof Float
                            || obj instanceof Double
                            || obj instanceof Character
                            || obj instanceof Boolean) {
                        continue;
                    }

                    // A showing dialog is dismissed before its reference is dropped, so it is not
                    // left on screen for an activity that is going away.
                    if (obj instanceof Dialog) {
                        Dialog dialog = (Dialog) obj;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    if (obj instanceof PopupWindow) {
                        PopupWindow pw = (PopupWindow) obj;
                        if (pw.isShowing()) {
                            pw.dismiss();
                        }
                    }

                    // Every remaining field is nulled: dismissed dialogs, popups, other objects,
                    // and fields that were already null.
                    field.set(activity, null);
                } catch (IllegalAccessException e) {
                    // An access failure is only logged, and the loop goes on with the next field.
                    AppLogger.error("Recycler", e.getMessage());
                }

            }

        }
    }

    // fix input method leak
    private static void fixInputMethodLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {
            return;
        }

        // Fields are found by scanning the manager's runtime class rather than by fixed names, so
        // any View-valued field declared there is examined.
        Field[] fields = imm.getClass().getDeclaredFields();

        if (fields == null) {
            return;
        }

        for (Field field : fields) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            try {

                Object obj = field.get(imm);

                if (obj instanceof View) {

                    /*
                     * InputMethodManager 中的字段引用到的 View 的 context 等于 destContext 时，
                     * 将其置为 null 以解决内存泄露问题。
                     */
                    boolean isSuitable = ((View) obj).getContext() == destContext;

                    // The match is by reference equality with this activity instance, so views
                    // belonging to any other context stay referenced.
                    if (isSuitable) {
                        field.set(imm, null);

                        String info = "fixInputMethodManagerLeak , context is suitable, field = " + field.getName();
                        info += " leak dest_context=" + destContext;
                        AppLogger.debug("Recycler", info);
                    }
                }
            } catch (IllegalAccessException e) {
                AppLogger.error("Recycler", e.getMessage());
            }
        }

    }

}
