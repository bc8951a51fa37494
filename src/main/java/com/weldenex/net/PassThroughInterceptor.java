/*
 * An OkHttp interceptor that forwards each request unchanged and returns the response as received.
 */
package com.weldenex.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 原样传递请求的Interceptor
 */
class PassThroughInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
