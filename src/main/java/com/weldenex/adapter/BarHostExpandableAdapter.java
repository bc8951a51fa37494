/*
 * Feeds an ExpandableListView from a list of BarListModel groups, where each group's children are
 * the BarChildModel list returned by getBarHost. setBarList swaps in the data and refreshes, and
 * the count, lookup and view methods then read that list by position. Each child row is bound one
 * of two ways. A host with no Route shows its online state, nickname, a type label, local IP and
 * connect-type box. A host with a Route shows the route's name and authority and hides the
 * host-only widgets. Group rows are not inflated here; getGroupView returns whatever convertView
 * it is given.
 */
package com.weldenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarListModel;
import com.weldenex.model.Route;
import com.weldenex.net.ConnectStateManager;

import java.util.List;

/**
 * 主页面手风琴的适配器
 */

public class BarHostExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Built once from the constructor's Context and reused for every child row that must be
     * inflated.
     */
    private LayoutInflater inflater;

    /**
     * The list passed to setBarList is held as is; while it is null the adapter reports zero
     * groups.
     */
    private List<BarListModel> barList;

    private boolean extraVisible;

    public BarHostExpandableAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setBarList(List<BarListModel> barList) {
        this.barList = barList;
        notifyDataSetChanged();
    }

    public void setExtraVisible(boolean isVisible) {
        this.extraVisible = isVisible;
    }

    @Override
    public int getGroupCount() {
        // A null list yields zero groups, so the view shows nothing until setBarList is called.
        return barList == null ? 0 : barList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads barList directly, so it assumes the list is set and groupPosition is below
        // getGroupCount; a null getBarHost counts as zero children.
        BarListModel bar = barList.get(groupPosition);
        List<BarChildModel> children = bar.getBarHost();
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null for an unset list or an out-of-range position instead of throwing, and
        // getChild builds on this.
        return barList != null && barList.size() > groupPosition ? barList.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group and child bounds are both checked, so any out-of-range pair gives null.
        Object result = null;
        BarListModel bar = (BarListModel) getGroup(groupPosition);
        if (bar != null) {
            List<BarChildModel> children = bar.getBarHost();
            if (children != null && children.size() > childPosition) {
                result = children.get(childPosition);
            }
        }
        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the sum of both positions, e.g. group 2, child 1 gives 3.
        return groupPosition + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The first inflation caches the row's views in a holder stored as the tag, so recycled
        // rows skip findViewById.
        HostHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_host, parent, false);
            holder = new HostHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HostHolder) convertView.getTag();
        }

        // 仅最后一个子项显示底部的占位符
        int childcount = getChildrenCount(groupPosition);
        // With 3 children, positions 0 and 1 hide the footer and position 2 shows it; both
        // branches set visibility because a recycled row keeps its old state.
        if (childPosition < childcount - 1) {
            holder.footer.setVisibility(View.GONE);
        } else {
            holder.footer.setVisibility(View.VISIBLE);
        }

        // Assumes a position the list view asked for within the counts, since the result is
        // dereferenced without a null check.
        BarChildModel host = (BarChildModel) getChild(groupPosition, childPosition);
        Route route = host.getRoute();

        // Without a Route the row describes the host itself; each branch sets the visibility of
        // every widget it hides or shows, so recycled rows stay consistent.
        if (route == null) {
            holder.stateBox.setEnabled(true);
            // Any nonzero online value checks the state box.
            holder.stateBox.setChecked(host.getOnline() != 0);
            holder.nameView.setText(host.getNickName());
            holder.extraBox.setVisibility(View.VISIBLE);
            // Type 1 gives the label "主" with the box checked; any other type gives "副" unchecked.
            holder.extraBox.setText(host.getType() == 1 ? "主" : "副");
            holder.extraBox.setChecked(host.getType() == 1);
            holder.ipView.setText(host.getLocalIp());
            holder.connectTypeBox.setVisibility(View.VISIBLE);
            // Hands the connect-type box and this host to the ConnectStateManager singleton's
            // check.
            ConnectStateManager.getInstance().check(holder.connectTypeBox, host);
        } else {
            holder.stateBox.setEnabled(false);
            holder.extraBox.setVisibility(View.GONE);
            // Null or blank values fall back to the fixed labels; otherwise the trimmed text is
            // shown, e.g. "  r1 " shows as "r1".
            holder.nameView.setText(route.getRemotingName() != null && !"" .equals(route.getRemotingName().trim()) ? route.getRemotingName().trim() : "未知路由");
            holder.ipView.setText(route.getAuthority() != null && !"" .equals(route.getAuthority().trim()) ? route.getAuthority().trim() : "路由地址缺失");
            holder.connectTypeBox.setVisibility(View.GONE);
        }


        ((ViewGroup) convertView).startLayoutAnimation();
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, so they are reported as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // No group layout is inflated; the recycled view passed in is returned unchanged.
        return convertView;
    }

    /**
     * Looks up the six child-row views once per inflated row.
     */
    private static final class HostHolder {

        View footer;
        CheckBox stateBox;
        TextView nameView;
        CheckBox extraBox;
        TextView ipView;
        CheckBox connectTypeBox;

        public HostHolder(View view) {
            this.stateBox = (CheckBox) view.findViewById(R.id.host_state_cb);
            this.nameView = (TextView) view.findViewById(R.id.host_name_tv);
            this.extraBox = (CheckBox) view.findViewById(R.id.host_name_extra_tv);
            this.ipView = (TextView) view.findViewById(R.id.host_ip_tv);
            this.connectTypeBox = (CheckBox) view.findViewById(R.id.host_connect_type_cb);
            this.footer = view.findViewById(R.id.host_footer);
        }
    }
}
