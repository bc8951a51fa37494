/*
 * Lists the servers that raised one kind of warning. The kind arrives as the warningType extra and
 * serves both as the screen title and as the monitorType request parameter. Loading runs once from
 * initialize, after the views and adapter exist. Tapping a row serializes that host's appbsinfo to
 * JSON with GsonHelper and hands it, with the same warning type, to
 * WarningTypeHostDetailsActivity.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.WarningTypeHostAdapter;
import com.weldenex.model.UserModel;
import com.weldenex.model.WarningTypeHost;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.LinkedList;

public class TypeWarningHostsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView backView;
    private TextView titleView;
    private TextView tipView;
    private ListView listView;
    private WarningTypeHostAdapter adapter;


    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
        // initViews must run first because the success callback fills the adapter that initViews
        // creates.
        loadHosts(getIntent().getStringExtra("warningType"));
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.title_back_tv);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        tipView = (TextView) findViewById(R.id.type_warning_hosts_tip_tv);
        listView = (ListView) findViewById(R.id.type_warning_hosts_list_lv);

        backView.setOnClickListener(this);
        titleView.setText(getIntent().getStringExtra("warningType"));
        tipView.setText("当前监控项报警服务器");
        adapter = new WarningTypeHostAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_type_warning_hosts;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the list that the last successful load passed to setWarningTypes.
        WarningTypeHost warningType = (WarningTypeHost) adapter.getItem(position);
        openHostDetails(warningType);
    }

    private void openHostDetails(WarningTypeHost warningType) {
        if (warningType != null) {
            Intent intent = new Intent(this, WarningTypeHostDetailsActivity.class);
            // The host info is passed as a JSON string, and the warning type is re-read from this
            // screen's own intent, so the details screen gets the same value used for this title.
            intent.putExtra("hostInfo", GsonHelper.getInstance().toJson(warningType.getAppbsinfo()));
            intent.putExtra("warningType", getIntent().getStringExtra("warningType"));
            startActivity(intent);
        }
    }

    private void loadHosts(String warningType) {
        // Without a warning type no request is made and the list simply stays empty.
        if (warningType != null) {
            UserModel user = UserCache.getUser(this);
            RequestManager.getInstance().newBuilder()
                    .activity(this)
                    .message("正在获取报警服务器信息...")
                    .url("getBarServerListByMonitorType")
                    .tag(this)
                    .param("username", user.getPassportName())
                    .param("sessionKey", user.getSessionKey())
                    .param("flag", user.getFlag())
                    .param("monitorType", warningType)
                    .execute(new EntityResultParser<LinkedList<WarningTypeHost>>() {
                        @Override
                        public void onSuccess(LinkedList<WarningTypeHost> result) {
                            // Hands the server's list to the adapter, which backs the rows that
                            // onItemClick reads.
                            adapter.setWarningTypes(result);
                        }

                        @Override
                        public void onError(String tip, int tag) {
                            handleError(tip, tag);
                        }
                    });
        }
    }

}
