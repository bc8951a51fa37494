/*
 * Shows the list of recently remoted hosts. Each time the screen becomes visible, it opens a
 * LatestRemotesStore, loads the hosts from it and binds them to the list through a
 * RemotedHostAdapter. Each time the screen stops, it closes that store, so the store is open only
 * between onStart and onStop. The title back view and the hardware back key both leave through the
 * same finish-then-fade exit.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.RemotedHostAdapter;
import com.weldenex.database.LatestRemotesStore;
import com.weldenex.model.RemotedHost;

import java.util.List;

public class RemotedHostsActivity extends BaseActivity implements View.OnClickListener {

    private TextView backView;
    private ListView hostListView;
    /**
     * Open only between onStart and onStop, and null at other times, which closeStore relies on.
     */
    private LatestRemotesStore hostStore;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.remoted_hosts_back_tv);
        hostListView = (ListView) findViewById(R.id.remoted_hosts_list_lv);
        backView.setOnClickListener(this);
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_remoted_hosts;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remoted_hosts_back_tv:
                exitWithFade();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than once in initialize rebuilds the list whenever the user comes
        // back to this screen.
        loadHosts();
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeStore();
    }

    private void loadHosts() {
        // A new store is made on every start, because the previous one was closed and cleared in
        // onStop.
        hostStore = new LatestRemotesStore(this);
        List<RemotedHost> list = hostStore.loadHosts();
        hostListView.setAdapter(new RemotedHostAdapter(this, list));
    }

    private void closeStore() {
        // The null check makes a second stop, or a stop with no load before it, do nothing.
        if (hostStore != null) {
            hostStore.close();
            hostStore = null;
        }
    }

    private void exitWithFade() {
        finish();
        // The transition is set after finish so that the long fade replaces the default closing
        // animation.
        overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithFade();
            // Returning true consumes the key, so the default back handling and its own animation
            // do not run as well.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
