/*
 * Shows the bars that raised warnings today as a list, loaded from the server with the cached
 * user's passport name, session key and flag. Tapping a row marks that bar read locally and opens
 * WarningHostActivity in today mode for it. The right title button asks the server to mark every
 * bar read and then reloads the whole list, so read flags come from the server rather than a local
 * update. Both requests go through RequestManager with this activity as tag, and server errors are
 * passed to handleError.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.TodayWarningBarAdapter;
import com.weldenex.model.TodayWarningBar;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.LinkedList;

public class TodayWarningBarsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView backView;
    private TextView titleView;
    private TextView rightView;
    private ListView listView;
    private TodayWarningBarAdapter adapter;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
        loadWarningBars();
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.title_back_tv);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        rightView = (TextView) findViewById(R.id.title_right_tv);
        // Made visible here because it carries the mark-all-read action set up below.
        rightView.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.today_warning_bars_list_lv);

        backView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        // The adapter starts empty; rows appear only when loadWarningBars succeeds and calls
        // setBars.
        adapter = new TodayWarningBarAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        titleView.setText("今日报警");
        rightView.setText("全部已读");
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_today_warning_bars;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.title_right_tv:
                markAllRead();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the adapter holds TodayWarningBar items; a null item is ignored by
        // openWarningBar.
        TodayWarningBar bar = (TodayWarningBar) adapter.getItem(position);
        openWarningBar(bar);
    }

    private void openWarningBar(TodayWarningBar bar) {
        if (bar != null) {
            // The row is marked read and the list refreshed before the next screen starts, so it
            // already shows as read on return without another request.
            bar.setIsRead(1);
            adapter.notifyDataSetChanged();
            Intent intent = new Intent(this, WarningHostActivity.class);
            intent.putExtra("barId", bar.getBarId());
            intent.putExtra("barName", bar.getBarName());
            // Makes WarningHostActivity use today's endpoint, title and adapter mode instead of
            // the seven-day ones.
            intent.putExtra("isTodayWarning", true);
            startActivity(intent);
        }
    }

    private void loadWarningBars() {
        // All three credential parameters come from the cached user, and markAllRead sends the
        // same three.
        UserModel user = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder()
                .activity(this)
                .message("正在获取今日报警网吧信息...")
                .url("getTodayMonitorInfoByPassportName")
                .tag(this)
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<LinkedList<TodayWarningBar>>() {
                    @Override
                    public void onSuccess(LinkedList<TodayWarningBar> result) {
                        adapter.setBars(result);
                    }

                    @Override
                    public void onError(String tip, int tag) {
                        handleError(tip, tag);
                    }
                });
    }

    private void markAllRead() {
        UserModel user = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder()
                .activity(this)
                .message("请稍后...")
                .url("updateIsReadByPasssportName")
                .tag(this)
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // On success the list is fetched again instead of flagging rows locally.
                        loadWarningBars();
                    }

                    @Override
                    public void onError(String tip, int tag) {
                        handleError(tip, tag);
                    }
                });
    }
}
