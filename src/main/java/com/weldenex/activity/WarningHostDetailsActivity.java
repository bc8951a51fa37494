/*
 * Shows the alert history of one host, read from the JSON "hostInfo" extra, as date sections that
 * stay expanded. initialize runs initViews first, which parses hostModel, fills the header and
 * tints the remote button by online state; only after that does it read the host flag and request
 * details. The isTodayWarningDetails extra picks both the title and the request endpoint. Results
 * are grouped by report day before they reach the adapter. The remote button runs a connection
 * check that may update the online state and then opens a VNC session.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.WarningHostDetailsAdapter;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.UserModel;
import com.weldenex.model.WarningHostDetail;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.DateUtils;
import com.weldenex.util.UserCache;
import com.weldenex.util.VncConnectHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 报警服务器详情
 */
public class WarningHostDetailsActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {
    private TextView titleBackView;
    private TextView titleSubjectView;
    private ExpandableListView groupListView;
    private TextView tipView;
    private View remoteView;//远程主机

    private WarningHostDetailsAdapter hostAdapter;

    /**
     * Host parsed from the intent; it is null when the hostInfo extra is missing or blank.
     */
    private BarChildModel hostModel;

    @Override
    protected int layoutResId() {
        return R.layout.aty_warning_host_detail;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();

        // initViews must run before this line because it sets hostModel; a null flag makes
        // loadHostDetails return without sending any request.
        String computerFlag = hostModel == null ? null : hostModel.getFlag();
        // Defaults to 1 when the extra is absent, and is sent to the server as text.
        int isRead = getIntent().getIntExtra("isRead", 1);
        loadHostDetails(computerFlag, isRead);
    }

    private void initViews() {
        titleBackView = findViewById(R.id.title_back_tv);
        titleSubjectView = findViewById(R.id.title_subject_tv);
        groupListView = findViewById(R.id.warning_host_detail_list_elv);
        remoteView = findViewById(R.id.warning_host_detail_remote);
        tipView = findViewById(R.id.warning_host_tip_lv);

        remoteView.setOnClickListener(this);

        //设置报警详情分组列表
        hostAdapter = new WarningHostDetailsAdapter();
        // Group clicks are consumed by onGroupClick, so the sections cannot be collapsed.
        groupListView.setOnGroupClickListener(this);
        groupListView.setAdapter(hostAdapter);

        titleBackView.setOnClickListener(this);

        String hostJson = getIntent().getStringExtra("hostInfo");
        // Missing or whitespace-only JSON leaves hostModel null, which selects the fallback title
        // and skips loading.
        hostModel = hostJson != null && !"".equals(hostJson.trim()) ? GsonHelper.getInstance().fromJson(BarChildModel.class, hostJson) : null;

        if (hostModel != null) {
            String barName = getIntent().getStringExtra("barname");
            String nickName = hostModel.getNickName();
            String localIp = hostModel.getLocalIp();
            tipView.setText(textOrDash(barName) + "-" + textOrDash(nickName) + "/" + textOrDash(localIp));
            titleSubjectView.setText(getIntent().getBooleanExtra("isTodayWarningDetails", false) ? "今日报警详情" : "过去7日报警详情");
            // Any nonzero online value counts as online and gives blue, and zero gives gray; the
            // adapter receives the same raw value.
            remoteView.setBackgroundColor(getResources().getColor(hostModel.getOnline() != 0 ? R.color.blue : R.color.deep_gray));
            hostAdapter.setColorMode(hostModel.getOnline());
        } else {
            titleSubjectView.setText("未知");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.warning_host_detail_remote:
                // connectBar reports host state through onStatus and signals readiness through
                // onDone, which opens VNC with this same hostModel.
                VncConnectHelper.connectBar(this, hostModel, new VncConnectHelper.ConnectCallback() {
                    @Override
                    public void onStatus(Integer status) {
                        // The button is repainted only when the status changes, so repeated
                        // identical reports do nothing.
                        if (hostModel.getOnline() != status.intValue()) {
                            hostModel.setOnline(status);
                            remoteView.setBackgroundColor(getResources().getColor(hostModel.getOnline() != 0 ? R.color.blue : R.color.deep_gray));
                            hostAdapter.setColorMode(hostModel.getOnline());
                        }
                    }
                    @Override
                    public void onDone() {
                        VncConnectHelper.openVnc(WarningHostDetailsActivity.this, hostModel);
                    }
                });
                break;
            default:break;
        }
    }

    private void loadHostDetails(String computerFlag, int isRead) {
        if (computerFlag == null) return;
        UserModel userModel = UserCache.getUser(this);
        // Credentials come from the cached user, and the tag ties the request to this activity.
        RequestManager.getInstance().newBuilder().activity(this)
                .message("正在获取服务器报警详情...")
                .url(getIntent().getBooleanExtra("isTodayWarningDetails", false) ? "getTodayMonitorByFlag" : "getMonitorByFlag")
                .tag(this)
                .param("username", userModel.getPassportName())
                .param("sessionKey", userModel.getSessionKey())
                .param("flag", userModel.getFlag())
                .param("computerFlag", computerFlag)
                .param("isRead", String.valueOf(isRead))
                .execute(new EntityResultParser<LinkedList<WarningHostDetail>>() {
                    @Override
                    public void onSuccess(LinkedList<WarningHostDetail> entity) {
                        // Grouping happens before setDetails, so the adapter receives day sections
                        // in the order the server sent them.
                        Map<String, LinkedList<WarningHostDetail>> details = groupByDate(entity);
                        hostAdapter.setDetails(details);
                        // Runs after setDetails, so the loop sees the group count of the new data.
                        expandAllGroups();
                    }
                    @Override
                    public void onError(String message, int errorCode) {
                        handleError(message, errorCode);
                    }
                });
    }

    /**
     * Buckets entries by report day while keeping first-seen order. For example, reports on days
     * 5, 5 and 4 in that order give the keys day 5 then day 4, with two entries under day 5.
     * Entries within a day keep their input order.
     */
    private Map<String, LinkedList<WarningHostDetail>> groupByDate(LinkedList<WarningHostDetail> entityList) {
        LinkedHashMap<String, LinkedList<WarningHostDetail>> groupMap = new LinkedHashMap<>();
        for (WarningHostDetail info : entityList) {
            // The key is yyyy-MM-dd text, so all reports from the same calendar day share a group
            // whatever their time.
            String monthDay = DateUtils.formatTimestamp("yyyy-MM-dd", info.getReportDate());
            LinkedList<WarningHostDetail> todayList = groupMap.get(monthDay);
            if (todayList == null) {
                todayList = new LinkedList<>();
                groupMap.put(monthDay, todayList);
            }
            todayList.add(info);
        }
        return groupMap;
    }

    //展开全部分组
    private void expandAllGroups() {
        if (hostAdapter != null) {
            for (int i=0; i<hostAdapter.getGroupCount(); i++) {
                groupListView.expandGroup(i);
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click, so groups opened by expandAllGroups stay open.
        return true;//不响应分组点击
    }

    private String textOrDash(String text) {
        return text == null ? "-" : text;
    }

}
