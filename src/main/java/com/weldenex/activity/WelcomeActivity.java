/*
 * Runs the splash screen. It shows the app version, asks the server for the latest release, and
 * stores that release's advertisement flag and URL. If the server's version code is higher than
 * the installed one, a dialog that cannot be dismissed offers to install a downloaded package or
 * start a download. On error, on cancel, when no update is needed or when an install fails, the
 * screen moves to the advertisement screen after half a second. Every move to that screen goes
 * through the one splash handler message, which onDestroy clears, and the back key is ignored.
 */
package com.weldenex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.model.Version;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.AppVersionUtils;
import com.weldenex.util.FileUtils;
import com.weldenex.util.ToastUtils;

import java.io.File;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {
    private TextView versionView;

    /**
     * Any message moves to the advertisement screen; the message content is not used.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            openAdvertisement();
        }
    };

    @Override
    protected boolean isImmersiveStatusBar() {
        return true;
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_welcome;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        showVersion();

        setGestureLockEnabled(false);
        setEventBusEnabled(false);

        checkLatestVersion();
    }

    private void showVersion() {
        versionView = findViewById(R.id.welcome_version_txv);
        versionView.setText("V." + AppVersionUtils.getVersionName(this));
    }

    @Override
    protected void onDestroy() {
        cancelSplashTimeout();
        super.onDestroy();
    }

    private void scheduleSplashTimeout(long delayMillis) {
        if (splashHandler != null) {
            // Pending messages are removed first, so scheduling repeatedly leaves only one pending
            // move.
            splashHandler.removeCallbacksAndMessages(null);
            Message msg = splashHandler.obtainMessage();
            splashHandler.sendMessageDelayed(msg, delayMillis);
        }
    }
    private void scheduleAdvertisement() {
        // Waits 500 ms before moving to the advertisement screen.
        scheduleSplashTimeout(500);
    }
    private void cancelSplashTimeout() {
        if (splashHandler != null) {
            // Clearing the handler on destroy stops a late message from opening the next screen
            // after this one is gone.
            splashHandler.removeCallbacksAndMessages(null);
        }
    }

    //跳转广告页面
    private void openAdvertisement() {
        Intent intent = new Intent(this, AdvertisementActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
        // Finishing the splash means pressing back on the advertisement screen does not return
        // here.
        finish();
    }

    //获取版本信息
    private void checkLatestVersion() {
        RequestManager.getInstance().newBuilder().tag(this)
                .url("searchLatestVersion")
                .param("appType", "0")
                .execute(new EntityResultParser<Version>() {
                    @Override
                    public void onSuccess(Version entity) {
                        // Advertisement settings are saved before the update decision, so they are
                        // stored even when an update is offered.
                        applyVersionSettings(entity);
                        showUpdateDialog(entity);
                    }
                    @Override
                    public void onError(String message, int errorCode) {
                        scheduleAdvertisement();
                    }
                });
    }

    private void applyVersionSettings(Version versionInfo) {
        if (versionInfo != null) {
            // An isStop value of 0 turns advertisements on; any other value turns them off.
            AppSettings.getInstance(this).setShowAdver(versionInfo.getIsStop() == 0);
            AppSettings.getInstance(this).setAdverUrl(versionInfo.getUrl());
        }
    }

    //显示更新提示框
    public void showUpdateDialog(final Version versionInfo) {
        // The comparison is strictly greater, so equal codes, such as 12 and 12, skip the dialog.
        if (versionInfo.getVersionCode() > AppVersionUtils.getVersionCode(getApplicationContext())) {// 如果版本号大于当前版本号
            LifeCycleDialogs.Builder builder = LifeCycleDialogs.create(this);
            builder.title(versionInfo.getVersionName());
            builder.message(versionInfo.getContent());
            builder.positiveButton("更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    installOrDownloadUpdate(versionInfo);
                }
            });
            builder.negativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scheduleAdvertisement();
                }
            });
            // Because the dialog cannot be cancelled, only its two buttons can continue the flow.
            builder.cancelable(false);
            builder.show();
        } else {
            scheduleAdvertisement();
        }
    }

    private void installOrDownloadUpdate(Version versionInfo) {
        // A fixed file name in the external cache is reused on every attempt.
        File destFile = new File(getExternalCacheDir(), "whds.apk");
        int downloadedVersionCode = AppVersionUtils.getArchiveVersionCode(this, destFile.getAbsolutePath());
        // A cached package is installed only if it exists and is at least as new as the server's
        // version; for example, a cached 11 against a server 12 starts a new download.
        if (destFile.exists() && downloadedVersionCode >= versionInfo.getVersionCode()) {
            try {
                FileUtils.openFile(this, destFile);
                // The splash closes once the installer has opened, so no advertisement is
                // scheduled.
                finish();
            } catch (Exception e) {
                ToastUtils.showToast(this, e.getLocalizedMessage());
                scheduleAdvertisement();
            }
        } else {
            String dlUrl = com.example.maintenancemaster.AppConfig.UPDATE_URL;
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("URL", dlUrl);
            intent.putExtra("DIR", getExternalCacheDir().getAbsolutePath());
            // Request code 0 marks the download result in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // When the download succeeds, the DATA extra holds the path of the downloaded
                // file.
                String dataStr = data.getStringExtra("DATA");
                try {
                    FileUtils.openFile(this, new File(dataStr));
                    finish();
                } catch (Exception e) {
                    ToastUtils.showToast(this, e.getLocalizedMessage());
                    scheduleAdvertisement();
                }
            }
        } else {//下载停止
            if (requestCode == 0) {
                // When the download stops, DATA holds an error message, which is shown before
                // moving on.
                ToastUtils.showToast(this, data.getStringExtra("DATA"));//错误信息
                scheduleAdvertisement();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is ignored for the whole splash, so the flow always ends on the next screen or
            // in the installer.
            case KeyEvent.KEYCODE_BACK://屏蔽返回键
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
