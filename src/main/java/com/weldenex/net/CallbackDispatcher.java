/*
 * Moves request results and progress-dialog changes onto the main thread by posting small
 * Runnables to a Handler bound to the main Looper. Each task locks its RemoteRequest and checks
 * isCancelled, so a cancelled request neither shows nor dismisses its dialog and does not reach
 * its callback. ResponseTask also removes the request from RequestManager before delivering the
 * result, whether or not the request was cancelled.
 */
package com.weldenex.net;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

class CallbackDispatcher {
	private Handler handler;
	
	CallbackDispatcher(){
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * A null result or callback is silently dropped, and in that case the request is not removed
	 * from RequestManager.
	 */
	void dispatchResponse(ApiResult<?> result,ResponseCallback<?> callback){
		if (null == result || null == callback){
			return;
		}
		handler.post(new ResponseTask(result,callback));
	}
	
	void dispatchShowDialog(RemoteRequest request){
		if (request == null){
			return;
		}
		handler.post(new ShowDialogTask(request));
	}

	void dispatchDismiss(RemoteRequest request) {
		if (request == null){
			return;
		}
		handler.post(new DismissDialogTask(request));
	}

	static class DismissDialogTask implements Runnable {

		private RemoteRequest request;

		DismissDialogTask(RemoteRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			// Locking the request serialises this check with any other code that synchronizes on
			// the same request.
			synchronized (request) {
				if (!request.isCancelled()) {
					ProgressDialog progressDialog = request.getProgressDialog();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
			request = null;
		}
	}
	
	static class ShowDialogTask implements Runnable {
		private RemoteRequest request;

		public ShowDialogTask(RemoteRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			synchronized (request) {
				if (request != null && !request.isCancelled()) {
					request.showProgressDialog();
				}
			}
			request = null;
		}
	}

	static class ResponseTask implements Runnable {
		private ApiResult result;
		private ResponseCallback callback;

		public ResponseTask(ApiResult result, ResponseCallback callback) {
			this.result = result;
			this.callback = callback;
		}

		@Override
		public void run() {
			RemoteRequest request = callback.getRemoteRequest();
			synchronized (request) {
				RequestManager.getInstance().removeRequest(request);
				if (!request.isCancelled()) {
					// Success passes the data to onSuccess; otherwise onError receives the message
					// and the code. Both run on the main thread.
					if (result.isSuccess()) {
						callback.onSuccess(result.getData());
					} else {
						callback.onError(result.getMessage(), result.getCode());
					}
				}
			}
			// Clearing the fields after running means the posted task no longer holds the result
			// and the callback.
			result = null;
			callback = null;
		}
	}

}
