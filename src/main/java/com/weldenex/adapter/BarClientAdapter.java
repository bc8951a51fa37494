/*
 * Lists BarClient entries with the client's name and a blue or gray customer icon chosen by its
 * online flag, and reports taps to a listener. setItems only copies the given list into the
 * adapter's own list, while updateItems also calls notifyDataSetChanged, so a list already on
 * screen must be changed through updateItems to be redrawn. Each holder receives the listener at
 * creation and its client on every bind.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.maintenancemaster.R;
import com.weldenex.model.BarClient;

import java.util.ArrayList;
import java.util.List;

public class BarClientAdapter extends RecyclerView.Adapter<BarClientAdapter.ClientViewHolder> {

    static final class ClientViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener
    {
        ImageView icon;
        TextView nameText;

        BarClient client;
        OnClientClickListener listener;
        public ClientViewHolder(View itemView, OnClientClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.barclient_client_online_imv);
            nameText = (TextView) itemView.findViewById(R.id.barclient_client_name_txv);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onClientClicked(client);
            }
        }
    }

    public interface OnClientClickListener{
        public void onClientClicked(BarClient client);
    }

    private final List<BarClient> items=new ArrayList<>();
    private OnClientClickListener listener;

    public BarClientAdapter(List<BarClient> items,OnClientClickListener listener){
        setItems(items);
        this.listener=listener;
    }

    /**
     * A null list clears the adapter; the elements are copied, so later changes to the caller's
     * list have no effect until the next call.
     */
    public void setItems(List<BarClient> items){
        this.items.clear();
        if(items!=null){
            this.items.addAll(items);
        }
    }

    public void updateItems(List<BarClient> items){
        setItems(items);
        notifyDataSetChanged();
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View itemView= LayoutInflater.from(parentViewGroup.getContext())
                .inflate(R.layout.adapter_barclient_item,parentViewGroup,false);
        return new ClientViewHolder(itemView,listener);
    }

    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        BarClient client=items.get(position);
        // A null or zero flag means offline: a flag of 1 gives a black name and the blue icon,
        // while null or 0 gives the hint colour and the gray icon.
        boolean isClientOnline=client.getIsOnline()!=null && client.getIsOnline()!=0;
        holder.nameText.setText(client.getName()==null?"--":client.getName());
        holder.nameText.setTextColor(isClientOnline?holder.nameText.getResources().getColor(R.color.text_black):
                holder.nameText.getResources().getColor(R.color.text_hint));
        // The drawable id is boxed to Integer so Glide loads it as a resource id into the icon.
        Glide.with(holder.icon.getContext()).load(Integer.valueOf(isClientOnline?R.drawable.customerblue:R.drawable.customergray))
                .into(holder.icon);
        // Kept so the next tap reports the client now shown in this recycled row.
        holder.client=client;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
