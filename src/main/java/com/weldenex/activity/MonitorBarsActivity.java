/*
 * Lists the bars the logged-in user monitors, with two tabs that set the adapter's filter mode,
 * and opens a bar's host list or a bar search. The list comes from one request built with the
 * cached user's passport name, session key and flag, and the parsed result goes straight into
 * barAdapter. Both child screens are started for a result. Any RESULT_OK from them triggers a
 * fresh load, so changes made deeper in the flow show on return.
 */
package com.weldenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.MonitorBarAdapter;
import com.weldenex.model.MonitorBar;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;

import java.util.LinkedList;

public class MonitorBarsActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener{
    private TextView backTv;
    private ImageView rightImageView;
    private RadioGroup tabGroup;
    private RadioButton useTabRadio, unuseTabRadio;
    private ListView barListView;
    private MonitorBarAdapter barAdapter;

    /**
     * Filter modes handed to MonitorBarAdapter.setFilterMode: 1 for the use tab, 2 for the unuse
     * tab.
     */
    private final int TAB_USE = 1;
    private final int TAB_UNUSE = 2;

    @Override
    protected void initialize(Bundle savedInstanceState){
        // Views and barAdapter must exist before loadBars sends its request, because onSuccess
        // writes into barAdapter.
        initViews();
        loadBars();
    }

    private void initViews(){
        backTv = (TextView)findViewById(R.id.title_back_tv);
        rightImageView = (ImageView)findViewById(R.id.title_right_imv);
        tabGroup = (RadioGroup)findViewById(R.id.monitor_bars_tabs_home_rg);
        useTabRadio = (RadioButton)findViewById(R.id.monitor_bars_tab_use_rb);
        unuseTabRadio = (RadioButton)findViewById(R.id.monitor_bars_tab_unuse_rb);
        barListView = (ListView)findViewById(R.id.monitor_bars_list_lv);

        backTv.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
        barAdapter = new MonitorBarAdapter();
        barListView.setAdapter(barAdapter);
        barListView.setOnItemClickListener(this);
        // Checked after the listener is attached, so a state change here already gives the adapter
        // TAB_USE before any data arrives.
        useTabRadio.setChecked(true);
    }

    @Override
    protected int layoutResId(){
        return R.layout.aty_monitor_bars;
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.title_right_imv:
                openSearch();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        switch(checkedId){
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.monitor_bars_tab_use_rb:
                barAdapter.setFilterMode(TAB_USE);
                break;
            case R.id.monitor_bars_tab_unuse_rb:
                barAdapter.setFilterMode(TAB_UNUSE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // getItem's result is passed on unchecked, and openHostList ignores a null bar.
        MonitorBar bar = (MonitorBar)barAdapter.getItem(position);
        openHostList(bar);
    }

    private void openHostList(MonitorBar bar){
        if(bar == null) return;
        Intent intent = new Intent(this, MonitorHostsActiivty.class);
        // MonitorHostsActiivty reads these two extras to load and title its host list.
        intent.putExtra("barId", bar.getBarId());
        intent.putExtra("barName", bar.getBarName());
        // Request codes 1 and 2 are the ones onActivityResult reloads on.
        startActivityForResult(intent, 1);
    }

    private void openSearch(){
        Intent intent = new Intent(this, SearchMonitorBarsActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled or non-OK return leaves the current list unchanged.
        if(resultCode != Activity.RESULT_OK) return;
        switch(requestCode){
            case 1: // 查看网吧主机
            case 2: // 搜索网吧
                loadBars(); // 刷新监控网吧列表
                break;
        }
    }

    private void loadBars(){
        // Every request from this screen is built with tag(this). The same tag is passed here
        // before a new load is sent, so a reload after a result targets whatever is still pending
        // for this screen.
        RequestManager.getInstance().cancelByTag(this);
        // 获取监控网吧列表
        final UserModel user = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder().activity(this).message("正在获取监控网吧信息...")
                .url("getAllBarListByPassportName").tag(this)
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<LinkedList<MonitorBar>>(){
                    @Override
                    public void onSuccess(LinkedList<MonitorBar> result){
                        barAdapter.setBars(result);
                    }

                    @Override
                    public void onError(String message, int returnCode){
                        // The server message and return code go to BaseActivity's handleError, and
                        // the adapter keeps its previous bars.
                        handleError(message, returnCode);
                    }
                });
    }
}
