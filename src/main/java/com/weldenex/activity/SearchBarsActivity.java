/*
 * Search screen that uses BarFragment to hold and show its results. On creation it places the
 * fragment in its container. On every change to the search box it passes the trimmed text to the
 * fragment's search method, so the activity keeps no results of its own. Opening and leaving both
 * use the short fade animation, and hasStatusBarColor returns false for this screen.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.maintenancemaster.R;
import com.weldenex.fragment.BarFragment;

public class SearchBarsActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchEdit;
    private ImageView cancelView;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // Called during initialization so that the fade replaces the default opening animation.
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
        return R.layout.aty_bars_search;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bars_search_cancel_iv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        searchEdit = (EditText) findViewById(R.id.bars_search_content_edt);
        cancelView = (ImageView) findViewById(R.id.bars_search_cancel_iv);
        cancelView.setOnClickListener(this);
        // The fragment is placed before the watcher is attached, so later text changes have a
        // fragment to look up.
        switchFragment(R.id.bars_search_fragment_container, BarFragment.class);
        addSearchWatcher();
    }

    private void addSearchWatcher() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means "  pub " searches for "pub", and a box holding only spaces
                // searches for the empty string.
                final String key = s.toString().trim();
                filterBars(key);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void filterBars(String key) {
        BarFragment barFragment = findFragment(BarFragment.class);
        // When the fragment is not found, the keystroke is ignored instead of failing.
        if (barFragment != null) {
            barFragment.search(key);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade as on entry, after the default back handling has run.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
