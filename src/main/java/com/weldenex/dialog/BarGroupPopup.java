/*
 * A popup whose inner adapter lists bar groups, each row showing the group's name plus its active
 * and maximum counts in two colours. When a row is tapped, onItemClick clears every group's
 * checked flag, checks the tapped one and refreshes the rows. It then closes the popup and passes
 * the tapped group to the listener if one is registered. The adapter inflates rows with the
 * popup's inflater through a back-reference that the constructor sets.
 */
package com.weldenex.dialog;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarGroupModel;

import java.util.List;

public class BarGroupPopup extends PopupWindow implements AdapterView.OnItemClickListener
{	
	private LayoutInflater inflater;
	private GroupAdapter adapter;
	private OnGroupItemSelectedListener listener;
	
	public BarGroupPopup(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		adapter = new GroupAdapter();
		// The adapter reads the inflater through this reference when getView inflates a new row.
		adapter.popup = this;
	}
	
	public void setOnGroupItemSelectedListener(OnGroupItemSelectedListener listener) {
		this.listener = listener;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clearing every group before checking one leaves the tapped row as the only checked
		// group; the refresh then redraws the rows with that state.
		adapter.clearChecked();
		adapter.setChecked(position, true);
		adapter.notifyDataSetChanged();
		// The popup is dismissed before the listener runs, so the listener is called with the
		// popup already closed.
		this.dismiss();
		if(listener != null) {
			listener.onGroupSelected((BarGroupModel)adapter.getItem(position));
		}
	}


	private final class GroupAdapter extends BaseAdapter {
		BarGroupPopup popup;
		private List<BarGroupModel> groups;
		
		private void clearChecked() {
			for (BarGroupModel model : groups) {
				model.setChecked(false);
			}
		}
		
		private void setChecked(int position, boolean checked) {
			// A null list or a position past the end is ignored rather than throwing.
			if(groups != null && position < groups.size()) {
				groups.get(position).setChecked(checked);
			}
		}
		
		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			if(groups != null && groups.size() >= position) {
				return groups.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its ViewHolder as a tag, so findViewById runs only for newly
			// inflated rows.
			ViewHolder holder = null;
			if(convertView == null ) {
				convertView = popup.inflater.inflate(R.layout.all_use_list_item, parent,false);
				TextView nameTextView = (TextView)convertView.findViewById(R.id.bar_group_name_tv);
				TextView countTextView = (TextView)convertView.findViewById(R.id.bar_group_extra_tv);
				holder = new ViewHolder(nameTextView,countTextView); 				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			BarGroupModel group = (BarGroupModel) this.getItem(position);
			holder.nameView.setText(group.getGroupName());
			
			// active count and max count in two colours
			StringBuilder countString = new StringBuilder();
			// With an active count of 3 and a maximum of 10, the row shows "3" in blue and "/10"
			// in grey.
			countString.append("<font color='#0099cc'>")
					   .append(group.getActiveCnt())
					   .append("</font>")
					   .append("<font color='#555555'>/")
					   .append(group.getMaxCnt())
					   .append("</font>");
			holder.extraView.setText(Html.fromHtml(countString.toString()));
			
			return convertView;
		}
		
		/**
		 * Keeps the two text views found in a row so that a reused row skips the lookups.
		 */
		class ViewHolder {
			TextView nameView;
			TextView extraView;
			public ViewHolder(TextView nameView, TextView extraView) {
				super();
				this.nameView = nameView;
				this.extraView = extraView;
			}			
		}
	}
	
	/**
	 * Receives the chosen group after the popup has been dismissed.
	 */
	public interface OnGroupItemSelectedListener {
		public void onGroupSelected(BarGroupModel group);
	}
	
}
