/*
 * Shows one monitored server host, labelled by bar name and host name from the Intent, with its
 * list of Tics rules parsed from the rulerJson extra. It has two switches. A checkbox stores a
 * per-host notification setting locally in AppSettings under the computerFlag key. A toggle asks
 * the server, through updateMonitorStatusByFlag, to flip the host's monitoring. The launching
 * Intent holds the current rulerEnable value, and after a successful flip going back returns
 * RESULT_OK so the caller can tell something changed.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.adapter.MonitorRulerAdapter;
import com.weldenex.model.Tics;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.List;

/**
 * @描述 服务器主机监控界面
 */
public class HostMonitorRulerActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView backTextView, subjectTextView, tipTextView, toggleTextView;
    private CheckBox notificationCheckBox;
    private ListView rulerListView;
    private MonitorRulerAdapter rulerAdapter;
    /**
     * Set only after a successful server toggle, and read in onBackPressed to choose the result.
     */
    private boolean isRulerChanged = false;

    @Override
    protected int layoutResId() {
        return R.layout.aty_host_monitor_ruler;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
        showRulers();
    }

    /**
     * 初始化实例对象.
     */
    private void initViews() {
        backTextView = (TextView) findViewById(R.id.title_back_tv);
        subjectTextView = (TextView) findViewById(R.id.title_subject_tv);
        tipTextView = (TextView) findViewById(R.id.host_monitor_ruler_tip_tv);
        toggleTextView = (TextView) findViewById(R.id.host_monitor_ruler_toogle_tv);

        notificationCheckBox = (CheckBox) findViewById(R.id.host_monitor_ruler_warning_notification_toogle_cb);
        rulerListView = (ListView) findViewById(R.id.host_monitor_ruler_list_lv);

        subjectTextView.setText("监控对象详情");
        backTextView.setOnClickListener(this);
        // Checked whenever the stored value for this computerFlag is non-zero. onCheckedChanged
        // writes 1 or 0 back, so the box always reflects the last local choice.
        notificationCheckBox.setChecked(
                AppSettings.getInstance(this).
                        getIntSetting(getIntent().getStringExtra("computerFlag")) != 0);
        notificationCheckBox.setOnCheckedChangeListener(this);

        String netBarName = getIntent().getStringExtra("barName");
        String hostName = getIntent().getStringExtra("HostName");
        // Missing extras fall back to placeholder names instead of showing null.
        tipTextView.setText(
                (null == netBarName ? "未知网吧" : netBarName) + "-" + (null == hostName ? "未知服务器" : hostName)
        );
        rulerAdapter = new MonitorRulerAdapter();
        rulerListView.setAdapter(rulerAdapter);
        toggleTextView.setOnClickListener(this);

        showMonitorToggle();
    }

    /**
     * 硬件监控项信息初始化.
     */
    private void showRulers() {
        String rulerJson = getIntent().getStringExtra("rulerJson");
        // Without rulerJson, setTics is never called and the list shows whatever the adapter
        // starts with.
        if (null != rulerJson) {
            List<Tics> ticses = GsonHelper.getInstance().fromJsonList(rulerJson, Tics.class);
            rulerAdapter.setTics(ticses);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.host_monitor_ruler_toogle_tv:
                //服务器硬件监控开关
                toggleMonitorStatus();
                break;
            case R.id.title_back_tv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.host_monitor_ruler_warning_notification_toogle_cb:
                //告警通知开关
                AppSettings.getInstance(this).setIntSetting(
                        getIntent().getStringExtra("computerFlag"),
                        isChecked ? 1 : 0
                );
                break;
            default:
                break;
        }
    }

    /**
     * 设置服务器硬件监控开关状态.
     */
    private void showMonitorToggle() {
        // rulerEnable 0 (also the default when the extra is missing) draws the unchecked toggle.
        // Any other value draws the checked one.
        int rulerEnable = getIntent().getIntExtra("rulerEnable", 0);
        toggleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rulerEnable == 0 ? R.drawable.toggle_btn_unchecked : R.drawable.toggle_btn_checked, 0);
    }

    /**
     * 服务器硬件监控开关.
     */
    private void toggleMonitorStatus() {
        UserModel user = UserCache.getUser(this);
        // The requested status is the opposite of the current extra: 0 sends "1" and anything else
        // sends "0". The session fields below need UserCache to hold a user, since getPassportName
        // is called on it directly.
        String monitorStatus = String.valueOf(getIntent().getIntExtra("rulerEnable", 0) == 0 ? 1 : 0);
        RequestManager.getInstance().newBuilder()
                .url("updateMonitorStatusByFlag")
                .tag(this)
                .activity(this)
                .message("请稍后...")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("computerFlag", getIntent().getStringExtra("computerFlag"))
                .param("monitorStatus", monitorStatus)
                .execute(new EntityResultParser<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        // The extra is flipped only after the server accepts, so the Intent keeps
                        // tracking the server state. Example: 0 becomes 1, the toggle redraws as
                        // checked, and the next tap sends "0".
                        getIntent().putExtra("rulerEnable",
                                getIntent().getIntExtra("rulerEnable", 0) == 0 ? 1 : 0);
                        showMonitorToggle();
                        isRulerChanged = true;
                    }

                    @Override
                    public void onError(String desc, int code) {
                        handleError(desc, code);
                    }
                });

    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed finishes the activity, or the result
        // would not reach the caller. The title back button also goes through here.
        if (isRulerChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
