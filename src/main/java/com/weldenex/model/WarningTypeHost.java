/*
 * Pairs a BarChildModel with a computer identifier. It is a reduced form of WarningHost, with no
 * name, read marker or count.
 */
package com.weldenex.model;

/**
 * 告警类型桌面
 */
public class WarningTypeHost {

  // 桌面信息
  private BarChildModel appbsinfo;

  // 电脑标识
  private String computerFlag;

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

}
