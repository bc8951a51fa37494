/*
 * Fills the side menu. It greets the stored user, hides the monitor center entry for passport type
 * 3, and shows a "new" badge while a stored monitor flag is nonzero. Clicks close the slide menu,
 * open the settings or recent remotes activities with a fade transition, switch the main tab to
 * monitoring and clear the badge flag, or ask before logging out.
 */
package com.weldenex.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.activity.BaseActivity;
import com.weldenex.activity.RemotedHostsActivity;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.slidemenu.SlideMenu;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;

/**
 * One click listener serves every menu entry, and it dispatches on the view id.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {

    private TextView usernameTv;

    private View mainPageBlock;
    private View latestRemotesBlock;
    private View monitorCenterBlock;
    private View monitorCenterNewBadge;

    private View settingsBlock;
    private View logoutBlock;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_menu, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The greeting is built from the saved account's username.
        usernameTv.setText("您好，" + UserStorage.loadAccountInfo(getActivity()).username);

        int passportType = UserCache.getUser(getActivity()).getPassportType();
        // Users whose passport type is 3 get no monitor center entry.
        monitorCenterBlock.setVisibility(passportType == 3 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked in onStart rather than once, so the badge updates when the menu becomes visible
        // again. For example, it disappears after openMonitorPanel has cleared the flag.
        boolean showNewBadge = AppSettings.getInstance(getActivity()).getMonitorCenterState() != 0;
        monitorCenterNewBadge.setVisibility(showNewBadge ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the views and registers this fragment on every entry. monitorCenterNewBadge is
     * display only, with no click handling.
     */
    private void bindViews(View view) {
        usernameTv = (TextView) view.findViewById(R.id.menu_username_tv);

        mainPageBlock = view.findViewById(R.id.menu_mainPage);
        latestRemotesBlock = view.findViewById(R.id.menu_latestRemotes);
        monitorCenterBlock = view.findViewById(R.id.menu_monitor_center);
        monitorCenterNewBadge = view.findViewById(R.id.menu_monitor_center_new);

        settingsBlock = view.findViewById(R.id.menu_settings);
        logoutBlock = view.findViewById(R.id.menu_logout);

        mainPageBlock.setOnClickListener(this);
        latestRemotesBlock.setOnClickListener(this);
        monitorCenterBlock.setOnClickListener(this);
        settingsBlock.setOnClickListener(this);
        logoutBlock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 主页
            case R.id.menu_mainPage:
                // The main page entry only closes the menu, which returns to the page underneath.
                closeMenu();
                break;

            case R.id.menu_monitor_center:
                openMonitorPanel();
                break;

            // 登出
            case R.id.menu_logout:
                confirmLogout();
                break;

            // 设置
            case R.id.menu_settings:
                openSettings();
                break;

            // 最近远程
            case R.id.menu_latestRemotes:
                openLatestRemotes();
                break;
        }
    }

    private void closeMenu() {
        // Finds the slide menu in the hosting activity's layout and closes it with animation.
        View rootView = getActivity().findViewById(R.id.slideMenu);
        ((SlideMenu) rootView).close(true);
    }

    private void openSettings() {

        startActivity(new Intent(getActivity(), SettingsActivity.class));
        // The fade transition applies to the activity launch made just before it.
        getActivity().overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
    }

    private void openLatestRemotes() {
        getActivity().startActivity(new Intent(getActivity(), RemotedHostsActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
    }

    private void openMonitorPanel() {
        ((RadioButton) getActivity().findViewById(R.id.main_tab_monitor_rb)).setChecked(true);
        AppSettings.getInstance(getActivity()).setMonitorCenterState(0);
    }

    private void confirmLogout() {
        // Logout runs only from the positive button; the negative button has no action of its own.
        LifeCycleDialogs.create(getActivity())
                .title("确认退出登录吗？")
                .positiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseActivity) getActivity()).logout();
                    }
                })
                .negativeButton("返回", null)
                .show();
    }
}
