/*
 * Holds only the refresh callback interface; the outer class has no state or behaviour.
 */
package com.weldenex.refresh;

/**
 * 下拉刷新、上拉加载。Only its listener is used: no layout holds this view.
 */
public class LSwipeRefreshLayout {

    public interface OnRefreshListener {
        // 下拉刷新
        void onRefresh();

        // 上拉加载更多
        void onLoadMore();
    }
}
