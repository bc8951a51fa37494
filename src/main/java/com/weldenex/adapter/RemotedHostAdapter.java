/*
 * Lists RemotedHost entries from a list given to the constructor; there is no setter to replace
 * it. Each row shows the host name, local IP, group and bar names joined by " - ", a type checkbox
 * labelled from the host type, and an access-time text fixed to "刚刚". Rows are inflated with the
 * constructor's inflater and reuse a holder built from the looked-up views.
 */
package com.weldenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.RemotedHost;

import java.util.List;

public class RemotedHostAdapter extends BaseAdapter {

    /**
     * Set once in the constructor; a null list gives zero rows through getCount.
     */
    private List<RemotedHost> hosts;

    private LayoutInflater inflater;

    public RemotedHostAdapter(Context context, List<RemotedHost> hosts) {
        this.hosts = hosts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return hosts == null ? 0 : hosts.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds or null check here, so callers must pass a position below getCount.
        return hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RemotedHostHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_remoted_host, parent, false);
            // The views are found once here and handed to the holder, so recycled rows skip
            // findViewById.
            TextView hostNameView = (TextView) convertView.findViewById(R.id.remoted_host_name_tv);
            TextView ipView = (TextView) convertView.findViewById(R.id.remoted_host_ip_tv);
            TextView groupBarView = (TextView) convertView.findViewById(R.id.remoted_host_group_bar_name_tv);
            CheckBox typeBox = (CheckBox) convertView.findViewById(R.id.remoted_host_type_cb);
            TextView accessTimeView = (TextView) convertView.findViewById(R.id.remoted_host_access_time_tv);
            holder = new RemotedHostHolder(hostNameView, ipView, groupBarView, typeBox, accessTimeView);
            convertView.setTag(holder);
        } else {
            holder = (RemotedHostHolder) convertView.getTag();
        }

        RemotedHost host = (RemotedHost) getItem(position);
        holder.hostNameView.setText(host.getHostName());
        holder.ipView.setText(host.getLocalIP());
        // E.g. group "A" and bar "B" show as "A - B".
        holder.groupBarView.setText(host.getGroupName() + " - " + host.getBarName());
        // Host type 1 gives "主" and a checked box; any other type gives "副" unchecked.
        holder.typeBox.setText(host.getHostType() == 1 ? "主" : "副");
        holder.typeBox.setChecked(host.getHostType() == 1);
        // A fixed text that does not depend on the host.
        holder.accessTimeView.setText("刚刚");

        return convertView;
    }

    private static final class RemotedHostHolder {
        public TextView hostNameView;
        public TextView ipView;
        public TextView groupBarView;
        public CheckBox typeBox;
        public TextView accessTimeView;

        public RemotedHostHolder(TextView hostNameView, TextView ipView, TextView groupBarView, CheckBox typeBox, TextView accessTimeView) {
            this.hostNameView = hostNameView;
            this.ipView = ipView;
            this.groupBarView = groupBarView;
            this.typeBox = typeBox;
            this.accessTimeView = accessTimeView;
        }
    }
}
