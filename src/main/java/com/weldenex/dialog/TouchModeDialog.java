/*
 * A menu dialog pinned to the right edge, 90 dp wide and the full screen height, offering three
 * touch modes. A tap on any option calls the listener only when the stored mode differs from the
 * chosen one. It then saves the chosen mode to AppSettings and closes the menu. The listener runs
 * before the save, so reading the mode from settings inside the callback still gives the old
 * value.
 */
package com.weldenex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;

public class TouchModeDialog extends Dialog implements View.OnClickListener 
{

	public interface OnTouchModeChangeListener
	{
		void onTouchModeChanged(int touchMode);
	}
	
	private View touchView;
	private View cursorView;
	private View touchCursorView;
	private OnTouchModeChangeListener listener;
	
	public TouchModeDialog(Context context) {
		super(context, R.style.TouchModeMenu);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// At a density of 2.0 the width is 180 px.
		params.width = (int)(90 * this.getContext().getResources().getDisplayMetrics().density);
		params.height = this.getContext().getResources().getDisplayMetrics().heightPixels;
		params.gravity = Gravity.RIGHT;
		this.getWindow().setAttributes(params);
		this.setContentView(R.layout.dialog_touch_type_menu);
		
		bindViews();
	}
	
	private void bindViews(){
		touchView = this.findViewById(R.id.touch_type_touch_tv);
		cursorView = this.findViewById(R.id.touch_type_cursor_tv);
		touchCursorView = this.findViewById(R.id.touch_type_touch_cursor_tv);
		
		touchView.setOnClickListener(this);
		cursorView.setOnClickListener(this);
		touchCursorView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		AppSettings settings = AppSettings.getInstance(this.getContext());
		// touch modes: 1 touch, 2 cursor, 3 touch with cursor
		switch(v.getId()) {
		case R.id.touch_type_cursor_tv:
			// Comparing with the stored mode skips the callback when the current mode is tapped
			// again; the save runs either way.
			if (listener != null && settings.getVncTouchMode() != 2) {
				listener.onTouchModeChanged(2);
			}
			settings.setVncTouchMode(2);
			break;
		case R.id.touch_type_touch_cursor_tv:
			if (listener != null && settings.getVncTouchMode() != 3) {
				listener.onTouchModeChanged(3);
			}
			settings.setVncTouchMode(3);
			break;
		case R.id.touch_type_touch_tv:
			if (listener != null && settings.getVncTouchMode() != 1) {
				listener.onTouchModeChanged(1);
			}
			settings.setVncTouchMode(1);
			break;
		}
		
		// The dismissal runs only while the dialog is showing.
		if (this.isShowing()) {
			this.dismiss();
		}
	}

	/**
	 * The listener is only read on a tap, so it can be set before or after show.
	 */
	public void setOnTouchModeChangeListener(OnTouchModeChangeListener listener) {
		this.listener = listener;
	}

}
