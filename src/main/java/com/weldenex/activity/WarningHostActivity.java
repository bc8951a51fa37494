/*
 * Lists the servers of one bar that raised warnings, for today or for the past seven days
 * depending on the isTodayWarning extra. The mode picks the title, the adapter mode and the server
 * endpoint. It is also passed to WarningHostDetailsActivity, together with the chosen host's
 * appbsinfo as JSON and the bar name. A missing barId stops loading and shows a dialog instead.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.WarningHostAdapter;
import com.weldenex.model.UserModel;
import com.weldenex.model.WarningHost;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.GsonHelper;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.LinkedList;

public class WarningHostActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView backView;
    private TextView titleView;
    private TextView tipView;
    private ListView listView;
    private WarningHostAdapter adapter;

    /**
     * Set from the intent in initViews and false until then, so anything reading it must run after
     * initViews.
     */
    private boolean isTodayWarning = false;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
        // Relies on initViews having read the mode first; called any earlier, it would always use
        // the seven-day endpoint.
        loadHosts(getIntent().getStringExtra("barId"), isTodayWarning);
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.title_back_tv);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        tipView = (TextView) findViewById(R.id.warning_host_tip_lv);
        listView = (ListView) findViewById(R.id.warning_host_list_lv);

        isTodayWarning = getIntent().getBooleanExtra("isTodayWarning", false);
        titleView.setText(isTodayWarning ? "今日报警详情" : "过去7日报警详情");
        adapter = new WarningHostAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (isTodayWarning) {
            // Only today mode changes the adapter mode; seven-day mode keeps the adapter's
            // default.
            adapter.setMode(0);
        }
        tipView.setText(getIntent().getStringExtra("barName"));
        backView.setOnClickListener(this);
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_warning_host;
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
        WarningHost warningHost = (WarningHost) adapter.getItem(position);
        openHostDetails(warningHost);
    }

    private void openHostDetails(WarningHost warningHost) {
        // Rows without appbsinfo are ignored, since there is no host info to pass on.
        if (warningHost != null && warningHost.getAppbsinfo() != null) {
            Intent intent = new Intent(this, WarningHostDetailsActivity.class);
            intent.putExtra("hostInfo", GsonHelper.getInstance().toJson(warningHost.getAppbsinfo()));
            intent.putExtra("isTodayWarningDetails", isTodayWarning);
            intent.putExtra("barname", getIntent().getStringExtra("barName"));
            // The flag is inverted: an unread host (0) sends 1, and any other value sends 0.
            intent.putExtra("isRead", warningHost.isRead() == 0 ? 1 : 0);
            startActivity(intent);
            // Only in seven-day mode is the row marked read locally after opening; in today mode
            // its read state stays as the server reported it.
            if(!isTodayWarning) {
                warningHost.setRead(1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadHosts(String barId, boolean isTodayWarning) {
        if (barId != null) {
            UserModel user = UserCache.getUser(this);
            RequestManager.getInstance().newBuilder()
                    .activity(this)
                    .message("正在获取报警服务器信息...")
                    .url(isTodayWarning ? "getTodayBarServerInfoByBarId" : "getMonitorServerByBarId")
                    .tag(this)
                    .param("username", user.getPassportName())
                    .param("sessionKey", user.getSessionKey())
                    .param("flag", user.getFlag())
                    .param("barId", barId)
                    .execute(new EntityResultParser<LinkedList<WarningHost>>() {
                        @Override
                        public void onSuccess(LinkedList<WarningHost> result) {
                            // Hands the server's list to the adapter, which backs the rows that
                            // onItemClick reads.
                            adapter.setHosts(result);
                        }

                        @Override
                        public void onError(String tip, int tag) {
                            handleError(tip, tag);
                        }
                    });
        } else {
            // Without a bar id no request is made, and the dialog is shown in place of the list.
            showFinishDialog("巡检通", "网吧必要信息缺失，无法查询数据。");
        }
    }
}
