/*
 * Binds a list of WarningHost records to list rows, one row per host. setHosts replaces the list
 * and setMode toggles the read-marker checkbox, and both call notifyDataSetChanged so the widget
 * calls getCount and getView again. getView reuses a recycled row through the holder kept in its
 * tag, then fills the alarm count, read state and host fields from the item that getItem returns.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.WarningHost;

import java.util.List;

public class WarningHostAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so edits to this list appear only after the next
	 * notifyDataSetChanged, such as another setHosts call.
	 */
	private List<WarningHost> hosts;
	/**
	 * 已读/未读标记显示模式：0：隐藏；其他：显示
	 */
	private int mode = 1;

	public void setHosts(List<WarningHost> hosts) {
		this.hosts = hosts;
		notifyDataSetChanged();
	}

	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return hosts == null ? 0 : hosts.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing, and getView then binds
		// nothing for that row.
		return hosts != null && hosts.size() > position ? hosts.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View warninghostView = null;
		WarningHostViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			warninghostView = inflater.inflate(R.layout.adapter_warning_host,
					parent, false);
			viewHolder = new WarningHostViewHolder(warninghostView);
			warninghostView.setTag(viewHolder);
		} else {
			warninghostView = convertView;
			viewHolder = (WarningHostViewHolder) warninghostView.getTag();
		}

		WarningHost warningHost = (WarningHost) getItem(position);
		if (warningHost != null) {
			// The read flag is an int here, and any non-zero value counts as read, so 2 is treated
			// the same as 1.
			boolean isRead = (warningHost.isRead() != 0);

			// The count goes in front of a fixed suffix, so a monitor count of 3 shows as "3项报警".
			viewHolder.warningNumberCb.setText(warningHost.getMonitorCnt()
					+ "项报警");
			viewHolder.warningNumberCb.setChecked(isRead);

			viewHolder.readedCb.setVisibility(mode == 0 ? View.GONE
					: View.VISIBLE);
			viewHolder.readedCb.setText(isRead ? "已读" : "未读");
			viewHolder.readedCb.setChecked(isRead);
			
			BarChildModel appbsinfo = warningHost.getAppbsinfo();
			if(appbsinfo != null) {
				boolean isOnline = (appbsinfo.getOnline() != 0);
				// An unread host gets the red icon whatever its online state; a read host gets
				// black when online and the offline icon otherwise.
				if(!isRead) {
					viewHolder.onlineStateCb.setBackgroundResource(R.drawable.computer_red);
				} else {
					viewHolder.onlineStateCb.setBackgroundResource(isOnline ? R.drawable.computer_black : R.drawable.computeroffline);
				}
				
				// A null nickname or IP shows a fixed placeholder text; a null computer name
				// leaves only the leading dash.
				viewHolder.nameTv.setText(appbsinfo.getNickName() == null ? "未获取到" : appbsinfo.getNickName());
				viewHolder.ipTv.setText(appbsinfo.getLocalIp() == null ? "未获取到" : appbsinfo.getLocalIp());
				viewHolder.extraTv.setText("-" + (warningHost.getComputerName() == null ? "" : warningHost.getComputerName()));
			}
		}
		return warninghostView;
	}

	/**
	 * Static, so holders keep no reference to the adapter; each one keeps the child views it
	 * looked up once when the row was inflated.
	 */
	private static final class WarningHostViewHolder {
		CheckBox onlineStateCb;
		TextView nameTv;
		TextView ipTv;
		TextView extraTv;
		CheckBox warningNumberCb;
		CheckBox readedCb;
		ImageView rightArrowIv;

		public WarningHostViewHolder(View view) {
			onlineStateCb = (CheckBox) view
					.findViewById(R.id.warning_host_online_state_cb);
			nameTv = (TextView) view.findViewById(R.id.warning_host_name_tv);
			ipTv = (TextView) view.findViewById(R.id.warning_host_ip_tv);
			extraTv = (TextView) view.findViewById(R.id.warning_host_extra_tv);
			warningNumberCb = (CheckBox) view
					.findViewById(R.id.warning_host_warningnumber_cb);
			readedCb = (CheckBox) view.findViewById(R.id.warning_host_readed_cb);
			rightArrowIv = (ImageView) view
					.findViewById(R.id.warning_host_right_arrow_iv);
		}
	}
}
