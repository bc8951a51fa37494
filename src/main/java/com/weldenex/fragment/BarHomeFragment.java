/*
 * Hosts the bar screen: a slide-out menu listing bar groups, a header with the current group's
 * name, and a child BarFragment that lists the chosen group's bars. Once the activity exists, it
 * sizes the menu's status-bar spacer and fetches the groups. Each successful fetch fills the menu
 * list and then pushes a group into the child: the one already picked if there is one, otherwise
 * the first. The top buttons toggle the menu, open search, or start a QR scan behind a
 * camera-permission check. The back key closes an open menu.
 */
package com.weldenex.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.google.zxing.client.android.CaptureActivity;
import com.weldenex.activity.SearchBarsActivity;
import com.weldenex.adapter.BarGroupAdapter;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.StatusBarUtils;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;
import com.weldenex.model.BarGroupModel;
import com.weldenex.model.UserModel;
import com.weldenex.slidemenu.SlideMenu;
import com.weldenex.view.ItemDecorationMargin;

import java.util.LinkedList;

public class BarHomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BarGroupAdapter.OnGroupClickListener {

    //slideMenu
    private SlideMenu slideMenu;
    /**
     * Menu panel whose width initMenu sets to 60% of the screen width.
     */
    private ViewGroup menuContainer;
    private View menuButton;
    private View searchButton;
    private View scanButton;
    //groupHeader
    private TextView groupNameView;
    //groupList
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView groupList;
    //content
    private BarFragment barFragment;
    /**
     * Group shown in the header and forwarded to the child. It survives group reloads, so a
     * refresh keeps the user's choice.
     */
    private BarGroupModel currentGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rt = inflater.inflate(R.layout.fmt_bar_home, container, false);
        initViews(rt);
        return rt;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs getView(), which returns the inflated root only after onCreateView, so it runs
        // here rather than in initViews.
        applyMenuStatusBarHeight();
        // The first load also selects the initial group through the success callback.
        loadGroups();
    }

    private void applyMenuStatusBarHeight() {
        View statusBar = getView().findViewById(R.id.menu_status_bar);
        ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
        // The spacer's height equals the status bar's height, so the menu content starts below the
        // bar.
        lp.height = StatusBarUtils.getStatusBarHeight(getActivity());
        statusBar.setLayoutParams(lp);
    }

    private void initViews(View root) {
        //slidemenu
        initMenu(root);
        menuButton = root.findViewById(R.id.bars_menu_tv);
        menuButton.setOnClickListener(this);
        searchButton = root.findViewById(R.id.bars_search_iv);
        searchButton.setOnClickListener(this);
        scanButton = root.findViewById(R.id.bars_scanQR_iv);
        scanButton.setOnClickListener(this);
        groupNameView = (TextView) root.findViewById(R.id.bars_group_name_tv);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.bar_home_refresh_srl);
        refreshLayout.setColorSchemeResources(R.color.minor_indicator);
        refreshLayout.setOnRefreshListener(this);
        groupList = (RecyclerView) root.findViewById(R.id.bar_home_group_list_rcv);
        groupList.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
        groupList.addItemDecoration(new ItemDecorationMargin(0, 0, 0, 5));
        BarGroupAdapter adapter = new BarGroupAdapter(null, this);
        groupList.setAdapter(adapter);
        // showGroup forwards to this child only when the reference is non-null.
        barFragment = getOrAddChildFragment(R.id.bars_fragment_container, BarFragment.class);
    }

    private void initMenu(View root) {
        slideMenu = (SlideMenu) root.findViewById(R.id.slideMenu);
        menuContainer = (ViewGroup) root.findViewById(R.id.bar_home_menu_home);
        ViewGroup.LayoutParams lp = menuContainer.getLayoutParams();
        // Example: a 1080-pixel-wide display gives a 648-pixel menu; the int cast drops any
        // fraction.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6f);
        menuContainer.setLayoutParams(lp);
    }

    private void toggleMenu() {
        // Decides by current state, so the same call opens a closed menu and closes an open one.
        if (slideMenu.isOpen()) {
            slideMenu.close(true);
        } else {
            slideMenu.open(false, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.bars_menu_tv:
                toggleMenu();
                break;
            case R.id.bars_search_iv:
                openSearch();
                break;
            case R.id.bars_scanQR_iv:
                scanQrCode();
                break;
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back is consumed only while this fragment is user-visible and the menu is open;
        // returning false lets the host handle the key.
        if (getUserVisibleHint() && keyCode == KeyEvent.KEYCODE_BACK) {
            if (slideMenu.isOpen()) {
                toggleMenu();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // The success path re-sends currentGroup to the child, so a swipe here also reloads the
        // bar list.
        loadGroups();
    }

    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void scanQrCode() {
        // Request code 1000 links this prompt to the matching check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
        } else {
            startScan();
        }
    }

    private void startScan() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        startActivity(intent);
    }

    private void loadGroups() {
        final UserModel user = UserCache.getUser(getActivity());
        RequestManager.getInstance()
                .newBuilder()
                .tag(this).activity(isRefreshing() ? null : getActivity()).message("正在获取网吧分组信息")
                .url("getBarGroupInfo")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<LinkedList<BarGroupModel>>() {
                    @Override
                    public void onSuccess(LinkedList<BarGroupModel> result) {
                        ((BarGroupAdapter) groupList.getAdapter()).setItems(result);
                        stopRefreshing();
                        // A group already chosen is kept even if the fresh list no longer contains
                        // it. Index 0 is used only when nothing has been chosen; for example,
                        // groups [A, B] show A. A null or empty result shows "--".
                        if (currentGroup != null) {
                            showGroup(currentGroup);
                        } else {
                            showGroup(result != null && result.size() > 0 ? result.get(0) : null);
                        }
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        onRequestError(message, errCode);
                        stopRefreshing();
                    }
                });
    }

    private void showGroup(BarGroupModel model) {
        currentGroup = model;
        // A null group still updates the header, but leaves the child on its previous group.
        if (barFragment != null && model != null) {
            barFragment.setGroup(model);
        }
        if (groupNameView != null) {
            groupNameView.setText(model == null ? "--" : model.getGroupName());
        }
    }

    private void openSearch() {
        Intent intent = new Intent(getActivity(), SearchBarsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onGroupClicked(BarGroupModel model) {
        // Toggling with the menu open closes it before the chosen group loads.
        toggleMenu();
        showGroup(model);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1000) {
            // An empty grantResults array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                ToastUtils.showToast(getActivity(), "相机权限被拒绝，扫码界面打开失败！");
            }
        }
    }
}
