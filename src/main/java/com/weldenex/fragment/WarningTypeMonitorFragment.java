/*
 * Shows warning counts grouped by monitor type, with a horizontal row of type tabs above the list.
 * The tabs come from a MonitorPanel, which must be handed in through setMonitorPanel before
 * onActivityCreated; without it the tab row stays empty. Every load goes through loadWarningStats,
 * first with an empty type and then with each tab the user picks. The reply replaces the list's
 * contents. Tapping a row opens the hosts screen for that row's monitor type.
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
import com.weldenex.activity.TypeWarningHostsActivity;
import com.weldenex.adapter.TypeTabAdapter;
import com.weldenex.adapter.WarningTypeMonitorAdapter;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.model.MonitorPanel;
import com.weldenex.model.NumbericalWarningTypeHost;
import com.weldenex.model.UserModel;
import com.weldenex.refresh.LSwipeRefreshLayout;
import com.weldenex.view.ItemDecorationMargin;

import java.util.LinkedList;

public class WarningTypeMonitorFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		BaseActivity.KeyListener, TypeTabAdapter.OnItemSelectedListener, LSwipeRefreshLayout.OnRefreshListener
{
	private RecyclerView tabsRecyclerView;
	private ListView monitorListView;
	private TypeTabAdapter tabAdapter;
	private WarningTypeMonitorAdapter listAdapter;
	private MonitorPanel monitorPanel;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
			savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fmt_warning_type_monitor, container, false);
		initViews(v);
		return v;
	}

	private void initViews(View v)
	{
		tabsRecyclerView = (RecyclerView) v.findViewById(R.id.warning_type_monitor_tabs_rv);
		// A one-row horizontal staggered grid, so tabs sit side by side and scroll sideways.
		tabsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		tabsRecyclerView.addItemDecoration(new ItemDecorationMargin(10, 0, 0, 0));
		monitorListView = (ListView) v.findViewById(R.id.warning_type_monitor_list_lv);

		tabAdapter = new TypeTabAdapter();
		tabAdapter.setOnSelectedItemListener(this);
		tabsRecyclerView.setAdapter(tabAdapter);

		listAdapter = new WarningTypeMonitorAdapter();
		monitorListView.setAdapter(listAdapter);
		monitorListView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		((BaseActivity) getActivity()).addKeyListener(this);
		if (monitorPanel != null)
		{
			tabAdapter.setTabNames(monitorPanel.getListMonitorType());
		}
		// The first load uses an empty type, before any tab is chosen.
		loadWarningStats("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A null item is ignored and no screen opens.
		NumbericalWarningTypeHost type = (NumbericalWarningTypeHost) listAdapter.getItem(position);
		if (type != null)
		{
			openWarningHosts(type.getMonitorType());
		}
	}

	private void openWarningHosts(String warningType)
	{
		Intent intent = new Intent(getActivity(), TypeWarningHostsActivity.class);
		intent.putExtra("warningType", warningType);
		startActivity(intent);
	}

	@Override
	public void onItemSelected(String type)
	{
		loadWarningStats(type);
	}

	private void loadWarningStats(String type)
	{
		UserModel user = UserCache.getUser(getActivity());
		// Sends the cached user's name, session key and flag with the type, and passes a progress
		// message tied to the host activity. String.valueOf turns a null type into the text null.
		RequestManager.getInstance()
				.newBuilder()
				.activity(getActivity())
				.message("正在获取报警项统计数据...")
				.url("getWarningInfoByMonitorType")
				.tag(this)
				.param("username", user.getPassportName())
				.param("sessionKey", user.getSessionKey())
				.param("flag", user.getFlag())
				.param("monitorType", String.valueOf(type))
				.execute(new EntityResultParser<LinkedList<NumbericalWarningTypeHost>>()
				{
					@Override
					public void onSuccess(LinkedList<NumbericalWarningTypeHost> types)
					{
						listAdapter.setTypes(types);
					}

					@Override
					public void onError(String msg, int type)
					{
						// Failures go to the inherited onRequestError with the message and error
						// type.
						onRequestError(msg, type);
					}
				});
	}

	/**
	 * Only takes effect if called before onActivityCreated, the one place where the panel's
	 * monitor types become tab names.
	 */
	public void setMonitorPanel(MonitorPanel monitorPanel)
	{
		this.monitorPanel = monitorPanel;
	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	public void onLoadMore()
	{

	}


}
