/*
 * Splash screen that shows the app version. When the settings enable an ad and hold an ad URL, it
 * loads that image into the full view and starts a countdown; otherwise it moves on at once. The
 * countdown finishing and a tap on the countdown view both end in goToNextScreen, which opens the
 * fingerprint, gesture or login screen from the saved account and finishes this activity. The back
 * key is swallowed, so the screen can only be left through that path.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.util.AppVersionUtils;
import com.weldenex.util.StatusBarUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.view.CircleCountDownView;

/**
 * 类名: AdvertisementActivity
 * 描述: 开屏广告页面，自动跳转
 */
public class AdvertisementActivity extends BaseActivity implements View.OnClickListener, CircleCountDownView.OnCountDownListener {

	private CircleCountDownView  countdownView;
	private ImageView            adImageView;
	private TextView             versionTextView;

	@Override
	protected void initialize(Bundle saved) {

		countdownView = (CircleCountDownView) findViewById(R.id.advertisement_countdown_ccd);
		countdownView.setOnCountDownListener(this);
		countdownView.setOnClickListener(this);

		applyStatusBarPadding();

		versionTextView = (TextView) findViewById(R.id.advertisement_version_txv);
		versionTextView.setText("V." + AppVersionUtils.getVersionName(this));
		adImageView = (ImageView) findViewById(R.id.advertisement_content_iv);

		// 设置广告背景图
		if (AppSettings.getInstance(this).isShowAdver() && AppSettings.getInstance(this).getAdverUrl() != null) {
			// The short delay lets the image view be laid out first; loadAdImage sizes the request
			// from its width and height, which are still 0 before layout.
			adImageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAdImage();
				}
			}, 10);
		} else {
			goToNextScreen();
		}
	}

	@Override
	protected int layoutResId() {
		return R.layout.aty_advertisement;
	}

	@Override
	protected boolean isImmersiveStatusBar() {
		return true;
	}

	private void applyStatusBarPadding() {
		// The cast requires the parent layout to give margin params. Example: a 72 px status bar
		// at density 3 gives 72 + 10 × 3 = 102 px of top margin.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) countdownView.getLayoutParams();
		int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
		int extraTopMarginDp = 10;
		params.topMargin = (int) (statusBarHeight + extraTopMarginDp * getResources().getDisplayMetrics().density);
		countdownView.setLayoutParams(params);
	}

	/**
	 * 函数名: loadAdImage
	 * 功  能: 加载开屏广告图片并开始倒计时
	 * 参  数: []
	 * 返回值: void
	 */
	private void loadAdImage() {
		Glide.with(getApplicationContext())
			.load(AppSettings.getInstance(this).getAdverUrl())
			.override(adImageView.getWidth(), adImageView.getHeight())
			.centerCrop()
			.skipMemoryCache(true)
			.diskCacheStrategy(DiskCacheStrategy.RESULT)
			.into(adImageView);
		// The countdown starts as soon as the load is requested, not when the image arrives, so a
		// slow download shortens the time the ad is visible.
		startCountDown();
	}

	/**
	 * 函数名: startCountDown
	 * 功  能: 开始倒计时
	 * 参  数: []
	 * 返回值: void
	 */
	private void startCountDown() {
		if (countdownView != null) {
			countdownView.startCountDown(500);
		}
	}

	/**
	 * 函数名: cancelCountDown
	 * 功  能: 取消倒计时
	 * 参  数: []
	 * 返回值: void
	 */
	private void cancelCountDown() {
		if (countdownView != null) {
			countdownView.cancelCountDown();
		}
	}

	@Override
	protected void onDestroy() {
		cancelCountDown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.advertisement_countdown_ccd:
				goToNextScreen();
				break;
		}
	}

	@Override
	public void onCountDownFinished() {
		goToNextScreen();
	}

	/**
	 * 函数名: goToNextScreen
	 * 功  能: 结束倒计时并跳转到指纹、手势或登录界面
	 * 参  数: []
	 * 返回值: void
	 */
	private void goToNextScreen() {
		// Stops a running countdown first, so that after a tap it cannot reach onCountDownFinished
		// and start a second screen.
		countdownView.cancelCountDown();
		UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);

		if (accountInfo.hasGesturePassword && accountInfo.loginState && accountInfo.remember) {
			if (AppSettings.getInstance().getFingerprintState() != 0) {
				startActivity(new Intent(AdvertisementActivity.this, FingerprintActivity.class));
			} else {
				startActivity(new Intent(AdvertisementActivity.this, GestureLoginActivity.class));
			}
		} else {
			// Without a remembered, logged-in account that has a gesture password, the saved
			// password and login state are wiped before the login screen opens.
			accountInfo.password = null;
			accountInfo.loginState = false;
			UserStorage.saveAccountInfo(this, accountInfo);
			startActivity(new Intent(AdvertisementActivity.this, LoginActivity.class));
		}

		overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
