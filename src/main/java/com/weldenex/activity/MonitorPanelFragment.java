/*
 * Shows the monitoring summary on the main screen's monitor tab. It has counts of monitored bars
 * and of bars with warnings today, two tappable areas that open those lists, and two tabs that
 * swap a child fragment below. The summary is fetched once when the activity is created and kept
 * in panel, and both child fragments get that same object. Views are bound in onViewCreated before
 * the request in onActivityCreated. Tab changes are ignored until panel has arrived.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.fragment.BarsWarningNumberFragment;
import com.weldenex.fragment.BaseFragment;
import com.weldenex.fragment.WarningTypeMonitorFragment;
import com.weldenex.model.MonitorPanel;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

public class MonitorPanelFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
    private TextView monitoringBarsTv, todayWarningBarsTv;
    private View monitoringBarsView, todayWarningBarsView;
    private RadioGroup tabGroup;
    private RadioButton warningNumberRadio, warningItemRadio;
    private MonitorPanel panel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fmt_monitor_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        // Must run before loadPanel, because its success callback writes into these views and the
        // radio button.
        bindViews(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        loadPanel(); // 获取监控网吧面板信息
    }

    private void bindViews(View view){
        monitoringBarsTv = (TextView)view.findViewById(R.id.monitor_panel_monitoring_bars_tv);
        todayWarningBarsTv = (TextView)view.findViewById(R.id.monitor_panel_today_warning_bars_tv);
        monitoringBarsView = view.findViewById(R.id.monitor_panel_monitoring_bars);
        todayWarningBarsView = view.findViewById(R.id.monitor_panel_today_warning_bars);
        tabGroup = (RadioGroup)view.findViewById(R.id.monitor_panel_tabs_home_rg);
        warningNumberRadio = (RadioButton)view.findViewById(R.id.monitor_panel_tab_warning_number_rb);
        warningItemRadio = (RadioButton)view.findViewById(R.id.monitor_panel_tab_warning_item_rb);

        monitoringBarsView.setOnClickListener(this);
        todayWarningBarsView.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
    }

    /**
     * A null result leaves the current texts. "\r\n" puts the count on a second line; for example,
     * an allBarCnt of 12 shows the label, then "12 家" below it.
     */
    public void showPanel(MonitorPanel result){
        if(result == null) return;
        monitoringBarsTv.setText("正在监控\r\n" + result.getAllBarCnt() + " 家");
        todayWarningBarsTv.setText("今日报警\r\n" + result.getTodayBarCnt() + " 家");
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.monitor_panel_monitoring_bars:
                openMonitorBars();
                break;
            case R.id.monitor_panel_today_warning_bars:
                openTodayWarningBars();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        // Tab checks that arrive before the summary loads are dropped. onSuccess checks the number
        // tab itself once panel is set.
        if(panel == null) return;
        switch(checkedId){
            case R.id.monitor_panel_tab_warning_number_rb:
                // switchChildFragment returns the instance of the shown class, and the panel is
                // handed to it again on every selection of the tab.
                BarsWarningNumberFragment numberFragment = switchChildFragment(R.id.monitor_panel_frag_home, BarsWarningNumberFragment.class, WarningTypeMonitorFragment.class);
                numberFragment.setMonitorPanel(panel);
                break;
            case R.id.monitor_panel_tab_warning_item_rb:
                WarningTypeMonitorFragment typeFragment = switchChildFragment(R.id.monitor_panel_frag_home, WarningTypeMonitorFragment.class, BarsWarningNumberFragment.class);
                typeFragment.setMonitorPanel(panel);
                break;
        }
    }
    
    private void openMonitorBars(){
        startActivity(new Intent(getActivity(), MonitorBarsActivity.class));
    }

    private void openTodayWarningBars(){
        startActivity(new Intent(getActivity(), TodayWarningBarsActivity.class));
    }

    private void loadPanel(){
        UserModel user = UserCache.getUser(getActivity());
        RequestManager.getInstance().newBuilder().activity(getActivity())
                .message("请稍等...").url("getWarningInfoByPassportName").tag(this)
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<MonitorPanel>(){
                    @Override
                    public void onSuccess(MonitorPanel result){
                        // panel must be assigned before setChecked below, because setChecked fires
                        // onCheckedChanged, which returns early while panel is null.
                        panel = result;
                        showPanel(result);
                        warningNumberRadio.setChecked(true);
                    }

                    @Override
                    public void onError(String message, int returnCode){
                        // On error, panel stays null, so the tabs stay inert and the texts stay as
                        // laid out.
                        onRequestError(message, returnCode);
                    }
                });
    }
}
