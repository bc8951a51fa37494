/*
 * A full-screen, non-cancelable loading dialog that shows a name and code, a type name, an
 * optional tip and an animated GIF. setInfo and setLoadingTip store text, and show writes it into
 * the views once the window is up. setLoadingTip also updates the tip view directly once that view
 * exists. The constructor makes the dialog its own dismiss listener, and the overridden
 * setOnDismissListener stores the caller's listener, which onDismiss calls. The cancel view
 * dismisses the dialog and finishes the owning activity.
 */
package com.weldenex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.maintenancemaster.R;
import com.weldenex.util.StatusBarUtils;

public class VncLoadingDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener
{
	private ImageView backgroundView;
	private ImageView computerView;
	private ImageView computerIconView;
	private View cancelView;
	private TextView barNameView;
	private TextView typeNameView;
	private TextView loadingTipView;
	
	private String barName;
	private String barCode;
	private String typeName;
	
	private String loadingTip;
	
	private DialogInterface.OnDismissListener dismissListener;
	
	
	
	public VncLoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		this.setCancelable(false);
		// Calling super registers this class with Dialog; calling the override here would only
		// store it in dismissListener.
		super.setOnDismissListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.dialog_vnc_initialize);
		bindViews();
		configureWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Full-screen mode is applied again each time the window regains focus.
			StatusBarUtils.setFullScreen(this);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void bindViews() {
		cancelView = this.findViewById(R.id.dialog_cancel);
		loadingTipView = (TextView)this.findViewById(R.id.dialog_tv_loadingTip);
		
		backgroundView = (ImageView) this.findViewById(R.id.vnc_loading_bg_imv);
		computerView = (ImageView) this.findViewById(R.id.vnc_loading_computer_imv);
		computerIconView = (ImageView) this.findViewById(R.id.vnc_loading_computer_icon_imv);
		barNameView = (TextView)this.findViewById(R.id.vnc_loading_barname_txv);
		typeNameView = (TextView)this.findViewById(R.id.vnc_loading_typename_txv);
		
		cancelView.setOnClickListener(this);
	}
	
	private void loadBackground() {
		// The GIF load is posted on the icon view with a 10 ms delay instead of running inside
		// show.
		long postMillis = 10;
		computerIconView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Glide.with(getContext())
				.load(Integer.valueOf(R.drawable.remote_loading))
				.asGif()
				.into(computerIconView);
			}
		}, postMillis);
	}
		
	private void configureWindow() {
		// A null background removes the theme's window background behind the layout.
		getWindow().setBackgroundDrawable(null);
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.dialog_cancel) {
			this.dismiss();
			// Cancelling the loading also ends the activity that owns this dialog, when that
			// context is an activity.
			finishActivity();
		}
	}
	
	private void finishActivity(){
		Context context = ((ContextThemeWrapper) this.getContext()).getBaseContext();
		if (context instanceof Activity) {
			((Activity)context).finish();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}
	
	@Override
	public void show() {
		if (isActivityFinishing()) {
			return;
		}
		
		super.show();
		// Must follow super.show: the first show runs onCreate, which binds the views that
		// updateInfo writes to; before that they are null.
		updateInfo();
		
		loadBackground();
	}
	
	private void updateInfo(){
		StringBuilder builder = new StringBuilder();
		// A name "A1" with a null code gives "A1 (-)".
		builder.append(barName == null ? "-" : barName)
			   .append(" (")
			   .append(barCode == null ? "-" : barCode)
			   .append(")");
		barNameView.setText(builder.toString());
		typeNameView.setText(typeName == null ? "-" : typeName);
		// A null tip leaves the tip view's current text in place.
		if(loadingTip!=null){
			loadingTipView.setText(loadingTip);
		}
	}
	
	public void setInfo(String barName, String barCode, String typeName) {
		this.barName = barName;
		this.barCode = barCode;
		this.typeName = typeName;
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}
	
	private boolean isActivityFinishing() {
		Context context = ((ContextThemeWrapper) getContext()).getBaseContext();
		if (context instanceof Activity) {
			return ((Activity)context).isFinishing();
		}
		
		return false;
	}

	public void setLoadingTip(String loadingTip) {
		this.loadingTip = loadingTip;
		// Before the first show the view is not yet bound, so the tip is only stored and
		// updateInfo applies it.
		if(loadingTipView!=null){
			loadingTipView.setText(loadingTip);
		}
	}

}
