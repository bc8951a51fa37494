/*
 * Base OkHttp callback that turns a finished call into an ApiResult and hands it to
 * RequestManager.deliver. It skips delivery once its RemoteRequest is cancelled, dismisses the
 * progress dialog, and converts successful bodies to the subclass's type argument through a
 * matching converter. It also updates DomainManager: a 2xx marks the host current, while failures
 * and error statuses clear it.
 */
package com.weldenex.net;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class ResponseCallback<T> implements Callback {

  private RemoteRequest remoteRequest;

  RemoteRequest getRemoteRequest() {
    return remoteRequest;
  }

  void setRemoteRequest(RemoteRequest remoteRequest) {
    this.remoteRequest = remoteRequest;
  }

  /**
   * Reads the type argument of the direct superclass, so new ResponseCallback<String>(){} gives
   * String.class; a subclass extending another subclass without a type argument gets null and a
   * 604 result.
   */
  protected Type resolveResultType() {
    Type type = getClass().getGenericSuperclass();
    if (type instanceof ParameterizedType) {
      return ((ParameterizedType) type).getActualTypeArguments()[0];
    }
    return null;
  }

  protected ApiResult<T> buildResult(Object rawData) {
    return new ApiResult<>(200, "成功", (T) rawData, true);
  }


  @Override
  public void onFailure(Call call, IOException e) {
    if (null == remoteRequest || !remoteRequest.isCancelled()) {
      DomainManager.getInstance().clearCurrentDomain(call.request().url().host());
      RequestManager.getInstance().postDismissDialog(remoteRequest);
      // 603 marks a transport failure with no HTTP response.
      RequestManager.getInstance().deliver(new ApiResult(603, "网络错误", null, false), this);
    }
  }

  @Override
  public void onResponse(Call call, Response response) {
    if (null == remoteRequest || !remoteRequest.isCancelled()) {
      RequestManager.getInstance().postDismissDialog(remoteRequest);
      if (response.isSuccessful()) {
        Type type = resolveResultType();
        if (null != type) {
          Converter converter = RequestManager.getInstance().findConverter(type);
          if (null != converter) {
            try {
              //通过转换器最终把response的内容转换为目标类型
              RequestManager.getInstance().deliver(buildResult(converter.convert(response.body(), type)), this);
            } catch (Exception e) {
              // A conversion exception becomes a 604 result carrying the exception message.
              RequestManager.getInstance().deliver(new ApiResult(604, e.getMessage(), null, false), this);
            }
          } else {
            RequestManager.getInstance().deliver(new ApiResult(604, "对于类型 " + type.toString() + " 未找到匹配的内容转换器", null, false), this);
          }
        } else {
          RequestManager.getInstance().deliver(new ApiResult(604, getClass().getSimpleName() + " 需要指定一个泛型", null, false), this);
        }
        DomainManager.getInstance().setCurrentDomain(response.request().url().host());
      } else {
        DomainManager.getInstance().clearCurrentDomain(response.request().url().host());
        // For a non-2xx status, the code itself and its HttpErrors description are delivered.
        RequestManager.getInstance().deliver(new ApiResult<>(response.code(), HttpErrors.describeHttpError(response.code()), null, false), this);
      }
    }
    // Closed on every path, including a cancelled request, so the connection is released.
    response.close();
  }

  public abstract void onSuccess(final T data);

  public abstract void onError(final String message, final int errorCode);

}
