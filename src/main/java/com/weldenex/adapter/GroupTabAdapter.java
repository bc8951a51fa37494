/*
 * Drives a RecyclerView strip of group tabs, one RadioButton per GroupTab. A single selected index
 * is shared by binding and clicks: onBindViewHolder checks only the button at that index. A tap on
 * a different tab goes through setSelectedPosition, which stores the index, passes the chosen
 * GroupTab to the listener and rebinds all rows. The index starts at -1, so no tab is checked
 * until a selection is made.
 */
package com.weldenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.example.maintenancemaster.R;
import com.weldenex.model.GroupTab;

import java.util.List;

/**
 * 分组标签栏适配器
 */

public class GroupTabAdapter extends RecyclerView.Adapter<GroupTabAdapter.GroupTabHolder> {

    private List<GroupTab> groupTabs;

    /**
     * -1 means no tab is selected.
     */
    private int selectedPosition = -1;

    private OnItemSelectedListener listener;

    @Override
    public GroupTabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_group_tab, parent, false);
        return new GroupTabHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupTabHolder holder, int position) {
        // Stored on every bind because holders are reused for different positions, and the click
        // handler needs the current one.
        holder.position = position;
        holder.radioButton.setText(groupTabs.get(position).getGroupName());
        // Only the selected position is checked; every other bound row is explicitly unchecked.
        holder.radioButton.setChecked(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return groupTabs == null ? 0 : groupTabs.size();
    }

    public void setGroupTabs(List<GroupTab> groupTabs) {
        this.groupTabs = groupTabs;
        notifyDataSetChanged();
    }

    public void setOnSelectedItemListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(GroupTab tab);
    }

    /**
     * With 3 tabs, position 3 leaves the selection unchanged and fires no callback, but the rows
     * are still rebound.
     */
    public void setSelectedPosition(int position) {
        if (groupTabs != null && groupTabs.size() > position) {
            selectedPosition = position;
            if (listener != null) {
                listener.onItemSelected(groupTabs.get(selectedPosition));
            }
        }
        // A full refresh is needed so the previously checked button is unchecked as well.
        notifyDataSetChanged();
    }

    class GroupTabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position;

        public RadioButton radioButton;

        public GroupTabHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.radio_button);
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the already selected tab does nothing, so the listener is not fired twice
            // for the same tab.
            if (position != selectedPosition) {
                setSelectedPosition(position);
            }
        }
    }
}
