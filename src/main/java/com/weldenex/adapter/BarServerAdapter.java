/*
 * Renders the mixed child list of a bar, where each BarChildEntity carries a numeric type and a
 * data object: 1 a title String, 2 a Route, 3 a server BarChildModel and 4 a BarClientSum.
 * getItemViewType returns the entity's type, onCreateViewHolder inflates the matching holder and
 * onBindViewHolder casts both holder and data by that same type, so an entity's type and data
 * class must agree. Every holder forwards its bound entity to the one OnEntityClickListener passed
 * to the constructor. The list is copied in by replaceItems and redrawn through setItems or
 * refresh.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarChildEntity;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarClientSum;
import com.weldenex.model.Route;
import com.weldenex.net.ConnectStateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 吧台下服务器适配器
 */
public class BarServerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Heading row for type 1; like the other holders it keeps the listener from creation and the
     * entity from the latest bind.
     */
    static final class TitleViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener
    {
        TextView titleText;

        BarChildEntity entity;
        OnEntityClickListener listener;

        public TitleViewHolder(View itemView, OnEntityClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleText = ((TextView) itemView.findViewById(R.id.bar_server_title_txv));
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onEntityClicked(entity);
            }
        }
    }

    static final class RouterViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView routerName;

        BarChildEntity entity;
        OnEntityClickListener listener;

        public RouterViewHolder(View itemView, OnEntityClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            routerName = (TextView) itemView.findViewById(R.id.router_name_tv);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onEntityClicked(entity);
        }
    }

    /**
     * Server row for type 3: the online and name boxes both show online state, the type box marks
     * the main server, and the connect box is handed to ConnectStateManager.
     */
    static final class ServerViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        CheckBox onlineBox;
        CheckBox nameBox;
        TextView ipText;
        CheckBox connectBox;
        CheckBox typeBox;

        BarChildEntity entity;
        OnEntityClickListener listener;
        public ServerViewHolder(View itemView, OnEntityClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            onlineBox = ((CheckBox) itemView.findViewById(R.id.barser_online_cbx));
            nameBox = ((CheckBox) itemView.findViewById(R.id.barserver_name_cbx));
            ipText = ((TextView) itemView.findViewById(R.id.barserver_ip_txv));
            connectBox = ((CheckBox) itemView.findViewById(R.id.barserver_connect_type_cbx));
            typeBox = (CheckBox) itemView.findViewById(R.id.barserver_type_cbx);
            this.listener = listener;

        }

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onEntityClicked(entity);
            }
        }
    }

    /**
     * Type 4 row showing the client counts as "online / total" under a fixed label.
     */
    static final class ClientSummaryViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        CheckBox onlineBox;
        CheckBox nameBox;
        TextView onlineText;

        BarChildEntity entity;
        OnEntityClickListener listener;
        public ClientSummaryViewHolder(View itemView, OnEntityClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            onlineBox = ((CheckBox) itemView.findViewById(R.id.barclient_online_cbx));
            nameBox= ((CheckBox) itemView.findViewById(R.id.barclient_name_cbx));
            onlineText = ((TextView) itemView.findViewById(R.id.barclient_online_txv));
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onEntityClicked(entity);
            }
        }
    }

    public interface OnEntityClickListener{
        void onEntityClicked(BarChildEntity entity);
    }

    private final List<BarChildEntity> items=new ArrayList<>();
    private OnEntityClickListener listener;

    /**
     * Copies the items before storing the listener; holders are only built later in
     * onCreateViewHolder, so they all receive it.
     */
    public BarServerAdapter(List<BarChildEntity> items,OnEntityClickListener listener){
        replaceItems(items);
        this.listener=listener;
    }

    /**
     * Null clears the list; the elements are copied into the adapter's own list.
     */
    private void replaceItems(List<BarChildEntity> items){
        this.items.clear();
        if(items!=null){
            this.items.addAll(items);
        }
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }
    public void setItems(List<BarChildEntity> items){
        replaceItems(items);
        refresh();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 rather than indexing an empty list.
        if(items==null || items.size()==0)return 0;
        BarChildEntity entity=items.get(position);
        // Must be 1 to 4, the only types onCreateViewHolder builds a holder for; any other value
        // leaves the holder null.
        return entity.getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        RecyclerView.ViewHolder holder=null;
        switch (viewType){
            case 1:
                holder=new TitleViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_barserver_title,parentViewGroup,false),listener);
                break;
            case 2:
                holder=new RouterViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_router,parentViewGroup,false),listener);
                break;
            case 3:
                holder=new ServerViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_barserver,parentViewGroup,false),listener);
                break;
            case 4:
                holder=new ClientSummaryViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_barclient,parentViewGroup,false),listener);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BarChildEntity entity=items.get(position);
        // Switches on the entity's type again, which equals the view type the holder was created
        // for, so each holder cast below matches its class.
        switch (entity.getType()){
            case 1:
                TitleViewHolder titleViewHolder=(TitleViewHolder)holder;
                // Type 1 data must be a String, or this cast throws ClassCastException.
                String title=(String)entity.getData();
                titleViewHolder.titleText.setText(title);
                titleViewHolder.entity=entity;
                break;
            case 2:
                Route route=(Route)entity.getData();
                RouterViewHolder routerViewHolder=(RouterViewHolder)holder;
                // Null names and addresses show "--" here and in the server row.
                routerViewHolder.routerName.setText(route.getRemotingName()==null?"--":route.getRemotingName());
                routerViewHolder.entity=entity;
                break;
            case 3:
                BarChildModel model=(BarChildModel)entity.getData();
                ServerViewHolder serverViewHolder=(ServerViewHolder)holder;
                serverViewHolder.nameBox.setText(model.getNickName()==null?"--":model.getNickName());
                serverViewHolder.ipText.setText(model.getLocalIp()==null?"--":model.getLocalIp());
                serverViewHolder.entity=entity;

                // A server with online greater than 0, for example 1, checks both the online and
                // name boxes and uses the online background; 0 clears both and uses the offline
                // one.
                boolean isOnline=model.getOnline()>0;
                serverViewHolder.onlineBox.setChecked(isOnline);
                serverViewHolder.nameBox.setChecked(isOnline);
                // Type 1 marks the main server: the box is checked and labelled 主, any other type
                // is unchecked and labelled 副.
                serverViewHolder.typeBox.setChecked(model.getType()==1);
                serverViewHolder.typeBox.setText(model.getType()==1?"主":"副");
                serverViewHolder.itemView.setBackgroundResource(isOnline?R.drawable.selector_bg_bar_online:R.drawable.selector_bg_bar_offline);

                // Visibility is reset on every bind before the check, so a recycled holder starts
                // from a visible box whatever an earlier bind left.
                serverViewHolder.connectBox.setVisibility(View.VISIBLE);
                ConnectStateManager.getInstance().check(serverViewHolder.connectBox,model);

                break;
            case 4:
                BarClientSum clientSum=(BarClientSum)entity.getData();
                ClientSummaryViewHolder summaryViewHolder=(ClientSummaryViewHolder)holder;
                summaryViewHolder.nameBox.setText("查看客户机列表");
                // Each count falls back to "-" on its own: online 3 of 20 shows "3 / 20", a null
                // online count with total 20 shows "- / 20".
                summaryViewHolder.onlineText.setText((clientSum.getBcOnline()==null?"-":clientSum.getBcOnline())+" / "+
                        (clientSum.getBcSum()==null?"-":clientSum.getBcSum()));
                summaryViewHolder.entity=entity;
                // The null test comes first so Integer.valueOf is never reached with null; a null
                // or zero online count gives the offline background and unchecked boxes.
                boolean clientOnline=clientSum.getBcOnline()!=null
                        && Integer.valueOf(clientSum.getBcOnline())>0;
                summaryViewHolder.itemView.setBackgroundResource(clientOnline?R.drawable.selector_bg_bar_online:R.drawable.selector_bg_bar_offline);
                summaryViewHolder.onlineBox.setChecked(clientOnline);
                summaryViewHolder.nameBox.setChecked(clientOnline);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }
}
