/*
 * Shows a frameless, non-cancelable dialog with a push message's title and content. When the extra
 * title is not blank, a clickable bracketed line follows the content. Tapping that line opens the
 * extra URL in a viewing activity, or shows a toast if the URL is null or does not start with
 * "http". The dialog closes in either case. The button only dismisses, and show does nothing while
 * the owning activity is finishing.
 */
package com.weldenex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.PushMessage;
import com.weldenex.util.ToastUtils;

public class PushMessageDialog extends Dialog implements View.OnClickListener 
{

	private PushMessage message;
	private TextView titleView;
	private TextView contentView;
	private TextView buttonView;
	
	public PushMessageDialog(Context context, PushMessage message) {
		super(context, R.style.Dialog_NoFrame);
		this.message = message;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back press does not close the dialog, so the button or the link must.
		this.setCancelable(false);
		this.setContentView(R.layout.dialog_push_message);
		bindViews();
		bindContent();
	}
	
	private void bindContent(){
		// With a null message the views keep their layout text.
		if (message != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(message.getContent());
			String extraTitle = message.getExtraTitle();
			
			// optional clickable link line below the content
			if (extraTitle != null && !"".equals(extraTitle.trim())) {
				builder.append("\r\n");
				
				// Marks where the link text begins so the span covers only the bracketed title;
				// with content "Hi", start is 4, after "Hi\r\n".
				int start = builder.length();
				builder.append("【".concat(message.getExtraTitle()).concat("】"));
				builder.setSpan(new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
						String url = message.getExtraUrl() == null 
										? null
										: message.getExtraUrl().trim();
						openLink(url);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						// Super is not called, so the link is drawn in plain black without the
						// default link colour or underline.
						ds.setColor(Color.BLACK);
					}
				}, start, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			 
			
			titleView.setText(message.getTitle());
			// Without LinkMovementMethod, taps on the text never reach the span's onClick.
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			contentView.setText(builder);
			
			buttonView.setText("确定");
		}
	}
	
	private void openLink(String url) {
		// The prefix test accepts both http and https addresses; the URL is trimmed before this
		// check.
		if (url == null || !url.startsWith("http")) {
			ToastUtils.showToast(this.getContext(), "链接丢失");
			
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			this.getContext().startActivity(intent);
		}
		this.dismiss();
	}
	
	private void bindViews(){
		titleView = (TextView)this.findViewById(R.id.push_message_title_tv);
		contentView = (TextView)this.findViewById(R.id.push_message_content_tv);
		buttonView = (TextView)this.findViewById(R.id.push_message_button_tv);
		buttonView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.push_message_button_tv) {
			this.dismiss();
		}
	}
	
	@Override
	public void show() {
		if (isActivityFinishing()) {
			return;
		}
		
		super.show();
	}
	
	private boolean isActivityFinishing() {
		// Unwraps the dialog's themed context to reach the context it was built with; a context
		// that is not an activity counts as not finishing.
		Context context = ((ContextThemeWrapper) getContext()).getBaseContext();
		if (context instanceof Activity) {
			return ((Activity)context).isFinishing();
		}
		
		return false;
	}

}
