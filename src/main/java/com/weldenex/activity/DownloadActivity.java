/*
 * Runs one download named by the URL, DIR and FILE_NAME Intent extras through DownloadManager and
 * returns the outcome as the activity result: RESULT_OK with the directory, 2 with an error
 * message, or 3 on a directory error. Progress updates the label and bar, and both the cancel
 * button and onDestroy cancel the download by its URL.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.net.DownloadManager;

public class DownloadActivity extends BaseActivity implements View.OnClickListener, DownloadManager.DownloadListener {

    private TextView progressText;
    private ProgressBar progressBar;
    private Button cancelButton;

    @Override
    protected int layoutResId() {
        return R.layout.activity_download;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // 当前界面不启用手势锁
        setGestureLockEnabled(false);
        // 当前界面不处理推送消息
        setEventBusEnabled(false);
        // 用透明渐变动画展现
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // 绑定组件
        progressText = (TextView) findViewById(R.id.download_progressTv);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        cancelButton = (Button) findViewById(R.id.download_cancel);
        // 注册监听
        cancelButton.setOnClickListener(this);
        // 启动下载
        DownloadManager.getInstance().start(getIntent().getStringExtra("URL"),
                getIntent().getStringExtra("DIR"),
                getIntent().getStringExtra("FILE_NAME"), this);
    }

    @Override
    protected void onDestroy() {
        // Cancels by the same URL so the download does not continue after the screen is gone.
        DownloadManager.getInstance().cancel(getIntent().getStringExtra("URL"));
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.download_cancel) {
            DownloadManager.getInstance().cancel(getIntent().getStringExtra("URL"));
        }
    }

    @Override
    public void onSuccess(String dir) {
        finishWithResult(dir, RESULT_OK);
    }

    @Override
    public void onError(String message) {
        finishWithResult(message, 2);
    }

    @Override
    public void onProgress(int total, int current) {
        // The float multiply avoids integer division; for example, 512 of 2048 gives 25.
        progressText.setText("已经下载 " + (int) (1.f * current / total * 100) + " %");
        progressBar.setMax(total);
        progressBar.setProgress(current);
    }

    @Override
    public void onDirError(String message) {
        // The supplied message is replaced by a fixed "download cancelled" text.
        finishWithResult("下载已取消", 3);
    }

    public void finishWithResult(String data, int code) {
        Intent intent = new Intent();
        intent.putExtra("DATA", data);
        setResult(code, intent);
        finish();
        // 用透明渐变动画展现
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /* 屏蔽返回键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true without reaching super, so the screen can only close through a
        // download result.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
