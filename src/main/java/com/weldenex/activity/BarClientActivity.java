/*
 * Lists the client machines of one bar in a four-column grid and lets the user open a remote
 * session on an online one. The bar is identified by intent extras (barid, barname, barwanip,
 * barwanport, barserverflag), read again at each step rather than kept in fields. Loading goes
 * through getBarClientListByBarId, both at start and on pull-to-refresh. A tap on an online client
 * reports the connection, sends a channel message through sendRedisChannelMsg and, only once that
 * succeeds, opens VncCanvasActivity with the connection values.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.BarClientAdapter;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarClient;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;
import com.weldenex.util.VncConnectHelper;
import com.weldenex.view.ItemDecorationMargin;
import com.weldenex.vnc.VncCanvasActivity;
import com.weldenex.vnc.VncConstants;

import java.util.LinkedList;

/**
 * 类名: BarClientActivity
 * 描述: 网吧网管下客户机界面：
 */
public class BarClientActivity extends BaseActivity
	implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BarClientAdapter.OnClientClickListener {

	private TextView             titleView;
	private View                 backButton;
	private RecyclerView         recyclerView;
	private SwipeRefreshLayout   refreshLayout;

	@Override
	protected void initialize(Bundle savedInstanceState) {
		initViews();
	}

	@Override
	protected int layoutResId() {
		return R.layout.aty_barclient;
	}

	private void initViews() {

		backButton = findViewById(R.id.title_back_tv);
		backButton.setOnClickListener(this);
		titleView = (TextView)findViewById(R.id.title_subject_tv);

		// Client Content Begin
		recyclerView = (RecyclerView) findViewById(R.id.barclient_list_rcv);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.barclient_refresh_srl);
		refreshLayout.setColorSchemeResources(R.color.minor_indicator);
		refreshLayout.setOnRefreshListener(this);
		// The adapter starts with no items; loadClientList fills it through updateItems, and
		// onSuccess relies on this adapter being a BarClientAdapter.
		recyclerView.setAdapter(new BarClientAdapter(null, this));
		recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
		recyclerView.addItemDecoration(new ItemDecorationMargin(2, 0, 0, 2));
		// Title
		titleView.setText(
			nullToDash(getIntent().getStringExtra("barname"))
			.concat(" - 客户机列表"));
		// With no barname extra the title reads "-- - 客户机列表"; the list request starts at once.
		loadClientList(getIntent().getStringExtra("barid"));
	}

	@Override
	protected int statusBarColor() {
		return getResources().getColor(R.color.major_blue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back_tv:
				onBackPressed();
				break;
		}
	}

	@Override
	public void onClientClicked(BarClient client) {
		connectClient(client);
	}

	/**
	 * 函数名: connectClient
	 * 功  能: 打开当前客户机
	 * 参  数: [model]
	 * 返回值: void
	 */
	private void connectClient(BarClient model) {
		// Any nonzero online value counts as online; offline clients only get a toast.
		if (model.getIsOnline() != 0) {
			// 记录本次连接信息
			BarChildModel childModel = new BarChildModel();
			childModel.setBarId(getIntent().getStringExtra("barid"));
			childModel.setFlag(getIntent().getStringExtra("barserverflag"));
			childModel.setLocalIp(model.getIp());
			String wanPort = getIntent().getStringExtra("barwanport");
			// No WAN port, or port "0", means connect type 0; any other value, for example "5900",
			// gives 1. openVncCanvas applies the same rule.
			childModel.setConnectType(wanPort == null || wanPort.equals("0") ? 0 : 1);
			// Report Connection
			VncConnectHelper.reportConnectInfo(this, childModel, true);
			// Request Connect Allow
			requestConnection(
				model,
				getIntent().getStringExtra("barid"),
				getIntent().getStringExtra("barname"),
				getIntent().getStringExtra("barwanip"),
				wanPort);
		} else {
			ToastUtils.showToast(getApplicationContext(), "客户机不在线，无法远程");
		}
	}

	@Override
	public void onRefresh() {
		loadClientList(getIntent().getStringExtra("barid"));
	}

	/**
	 * 函数名: stopRefreshing
	 * 功  能: 停止下拉刷新动画
	 * 参  数: []
	 * 返回值: void
	 */
	private void stopRefreshing() {
		if (refreshLayout != null && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * 函数名: isRefreshing
	 * 功  能: 当前是否正在下拉刷新
	 * 参  数: []
	 * 返回值: boolean
	 */
	private boolean isRefreshing() {
		return refreshLayout != null && refreshLayout.isRefreshing();
	}

	/**
	 * 函数名: loadClientList
	 * 功  能: 加载客户机数据
	 * 参  数: [barId]
	 * 返回值: void
	 */
	private void loadClientList(String barId) {
		// An empty or blank bar id shows a finishing dialog and sends no request; this also
		// happens on refresh.
		if (barId == null || barId.trim().length() == 0) {
			showFinishDialog("维护大师", "网吧ID缺失!");
			return;
		}

		UserModel user = UserCache.getUser(this);
		// While the swipe spinner runs, no activity is passed to the builder; on the first load
		// this activity is passed along with the message text.
		RequestManager.getInstance().newBuilder().tag(this)
			.activity(isRefreshing() ? null : this)
			.message("正在获取客户机信息")
			.url("getBarClientListByBarId")
			.param("username", user.getPassportName())
			.param("sessionKey", user.getSessionKey())
			.param("flag", user.getFlag())
			.param("barId", barId)
			.execute(new EntityResultParser<LinkedList<BarClient>>() {
				@Override
				public void onSuccess(LinkedList<BarClient> result) {
					// Both callbacks stop the spinner, so it ends on success and on failure alike;
					// on the first load it is not spinning and this does nothing.
					stopRefreshing();
					BarClientAdapter adapter = (BarClientAdapter) recyclerView.getAdapter();
					adapter.updateItems(result);
				}

				@Override
				public void onError(String cause, int code) {
					stopRefreshing();
					handleError(cause, code);
				}
			});
	}

	/**
	 * 函数名: requestConnection
	 * 功  能: 根据客户机信息发起远控连接请求
	 * 参  数: [model, barId, barName, wanIp, wanPort]
	 * 返回值: void
	 */
	private void requestConnection(final BarClient model, final String barId, final String barName, final String wanIp, final String wanPort) {

		UserModel user = UserCache.getUser(this);
		// The message combines the user's passport name and remote key with the bar id, the tapped
		// client's flag and VncConstants.FLAG_DISABLED.
		String channelMessage = VncConnectHelper.buildChannelMsg(
			user.getPassportName(), barId, model.getFlag(),
			user.getRemoteKey(), VncConstants.FLAG_DISABLED
		);

		RequestManager.getInstance().newBuilder()
			.activity(this).message("正在建立连接...")
			.tag(this).url("sendRedisChannelMsg")
			.param("username", user.getPassportName())
			.param("sessionKey", user.getSessionKey())
			.param("channelMsg", channelMessage)
			.param("flag", user.getFlag())
			.execute(new EntityResultParser<Object>() {
				@Override
				public void onSuccess(Object result) {
					// The VNC screen opens only after the server accepts the channel message; on
					// error handleError runs and nothing opens.
					openVncCanvas(model, barName, barId, wanIp, wanPort);
				}

				@Override
				public void onError(String cause, int code) {
					handleError(cause, code);
				}
			});
	}

	@SuppressWarnings("all")
	private void openVncCanvas(BarClient client, String barname, String barid, String wanip, String wanport) {

		// Unlike the model reported in connectClient, this one carries the client's own flag, the
		// bar name, WAN IP and port, which buildConnectValues turns into the connection extra; the
		// client name goes along as typename.
		BarChildModel childModel = new BarChildModel();
		childModel.setFlag(client.getFlag());
		childModel.setBarId(barid);
		childModel.setBarName(barname);
		childModel.setLocalIp(client.getIp());
		childModel.setWanIp(wanip);
		childModel.setPport(wanport);
		childModel.setConnectType(wanport == null || wanport.equals("0") ? 0 : 1);

		UserModel user = UserCache.getUser(this);
		Intent intent = new Intent(this, VncCanvasActivity.class);
		intent.putExtra("android.androidVNC.CONNECTION", VncConnectHelper.buildConnectValues(user.getPassportName(), user.getRemoteKey(), childModel));
		intent.putExtra("typename", client.getName());
		startActivity(intent);
	}

	private String nullToDash(String source) {
		return source == null ? "--" : source;
	}
}
