/*
 * Given the actual view instance, returns the delegate that ScrollHelper should query for it.
 */
package com.weldenex.slidemenu;

import android.view.View;

/**
 * Supplies the ScrollDelegate for a view class that ScrollHelper has no built-in delegate for.
 */
public interface ScrollDelegateProvider {
    ScrollHelper.ScrollDelegate createDelegate(View v);
}
