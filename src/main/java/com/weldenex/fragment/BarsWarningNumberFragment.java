/*
 * Shows a horizontal strip of group tabs and, under it, the warning counts of the bars in the
 * selected group. The panel passed to setMonitorPanel fills the tabs once the activity exists, and
 * the first tab is selected. Selecting a tab requests that group's warning bars and puts them in
 * the list. Tapping a bar opens a separate screen with its id and name.
 */
package com.weldenex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.maintenancemaster.R;
import com.weldenex.activity.BaseActivity;
import com.weldenex.activity.WarningHostActivity;
import com.weldenex.adapter.BarWarningNumberAdapter;
import com.weldenex.adapter.GroupTabAdapter;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.model.GroupTab;
import com.weldenex.model.MonitorPanel;
import com.weldenex.model.NumbericalWarningBar;
import com.weldenex.model.UserModel;
import com.weldenex.refresh.LSwipeRefreshLayout;
import com.weldenex.view.ItemDecorationMargin;

import java.util.LinkedList;

public class BarsWarningNumberFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, BaseActivity.KeyListener,
        GroupTabAdapter.OnItemSelectedListener, LSwipeRefreshLayout.OnRefreshListener {

    /**
     * Single-row horizontal strip of group tabs; its selection drives which bars are listed.
     */
    private RecyclerView tabsRecyclerView;
    private ListView barListView;

    private GroupTabAdapter tabAdapter;
    private BarWarningNumberAdapter barAdapter;
    /**
     * Must be set before onActivityCreated for tabs to appear, since it is read only there.
     */
    private MonitorPanel monitorPanel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fmt_bars_waring_number, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        tabsRecyclerView = (RecyclerView) rootView.findViewById(R.id.warning_number_tabs_rv);
        // One span with horizontal orientation lays the tabs out in a single row that scrolls
        // sideways.
        final StaggeredGridLayoutManager gridLayoutManager
                = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        tabsRecyclerView.setLayoutManager(gridLayoutManager);
        final ItemDecorationMargin decoration = new ItemDecorationMargin(10, 0, 0, 0);
        tabsRecyclerView.addItemDecoration(decoration);

        barListView = (ListView) rootView.findViewById(R.id.warning_number_bar_list_lv);

        tabAdapter = new GroupTabAdapter();
        // The fragment is the tab listener, so a tab selection reaches onItemSelected and loads
        // that group's bars.
        tabAdapter.setOnSelectedItemListener(this);
        tabsRecyclerView.setAdapter(tabAdapter);

        barAdapter = new BarWarningNumberAdapter();
        barListView.setAdapter(barAdapter);
        barListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).addKeyListener(this);
        // A null panel leaves the tab strip and the bar list empty.
        showPanel(monitorPanel);
    }

    private void showPanel(MonitorPanel monitorPanel) {
        if (monitorPanel != null) {
            tabAdapter.setGroupTabs(monitorPanel.getListGroup());
            tabAdapter.setSelectedPosition(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the adapter's current rows, so the cast assumes it holds only
        // NumbericalWarningBar items.
        openBarHost((NumbericalWarningBar) barAdapter.getItem(position));
    }

    @Override
    public void onItemSelected(GroupTab groupTab) {
        loadWarningBars(groupTab);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * A null bar opens nothing. The bar id is sent as a string, so a numeric id arrives as its
     * decimal text.
     */
    private void openBarHost(NumbericalWarningBar warningBar) {
        if (warningBar != null) {
            Intent intent = new Intent(getActivity(), WarningHostActivity.class);
            intent.putExtra("barId", String.valueOf(warningBar.getBarId()));
            intent.putExtra("barName", warningBar.getBarName());
            startActivity(intent);
        }
    }

    /**
     * A null tab sends no request. On success the adapter gets the server's list as it is, null
     * included.
     */
    private void loadWarningBars(final GroupTab groupTab) {
        if (groupTab != null) {
            final UserModel user = UserCache.getUser(getActivity());
            //request warning info of the group's bars
            RequestManager.getInstance().newBuilder()
                    .activity(getActivity()).message("正在获取网吧报警信息...").url("getWarningInfoByGroupName").tag(this)
                    .param("username", user.getPassportName()).param("sessionKey", user.getSessionKey())
                    .param("flag", user.getFlag()).param("groupId", String.valueOf(groupTab.getGroupId()))
                    .execute(new EntityResultParser<LinkedList<NumbericalWarningBar>>() {
                        @Override
                        public void onSuccess(LinkedList<NumbericalWarningBar> warningBars) {
                            //set bars info to list
                            barAdapter.setBarList(warningBars);
                        }

                        @Override
                        public void onError(String errorMessage, int errorCode) {
                            onRequestError(errorMessage, errorCode);
                        }
                    });

        }
    }

    /**
     * Only stores the panel; the tabs are filled later in onActivityCreated.
     */
    public void setMonitorPanel(MonitorPanel monitorPanel) {
        this.monitorPanel = monitorPanel;
    }

}
