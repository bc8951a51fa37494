/*
 * Feeds an expandable list whose groups are the keys of a map and whose children are the
 * WarningHostDetail entries under each key. setDetails copies the key set into groupNames, and
 * every group and child lookup indexes that array, so group order follows the map's own key
 * iteration order. Child rows are styled by whether the status text equals the alarm literal, and
 * colorMode chooses the non-alarm style. setColorMode should run before rows are first inflated,
 * because each child holder reads colorMode once in its constructor and setColorMode starts no
 * refresh.
 */
package com.weldenex.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.WarningHostDetail;

import java.util.LinkedList;
import java.util.Map;

public class WarningHostDetailsAdapter extends BaseExpandableListAdapter {

	private Map<String, LinkedList<WarningHostDetail>> details;

	/**
	 * Keys of details in iteration order, taken when setDetails runs; if keys are later added to
	 * or removed from the map, this array no longer matches until setDetails runs again.
	 */
	private String[] groupNames;

	private int colorMode;

	public void setDetails(Map<String, LinkedList<WarningHostDetail>> details) {
		this.details = details;
		if (details != null) {
			// The array is sized from the key set, so toArray fills this array in place instead of
			// allocating a new one.
			groupNames = new String[details.keySet().size()];
			details.keySet().toArray(groupNames);
		} else {
			groupNames = null;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return (groupNames == null ? 0 : groupNames.length);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The bounds and null checks give 0 children for an out-of-range group or for a key mapped
		// to null, so a map {"a": null} gives one group with no children.
		return (groupNames != null && groupNames.length > groupPosition && details
				.get(groupNames[groupPosition]) != null ? details
				.get(groupNames[groupPosition]).size() : 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (groupNames != null && groupNames.length > groupPosition ? groupNames[groupPosition]
				: null);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Uses the same checks as getChildrenCount plus a child index check, so any out-of-range
		// child returns null and getChildView then binds nothing.
		return (groupNames != null && groupNames.length > groupPosition
				&& details.get(groupNames[groupPosition]) != null
				&& details.get(groupNames[groupPosition]).size() > childPosition ? details
				.get(groupNames[groupPosition]).get(childPosition) : null);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// hasStableIds returns false, so these position-based ids hold only for the current data
		// set.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View warningHostDetailsGroupView = null;
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater
					.from(parent.getContext());
			warningHostDetailsGroupView = inflater.inflate(
					R.layout.adapter_warning_host_details_group, parent, false);
			viewHolder = new GroupViewHolder(warningHostDetailsGroupView);
			warningHostDetailsGroupView.setTag(viewHolder);
		} else {
			warningHostDetailsGroupView = convertView;
			viewHolder = (GroupViewHolder) warningHostDetailsGroupView.getTag();
		}
		// The group header shows the map key itself as its text.
		viewHolder.dateTv.setText(groupNames[groupPosition]);
		return warningHostDetailsGroupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View warningHostDetailsChildView = null;
		ChildViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater
					.from(parent.getContext());
			warningHostDetailsChildView = inflater
					.inflate(R.layout.adapter_warning_host_details_child,
							parent, false);
			viewHolder = new ChildViewHolder(warningHostDetailsChildView);
			warningHostDetailsChildView.setTag(viewHolder);
		} else {
			warningHostDetailsChildView = convertView;
			viewHolder = (ChildViewHolder) warningHostDetailsChildView.getTag();
		}

		WarningHostDetail detail = (WarningHostDetail) getChild(groupPosition,
				childPosition);
		if (detail != null) {

			// Only a status exactly equal to this literal counts as an alarm; null or any other
			// text gets the non-alarm look.
			boolean isWarning = "报警".equals(detail.getStatusValue());
			// Alarm rows get the light-red background; other rows get deep gray when colorMode is
			// 0 and blue for any other value.
			viewHolder.monitorTargetBg
					.setBackgroundResource(isWarning ? R.drawable.rect_red_light_top_coners
							: (colorMode == 0 ? R.drawable.rect_deep_gray_top_coners
									: R.drawable.rect_blue_top_coners));
			// The checked state of all three title checkboxes follows the alarm flag of the row.
			viewHolder.warningContentCb.setChecked(isWarning);
			viewHolder.warningTimeCb.setChecked(isWarning);
			viewHolder.currentStateCb.setChecked(isWarning);

			viewHolder.monitorTargetContentTv.setText(detail.getMonitorType());
			viewHolder.warningContentTv.setText(detail.getMonitorContent());
			viewHolder.warningTimeTv.setText(detail.getTakeTime());
			viewHolder.currentStateTv.setText(detail.getStatusValue());
		}
		return warningHostDetailsChildView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning false makes child rows not selectable.
		return false;
	}

	private static final class GroupViewHolder {
		private TextView dateTv;

		public GroupViewHolder(View view) {
			dateTv = (TextView) view
					.findViewById(R.id.warning_host_detail_date_tv);
		}
	}

	/**
	 * Non-static, so the constructor can read the adapter's colorMode; the text colors it picks
	 * stay fixed for the life of the inflated row.
	 */
	private final class ChildViewHolder {

		View monitorTargetBg;

		CheckBox warningContentCb;
		CheckBox warningTimeCb;
		CheckBox currentStateCb;

		TextView monitorTargetContentTv;
		TextView warningContentTv;
		TextView warningTimeTv;
		TextView currentStateTv;

		public ChildViewHolder(View view) {
			monitorTargetBg = view
					.findViewById(R.id.warning_host_detail_monitor_target_bg);
			warningContentCb = (CheckBox) view
					.findViewById(R.id.warning_host_detail_warning_content_title_cb);
			warningTimeCb = (CheckBox) view
					.findViewById(R.id.warning_host_detail_warning_time_title_cb);
			currentStateCb = (CheckBox) view
					.findViewById(R.id.warning_host_detail_current_state_title_cb);

			monitorTargetContentTv = (TextView) view
					.findViewById(R.id.warning_host_detail_monitor_target_content_tv);
			warningContentTv = (TextView) view
					.findViewById(R.id.warning_host_detail_warning_content_tv);
			warningTimeTv = (TextView) view
					.findViewById(R.id.warning_host_detail_warning_time_tv);
			currentStateTv = (TextView) view
					.findViewById(R.id.warning_host_detail_current_state_tv);
			
			// Both lists are loaded for every holder, and colorMode picks which one the three
			// title checkboxes use.
			ColorStateList redStateList = view.getResources().getColorStateList(R.color.selector_blue_red);
			ColorStateList textRedStateList = view.getResources().getColorStateList(R.color.selector_deep_gray_text_red);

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
	
	/**
	 * Changes only the field and calls no notifyDataSetChanged; child rows already inflated keep
	 * the text colors from when they were built, while their backgrounds follow the new value on
	 * their next bind.
	 */
	public void setColorMode(int colorMode) {
		this.colorMode = colorMode;
	}
}
