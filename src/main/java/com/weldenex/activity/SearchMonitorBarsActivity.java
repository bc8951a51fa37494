/*
 * Live search over monitored bars. Each edit to the search box first cancels any request still
 * tagged with this activity. It then either clears the list when the key is empty or calls
 * "searchBarListByPassportName" with the cached user's credentials and the key, and puts the
 * returned list into the adapter. Tapping a result opens MonitorHostsActiivty with that bar's id
 * and name. If that screen comes back with RESULT_OK, the current key is searched again and this
 * screen also reports RESULT_OK to its own caller.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.MonitorBarAdapter;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.model.MonitorBar;
import com.weldenex.model.UserModel;

import java.util.LinkedList;

public class SearchMonitorBarsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Identifies the MonitorHostsActiivty launch so that onActivityResult can recognise its reply.
     */
    private final int requestCode = 1;
    private EditText searchEdit;
    private ListView barListView;
    private MonitorBarAdapter barAdapter;
    private ImageView cancelView;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        initViews();
    }

    @Override
    protected boolean hasStatusBarColor() {
        return false;
    }

    @Override
    protected int statusBarColor() {
        return getResources().getColor(R.color.major_gray);
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_search_monitor_bars;
    }

    private void initViews() {
        cancelView = (ImageView) findViewById(R.id.search_monitor_bars_cancel_iv);
        searchEdit = (EditText) findViewById(R.id.search_monitor_bars_searchcontent_edt);
        barListView = (ListView) findViewById(R.id.search_monitor_bars_barlist_lv);
        addSearchWatcher();
        cancelView.setOnClickListener(this);
        barAdapter = new MonitorBarAdapter();
        barListView.setAdapter(barAdapter);
        barListView.setOnItemClickListener(this);
    }

    private void addSearchWatcher() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String key = s.toString().trim();
                // Runs on every keystroke before either branch, so typing "ab" cancels the tagged
                // request made for "a" before a request for "ab" is sent.
                RequestManager.getInstance().cancelByTag(SearchMonitorBarsActivity.this);
                // An empty or spaces-only box clears the list locally and sends no request.
                if ("".equals(key)) {
                    barAdapter.setBars(null);
                } else {
                    searchBars(key);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_monitor_bars_cancel_iv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is cast to MonitorBar, and openBarDetail ignores a null item.
        openBarDetail((MonitorBar) barAdapter.getItem(position));
    }

    private void openBarDetail(MonitorBar bar) {
        if (bar != null) {
            final Intent intent = new Intent(this, MonitorHostsActiivty.class);
            intent.putExtra("barId", bar.getBarId());
            intent.putExtra("barName", bar.getBarName());
            // Started for a result so that a change made on the hosts screen can refresh this
            // list.
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int rc, int resultCode, Intent data) {
        // Both the request code and RESULT_OK must match; any other reply leaves the list
        // unchanged.
        if (resultCode == RESULT_OK && rc == requestCode) {
            // The key is read from the box again and trimmed; searchBars rejects only null, so an
            // empty box still sends a request with an empty searchKey.
            searchBars(searchEdit.getText().toString().trim());
            // Passes the change upward so that the screen which opened this one can refresh as
            // well.
            setResult(RESULT_OK);
        }
    }

    private void searchBars(String key) {
        // Only null is rejected here; the watcher is where empty keys are filtered out.
        if (key != null) {
            UserModel user = UserCache.getUser(this);
            RequestManager.getInstance().newBuilder().url("searchBarListByPassportName")
                    .tag(this)
                    .param("username", user.getPassportName())
                    .param("sessionKey", user.getSessionKey())
                    .param("flag", user.getFlag())
                    .param("searchKey", key)
                    .execute(new EntityResultParser<LinkedList<MonitorBar>>() {
                        @Override
                        public void onSuccess(LinkedList<MonitorBar> t) {
                            // Replaces the adapter's whole list with the list the server returned.
                            barAdapter.setBars(t);
                        }

                        @Override
                        public void onError(String msg, int code) {
                            handleError(msg, code);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade as on entry, after the default back handling has run.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
