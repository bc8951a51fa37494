/*
 * Logs each request and its response as one debug entry: headers, URL and URL-decoded request body
 * before the call proceeds, then the response body after it returns. The response body is read
 * from a clone of its fully buffered source, so the response handed back to the caller can still
 * be read in full. Escape sequences of a backslash, 'u' and four hex digits in the response are
 * turned into characters when that succeeds.
 */
package com.weldenex.net;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class LoggingInterceptor implements Interceptor {

  private static final Charset utf8Charset = Charset.forName("UTF-8");

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    RequestBody body = request.body();
    StringBuilder sb = new StringBuilder();
    sb.append(" \r\n");
    Headers headers = request.headers();
    // The header label is appended once per header name, before each name=value pair.
    for (String name : headers.names()) {
      sb.append("请求头：\r\n");
      sb.append(name);
      sb.append("=");
      sb.append(headers.get(name));
      sb.append("\r\n");
    }
    if (body != null) {
      Buffer buffer = new Buffer();
      body.writeTo(buffer);
      // UTF-8 is used unless the content type names another charset.
      Charset charset = utf8Charset;
      MediaType contentType = body.contentType();
      if (contentType != null) {
        charset = contentType.charset(utf8Charset);
      }
      sb.append("请求API：\r\n");
      sb.append(request.url().toString());
      sb.append("\r\n");
      sb.append("请求内容：\r\n");
      // URL-decoding makes form-encoded values appear as plain text in the log.
      sb.append(URLDecoder.decode(buffer.readString(charset), "UTF-8"));
      sb.append("\r\n");
    } else {
      sb.append("请求API：\r\n");
      sb.append(request.url().toString());
      sb.append("\r\n");
    }
    Response response = chain.proceed(request);
    ResponseBody responseBody = response.body();
    if (responseBody != null) {
      BufferedSource source = responseBody.source();
      // Long.MAX_VALUE asks the source to buffer the whole body before it is copied.
      source.request(Long.MAX_VALUE);
      Buffer buffer = source.buffer();
      Charset charset = utf8Charset;
      MediaType contentType = responseBody.contentType();
      if (contentType != null) {
        charset = contentType.charset(utf8Charset);
      }
      // Reading a clone leaves the original buffer intact for whatever consumes the body later.
      String content = buffer.clone().readString(charset);
      String unicode = unescapeUnicode(content);
      if (unicode != null) {
        sb.append("响应内容：\r\n");
        sb.append(unicode);
        sb.append("\r\n");
      } else {
        // content format is invalid
        sb.append("响应内容：\r\n");
        sb.append(content);
        sb.append("\r\n");
      }
    }
    com.weldenex.util.AppLogger.debug("okhttp", sb.append("\r\n ").toString());
    return response;
  }

  /**
   * Replaces each backslash, 'u' and four hex digits with that char; for backslash-u-0041 len is
   * 5, 0+4<5 holds and "0041" parses to 65, giving 'A'. Any parse error, such as non-hex digits,
   * returns null and the caller logs the raw content.
   */
  public static String unescapeUnicode(String unicode) {
    try {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      int len = unicode.length() - 1;
      while (i <= len) {
        if (i + 4 < len && unicode.charAt(i) == '\\') {
          if (unicode.charAt(i + 1) == 'u') {
            sb.append((char) Integer.parseInt(unicode.substring(i + 2, i + 6), 16));
            i += 6;
            continue;
          }
        }
        sb.append(unicode.charAt(i++));
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }

}
