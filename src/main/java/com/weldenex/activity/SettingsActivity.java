/*
 * Settings screen backed by AppSettings. On start it loads the fingerprint, mobile-data
 * notification and keep-screen-on states, stored as ints where any non-zero value means on, into
 * three checkboxes. It also shows the names of the WAN and local picture qualities. Checkbox
 * changes are written straight back as 1 or 0, and fingerprint can be turned on only when the
 * FingerprintAuthenticator reports it available. Each quality row opens a
 * PictureQualitySelectDialog of type 1 (WAN) or 2 (local), whose callback updates the shown name.
 * The gesture row opens VerifyGesturePwdActivity, and back leaves with a long fade.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.fingerprint.FingerprintAuthenticator;
import com.weldenex.util.ToastUtils;
import com.weldenex.fragment.PictureQualitySelectDialog;

/**
 * 系统设置页面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private View updateGestureView;
	private CheckBox fingerprintCheck;
	private CheckBox mobileDataCheck;
	private CheckBox keepScreenCheck;
	private View wanQualityView;
	private TextView wanQualityText;
	private View localQualityView;
	private TextView localQualityText;
	private TextView backView;
	private TextView titleSubjectView;
	/**
	 * Created with the activity and consulted only when the fingerprint box is switched on.
	 */
	private FingerprintAuthenticator fingerprintChecker = new FingerprintAuthenticator();

	@Override
	protected void initialize(Bundle savedInstanceState) {
		loadSettings();
	}

	/**
	 * 加载本地存储的设置
	 */
	private void loadSettings() {
		updateGestureView = findViewById(R.id.setting_update_gesture_pwd);
		fingerprintCheck = (CheckBox) findViewById(R.id.setting_fingerprint_switch_cbx);
		mobileDataCheck = (CheckBox) findViewById(R.id.setting_3g4g_switch_cbx);
		keepScreenCheck = (CheckBox) findViewById(R.id.setting_remote_screen_keepon_cbx);
		wanQualityView = findViewById(R.id.setting_wan_quality);
		wanQualityText = (TextView) findViewById(R.id.setting_wan_quality_Txv);
		localQualityView = findViewById(R.id.setting_local_quality);
		localQualityText = (TextView) findViewById(R.id.setting_local_quality_Txv);
		backView = (TextView) findViewById(R.id.title_back_tv);
		titleSubjectView = (TextView) findViewById(R.id.title_subject_tv);

		backView.setOnClickListener(this);
		updateGestureView.setOnClickListener(this);
		wanQualityView.setOnClickListener(this);
		localQualityView.setOnClickListener(this);

		// Listeners are attached before setChecked, so any state loaded as on fires
		// onCheckedChanged and writes the same 1 back. A stored fingerprint state of on is checked
		// for availability again and may be turned off here.
		fingerprintCheck.setOnCheckedChangeListener(this);
		mobileDataCheck.setOnCheckedChangeListener(this);
		keepScreenCheck.setOnCheckedChangeListener(this);

		fingerprintCheck.setChecked(AppSettings.getInstance()
				.getFingerprintState() != 0);
		mobileDataCheck.setChecked(AppSettings.getInstance()
				.getNet3g4gNotificationState() != 0);
		keepScreenCheck.setChecked(AppSettings.getInstance().getScreenOnState() != 0);

		wanQualityText.setText(AppSettings.getInstance()
				.getWanPictureQualityName());
		localQualityText.setText(AppSettings.getInstance()
				.getLocalPictureQualityName());

		titleSubjectView.setText("设置");
	}

	@Override
	protected int layoutResId() {
		return R.layout.aty_settings;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_tv:
			exitWithFade();
			break;
		case R.id.setting_update_gesture_pwd:// 修改手势密码
			openVerifyGesture();
			break;
		case R.id.setting_local_quality:// 本地画质
			showLocalQualityDialog();
			break;
		case R.id.setting_wan_quality:// 远程链接画质
			showWanQualityDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_fingerprint_switch_cbx:// 指纹验证
			if (isChecked) {
				// When fingerprint is unavailable, unchecking the box calls this method again with
				// false, which stores 0; the return then skips writing 1.
				if (!fingerprintChecker.isAvailable()) {
					fingerprintCheck.setChecked(false);
					ToastUtils.showToast(this, "暂不支持该设备！");
					return;
				}
			}
			// Turning fingerprint off needs no check, so false always stores 0.
			AppSettings.getInstance().setFingerprintState(isChecked ? 1 : 0);
			break;
		case R.id.setting_3g4g_switch_cbx:// 流量提示
			AppSettings.getInstance().setNet3g4gNotificationState(isChecked?1:0);
			break;
		case R.id.setting_remote_screen_keepon_cbx:// 远程链接中屏幕常亮
			AppSettings.getInstance().setScreenOnState(isChecked?1:0);
			break;
		default:
			break;
		}
	}

	private void openVerifyGesture() {
		startActivity(new Intent(this, VerifyGesturePwdActivity.class));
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
			// Returning true consumes the key, so the default back handling does not run as well.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void showWanQualityDialog() {
		PictureQualitySelectDialog dialog = new PictureQualitySelectDialog();
		// Type 1 is the WAN quality, because its callback updates wanQualityText.
		dialog.setQualityType(1);
		dialog.setOnPictureQualityChangeListener(new PictureQualitySelectDialog.OnPictureQualityChangeListener() {
			@Override
			public void onQualityChanged(String name, int quality) {
				// Only the shown name is updated here; the quality value passed in is not used.
				wanQualityText.setText(name);
			}
		});
		// Both dialogs are shown with this activity's class name as their tag.
		dialog.show(this, this.getClass().getName());
	}

	public void showLocalQualityDialog() {
		PictureQualitySelectDialog dialog = new PictureQualitySelectDialog();
		// Type 2 is the local quality, because its callback updates localQualityText.
		dialog.setQualityType(2);
		dialog.setOnPictureQualityChangeListener(new PictureQualitySelectDialog.OnPictureQualityChangeListener() {
			@Override
			public void onQualityChanged(String name, int quality) {
				localQualityText.setText(name);
			}
		});
		dialog.show(this, this.getClass().getName());
	}
}
