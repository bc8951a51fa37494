/*
 * Process-wide singleton that owns the OkHttp client, sends RemoteRequests and tracks them for
 * cancellation. Three parallel lists hold tag, request and call at the same index, and every
 * change goes through synchronized methods so the indexes stay aligned. Results and dialog show
 * and dismiss are handed to a CallbackDispatcher, and ResponseCallback looks up response
 * converters here.
 */
package com.weldenex.net;

import android.app.ProgressDialog;

import com.weldenex.AppBuildFlags;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class RequestManager {

  private OkHttpClient httpClient;
  private CallbackDispatcher dispatcher;
  private List<Converter.ConverterFactory> converterFactories;

  private List<Object> tags;
  private List<RemoteRequest> requests;
  private List<Call> calls;

  private RequestManager() {
    // Interceptors run in the order added: the logging or pass-through one chosen by
    // AppBuildFlags.enableLog, then DnsCacheInterceptor; connects time out after 5 seconds, reads
    // and writes after 10.
    httpClient = new OkHttpClient.Builder()
            .addInterceptor(AppBuildFlags.enableLog ? new LoggingInterceptor() : new PassThroughInterceptor())
            .addInterceptor(new DnsCacheInterceptor())
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    dispatcher = new CallbackDispatcher();

    // findConverter asks factories in this order and takes the first non-null converter, so a type
    // an earlier factory accepts never reaches a later one.
    converterFactories = new ArrayList<>();
    converterFactories.add(new BitmapConverterFactory());
    converterFactories.add(new StringConverterFactory());
    converterFactories.add(new GsonConverterFactory());

    tags = new LinkedList<>();
    requests = new LinkedList<>();
    calls = new LinkedList<>();
  }

  public final static RequestManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * The holder class creates the instance on the first getInstance call, and class initialization
   * makes this happen once.
   */
  static class SingletonHolder {
    private static final RequestManager INSTANCE = new RequestManager();
  }

  public void enqueue(RemoteRequest request, ResponseCallback<?> callback) {
    if (request.isExecuted())
      throw new IllegalStateException("RemoteRequest can only be executed once!");
    request.setExecuted(true);
    Call call = httpClient.newCall(request.getRequest());
    if (null == callback) {
      // 不需要结果时用空回调，请求照常结束、关闭响应
      callback = new ResponseCallback<String>() {
        @Override
        public void onSuccess(String data) {
        }

        @Override
        public void onError(String message, int errorCode) {
        }
      };
    }
    callback.setRemoteRequest(request);
    // An untagged request is tagged with itself, so cancelByTag(request) also finds it.
    if (null == request.getTag()) {
      request.setTag(request);
    }
    // Tracked before the call is enqueued, so a cancel arriving while the call runs finds it.
    track(request, call);
    postShowDialog(request);
    call.enqueue(callback);
  }

  /**
   * 取消所有带有该 tag 的请求，tag 为 null 时不做处理
   * @param tag the tag
   */
  public synchronized void cancelByTag(Object tag) {
    if (tag == null)
      return;
    int i = 0;
    // The index advances only on a non-match, because removeAt shifts the next entry into position
    // i.
    while (i < tags.size()) {
      if (tag.equals(tags.get(i))) {
        RemoteRequest remoteRequest = requests.get(i);
        synchronized (remoteRequest) {
          remoteRequest.setCancelled(true);
          dismissDialog(remoteRequest);
        }
        calls.get(i).cancel();
        removeAt(i);
      } else {
        i++;
      }
    }
  }

  /**
   * Marks and dismisses even an untracked request, but returns true only if it was found and its
   * call cancelled.
   */
  public synchronized boolean cancel(RemoteRequest request) {
    if (request != null) {
      synchronized (request) {
        request.setCancelled(true);
        dismissDialog(request);
      }
      for (int i = 0; i < requests.size(); i++) {
        if (request.equals(requests.get(i))) {
          calls.get(i).cancel();
          removeAt(i);
          return true;
        }
      }
    }
    return false;
  }

  synchronized void track(RemoteRequest request, Call call) {
    tags.add(request.getTag());
    requests.add(request);
    calls.add(call);
  }

  /**
   * Removes the same index from all three lists; every caller holds the manager lock.
   */
  private void removeAt(int i) {
    if (i > -1 && i < requests.size()) {
      requests.remove(i);
      calls.remove(i);
      tags.remove(i);
    }
  }

  synchronized void removeRequest(RemoteRequest request) {
    if (request != null) {
      int i = 0;
      while (i < requests.size()) {
        if (request.equals(requests.get(i))) {
          removeAt(i);
        } else {
          i++;
        }
      }
    }
  }

  void postShowDialog(RemoteRequest request) {
    dispatcher.dispatchShowDialog(request);
  }

  void postDismissDialog(RemoteRequest request) {
    dispatcher.dispatchDismiss(request);
  }

  /**
   * Dismisses directly on the calling thread, unlike postDismissDialog, which goes through the
   * dispatcher.
   */
  private void dismissDialog(RemoteRequest remoteRequest) {
    if (null != remoteRequest) {
      ProgressDialog progressDialog = remoteRequest.getProgressDialog();
      if (null != progressDialog && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  void deliver(ApiResult<?> apiResult, ResponseCallback<?> responseCallback) {
    dispatcher.dispatchResponse(apiResult, responseCallback);
  }

  Converter findConverter(Type type) {
    for (Converter.ConverterFactory converterFactory : converterFactories) {
      Converter converter = converterFactory.responseConverterFor(type);
      if (null != converter) {
        return converter;
      }
    }
    return null;
  }

  public RemoteRequest.RemoteRequestBuilder newBuilder() {
    // Builders made here send POST; the builder has no method back to GET.
    return new RemoteRequest.RemoteRequestBuilder().post();
  }

}
