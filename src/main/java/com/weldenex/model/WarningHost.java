/*
 * Describes one alerting computer: the BarChildModel it belongs to, its identifier and name, a
 * read marker and a count. The read marker is an int, not a boolean, so its accessors are the
 * nonstandard pair isRead() returning int and setRead(int). Every field starts at null or 0 until
 * it is set.
 */
package com.weldenex.model;

public class WarningHost {

  // 桌面信息
  private BarChildModel appbsinfo;

  // 电脑标识
  private String computerFlag;

  // 电脑名称
  private String computerName;

  // 是否已读
  private int isRead;

  // 次数
  private int monitorCnt;

  /**
   * @return the appbsinfo
   */
  public BarChildModel getAppbsinfo() {
    return appbsinfo;
  }

  /**
   * @param appbsinfo
   *          the appbsinfo to set
   */
  public void setAppbsinfo(BarChildModel appbsinfo) {
    this.appbsinfo = appbsinfo;
  }

  /**
   * @return the computerFlag
   */
  public String getComputerFlag() {
    return computerFlag;
  }

  /**
   * @param computerFlag
   *          the computerFlag to set
   */
  public void setComputerFlag(String computerFlag) {
    this.computerFlag = computerFlag;
  }

  /**
   * @return the computerName
   */
  public String getComputerName() {
    return computerName;
  }

  /**
   * @param computerName
   *          the computerName to set
   */
  public void setComputerName(String computerName) {
    this.computerName = computerName;
  }

  /**
   * @return the isRead
   */
  public int isRead() {
    // Returns the raw int even though the name reads like a boolean test, so callers compare it to
    // specific values themselves.
    return isRead;
  }

  /**
   * @param isRead
   *          the isRead to set
   */
  public void setRead(int isRead) {
    // Stores any int without checking it, so values other than the ones callers expect are kept as
    // they are.
    this.isRead = isRead;
  }

  /**
   * @return the monitorCnt
   */
  public int getMonitorCnt() {
    return monitorCnt;
  }

  /**
   * @param monitorCnt
   *          the monitorCnt to set
   */
  public void setMonitorCnt(int monitorCnt) {
    this.monitorCnt = monitorCnt;
  }
}
