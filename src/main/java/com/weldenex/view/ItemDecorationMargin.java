package com.weldenex.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every RecyclerView item the same four margins, given in density-independent units and
 * turned into pixels on each getItemOffsets call.
 */
public class ItemDecorationMargin extends RecyclerView.ItemDecoration {
    private int left, top, right, bottom;

    public ItemDecorationMargin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        float scale = parent.getResources().getDisplayMetrics().density;
        // Each side is multiplied by the screen density and truncated, e.g. left 8 at density 2.0
        // becomes 16 px, at 1.5 becomes 12 px.
        outRect.set((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
    }
}
