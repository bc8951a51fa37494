/*
 * Renders monitoring rules (Tics) as title and description rows. Each rule's meaning comes from
 * the MonitorItem map supplied by MonitorConfig: getType picks the item, and getID picks a
 * MonitorItemRuler within it. When both are found, the row shows the item name plus the rule name
 * and a sentence built from interval, hits, logic, threshold and unit. Otherwise dashes stand in
 * for the missing parts. setTics replaces the list and refreshes.
 */
package com.weldenex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.MonitorItem;
import com.weldenex.model.MonitorItemRuler;
import com.weldenex.model.Tics;
import com.weldenex.util.MonitorConfig;

import java.util.List;
import java.util.Map;

public class MonitorRulerAdapter extends BaseAdapter {

    private List<Tics> tics;

    /**
     * Read once when the adapter is created, then looked up by rule type for each row.
     */
    Map<String, MonitorItem> monitorItems = MonitorConfig.getMonitorItems();

    public void setTics(List<Tics> tics) {
        this.tics = tics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tics == null ? 0 : tics.size();
    }

    @Override
    public Object getItem(int position) {
        Tics ruler = null;
        // Null for an unset list or an out-of-range position.
        if (tics != null && tics.size() > position) {
            ruler = tics.get(position);
        }
        return ruler;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RulerHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_host_monitor_ruler, parent, false);
            holder = new RulerHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RulerHolder) convertView.getTag();
        }

        Tics ruler = (Tics) getItem(position);
        if (ruler != null) {
            MonitorItem item = monitorItems.get(ruler.getType());
            // Each lookup yields null when the item or rule is missing, which sends the row to the
            // dash layout below.
            Map<String, MonitorItemRuler> rulers = item != null ? item.getRulers() : null;
            MonitorItemRuler rulerLimit = rulers != null ? rulers.get(ruler.getID()) : null;
            if (rulerLimit != null) {

                //标题
                holder.titleView.setText((item != null ? item.getName() : "-") + rulerLimit.getName());

                //内容
                String content;
                // When the logic is "官方指定" the content is just that text, with no interval or
                // threshold.
                if("官方指定" .equals(rulerLimit.getLogic())){
                    content = "官方指定";
                }else {
                    // Intval is divided by 60 with integer division, e.g. 300, 3 hits, logic ">",
                    // value 90 and unit "%" gives "每5分钟检查一次,连续3次>90%报警".
                    content = "每" + (ruler.getIntval() / 60) + "分钟检查一次,连续" + ruler.getHits() + "次"
                            + rulerLimit.getLogic() + ("上次记录值" .equals(rulerLimit.getUnit()) ? "上次记录值" : (ruler.getVa() + rulerLimit.getUnit()))//上次记录值不能加单位
                            + "报警";
                }

                holder.contentView.setText(content);
            } else {
                holder.titleView.setText((item != null ? item.getName() : "-") + "-");
                // Without a matching rule, the raw value is shown between dashes, e.g.
                // "每5分钟检查一次,连续3次-90-报警".
                String content = "每" + ruler.getIntval() / 60 + "分钟检查一次,连续" + ruler.getHits() + "次-" + ruler.getVa() + "-报警";
                holder.contentView.setText(content);
            }
        } else {
            // A null rule fills both views with a dash so recycled text is replaced.
            holder.titleView.setText("-");
            holder.contentView.setText("-");
        }
        return convertView;
    }

    private static final class RulerHolder {
        TextView titleView;
        TextView contentView;

        RulerHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.host_monitor_ruler_title_tv);
            this.contentView = (TextView) view.findViewById(R.id.host_monitor_ruler_content_tv);
        }
    }
}
