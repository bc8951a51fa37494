/*
 * Downloads an advertisement image into the advertisements folder of the external cache when
 * started with a url extra. It skips the download when the newest cached image already matches the
 * url. The start command hands the trimmed url to a background thread. That thread either starts a
 * transfer through DownloadManager, with this service as listener, or stops the service at once.
 * Every listener outcome except progress logs and stops the service.
 */
package com.weldenex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.weldenex.net.DownloadManager;
import com.weldenex.util.AppLogger;
import com.weldenex.util.FileUtils;

import java.io.File;

/**
 * 广告下载服务
 */
public class AdvertisementService extends Service implements DownloadManager.DownloadListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a start without the url extra does nothing here.
        if (intent != null && intent.getStringExtra("url") != null) {
            startDownload(intent.getStringExtra("url").trim());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(final String url) {
        new Thread() {
            @Override
            public void run() {
                File lastImage = FileUtils.findLatestImage(new File(getExternalCacheDir(), "advertisements"));

                // Matching is by substring. A url ending in ad_42.jpg, with ad_42.jpg as the
                // newest cached file, counts as already downloaded, so the service stops instead.
                if (lastImage == null || (url != null && !url.contains(lastImage.getName()))) {
                    DownloadManager.getInstance().start(url,
                            new File(getExternalCacheDir(), "advertisements").getAbsolutePath(), null, AdvertisementService.this);
                } else {
                    stopSelf();
                }
            }
        }.start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("AdvertisementService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onProgress(int total, int downloaded) {

    }

    @Override
    public void onSuccess(String path) {
        AppLogger.debug("AdvertisementService", "download success");
        stopSelf();
    }

    @Override
    public void onError(String error) {
        AppLogger.debug("AdvertisementService", "download onFailed");
        stopSelf();
    }

    @Override
    public void onDirError(String error) {
        AppLogger.debug("AdvertisementService", "download onCanceled");
        stopSelf();
    }
}
