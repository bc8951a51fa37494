/*
 * Lists the hosts for an alarm type, each row showing the host's online icon, names and a
 * remote-control label. getView binds the row and stores the bound host in the row's holder, and
 * that holder is also the click listener for the remote label. A click passes that host to
 * VncConnectHelper.connectBar. Its status callback writes the new online state into the host and
 * refreshes the list, and its completion callback opens the VNC session for the same host.
 */
package com.weldenex.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.activity.BaseActivity;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.WarningTypeHost;
import com.weldenex.util.VncConnectHelper;

import java.util.LinkedList;

public class WarningTypeHostAdapter extends BaseAdapter {

	private LinkedList<WarningTypeHost> warningTypes;

	public void setWarningTypes(LinkedList<WarningTypeHost> warningTypes) {
		this.warningTypes = warningTypes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (warningTypes == null ? 0 : warningTypes.size());
	}

	@Override
	public Object getItem(int position) {
		return (warningTypes != null && warningTypes.size() > position ? warningTypes
				.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		WarningTypeHostViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.adapter_type_warning_hosts,
					parent, false);
			viewHolder = new WarningTypeHostViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (WarningTypeHostViewHolder) view.getTag();
		}

		WarningTypeHost warningTypeHost = (WarningTypeHost) getItem(position);
		if (warningTypeHost != null
				&& warningTypeHost.getAppbsinfo() != null) {
			BarChildModel appbsinfo = warningTypeHost.getAppbsinfo();
			// Any non-zero online value counts as online and gives the orange icon, orange text
			// and the remote-control label; zero gives the offline icon, gray text and the offline
			// label.
			boolean online = (appbsinfo.getOnline() != 0);
			viewHolder.onlineStateCb
					.setBackgroundResource(online ? R.drawable.computer_orange
							: R.drawable.computeroffline);
			viewHolder.hostNameTv.setText(appbsinfo.getNickName());
			viewHolder.barNameTv.setText(warningTypeHost.getAppbsinfo()
					.getBarName());
			Resources resources = view.getResources();
			viewHolder.remoteTv
					.setTextColor(resources.getColor(appbsinfo.getOnline() != 0 ? R.color.orange
							: R.color.text_gray));
			viewHolder.remoteTv.setText(appbsinfo.getOnline() != 0 ? "远程控制"
					: "当前离线");
		}
		
		// Set outside the binding block, so a recycled row whose item has no host info clears the
		// earlier host instead of keeping it.
		viewHolder.appbsinfo = warningTypeHost != null ? warningTypeHost.getAppbsinfo() : null;
		
		return view;
	}

	/**
	 * Non-static, so the callbacks can call the adapter's notifyDataSetChanged; each holder
	 * registers itself once as the click listener for its remote label.
	 */
	private final class WarningTypeHostViewHolder implements View.OnClickListener {
		CheckBox onlineStateCb;
		TextView hostNameTv;
		TextView barNameTv;
		TextView remoteTv;

		BarChildModel appbsinfo;
		
		WarningTypeHostViewHolder(View view) {
			onlineStateCb = (CheckBox) view
					.findViewById(R.id.type_warning_hosts_online_state_cb);
			hostNameTv = (TextView) view
					.findViewById(R.id.type_warning_hosts_hostname_tv);
			barNameTv = (TextView) view
					.findViewById(R.id.type_warning_hosts_barname_tv);
			remoteTv = (TextView) view
					.findViewById(R.id.type_warning_hosts_remote_tv);
			remoteTv.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if (remoteTv != null) {
				// The host tapped; the callbacks use it even if the row is rebound meanwhile.
				final BarChildModel host = appbsinfo;
				// The view's context is cast to BaseActivity, so the list must be shown inside a
				// BaseActivity or this cast throws ClassCastException.
				VncConnectHelper.connectBar((BaseActivity) v.getContext(),
						host, new VncConnectHelper.ConnectCallback() {

							@Override
							public void onStatus(Integer onlineState) {
								// This changes the shared host model, so the refresh redraws this
								// row, and any other row bound to the same object, with the new
								// state.
								host.setOnline(onlineState);
								notifyDataSetChanged();
							}

							@Override
							public void onDone() {
								VncConnectHelper.openVnc(
										(BaseActivity) remoteTv.getContext(),
										host);
							}

						});
			}

		}
	}
}
