/*
 * Shows the monitored hosts of one bar, whose id and name arrive as barId and barName extras, and
 * opens the monitor rule screen for a tapped host. Loading asks for the bar's server list with the
 * cached user's credentials. It parses each host's embedded monitorJson string into a
 * MonitorHostExtra before handing the list to the adapter. A tap serializes that extra's Tics back
 * to JSON and passes it, with names, computer flag and monitor status, to
 * HostMonitorRulerActivity. A RESULT_OK from there becomes this screen's own result and triggers a
 * reload.
 */
package com.weldenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.MonitorHostAdapter;
import com.weldenex.model.MonitorHost;
import com.weldenex.model.MonitorHostExtra;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.LinkedList;

public class MonitorHostsActiivty extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener{
    private TextView backTv, subjectTv, tipTv;
    private ListView hostListView;
    private MonitorHostAdapter hostAdapter;

    @Override
    protected void initialize(Bundle savedInstanceState){
        initViews();
        // With no barId extra, loadHosts returns at once and the list stays empty.
        loadHosts(getIntent().getStringExtra("barId"));
    }

    private void initViews(){
        backTv = (TextView)findViewById(R.id.title_back_tv);
        subjectTv = (TextView)findViewById(R.id.title_subject_tv);
        tipTv = (TextView)findViewById(R.id.monitor_hosts_tip_tv);
        hostListView = (ListView)findViewById(R.id.monitor_hosts_list_lv);

        subjectTv.setText("监控对象详情");
        backTv.setOnClickListener(this);
        tipTv.setText(getIntent().getStringExtra("barName"));
        hostAdapter = new MonitorHostAdapter();
        hostListView.setAdapter(hostAdapter);
        hostListView.setOnItemClickListener(this);
    }

    @Override
    protected int layoutResId(){
        return R.layout.monitor_hosts;
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.title_back_tv:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        MonitorHost host = (MonitorHost)hostAdapter.getItem(position);
        if(host == null) return;
        MonitorHostExtra extra = host.getMonitorHostExtra();
        String rulerJsonStr;
        // A host without parsed extra data, or without tics, sends "[]". The rule screen then
        // always gets a JSON array string, never null.
        if(extra == null || extra.getTics() == null)
            rulerJsonStr = "[]";
        else
            rulerJsonStr = GsonHelper.getInstance().toJson(extra.getTics());
        String monitorId = host.getComputerFlag();
        openRulerActivity(host.getBarName(),
                host.getAppbsinfo() != null ? host.getAppbsinfo().getNickName() : null,
                rulerJsonStr, monitorId, host.getMonitorStatus());
    }

    private void openRulerActivity(String barName, String hostName, String rulerJson, String monitorId, int enable){
        Intent intent = new Intent(this, HostMonitorRulerActivity.class);
        intent.putExtra("barName", barName);
        intent.putExtra("HostName", hostName);
        intent.putExtra("rulerJson", rulerJson);
        intent.putExtra("rulerEnable", enable);
        intent.putExtra("computerFlag", monitorId);
        startActivityForResult(intent, 1);
    }

    private void loadHosts(String barId){
        // Without a bar id, no request is sent.
        if(barId == null) return;
        UserModel user = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder()
                .activity(this).message("获取监控服务器...").url("searchBarServerListByBarId")
                .tag(this).param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("barId", barId)
                .execute(new EntityResultParser<LinkedList<MonitorHost>>(){
                    @Override
                    public void onSuccess(LinkedList<MonitorHost> result){
                        if(result != null) for(MonitorHost host : result){
                            String monitorJson = host.getMonitorJson();
                            // Hosts without monitorJson keep a null extra, which onItemClick
                            // treats as having no tics.
                            if(monitorJson == null) continue;
                            // An empty-string Tics field is rewritten as an empty array so it
                            // parses into a list. Example: {"Tics":""} becomes {"Tics":[]}.
                            monitorJson = monitorJson.replace("\"Tics\":\"\"", "\"Tics\":[]");
                            host.setMonitorHostExtra(GsonHelper.getInstance()
                                    .fromJson(MonitorHostExtra.class, monitorJson));
                        }
                        // The whole list is handed over, including hosts left without an extra.
                        hostAdapter.setHosts(result);
                    }

                    @Override
                    public void onError(String message, int returnCode){
                        handleError(message, returnCode);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode != Activity.RESULT_OK) return;
        switch(requestCode){
            case 1: // 设置服务器端监控规则
                // The result is set before reloading, so when this screen closes,
                // MonitorBarsActivity sees RESULT_OK for request 1 and reloads its bar list too.
                setResult(RESULT_OK);
                loadHosts(getIntent().getStringExtra("barId"));
                break;
        }
    }
}
