/*
 * Shows one row per MonitorHost. Each row gives the name and local IP from the host's
 * BarChildModel, a rule count from the first Info of its MonitorHostExtra, and an icon and
 * checkbox for monitor status. setHosts swaps the list and refreshes. getView reuses rows through
 * a holder, and on every bind it writes the name, IP, rule count, icon and state again, including
 * fallback values, so a recycled row shows none of its old text in those fields.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.Info;
import com.weldenex.model.MonitorHost;
import com.weldenex.model.MonitorHostExtra;

import java.util.LinkedList;

public class MonitorHostAdapter extends BaseAdapter {

    /**
     * Held as given; a null list gives zero rows.
     */
    private LinkedList<MonitorHost> hosts;

    public void setHosts(LinkedList<MonitorHost> hosts) {
        this.hosts = hosts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return hosts == null ? 0 : hosts.size();
    }

    @Override
    public Object getItem(int position) {
        // Null for an unset list or an out-of-range position.
        MonitorHost monitorHost = null;
        if (hosts != null && hosts.size() > position) {
            monitorHost = hosts.get(position);
        }
        return monitorHost;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MonitorHostAdapter.MonitorHostHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_monitor_hosts, parent, false);
            holder = new MonitorHostAdapter.MonitorHostHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MonitorHostAdapter.MonitorHostHolder) convertView.getTag();
        }

        MonitorHost host = (MonitorHost) getItem(position);
        // The host is used without a null check, so this relies on the position being below
        // getCount.
        BarChildModel originInfo = host.getAppbsinfo();

        if (originInfo != null) {
            holder.nameView.setText(originInfo.getNickName() == null ? "无" : originInfo.getNickName());
            holder.ipView.setText(originInfo.getLocalIp() == null ? "0.0.0.0" : originInfo.getLocalIp());
        } else {
            holder.nameView.setText("无");
            holder.ipView.setText("0.0.0.0");
        }

        MonitorHostExtra monitorHostExtra = host.getMonitorHostExtra();
        // The rule count is shown only when the extra info has at least one entry, and only the
        // first Info entry is read; otherwise it is left blank.
        if (host.getMonitorHostExtra() != null && monitorHostExtra.getInfo() != null && monitorHostExtra.getInfo().size() > 0) {
            Info info = monitorHostExtra.getInfo().get(0);
            // E.g. a total of 12 shows "12条规则".
            holder.rulerNumberView.setText(info.getTotal() + "条规则");
        } else {
            holder.rulerNumberView.setText("");
        }
        // Any nonzero status counts as monitoring, and that one flag drives the icon, the checkbox
        // state and its label together.
        boolean online = host.getMonitorStatus() != 0;
        holder.iconView.setImageResource(online ? R.drawable.computeronline : R.drawable.computeroffline);
        holder.stateBox.setChecked(online);
        holder.stateBox.setText(host.getMonitorStatus() != 0 ? "监控中" : "已禁用");

        return convertView;
    }

    /**
     * Looks up the six row views once per inflated row.
     */
    private static final class MonitorHostHolder {
        ImageView iconView;
        TextView nameView;
        TextView ipView;
        TextView extraView;
        TextView rulerNumberView;
        CheckBox stateBox;

        public MonitorHostHolder(View view) {
            this.iconView = (ImageView) view.findViewById(R.id.monitor_host_icon_iv);
            this.nameView = (TextView) view.findViewById(R.id.monitor_host_name_tv);
            this.ipView = (TextView) view.findViewById(R.id.monitor_host_ip_tv);
            this.extraView = (TextView) view.findViewById(R.id.monitor_host_extra_tv);
            this.rulerNumberView = (TextView) view.findViewById(R.id.monitor_host_rulernumber_Tv);
            this.stateBox = (CheckBox) view.findViewById(R.id.monitor_host_state_cb);
        }
    }
}
