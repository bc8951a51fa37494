/*
 * Shows one row per NumbericalWarningBar, with the bar name and a line giving its monitor count.
 * setBarList replaces the list and refreshes. getView inflates the row from the parent's context,
 * caches its views in a holder, and fills them from getItem.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.NumbericalWarningBar;

import java.util.List;

/**
 * 预警数量列表的适配器
 */

public class BarWarningNumberAdapter extends BaseAdapter {

    /**
     * Held as given; a null list gives zero rows.
     */
    private List<NumbericalWarningBar> barList;

    public void setBarList(List<NumbericalWarningBar> barList) {
        this.barList = barList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return barList == null ? 0 : barList.size();
    }

    @Override
    public Object getItem(int position) {
        // Null for an unset list or an out-of-range position.
        return barList != null && barList.size() > position ? barList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WarningNumberHolder holder = null;
        // A row is inflated only when there is no recycled view, and its holder is kept in the
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_bar_warning_number, parent, false);
            holder = new WarningNumberHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (WarningNumberHolder) convertView.getTag();
        }
        NumbericalWarningBar bar = (NumbericalWarningBar) getItem(position);
        // When getItem returns null, the row keeps whatever text a recycled view already had.
        if (bar != null) {
            holder.barNameView.setText(bar.getBarName());
            // E.g. a monitor count of 5 gives "共5个报警项".
            holder.countView.setText("共" + bar.getMonitorCnt() + "个报警项");
        }
        return convertView;
    }

    /**
     * Caches the two text views of a row.
     */
    private static final class WarningNumberHolder {
        public TextView barNameView;
        public TextView countView;

        public WarningNumberHolder(View view) {
            this.barNameView = (TextView) view.findViewById(R.id.warning_number_barname_tv);
            this.countView = (TextView) view.findViewById(R.id.warning_number_tv);
        }
    }
}
