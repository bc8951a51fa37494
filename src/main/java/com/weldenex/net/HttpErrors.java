package com.weldenex.net;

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
      case 400:
        description = "非法请求";
        break;
      case 401:
        description = "无认证权限";
        break;
      case 403:
        description = "服务器接受请求，但是被拒绝处理。";
        break;
      case 404:
        description = "找不到对应的URL地址";
        break;
      case 413:
        description = "内容过长，服务器拒绝处理.";
        break;
      case 414:
        description = "对应的URL过长，服务器拒绝处理.";
        break;
      case 500:
      case 501:
      case 502:
      case 503:
      case 504:
      case 505:
        description = "服务不可用";
        break;
      case 411:
        description = "未定义Content-Length，服务器拒绝接受请求";
        break;
      default:
        description = "无该错误码信息";
        break;
    }
    return description;
  }

}
