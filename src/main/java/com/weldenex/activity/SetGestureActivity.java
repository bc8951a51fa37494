/*
 * Sets a new gesture password in two draws. The first pattern, if it joins at least 4 cells, is
 * kept in firstPassword and copied onto the indicator view. The second draw must give the same
 * gesture string. A match saves the string in the stored account info with the has-gesture flag
 * set, then finishes and shows a toast. A mismatch marks the pattern with state 2 and shows an
 * error tip, while keeping firstPassword so the user can confirm again. showTip decides which of
 * two tip lines to use from the indicator's visibility.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.view.PatternView;

public class SetGestureActivity extends BaseActivity implements
		View.OnClickListener, PatternView.OnCompleteListener {

	/**
	 * Null until a valid first pattern is drawn; whether it is null decides if onComplete is in
	 * the first stage or the confirm stage. It is not cleared on a mismatch, so the flow does not
	 * restart.
	 */
	private String firstPassword;
	private TextView backView;
	private TextView titleSubjectView;
	private PatternView contentPatternView;
	private TextView tipView;
	private TextView tip1View;
	private TextView descripView;
	private PatternView indicatorView;// 图案指示器

	@Override
	protected void initialize(Bundle savedInstanceState) {
		initViews();
	}

	@Override
	protected int layoutResId() {
		return R.layout.aty_set_gesture;
	}

	private void initViews() {
		backView = (TextView) findViewById(R.id.title_back_tv);
		titleSubjectView = (TextView) findViewById(R.id.title_subject_tv);
		indicatorView = (PatternView) findViewById(R.id.set_gesture_indicator_pv);
		tipView = (TextView) findViewById(R.id.set_gesture_tip);
		tip1View = (TextView) findViewById(R.id.set_gesture_tip1);
		descripView = (TextView) findViewById(R.id.set_gesture_descrip_txv);
		contentPatternView = (PatternView) findViewById(R.id.set_gesture_content_pv);
		backView.setOnClickListener(this);
		contentPatternView.setOnCompleteListener(this);
		titleSubjectView.setText("修改手势密码");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_tv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(String gestureString, int numSelectedCells) {
		if (firstPassword == null) { // 此时为绘制手势
			// For example, a pattern across 3 cells fails here, and the next draw is treated as a
			// first draw again.
			if (numSelectedCells < 4) {
				contentPatternView.setState(2);
				showTip(true, "设置手势密码请至少链接4个点");
			} else {
				firstPassword = gestureString;
				// Making the indicator visible also switches showTip from tip1View to tipView for
				// every later message.
				indicatorView.setVisibility(View.VISIBLE);
				indicatorView.setSelectedPoints(contentPatternView
						.getSelectedPoints());
				indicatorView
						.restoreCells(contentPatternView.getCells());
				descripView.setText("请再次确认手势密码");
				showTip(false, null);
				// Clears the drawing so that the confirmation starts from an empty grid.
				contentPatternView.reset();
			}
		} else { // 此时为确认手势密码
			if (gestureString.equals(firstPassword)) { // 两次手势密码一致
				tipView.setVisibility(View.GONE);
				contentPatternView.reset();
				saveGesturePassword(gestureString);
				finish();
				ToastUtils.showToast(this, "设置成功");
			} else {
				// State 2 is the same value used for a pattern that is too short; firstPassword
				// stays set, so the next draw is compared with it again.
				contentPatternView.setState(2);
				indicatorView.setVisibility(View.VISIBLE);
				showTip(true, "手势密码设置不一致，请重新绘画");
			}
		}
	}

	private void saveGesturePassword(String gesturePassword) {
		// Loads the stored record first, so that only the two gesture fields are changed.
		UserAccountInfo ai = UserStorage
				.loadAccountInfo(getApplicationContext());
		ai.gesturePassword = gesturePassword;
		ai.hasGesturePassword = true;
		UserStorage
				.saveAccountInfo(getApplicationContext(), ai);
	}

	private void showTip(boolean isFailure, String msg) {
		// The colour is applied to both tip lines; the indicator's visibility then decides which
		// line is shown.
		if (isFailure) {
			tipView.setTextColor(getResources().getColor(R.color.text_red));
			tip1View.setTextColor(getResources().getColor(R.color.text_red));
		} else {
			tipView.setTextColor(getResources().getColor(R.color.text_black));
			tip1View.setTextColor(getResources().getColor(R.color.text_black));
		}
		if (indicatorView.getVisibility() == View.VISIBLE) {// 如果设置指示器可见，则显示正常提示文字
			tipView.setVisibility(View.VISIBLE);
			tip1View.setVisibility(View.INVISIBLE);
			tipView.setText(msg);
		} else {// 如果设置指示器不可见，则显示第一次绘制提示文字
			tipView.setVisibility(View.INVISIBLE);
			tip1View.setVisibility(View.VISIBLE);
			tip1View.setText(msg);
		}
	}
}
