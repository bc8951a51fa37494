/*
 * Screen shown when a QR scan fails. It sets the title text and wires two views, the title back
 * view and the back-to-scan view. Both of them simply leave this screen through onBackPressed,
 * which returns to whichever screen opened it.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;

public class ScanQRFailedActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleBackView;
	private TextView titleSubjectView;
	private TextView scanQrBackView;

	@Override
	protected void initialize(Bundle savedInstanceState) {
		titleBackView = (TextView) this.findViewById(R.id.title_back_tv);
		titleBackView.setOnClickListener(this);
		titleSubjectView = (TextView) this.findViewById(R.id.title_subject_tv);
		titleSubjectView.setText("维护大师安全登录");
		scanQrBackView = (TextView) this.findViewById(R.id.back_scanqr_tv);
		scanQrBackView.setOnClickListener(this);
	}

	@Override
	protected int layoutResId() {
		return R.layout.activity_san_qr_failed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_tv:
			onBackPressed();
			break;
		case R.id.back_scanqr_tv:
			backToScan();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves the screen exactly as the title back button does, by returning to the previous
	 * activity.
	 */
	private void backToScan() {
		onBackPressed();
	}
}
