/*
 * Shows a flat list of WarningHostDetail entries for an alarm type, joining each row's date and
 * time into one field. setDetails and setColorMode both refresh the list, and rows are recycled
 * through a ViewHolder kept in the view tag. Alarm rows use an orange top background; other rows
 * use deep gray or blue depending on colorMode. The title checkboxes get their text colors once,
 * when a row is inflated, from the colorMode in effect at that moment.
 */
package com.weldenex.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.WarningHostDetail;
import com.weldenex.util.DateUtils;

import java.util.List;

public class WarningTypeHostDetailAdapter extends BaseAdapter {

	/**
	 * Held by reference, so outside edits to the list appear after the next notifyDataSetChanged.
	 */
	private List<WarningHostDetail> details;
	/**
	 * 0：深灰色样式；其他：蓝色样式
	 */
	private int colorMode;

	public void setDetails(List<WarningHostDetail> details) {
		this.details = details;
		notifyDataSetChanged();
	}

	public void setColorMode(int colorMode) {
		this.colorMode = colorMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (details == null ? 0 : details.size());
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null, and getView then has nothing to bind.
		return (details != null && details.size() > position ? details
				.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(
					R.layout.adapter_warning_type_host_details, parent, false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		WarningHostDetail detail = (WarningHostDetail) getItem(position);
		if (detail != null) {

			// Only an exact match on this literal counts as an alarm; a null status counts as
			// non-alarm.
			boolean isWarning = "报警".equals(detail.getStatusValue());
			// With colorMode 0 a non-alarm row gets deep gray, and with 1 or any other value it
			// gets blue; alarm rows are orange in both cases.
			viewHolder.monitorTargetBg
					.setBackgroundResource(isWarning ? R.drawable.rect_orange_top_coners
							: (colorMode == 0 ? R.drawable.rect_deep_gray_top_coners
									: R.drawable.rect_blue_top_coners));
			viewHolder.warningContentCb.setChecked(isWarning);
			viewHolder.warningTimeCb.setChecked(isWarning);
			viewHolder.currentStateCb.setChecked(isWarning);

			viewHolder.monitorTargetContentTv.setText(detail.getMonitorType());
			viewHolder.warningContentTv.setText(detail.getMonitorContent());
			// The report date is formatted with the yyyy-MM-dd pattern, followed by a space and
			// the take time text as stored.
			viewHolder.warningTimeTv.setText(DateUtils.formatTimestamp(
					"yyyy-MM-dd", detail.getReportDate()) + " " + detail.getTakeTime());
			viewHolder.currentStateTv.setText(detail.getStatusValue());
		}
		return view;
	}

	/**
	 * Non-static, so its constructor can read colorMode; a later setColorMode refresh rebinds
	 * backgrounds, but recycled rows keep their original text colors.
	 */
	private final class ViewHolder {

		View monitorTargetBg;

		CheckBox warningContentCb;
		CheckBox warningTimeCb;
		CheckBox currentStateCb;

		TextView monitorTargetContentTv;
		TextView warningContentTv;
		TextView warningTimeTv;
		TextView currentStateTv;

		public ViewHolder(View view) {
			monitorTargetBg = view
					.findViewById(R.id.warning_type_host_detail_monitor_target_bg);
			warningContentCb = (CheckBox) view
					.findViewById(R.id.warning_type_host_detail_warning_content_title_cb);
			warningTimeCb = (CheckBox) view
					.findViewById(R.id.warning_type_host_detail_warning_time_title_cb);
			currentStateCb = (CheckBox) view
					.findViewById(R.id.warning_type_host_detail_current_state_title_cb);

			monitorTargetContentTv = (TextView) view
					.findViewById(R.id.warning_type_host_detail_monitor_target_content_tv);
			warningContentTv = (TextView) view
					.findViewById(R.id.warning_type_host_detail_warning_content_tv);
			warningTimeTv = (TextView) view
					.findViewById(R.id.warning_type_host_detail_warning_time_tv);
			currentStateTv = (TextView) view
					.findViewById(R.id.warning_type_host_detail_current_state_tv);

			// Both state lists are loaded; colorMode picks the blue-orange list when non-zero and
			// the deep-gray-orange list when 0.
			ColorStateList redStateList = view.getResources().getColorStateList(R.color.selector_blue_orange);
			ColorStateList textRedStateList = view.getResources().getColorStateList(R.color.selector_deep_gray_orange);
			
			if (colorMode != 0) {
				warningContentCb.setTextColor(redStateList);
				warningTimeCb.setTextColor(redStateList);
				currentStateCb.setTextColor(redStateList);
			} else {
				warningContentCb.setTextColor(textRedStateList);
				warningTimeCb.setTextColor(textRedStateList);
				currentStateCb.setTextColor(textRedStateList);
			}
		}
	}
}
