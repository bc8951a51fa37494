/*
 * Holds one alert record as plain fields with getters and setters: its content, type and status as
 * text, a report time as a long, and a handling time as a String. Since the two times use
 * different types, code that compares or formats them must convert one of them first. Nothing is
 * validated, and unset fields stay null or 0.
 */
package com.weldenex.model;

public class WarningHostDetail {

  // 告警内容
  private String monitorContent;

  // 告警类型
  private String monitorType;

  // 告警时间
  private long reportDate;

  // 告警状态
  private String statusValue;

  // 处理时间
  private String takeTime;

  /**
   * @return the monitorContent
   */
  public String getMonitorContent() {
    return monitorContent;
  }

  /**
   * @param monitorContent
   *          the monitorContent to set
   */
  public void setMonitorContent(String monitorContent) {
    this.monitorContent = monitorContent;
  }

  /**
   * @return the monitorType
   */
  public String getMonitorType() {
    return monitorType;
  }

  /**
   * @param monitorType
   *          the monitorType to set
   */
  public void setMonitorType(String monitorType) {
    this.monitorType = monitorType;
  }

  /**
   * @return the reportDate
   */
  public long getReportDate() {
    // Returns 0 when the value was never set, so 0 can't be told apart from a real value by this
    // field alone.
    return reportDate;
  }

  /**
   * @param reportDate
   *          the reportDate to set
   */
  public void setReportDate(long reportDate) {
    this.reportDate = reportDate;
  }

  /**
   * @return the statusValue
   */
  public String getStatusValue() {
    return statusValue;
  }

  /**
   * @param statusValue
   *          the statusValue to set
   */
  public void setStatusValue(String statusValue) {
    this.statusValue = statusValue;
  }

  /**
   * @return the takeTime
   */
  public String getTakeTime() {
    // Unlike reportDate this is text, so it is passed on exactly as stored, with no parsing.
    return takeTime;
  }

  /**
   * @param takeTime
   *          the takeTime to set
   */
  public void setTakeTime(String takeTime) {
    this.takeTime = takeTime;
  }
}
