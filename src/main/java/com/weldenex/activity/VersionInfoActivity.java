/*
 * Shows the installed version and checks it against a Version passed in as the latestversion
 * extra. When that version is newer, an icon marks it and tapping the check item offers it in a
 * dialog. Accepting reuses a cached whds.apk in the external cache directory if that file is new
 * enough and signed like the running app. Otherwise DownloadActivity fetches the package and
 * returns its path, which onActivityResult opens. Versions are compared by version code, and the
 * same test runs both when the screen is built and when the check item is tapped.
 */
package com.weldenex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.model.Version;
import com.weldenex.util.AppVersionUtils;
import com.weldenex.util.FileUtils;
import com.weldenex.util.ToastUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {

    private View backView;
    private TextView titleView;
    private View checkView;
    private ImageView newVersionIcon;
    private ImageView bgImage;
    private TextView versionNameView;

    /**
     * Null when the caller sent no latestversion extra; each use checks for that.
     */
    private Version version;
    private int versionCode;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        backView = findViewById(R.id.title_back_tv);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        titleView.setText("版本信息");
        versionNameView = (TextView) findViewById(R.id.version_info_vname_txv);
        versionNameView.setText("当前版本 V." + AppVersionUtils.getVersionName(this));
        bgImage = (ImageView) findViewById(R.id.version_bg_imv);
        checkView = findViewById(R.id.version_info_checkversion);
        checkView.setOnClickListener(this);
        newVersionIcon = (ImageView) findViewById(R.id.version_info_newversion_imv);

        version = getIntent().getParcelableExtra("latestversion");
        versionCode = AppVersionUtils.getVersionCode(this);
        // Example: with installed code 12, an offered code of 13 shows the icon, while an offered
        // code of 12 or no extra leaves it hidden.
        if (version != null && version.getVersionCode() > versionCode) {
            newVersionIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int statusBarColor() {
        return getResources().getColor(R.color.major_blue);
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_version_info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                onBackPressed();
                break;
            case R.id.version_info_checkversion:
                // Uses the values captured in initViews; nothing is fetched from the server here.
                showUpdateDialog(versionCode, version);
                break;
        }
    }

    public void showUpdateDialog(int versionCode, final Version version) {
        // This is the same rule as the icon, so tapping with no newer version only shows the
        // up-to-date toast.
        if (version != null && version.getVersionCode() > versionCode) {
            LifeCycleDialogs.Builder builder = LifeCycleDialogs.create(this);
            builder.title(version.getVersionName());
            builder.message(version.getContent());
            builder.positiveButton("更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The offered code is passed on so that a cached package older than it is not
                    // installed.
                    installOrDownloadUpdate(version.getVersionCode());
                }
            });
            builder.negativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.cancelable(false);
            builder.show();
        } else {
            ToastUtils.showToast(this, "当前已是最新版本");
        }
    }


    private void installOrDownloadUpdate(int versionCode) {
        // Only this fixed file name is looked for in the cache directory.
        File file = new File(getExternalCacheDir(), "whds.apk");
        int archiveVersionCode = AppVersionUtils.getArchiveVersionCode(this, file.getAbsolutePath());
        // a cached package that is at least the offered version and signed like this app is installed without downloading again
        if (file.exists() && archiveVersionCode >= versionCode && isSignedLikeThisApp(file)) {
            // Once the installer is launched this screen closes; if opening fails, the exception
            // message is shown and the screen stays.
            try {
                FileUtils.openFile(this, file);
                VersionInfoActivity.this.finish();
            } catch (Exception e) {
                ToastUtils.showToast(VersionInfoActivity.this, e.getLocalizedMessage());
            }
        } else {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("URL", com.example.maintenancemaster.AppConfig.DOWNLOAD_URL);
            intent.putExtra("DIR", getExternalCacheDir().getAbsolutePath());
            // Request code 0 is the one onActivityResult handles.
            startActivityForResult(intent, 0);
        }
    }

    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Any missing piece, or a package name other than this app's, counts as no match
            // instead of throwing.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Signers are compared as sets, so order and duplicates do not matter, but both sides
            // must hold exactly the same signers. Example: installed {A} and archive {A, B}
            // returns false.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled. On success the DATA extra holds the downloaded file's
        // path; on failure it holds the message to show.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                try {
                    FileUtils.openFile(VersionInfoActivity.this, new File(data.getStringExtra("DATA")));
                    VersionInfoActivity.this.finish();
                } catch (Exception e) {
                    ToastUtils.showToast(VersionInfoActivity.this, e.getLocalizedMessage());
                }
            }
        } else {
            if (requestCode == 0) {
                ToastUtils.showToast(this, data.getStringExtra("DATA"));
            }
        }
    }
}
