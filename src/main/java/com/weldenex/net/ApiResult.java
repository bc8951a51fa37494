/*
 * Mutable result holder built by ResponseCallback: a numeric code, a message, the converted
 * payload of type Data and a success flag. Shown uses are 200 on success, 603 on network failure,
 * 604 on conversion problems, or the HTTP status otherwise.
 */
package com.weldenex.net;

public class ApiResult<Data> {

  private int code;
  private String message;
  private Data data;
  private boolean success;

  public ApiResult() {

  }

  public ApiResult(int code, String message, Data data, boolean success) {
    this.code = code;
    this.message = message;
    this.data = data;
    this.success = success;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    this.data = data;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

}
