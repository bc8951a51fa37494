/*
 * Shows an AlertDialog tied to a headless support Fragment, so the dialog is shown and hidden as
 * the host activity starts and stops. The chained setters only store the title, message, buttons
 * and cancel flags. onActivityCreated reads those settings when it builds the dialog, so they must
 * be set before show adds the fragment. Closing from the dialog or through dismiss() runs one
 * guarded path that drops the dialog and removes the fragment. A fragment restored after a state
 * save removes itself instead of building the dialog again.
 */
package com.weldenex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class LifeCycleDialog extends Fragment implements DialogInterface.OnDismissListener 
{
	private AlertDialog alertDialog;
	/**
	 * Makes dismissInternal do its work once per showing; onStart resets it, and onDestroyView
	 * sets it so that the onDismiss callback it triggers does nothing.
	 */
	private boolean dismissed = false;
	private boolean cancelable = true;
	private boolean canceledOnTouchOutside = true;
	private String title;
	private CharSequence message;
	/**
	 * Keyed by the DialogInterface button constants; setting the same key again replaces the
	 * earlier button.
	 */
	private Map<Integer, ButtonInfo> buttons;
	private boolean added = false;
	
	public LifeCycleDialog setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}
	
	public LifeCycleDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		return this;
	}
	
	public LifeCycleDialog setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public LifeCycleDialog setMessage(CharSequence message) {
		this.message = message;
		return this;
	}
	
	public LifeCycleDialog setButton(int which, String text, DialogInterface.OnClickListener listener) {
		if(buttons == null) {
			buttons = new HashMap<Integer, ButtonInfo>();
		}
		
		// A null text leaves any earlier button for that key unchanged.
		if(text != null) {
			buttons.put(which, new ButtonInfo(text, listener));
		}
		return this;
	}
	
	public void show(FragmentActivity activity, String tag) {
		if(activity == null || activity.isFinishing()) {
			return;
		}
		
		// Stops a second show from adding this fragment again until dismissInternal clears the
		// flag.
		if(added) {
			return;
		}
		added = true;
		
		FragmentManager fragManager = activity.getSupportFragmentManager();
		if(fragManager == null || fragManager.isDestroyed()) {
			return;
		}
		
		FragmentTransaction transaction = fragManager.beginTransaction();
		// Removing a fragment that holds the same tag in the same transaction replaces a dialog
		// already shown under that tag instead of stacking a second one.
		if(tag != null) {
			Fragment preFragment = fragManager.findFragmentByTag(tag);
			if(preFragment != null) {
				transaction.remove(preFragment);
			}
		}
		
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}
	
	public void dismiss() {
		dismissInternal();
	}
	
	private void createDialog(Activity activity) {		
		alertDialog = new AlertDialog.Builder(activity).create();
		// A view from this fragment, when there is one, becomes the whole dialog content and the
		// title, message and buttons are skipped; the view must not already have a parent.
		View contentView = this.getView();
		if(contentView != null) {			
			alertDialog.show();
			if(contentView.getParent() != null) {
				throw new IllegalStateException("DialogFragment can not be attached to a container view");
			}
			alertDialog.setContentView(contentView);
		} else {			
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			
			if (buttons != null) {
				// Only the positive, negative and neutral keys are read, so a button stored under
				// any other key is not shown.
				ButtonInfo info = buttons.get(DialogInterface.BUTTON_POSITIVE);
				if (info != null) {
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, info.text, info.listener);
				}
				
				info = buttons.get(DialogInterface.BUTTON_NEGATIVE);
				if (info != null) {
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, info.text, info.listener);
				}
				
				info = buttons.get(DialogInterface.BUTTON_NEUTRAL);
				if (info != null) {
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, info.text, info.listener);
				}
			}
		}
		
		alertDialog.setOwnerActivity(activity);
		alertDialog.setCancelable(cancelable);
		alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		// Routing the dialog's dismissal back to this fragment removes the fragment whenever the
		// user closes the dialog.
		alertDialog.setOnDismissListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// a restored instance is dropped instead of showing the dialog again
		if(savedInstanceState != null && savedInstanceState.getBoolean("dontSaveState")) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return;
		}
				
		setRetainInstance(false);
		createDialog(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(alertDialog != null) {
			dismissed = false;
			alertDialog.show();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(alertDialog != null) {
			// hide keeps the dialog object, so onStart can show it again when the activity returns
			// to the foreground.
			alertDialog.hide();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("dontSaveState", true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(alertDialog != null) {
			// Setting the flag before dismissing makes the resulting onDismiss call return early,
			// so no second removal is committed while the view is being destroyed.
			dismissed = true;
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dismissInternal();
	}
	
	private void dismissInternal() {
		if(!dismissed) {
			dismissed = true;		
		}else {
			return;
		}
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		// Clearing added afterwards lets the same instance be shown again.
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		added = false;
	}
	
	public static final class ButtonInfo{
		private String text;
		private DialogInterface.OnClickListener listener;
		
		ButtonInfo(String text, DialogInterface.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}
	}
}
