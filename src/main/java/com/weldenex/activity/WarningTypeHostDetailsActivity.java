/*
 * Lists the alert records of one host for a single alert type as a flat list. initViews parses the
 * hostInfo JSON into hostModel and fills the title with the host's nick name and its bar name.
 * initialize then reads the host flag and the warningType extra and queries by both, refusing to
 * query if either is missing. The remote button runs a connection check, repaints by online state
 * in orange or gray, and opens VNC when the check is done.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.WarningTypeHostDetailAdapter;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.UserModel;
import com.weldenex.model.WarningHostDetail;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.util.VncConnectHelper;

import java.util.LinkedList;

/**
 * 报警服务器详情
 */
public class WarningTypeHostDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleBackView;
    private TextView titleSubjectView;
    /**
     * Second title line, which this screen uses for the bar name.
     */
    private TextView titleExtraView;
    private ListView listView;
    private View remoteView;//远程主机

    private WarningTypeHostDetailAdapter typeAdapter;

    /**
     * Null when the hostInfo extra is missing or blank.
     */
    private BarChildModel hostModel;

    @Override
    protected int layoutResId() {
        return R.layout.aty_warning_type_host_detail;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();

        // initViews must run first, because it is the only place hostModel is set.
        String computerFlag = hostModel == null ? null : hostModel.getFlag();
        String warningType = getIntent().getStringExtra("warningType");//报警类型标识
        loadHostsByType(computerFlag, warningType);
    }

    private void initViews() {
        titleBackView = findViewById(R.id.title_back_tv);
        titleSubjectView = findViewById(R.id.title_subject_tv);
        titleExtraView = findViewById(R.id.title_subject_extra_tv);
        // Made visible because this screen always writes text into it, either the bar name or a
        // placeholder.
        titleExtraView.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.warning_type_host_detail_list_lv);
        remoteView = findViewById(R.id.warning_type_host_detail_remote);

        //设置报警类型服务器列表
        typeAdapter = new WarningTypeHostDetailAdapter();
        listView.setAdapter(typeAdapter);

        remoteView.setOnClickListener(this);
        titleBackView.setOnClickListener(this);

        String hostJson = getIntent().getStringExtra("hostInfo");
        // Blank or missing JSON leaves hostModel null, which sets "unknown" titles and later
        // blocks the request.
        hostModel = hostJson != null && !"".equals(hostJson.trim()) ? GsonHelper.getInstance().fromJson(BarChildModel.class, hostJson) : null;

        if (hostModel != null) {
            // A null name shows a placeholder rather than an empty title.
            titleSubjectView.setText(hostModel.getNickName() == null ? "未获取到" : hostModel.getNickName());
            titleExtraView.setText(hostModel.getBarName() == null ? "未获取到" : hostModel.getBarName());
            // Any nonzero online value gives orange and zero gives gray; the adapter gets the same
            // raw value.
            remoteView.setBackgroundColor(getResources().getColor(hostModel.getOnline() != 0 ? R.color.orange : R.color.deep_gray));
            typeAdapter.setColorMode(hostModel.getOnline());
        } else {
            titleSubjectView.setText("未知");
            titleExtraView.setText("未知");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.warning_type_host_detail_remote:
                VncConnectHelper.connectBar(this, hostModel, new VncConnectHelper.ConnectCallback() {
                    @Override
                    public void onStatus(Integer status) {
                        // This callback repaints on every status report, even when the value has
                        // not changed.
                        hostModel.setOnline(status);
                        remoteView.setBackgroundColor(getResources().getColor(status != 0 ? R.color.orange : R.color.deep_gray));
                        typeAdapter.setColorMode(status);
                    }
                    @Override
                    public void onDone() {
                        VncConnectHelper.openVnc(WarningTypeHostDetailsActivity.this, hostModel);
                    }
                });
                break;
            default:break;
        }
    }

    private void loadHostsByType(String computerFlag, String warningType) {
        // If either value is missing, a message is shown and no request is made, so the list stays
        // empty.
        if (computerFlag == null || warningType == null) {
            showMessage("缺少必要参数");
            return;
        }
        UserModel userModel = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder().activity(this)
                .message("正在获取服务器报警详情...")
                .url("getMonitorListByMonitorTypeAndFlag")
                .tag(this)
                .param("username", userModel.getPassportName())
                .param("sessionKey", userModel.getSessionKey())
                .param("flag", userModel.getFlag())
                .param("computerFlag", computerFlag)
                .param("monitorType", warningType)
                .execute(new EntityResultParser<LinkedList<WarningHostDetail>>() {
                    @Override
                    public void onSuccess(LinkedList<WarningHostDetail> entity) {
                        // Records go to the adapter as received, in server order and without
                        // grouping.
                        typeAdapter.setDetails(entity);
                    }
                    @Override
                    public void onError(String message, int errorCode) {
                        handleError(message, errorCode);
                    }
                });
    }

}
