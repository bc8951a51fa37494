/*
 * Turns an HTTP status code into a short Chinese description; ResponseCallback uses it to build
 * the error result for a response that is not successful.
 */
package com.weldenex.net;

import java.net.HttpURLConnection;

public class HttpErrors {

  /**
   * 描述响应的状态码
   *
   * @param statusCode status code
   * @return described message
   */
  public static String describeHttpError(int statusCode) {
    String description;
    switch (statusCode) {
      case HttpURLConnection.HTTP_BAD_REQUEST:
        description = "非法请求";
        break;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        description = "无认证权限";
        break;
      case HttpURLConnection.HTTP_FORBIDDEN:
        description = "服务器接受请求，但是被拒绝处理。";
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        description = "找不到对应的URL地址";
        break;
      case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
        description = "内容过长，服务器拒绝处理.";
        break;
      case HttpURLConnection.HTTP_REQ_TOO_LONG:
        description = "对应的URL过长，服务器拒绝处理.";
        break;
      // Codes 500, 501, 502, 503, 504 and 505 fall through to one shared message, so a 502 and a
      // 503 read the same to the user.
      case HttpURLConnection.HTTP_INTERNAL_ERROR:
      case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
      case HttpURLConnection.HTTP_BAD_GATEWAY:
      case HttpURLConnection.HTTP_UNAVAILABLE:
      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
      case HttpURLConnection.HTTP_VERSION:
        description = "服务不可用";
        break;
      case HttpURLConnection.HTTP_LENGTH_REQUIRED:
        description = "未定义Content-Length，服务器拒绝接受请求";
        break;
      // Any code not listed, such as 402, 405 or a 2xx, gets the generic no-information text, so
      // callers always get a non-null string.
      default:
        description = "无该错误码信息";
        break;
    }
    return description;
  }

}
