/*
 * Static factories create a Builder that wraps a new LifeCycleDialog for an activity and tag. The
 * builder forwards each setting to that dialog, and show() adds the dialog to the activity. create
 * uses the activity's simple class name as the tag. So a new dialog shown from the same activity
 * class replaces one still showing under that tag.
 */
package com.weldenex.dialog;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

public class LifeCycleDialogs 
{
	public static Builder create(FragmentActivity activity) {
		// For an activity class named MainActivity the tag is "MainActivity".
		return createWithTag(activity, activity.getClass().getSimpleName());
	}

	public static Builder createWithTag(FragmentActivity activity, String tag) {
		return new Builder(activity, tag);
	}
	
	public static final class Builder {
		private FragmentActivity activity;
		private String tag;
		
		private LifeCycleDialog dialog;
		
		private Builder(FragmentActivity activity, String tag) {
			this.dialog = new LifeCycleDialog();
			this.activity = activity;
			this.tag = tag;
		}
		
		public Builder cancelable(boolean cancelable) {
			dialog.setCancelable(cancelable);
			// A dialog that cannot be cancelled also cannot be closed by an outside touch; passing
			// true leaves the outside-touch setting as it was.
			if(!cancelable) {
				canceledOnTouchOutside(false);
			}
			return this;
		}
		
		public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			return this;
		}
		
		public Builder title(String title) {
			dialog.setTitle(title);
			return this;
		}
		
		public Builder message(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}
		
		public Builder messageRes(int messageId) {
			// Resolves the string at once, so the builder must hold a non-null activity.
			dialog.setMessage(activity.getResources().getString(messageId));
			return this;
		}
		
		public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
			return this;
		}
		
		public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
			return this;
		}
		
		/**
		 * A builder owns one dialog, so calling show again while that dialog is added does
		 * nothing.
		 */
		public void show() {
			dialog.show(this.activity, this.tag);
		}
		
	}
}
