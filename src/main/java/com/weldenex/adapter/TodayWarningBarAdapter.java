/*
 * Shows one row per TodayWarningBar, with the bar name, a read-state checkbox and a count of hosts
 * in alarm. setBars replaces the list and refreshes. getView reuses rows through a holder and
 * fills them from getItem, which yields null for an unset list or an out-of-range position.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.TodayWarningBar;

import java.util.LinkedList;

public class TodayWarningBarAdapter extends BaseAdapter {

    /**
     * Held as given; a null list gives zero rows.
     */
    private LinkedList<TodayWarningBar> bars;

    public void setBars(LinkedList<TodayWarningBar> bars) {
        this.bars = bars;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bars == null ? 0 : bars.size();
    }

    @Override
    public Object getItem(int position) {
        TodayWarningBar bar = null;
        // Both the null check and the bound check are needed before indexing the linked list.
        if (bars != null && bars.size() > position) {
            bar = bars.get(position);
        }
        return bar;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TodayWarningHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_today_warning_bars, parent, false);
            holder = new TodayWarningHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TodayWarningHolder) convertView.getTag();
        }

        TodayWarningBar bar = (TodayWarningBar) getItem(position);
        // A null item leaves any recycled row's old content in place.
        if (bar != null) {
            holder.nameView.setText(bar.getBarName());
            // A nonzero isRead checks the box.
            holder.readBox.setChecked(bar.getIsRead() != 0);
            // E.g. a monitor count of 2 shows "2台报警".
            holder.countView.setText(bar.getMonitorCnt() + "台报警");
        }
        return convertView;
    }

    /**
     * Caches the name, read-state and count views of a row.
     */
    private static final class TodayWarningHolder {
        TextView nameView;
        CheckBox readBox;
        TextView countView;

        TodayWarningHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.today_warning_bars_name_tv);
            this.readBox = (CheckBox) view.findViewById(R.id.today_warning_bars_readed_cb);
            this.countView = (TextView) view.findViewById(R.id.today_warning_bars_hostnumber_tv);
        }
    }
}
