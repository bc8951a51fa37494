/*
 * Shows the bars of a group as an expandable list: each bar is a group row and its hosts are its
 * child rows, fetched from the server only when needed. Selecting a group notifies the registered
 * listener, collapses every row and requests that group's bars. These replace the shared barList,
 * and a bar matching the requested id is scrolled to and expanded. Expanding a row collapses the
 * others and, if that bar has no hosts yet, requests them and attaches them to it. Every request
 * sends the cached user's name, session key and flag and is tagged with this fragment.
 */
package com.weldenex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.BarHostExpandableAdapter;
import com.weldenex.dialog.BarGroupPopup;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UrlUtils;
import com.weldenex.util.UserCache;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarGroupModel;
import com.weldenex.model.BarListModel;
import com.weldenex.model.Route;
import com.weldenex.model.RouteHost;
import com.weldenex.model.UserModel;

import java.util.LinkedList;
import java.util.List;

public class BarsFragment extends BaseFragment
        implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    /**
     * Groups from the last successful group request, replaced whole on each response; null until
     * one arrives or when the server sends none.
     */
    private LinkedList<BarGroupModel> groupList;
    /**
     * Bar rows of the current group. The same instance is kept for the fragment's life:
     * updateBarList clears and refills it, and the host lookup and host assignment both search it
     * by bar id.
     */
    private LinkedList<BarListModel> barList = new LinkedList<>();

    private BarHostExpandableAdapter barListAdapter;
    private ExpandableListView barListView;

    private BarGroupPopup groupPopup;

    private ViewGroup rootView;

    /**
     * Receives each group passed to selectGroup, before that group's bars are requested.
     */
    private OnGroupChangeListener mGroupChangeListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView, which has already bound barListView, so the view
        // exists when the adapter is set.
        barListAdapter = new BarHostExpandableAdapter(getActivity());
        barListView.setAdapter(barListAdapter);

        // Groups are loaded automatically only when loadOnCreate is true; otherwise rows appear
        // only after selectGroup is called from outside.
        if (loadOnCreate) {
            loadBarGroups();
        }
    }

    /**
     * Read only in onActivityCreated, so changing it has an effect only before that callback runs.
     */
    private boolean loadOnCreate = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fmt_bars, container, false);
        // Binding happens before the view is returned, so the expand, collapse and click listeners
        // are in place before any row can be touched.
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the group popup together with the view if it is showing.
        dismissDialog();
    }

    private void bindViews(View rootView) {
        barListView = (ExpandableListView) rootView.findViewById(R.id.bars_barlist_elv);
        barListView.setOnGroupExpandListener(this);
        barListView.setOnGroupCollapseListener(this);
        barListView.setOnChildClickListener(this);
    }

    /**
     * A null group is ignored. Rows are collapsed before the request so no row of the old group
     * stays expanded. selBarId may be null, in which case no row is expanded once the bars arrive.
     */
    public void selectGroup(BarGroupModel group, String selBarId) {
        if (group != null) {
            if (null != mGroupChangeListener) {
                mGroupChangeListener.onGroupChanged(group);
            }
            collapseAllGroups();
            loadBarList(String.valueOf(group.getGroupId()), selBarId);
        }
    }

    /**
     * Fetches the user's groups and selects the first one, which starts the bar request for it.
     */
    private void loadBarGroups() {
        final UserModel user = UserCache.getUser(getActivity());

        RequestManager.getInstance().newBuilder()
                .tag(this).activity(getActivity()).message("正在获取分组信息").url("getBarGroupInfo")
                .param("username", user.getPassportName()).param("sessionKey", user.getSessionKey()).param("flag", user.getFlag())
                .execute(new EntityResultParser<LinkedList<BarGroupModel>>() {
                    @Override
                    public void onSuccess(LinkedList<BarGroupModel> barGroups) {
                        groupList = barGroups;
                        // A null or empty result selects nothing and leaves the current bar rows
                        // as they are.
                        if (groupList != null && groupList.size() > 0) {
                            selectGroup(groupList.get(0), null);
                        }
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        onRequestError(errorMessage, errorCode);
                    }
                });
    }

    /**
     * Requests the bars of groupId; selBarId is kept by the callback so the matching bar can be
     * expanded after the rows are replaced.
     */
    private void loadBarList(String groupId, final String selBarId) {
        final UserModel user = UserCache.getUser(getActivity());

        RequestManager.getInstance().newBuilder()
                .tag(this).activity(getActivity()).message("正在获取网吧信息").url("getBarListByGroupId")
                .param("username", user.getPassportName()).param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag()).param("groupId", groupId)
                .execute(new EntityResultParser<LinkedList<BarListModel>>() {
                    @Override
                    public void onSuccess(LinkedList<BarListModel> barListModels) {
                        // The rows must be replaced before expandBarById, so the index it finds
                        // refers to rows the adapter now shows.
                        setBarList(barListModels, false);
                        expandBarById(barListModels, selBarId);
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        onRequestError(errorMessage, errorCode);
                    }
                });
    }

    /**
     * Looks up the bar's position in the fresh result, for example id "b2" in rows [b1, b2] gives
     * 1; expandGroup then fires onGroupExpand, which loads that bar's hosts. A missing or null id
     * gives -1 and nothing changes.
     */
    private void expandBarById(LinkedList<BarListModel> barListModels, String selBarId) {
        final int index = indexOfBar(selBarId, barListModels);
        if (index != -1) {
            collapseAllGroups();
            barListView.smoothScrollToPosition(index);
            barListView.expandGroup(index);
        }
    }

    /**
     * Copies the rows into barList, hands them to the adapter and replays the list's layout
     * animation; onlyWorking is passed on to the adapter's extra-visibility flag.
     */
    private void setBarList(List<BarListModel> barListModels, boolean onlyWorking) {
        updateBarList(this.barList, barListModels, barListAdapter, onlyWorking);
        barListView.startLayoutAnimation();
    }

    private void updateBarList(List<BarListModel> targetList, List<BarListModel> barList,
                               BarHostExpandableAdapter adapter, boolean onlyWorking) {
        // Clearing first means a null input leaves an empty list rather than the previous group's
        // bars.
        targetList.clear();
        if (barList != null) {
            targetList.addAll(barList);
        }
        if (adapter != null) {
            adapter.setExtraVisible(onlyWorking);
            adapter.setBarList(targetList);
        }
    }

    /**
     * Requests the services and remote routes of one bar and turns both into child rows of that
     * bar.
     */
    private void loadBarHosts(final String barId) {
        final UserModel user = UserCache.getUser(getActivity());

        RequestManager.getInstance().newBuilder()
                .tag(this).activity(getActivity()).message("正在获取主机信息").url("getBarServiceListByBarId")
                .param("username", user.getPassportName()).param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag()).param("barId", barId)
                .execute(new EntityResultParser<RouteHost>() {
                    @Override
                    public void onSuccess(RouteHost routeHost) {
                        // Child order is fixed: service entries first, then one row per route, in
                        // the order the server sent them.
                        final List<BarChildModel> hosts = new LinkedList<>();
                        if (routeHost != null && null != routeHost.getListAppbsinfo()) {
                            hosts.addAll(routeHost.getListAppbsinfo());
                        }
                        // Address of the first service entry, used for routes that carry no IP of
                        // their own; null when the bar has no services.
                        final String wanIp = hosts.size() > 0 ? hosts.get(0).getWanIp() : null;
                        if (routeHost != null && null != routeHost.getListAppRemoting()) {
                            for (Route route : routeHost.getListAppRemoting()) {
                                try {
                                    // A route whose URL or authority can't be built is still added
                                    // as a row, keeping what was set before the failure.
                                    route.setUrl(buildRouteUrl(route, wanIp));
                                    if (route.getUrl() != null) {
                                        route.setAuthority(UrlUtils.getUrlAuthority(route.getUrl()));
                                    }
                                } catch (Exception e) {
                                }
                                BarChildModel host = new BarChildModel();
                                host.setRoute(route);
                                hosts.add(host);
                            }
                        }
                        // Attaches the list even when empty, which marks the bar as loaded so
                        // expanding it again sends no request.
                        setBarHosts(barId, hosts);
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        onRequestError(errorMessage, errorCode);
                    }
                });
    }

    public String buildRouteUrl(Route route, String ip) {
        if (route == null) {
            return "";
        }
        final StringBuilder url = new StringBuilder();
        final String protocol = route.getProtocolValue() == null ? "" : route.getProtocolValue().trim();
        url.append(protocol).append("://");
        // The route's own IP wins; the shared address is used only when the route has none and its
        // status is nonzero, otherwise the host part is left empty.
        if (route.getIp() == null || "".equals(route.getIp().trim())) {
            if (route.getStatus() != 0 && ip != null && !"".equals(ip.trim())) {
                url.append(ip.trim());
            }
        } else {
            url.append(route.getIp().trim());
        }
        final String port = route.getPort();
        // A blank port adds no colon, so the default port of the protocol applies.
        if (port != null && !"".equals(port.trim())) {
            url.append(":").append(port.trim());
        }
        final String hidden = route.getHiddenValue() == null ? "" : route.getHiddenValue().trim();
        url.append(hidden);
        return url.toString();
    }

    private boolean isBarLoaded(String barId) {
        return containsBarHost(barId, barList);
    }

    /**
     * A bar counts as loaded once its host list is non-null, even if it is empty; an id that
     * matches no bar counts as not loaded.
     */
    private boolean containsBarHost(String barId, List<BarListModel> barList) {
        for (BarListModel bar : barList) {
            if (bar.getBarId() != null && bar.getBarId().equals(barId)) {
                if (bar.getBarHost() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setBarHosts(String barId, List<BarChildModel> barHosts) {
        applyBarHosts(barId, barList, barHosts, barListAdapter);
    }

    /**
     * Only the first bar with a matching id gets the hosts. The adapter is refreshed even when no
     * bar matches, for example after the group changed while the request was running.
     */
    private void applyBarHosts(String barId, List<BarListModel> barList,
                               List<BarChildModel> barHosts, BarHostExpandableAdapter adapter) {
        for (BarListModel networkBar : barList) {
            if (networkBar.getBarId() != null && networkBar.getBarId().equals(barId)) {
                networkBar.setBarHost(barHosts);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        collapseOthers(groupPosition);
        final BarListModel bar = getBarAt(groupPosition);
        if (bar != null) {
            final String barId = String.valueOf(bar.getBarId());
            if (!isBarLoaded(barId)) {
                loadBarHosts(barId);
            }
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        final BarListModel bar = getBarAt(groupPosition);
        if (bar != null) {
            refreshBarList();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        final BarChildModel barHost = getChildAt(groupPosition, childPosition);
        if (barHost != null && barHost.getRoute() != null) {
            return true;
        }
        return true;
    }

    /**
     * Returns the adapter's child cast to BarChildModel, or null if the list has no adapter yet.
     */
    private BarChildModel getChildAt(int groupPosition, int childPosition) {
        final ExpandableListAdapter listAdapter = barListView.getExpandableListAdapter();
        if (listAdapter != null) {
            return (BarChildModel) listAdapter.getChild(groupPosition, childPosition);
        }
        return null;
    }

    private void refreshBarList() {
        barListAdapter.notifyDataSetChanged();
    }

    private BarListModel getBarAt(int groupPosition) {
        return (BarListModel) barListAdapter.getGroup(groupPosition);
    }

    private void collapseAllGroups() {
        collapseAll(barListView);
    }

    /**
     * Collapses every position the adapter reports, including ones that are already collapsed.
     */
    private void collapseAll(ExpandableListView listView) {
        final ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                listView.collapseGroup(i);
            }
        }
    }

    private void collapseOthers(int groupPosition) {
        collapseOthersExcept(barListView, groupPosition);
    }

    /**
     * Collapses every row but groupPosition; a position outside the list collapses all of them.
     */
    private void collapseOthersExcept(ExpandableListView listView, int groupPosition) {
        final ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                if (i != groupPosition) {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    private void dismissDialog() {
        if (groupPopup != null && groupPopup.isShowing()) {
            groupPopup.dismiss();
        }
    }

    /**
     * Returns the first position whose bar id equals selBarId, for example "b1" in [b0, b1, b1]
     * gives 1; a null id or list, or no match, gives -1.
     */
    public int indexOfBar(String selBarId, List<BarListModel> barListModels) {
        int index = -1;
        if (selBarId != null && barListModels != null) {
            for (int i = 0; i < barListModels.size(); i++) {
                if (selBarId.equals(barListModels.get(i).getBarId())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public void setOnGroupChangeListener(OnGroupChangeListener listener) {
        this.mGroupChangeListener = listener;
    }

    /**
     * Implemented by the host to follow group changes made through selectGroup.
     */
    public interface OnGroupChangeListener {
        void onGroupChanged(BarGroupModel barGroupModel);
    }
}
