/*
 * Confirmation screen after a successful QR scan. Pressing the confirm view sends an
 * "ackFromScanApp" request with the cached user's passport name, session key and flag, and shows a
 * progress message over this activity. On success the screen sets RESULT_OK and backs out, so the
 * caller can tell that the login was acknowledged. On failure the base class's handleError
 * receives the message and code. The other two views leave without setting any result.
 */
package com.weldenex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UserCache;
import com.weldenex.model.UserModel;

public class ScanQRSuccessActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleBackView;
	private TextView titleSubjectView;
	private TextView confirmLoginView;
	private TextView scanQrBackView;

	@Override
	protected void initialize(Bundle savedInstanceState) {
		titleBackView = (TextView) this.findViewById(R.id.title_back_tv);
		titleBackView.setOnClickListener(this);
		titleSubjectView = (TextView) this.findViewById(R.id.title_subject_tv);
		titleSubjectView.setText("维护大师安全登录");
		confirmLoginView = (TextView) this.findViewById(R.id.confirm_login_tv);
		confirmLoginView.setOnClickListener(this);
		scanQrBackView = (TextView) this.findViewById(R.id.back_scanqr_tv);
		scanQrBackView.setOnClickListener(this);
	}

	@Override
	protected int layoutResId() {
		return R.layout.activity_san_qr_success;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_tv:
			onBackPressed();
			break;
		case R.id.confirm_login_tv:
			requestLogin(this, "正在授权登录...");
			break;
		case R.id.back_scanqr_tv:
			backToScan();
			break;
		default:
			break;
		}
	}

	/**
	 * The cached user is read without a null check, so a user must already be cached before this
	 * runs; the request is tagged with this activity.
	 */
	private void requestLogin(final Activity atv, String diaMsg) {
		UserModel user = UserCache.getUser(this);
		RequestManager.getInstance().newBuilder().tag(this).activity(atv)
				.message(diaMsg)
				.url("ackFromScanApp")
				.param("username", user.getPassportName())
				.param("sessionKey", user.getSessionKey())
				.param("flag", user.getFlag())
				.execute(new EntityResultParser<Object>() {
					@Override
					public void onSuccess(Object t) {
						// The result is set before onBackPressed so that it is already in place
						// when the activity finishes.
						setResult(RESULT_OK);
						onBackPressed();
					}

					@Override
					public void onError(String msg, int code) {
						handleError(msg, code);
					}
				});
	}

	private void backToScan() {
		onBackPressed();
	}
}
