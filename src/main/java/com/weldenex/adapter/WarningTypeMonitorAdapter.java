/*
 * Shows one row for each monitored alarm type, with the type name and how many hosts report it.
 * setTypes swaps in the list and refreshes. getView recycles rows through a holder kept in the
 * view tag and binds nothing when getItem returns null for an out-of-range position.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.NumbericalWarningTypeHost;

import java.util.List;

public class WarningTypeMonitorAdapter extends BaseAdapter {

	private List<NumbericalWarningTypeHost> types;

	public void setTypes(List<NumbericalWarningTypeHost> types) {
		this.types = types;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (types == null ? 0 : types.size());
	}

	@Override
	public Object getItem(int position) {
		return (types != null && types.size() > position ? types.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		WarningTypeMonitorViewHolder viewHolder = null;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.adapter_warning_type_monitor,
					parent, false);
			viewHolder = new WarningTypeMonitorViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (WarningTypeMonitorViewHolder) view.getTag();
		}

		NumbericalWarningTypeHost type = (NumbericalWarningTypeHost) getItem(position);
		if (type != null) {
			viewHolder.typeNameTv.setText(type.getMonitorType());
			// The count goes in front of a fixed suffix, so a count of 4 shows as "4台报警".
			viewHolder.hostCountTv.setText(type.getMonitorCnt() + "台报警");
		}

		return view;
	}

	/**
	 * Static, so it keeps no reference to the adapter; its two text views are looked up once for
	 * each inflated row.
	 */
	private static final class WarningTypeMonitorViewHolder {
		public TextView typeNameTv;
		public TextView hostCountTv;

		public WarningTypeMonitorViewHolder(View view) {
			typeNameTv = (TextView) view.findViewById(R.id.warning_type_monitor_typename_tv);
			hostCountTv = (TextView) view.findViewById(R.id.warning_type_monitor_hostcount_tv);
		}
	}
}
