/*
 * Shows BarGroupModel rows with the group name and an "active / max" count, styled as online when
 * any member is active, and reports taps to a listener. Given lists are copied into the adapter's
 * own list by replaceItems; setItems also calls refresh so the view redraws. Holders start with no
 * group and receive one on bind, so taps before binding are ignored.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarGroupModel;

import java.util.ArrayList;
import java.util.List;

public class BarGroupAdapter
    extends RecyclerView.Adapter<BarGroupAdapter.GroupViewHolder>
{
    static class GroupViewHolder
        extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameText;
        TextView countText;

        BarGroupModel group;
        OnGroupClickListener listener;
        public GroupViewHolder(View itemView,BarGroupModel group,OnGroupClickListener listener)
        {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.adpt_bar_group_name_tv);
            countText = (TextView) itemView.findViewById(R.id.adpt_bar_group_online_tv);

            itemView.setOnClickListener(this);

            this.group = group;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // The group is only set in onBindViewHolder, and the listener is null if none had been
            // given when the holder was created.
            if(group!=null && listener!=null) {
                listener.onGroupClicked(group );
            }
        }
    }

    public interface OnGroupClickListener{
        void onGroupClicked(BarGroupModel group );
    }

    private final List<BarGroupModel> groups =new ArrayList<>();
    private OnGroupClickListener listener;

    public BarGroupAdapter(){

    }

    public BarGroupAdapter(List<BarGroupModel> groups,OnGroupClickListener listener){
        this.listener =listener;
        replaceItems(groups);
    }

    /**
     * Null clears the list; because the elements are copied, later edits to the caller's list are
     * not shown until setItems.
     */
    private void replaceItems(List<BarGroupModel> groups){
        this.groups.clear();
        if(groups!=null){
            this.groups.addAll(groups);
        }
    }

    /**
     * Affects only holders created afterwards; existing holders keep the listener they were built
     * with.
     */
    public void setOnItemclickListener(OnGroupClickListener listener){
        this.listener=listener;
    }

    public void setItems(List<BarGroupModel> groups){
        replaceItems(groups);
        refresh();
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View itemView=LayoutInflater.from(parentViewGroup.getContext())
                .inflate(R.layout.adapter_bar_group,parentViewGroup,false);
        return new GroupViewHolder(itemView,null,listener);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        BarGroupModel group =groups.get(position);
        holder.nameText.setText(group.getGroupName());
        holder.countText.setText(group.getActiveCnt()+" / "+ group.getMaxCnt());

        // For example 2 active of 5 shows "2 / 5" with the online background and black name, while
        // 0 of 5 gets the offline background and hint colour. Both branches set both values so a
        // recycled row drops its earlier styling.
        if(group.getActiveCnt()>0){
            holder.itemView.setBackgroundResource(R.drawable.selector_bg_bar_online);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.text_black));

        }else{
            holder.itemView.setBackgroundResource(R.drawable.selector_bg_bar_offline);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.text_hint));
        }
        // Updated on every bind so a tap reports the group now shown in this row.
        holder.group = group;
    }

    @Override
    public int getItemCount() {
        return groups ==null?0: groups.size();
    }
}
