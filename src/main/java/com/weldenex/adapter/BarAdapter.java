/*
 * Shows a list of BarListModel rows, each with the bar's name and an "online / total" server
 * count, and reports row taps to a listener. The adapter keeps its own copy of the list, filled by
 * replaceItems; setItems replaces it and then calls refresh so the view redraws. Holders are
 * created with no model and receive one in onBindViewHolder, so a tap reaches the listener only
 * after its row has been bound.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarListModel;

import java.util.ArrayList;
import java.util.List;

public class BarAdapter
    extends RecyclerView.Adapter<BarAdapter.BarViewHolder>
{
    static class BarViewHolder
        extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView icon;
        TextView nameText;
        TextView countText;

        BarListModel model;
        OnBarClickListener listener;
        public BarViewHolder(View itemView, BarListModel model,OnBarClickListener listener)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.bar_online_imv);
            nameText = (TextView) itemView.findViewById(R.id.bar_name_tv);
            countText = (TextView) itemView.findViewById(R.id.bar_online_tv);

            itemView.setOnClickListener(this);

            this.model = model;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if(model!=null && listener!=null) {
                listener.onBarClicked(model);
            }
        }
    }

    public interface OnBarClickListener{
        void onBarClicked(BarListModel model);
    }

    private final List<BarListModel> items=new ArrayList<>();
    private OnBarClickListener listener;

    public BarAdapter(){

    }

    public BarAdapter(List<BarListModel> items,OnBarClickListener listener){
        this.listener =listener;
        replaceItems(items);
    }

    /**
     * A null list just clears the adapter; the elements are copied into the adapter's own list, so
     * later edits to the caller's list are not shown until setItems is called again.
     */
    private void replaceItems(List<BarListModel> items){
        this.items.clear();
        if(items!=null){
            this.items.addAll(items);
        }
    }

    /**
     * Only holders created after this call get the new listener, because onCreateViewHolder hands
     * the current value to each new holder and existing holders keep theirs.
     */
    public void setOnItemclickListener(OnBarClickListener listener){
        this.listener=listener;
    }

    public void setItems(List<BarListModel> items){
        replaceItems(items);
        refresh();
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View itemView=LayoutInflater.from(parentViewGroup.getContext())
                .inflate(R.layout.adapter_bar,parentViewGroup,false);
        // The model starts null and is filled in on bind; the listener is the one current at
        // creation.
        return new BarViewHolder(itemView,null,listener);
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, int position) {
        BarListModel model=items.get(position);
        holder.nameText.setText(model.getBarName());
        holder.countText.setText(model.getBarServerOnLineCnt()+" / "+model.getBarServerCnt());
        // A bar counts as online when at least one server is online: 3 online of 10 shows "3 / 10"
        // with the online background, icon and black name, while 0 of 10 uses the offline set and
        // the hint colour.
        if(model.getBarServerOnLineCnt()>0){
            holder.itemView.setBackgroundResource(R.drawable.selector_bg_bar_online);
            holder.icon.setImageResource(R.drawable.computeronline);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.text_black));

        }else{
            holder.itemView.setBackgroundResource(R.drawable.selector_bg_bar_offline);
            holder.icon.setImageResource(R.drawable.computeroffline);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.text_hint));
        }
        // Stored on every bind so a tap on a recycled row reports the model now shown, not one
        // from an earlier position.
        holder.model=model;
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }
}
