/*
 * Shows one group's bars in a pull-to-refresh vertical list, and reuses the same list for
 * name-search results. The owner passes a group in through setGroup, which fetches that group's
 * bars. A swipe refetches the stored group. search first cancels every request tagged with this
 * fragment, then asks the server for matches. Every request carries the cached user's passport
 * name, session key and flag, and its callback writes straight into the shared BarAdapter. Tapping
 * a row opens the bar's server screen.
 */
package com.weldenex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.maintenancemaster.R;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.adapter.BarAdapter;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.model.BarGroupModel;
import com.weldenex.model.BarListModel;
import com.weldenex.model.UserModel;
import com.weldenex.view.ItemDecorationMargin;

import java.util.ArrayList;
import java.util.LinkedList;

public class BarFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BarAdapter.OnBarClickListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView barList;
    /**
     * Last group passed to setGroup, null until then; onRefresh reloads only when it is set.
     */
    private BarGroupModel group;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rt = inflater.inflate(R.layout.fmt_bar, container, false);
        // Views are wired only here, so refreshLayout and barList stay null until onCreateView has
        // run, which is why stopRefreshing and isRefreshing check for null.
        initViews(rt);
        return rt;
    }

    private void initViews(View root) {
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.bar_refresh_srl);
        refreshLayout.setColorSchemeResources(R.color.minor_indicator);
        refreshLayout.setOnRefreshListener(this);
        barList = (RecyclerView) root.findViewById(R.id.bar_barlist_rcv);
        barList.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
        barList.addItemDecoration(new ItemDecorationMargin(0,0,0,5));
        // Starts empty. The request callbacks fill it later by casting getAdapter() back to
        // BarAdapter, so the adapter set here must stay a BarAdapter.
        BarAdapter adapter = new BarAdapter(null, this);
        barList.setAdapter(adapter);
    }

    @Override
    public void onBarClicked(BarListModel model) {
        Intent intent = new Intent(getActivity(), BarServerActivity.class);
        intent.putExtra("barid", model.getBarId());
        intent.putExtra("barname", model.getBarName());
        getActivity().startActivity(intent);
        // Called after startActivity so the fade pair applies to this transition.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onRefresh() {
        // With no group there is nothing to load, so the spinner that the swipe started is
        // switched off here; nothing else would stop it.
        if (group != null) {
            // The numeric group id is sent as its decimal string, e.g. 12 becomes "12".
            loadBars(String.valueOf(group.getGroupId()));
        } else {
            stopRefreshing();
        }
    }

    public void setGroup(BarGroupModel group) {
        this.group = group;
        // A null group only clears the field; the list keeps what it last showed.
        if (group != null) {
            loadBars(String.valueOf(group.getGroupId()));
        }
    }

    /* 搜索网吧 */
    public void search(String key) {
        // A null or empty key clears the list without querying.
        if (!TextUtils.isEmpty(key)) {
            // Both loadBars and searchBars tag their requests with this fragment, so this also
            // drops a pending group load that could otherwise overwrite the newer search results.
            RequestManager.getInstance().cancelByTag(this);
            searchBars(key);
        } else {
            ((BarAdapter) barList.getAdapter()).setItems(null);
        }
    }

    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    private void loadBars(String groupId) {
        final UserModel user = UserCache.getUser(getActivity());
        // The activity, and with it the progress message, is passed only when no swipe refresh is
        // running, because a swipe already shows its own spinner.
        RequestManager.getInstance()
                .newBuilder()
                .tag(this).activity(isRefreshing() ? null : getActivity()).message("正在获取网吧信息")
                .url("getBarListByGroupId")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("groupId", groupId)
                .execute(new EntityResultParser<LinkedList<BarListModel>>() {
                    @Override
                    public void onSuccess(LinkedList<BarListModel> result) {
                        ((BarAdapter) barList.getAdapter()).setItems(result);
                        // The spinner is stopped on both success and error, so it never stays up
                        // after a reply.
                        stopRefreshing();
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        // Errors go to the inherited onRequestError; the list keeps its previous
                        // content.
                        onRequestError(message, errCode);
                        stopRefreshing();
                    }
                });
    }

    /**
     * Unlike loadBars, it passes no activity or message and never touches the spinner.
     */
    private void searchBars(String key) {
        final UserModel user = UserCache.getUser(getActivity());
        RequestManager.getInstance()
                .newBuilder()
                .tag(this)
                .url("getBarListBySearchName")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("searchKey", key)
                .execute(new EntityResultParser<ArrayList<BarListModel>>() {
                    @Override
                    public void onSuccess(ArrayList<BarListModel> items) {
                        ((BarAdapter) barList.getAdapter()).setItems(items);
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        // On failure the list is left unchanged.
                        onRequestError(message, errCode);
                    }
                });
    }
}
