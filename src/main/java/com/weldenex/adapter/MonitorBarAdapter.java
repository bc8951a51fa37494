/*
 * Lists MonitorBar rows under one of three filters picked by filterMode: all bars, bars with a
 * positive active count, or bars whose active count is zero. No filtered copy is kept. getCount
 * and getItem walk the list on each call, counting matches or stopping at the requested match.
 * getView binds the bar name and a summary checkbox whose text and checked state come from the
 * active and server counts.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.MonitorBar;

import java.util.LinkedList;

public class MonitorBarAdapter extends BaseAdapter {

    /**
     * Held as given; a null list gives zero rows.
     */
    private LinkedList<MonitorBar> bars;

    /**
     * 筛选Bar的模式： 0：显示全部； 1：仅监控中； 2：未启用
     */
    private int filterMode;

    /**
     * Both setters refresh, because either one changes which rows are visible.
     */
    public void setBars(LinkedList<MonitorBar> bars) {
        this.bars = bars;
        notifyDataSetChanged();
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Modes 1 and 2 count matching bars; any other value sets size to the full list on the
        // first pass and stops. E.g. active counts [2,0,5] give 2 in mode 1, 1 in mode 2 and 3 in
        // mode 0.
        int result;
        if (this.bars == null) {
            result = 0;
        } else {
            int size = 0;
            for (int i = 0; i < this.bars.size(); i++) {
                MonitorBar bar = this.bars.get(i);
                if (filterMode == 1) {
                    if (bar.getAllActive() > 0) {
                        size++;
                    }
                    continue;
                }

                if (filterMode == 2) {
                    if (bar.getAllActive() == 0) {
                        size++;
                    }
                    continue;
                }

                size = this.bars.size();
                break;
            }
            result = size;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        MonitorBar bar = null;
        if (bars != null) {
            // Counts matches from -1, so the loop stops at the position-th match, counting from 0.
            // E.g. [2,0,5] in mode 1 with position 1: index 0 becomes 0, index 2 becomes 1, and
            // the third bar is returned.
            int correctPosition = -1;
            for (int i = 0; i < this.bars.size(); i++) {
                bar = this.bars.get(i);
                if (filterMode == 1) {
                    if (bar.getAllActive() > 0) {
                        correctPosition++;
                    } else {
                        continue;
                    }

                } else if (filterMode == 2) {
                    if (bar.getAllActive() == 0) {
                        correctPosition++;
                    } else {
                        continue;
                    }
                } else {
                    // For any other mode the position indexes the list directly, and the loop
                    // exits on its first pass.
                    if (this.bars.size() > position) {
                        bar = this.bars.get(position);
                    }
                    break;
                }

                if (correctPosition != -1 && correctPosition == position) {
                    break;
                }
            }
        }
        return bar;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BarHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_monitor_bars, parent, false);
            holder = new BarHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BarHolder) convertView.getTag();
        }

        MonitorBar bar = (MonitorBar) getItem(position);
        if (bar != null) {
            holder.nameView.setText(bar.getBarName());
            // E.g. 4 servers with 3 active gives "共4台，监控中3台"; with 0 active it gives "共4台，已禁用4台".
            holder.detailBox.setText("共" + bar.getAllServerCnt()
                    + "台，" + (bar.getAllActive() != 0 ? ("监控中" + bar.getAllActive()) : ("已禁用" + bar.getAllServerCnt())) + "台");
            // Checked whenever any server is active, matching the branch chosen for the text
            // above.
            holder.detailBox.setChecked(bar.getAllActive() != 0);
        }
        return convertView;
    }

    /**
     * Caches the name view and the detail checkbox of a row.
     */
    private static final class BarHolder {
        TextView nameView;
        CheckBox detailBox;

        BarHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.monitor_bars_barname_tv);
            this.detailBox = (CheckBox) view.findViewById(R.id.monitor_bars_detail_cb);
        }
    }
}
