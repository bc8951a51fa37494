/*
 * Describes one HTTP call plus the UI state tied to it: the built OkHttp request, a tag for group
 * cancellation, an optional progress dialog shown over an activity, and cancelled and executed
 * flags read by RequestManager and ResponseCallback. RemoteRequestBuilder prefixes the configured
 * host to the url, collects params in a sorted map, and build adds common params and an MD5 sign
 * before encoding them as a GET query string or a POST form body.
 */
package com.weldenex.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.weldenex.service.NetworkManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class RemoteRequest {

  private Request request;
  private Object tag;
  private ProgressDialog progressDialog;
  private Activity activity;
  private String message;

  /**
   * Set by RequestManager under this object's lock on cancel; callbacks check it and skip
   * delivering a result.
   */
  private boolean cancelled;
  /**
   * Marked by RequestManager.enqueue, which throws for a request already marked, so each
   * RemoteRequest is sent at most once.
   */
  private boolean executed;

  private RemoteRequest(Request request, Object tag, Activity activity, String message) {
    this.request = request;
    this.tag = tag;
    this.activity = activity;
    this.message = message;
  }

  Request getRequest() {
    return request;
  }

  Object getTag() {
    return tag;
  }

  void setTag(Object tag) {
    this.tag = tag;
  }

  boolean isCancelled() {
    return cancelled;
  }

  void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  boolean isExecuted() {
    return executed;
  }

  void setExecuted(boolean executed) {
    this.executed = executed;
  }

  ProgressDialog getProgressDialog() {
    return progressDialog;
  }

  /**
   * Creates and shows the dialog at most once, and only when an activity was given and is not
   * finishing; returns true only if this call showed it.
   */
  boolean showProgressDialog() {
    if (null == progressDialog && null != activity && !activity.isFinishing()) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(null == message ? "请稍后..." : message);
      progressDialog.setCanceledOnTouchOutside(false);
      // Back while the dialog is showing cancels this request through RequestManager; the key is
      // consumed only if the request was still tracked there.
      progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (((ProgressDialog) dialog).isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              return RequestManager.getInstance().cancel(RemoteRequest.this);
            }
          }
          return false;
        }
      });
      progressDialog.show();
      return true;
    }
    return false;
  }

  public static class RemoteRequestBuilder {

    private String url;
    private Object tag;
    private Activity activity;
    private String message;
    /**
     * A TreeMap keeps params sorted by key, so the same params always give the same sign input.
     */
    private Map<String, String> params = new TreeMap<String, String>();
    private Map<String, File> files = new HashMap<String, File>();
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Defaults to GET, but RequestManager.newBuilder switches to POST right away.
     */
    private int method = 1;//1-GET, 2-POST

    public RemoteRequestBuilder url(String url) {
      this.url = null == url ? null : url.trim();
      if (null != this.url) {
        this.url = "http://" + DomainManager.getInstance().resolveDomain() + ":8083/" + this.url;
      }
      return this;
    }

    public RemoteRequestBuilder activity(Activity activity) {
      this.activity = activity;
      return this;
    }

    public RemoteRequestBuilder message(String message) {
      this.message = message;
      return this;
    }

    public RemoteRequestBuilder tag(Object tag) {
      this.tag = tag;
      return this;
    }

    public RemoteRequestBuilder post() {
      this.method = 2;
      return this;
    }

    /**
     * Pairs with a null name or value are dropped; a repeated name overwrites the earlier value.
     */
    public RemoteRequestBuilder param(String name, String value) {
      if (null != name && null != value) {
        this.params.put(name.trim(), value.trim());
      }
      return this;
    }

    public RemoteRequest build() {
      if (null == url || "".equals(url)) {
        throw new IllegalArgumentException("url is empty , call url() ahead!");
      }
      if (null == HttpUrl.parse(this.url)) {
        throw new IllegalArgumentException("unexpect url in build()!");
      }
      Request.Builder builder = new Request.Builder();
      Headers headers = buildHeaders(this.headers);
      if (null != headers) {
        builder.headers(headers);
      }
      // Common params go in before the sign so the sign covers them; the sign is added last and is
      // not part of its own input.
      addCommonParams(this.params);
      addSign(this.params);
      if (this.method == 1) {
        // params hold at least appVersion, timestamp and sign here, so the query string is never
        // empty.
        String queryString = buildQueryString(this.params);
        this.url = this.url + "?" + queryString;
      } else {
        FormBody body = buildFormBody(this.params);
        if (null != body) {
          builder.post(body);
        }
      }
      builder.url(this.url);
      return new RemoteRequest(builder.build(), this.tag, this.activity, this.message);
    }

    private Headers buildHeaders(Map<String, String> headers) {
      if (null == headers || headers.isEmpty()) {
        return null;
      }
      Headers.Builder headersBuilder = new Headers.Builder();
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        headersBuilder.add(entry.getKey(), entry.getValue());
      }
      return headersBuilder.build();
    }

    private void addCommonParams(Map<String, String> params) {
      if (null != params) {
        params.put("appVersion", com.weldenex.util.AppVersionUtils.getVersionName(com.weldenex.util.AppContextProvider.getContext()));
        params.put("timestamp", String.valueOf(NetworkManager.getInstance().getCurrentTimeMillis()));
      }
    }

    /**
     * Joins sorted entries as key=value with '&', drops the trailing '&', appends a constant
     * suffix and stores its UTF-8 MD5 as "sign"; {a=1, b=2} hashes
     * "a=1&appVersion=..&b=2&timestamp=.." plus the suffix.
     */
    private void addSign(Map<String, String> params) {
      if (null != params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
          sb.append(param.getKey());
          sb.append("=");
          sb.append(param.getValue());
          sb.append("&");
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("YOUR_SIGN_SALT");
        params.put("sign", com.weldenex.util.Md5Utils.md5Utf8(sb.toString()));
      }
    }

    private FormBody buildFormBody(Map<String, String> params) {
      if (null == params || params.isEmpty()) {
        return null;
      }
      FormBody.Builder builder = new FormBody.Builder();
      for (Map.Entry<String, String> param : params.entrySet()) {
        builder.add(param.getKey(), param.getValue());
      }
      return builder.build();
    }

    private String buildQueryString(Map<String, String> params) {
      if (null == params || params.isEmpty()) {
        return null;
      }
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> param : params.entrySet()) {
        sb.append(param.getKey());
        sb.append("=");
        // Only values are URI-encoded; keys are used as given, and the sign was computed over the
        // unencoded values.
        sb.append(android.net.Uri.encode(param.getValue()));
        sb.append("&");
      }
      if (sb.length() > 0) {
        sb.deleteCharAt(sb.length() - 1);
      }
      return sb.toString();
    }

    /**
     * Builds and enqueues in one step; a null callback is allowed and replaced by RequestManager.
     */
    public void execute(ResponseCallback<?> callback) {
      RequestManager.getInstance().enqueue(build(), callback);
    }

  }

}
