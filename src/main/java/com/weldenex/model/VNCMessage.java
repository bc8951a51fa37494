/*
 * Carries one message about a remote desktop session: an int type that must be one of the TYPE_
 * constants, text for display, and the desktop's name and public IP. Each constructor fills a
 * different subset of fields and leaves the rest null. The no-argument constructor leaves type at
 * 0, which matches none of the constants until setType is called.
 */
package com.weldenex.model;

/**
 * VNC远程相关的消息模型
 */
public class VNCMessage {

  /** 消息类型-初始化 */
  public static final int TYPE_INIT = 1;

  /** 消息类型-结束 */
  public static final int TYPE_END = 2;

  /** 消息类型-内容 */
  public static final int TYPE_CONTENT = 3;

  /** 消息类型-错误 */
  public static final int TYPE_ERROR = 4;

  // 消息类型
  private int type;

  // 消息内容
  private String tipMessage;

  // 桌面名称
  private String barName;

  // 桌面公网IP
  private String hostWanIp;

  /**
   * 默认构造函数
   */
  public VNCMessage() {
  }

  /**
   * 构造函数
   * 
   * @param type
   */
  public VNCMessage(int type) {
    // Sets only the type, so tipMessage, barName and hostWanIp stay null; readers must handle null
    // text.
    this.type = type;
  }

  /**
   * 构造函数
   * 
   * @param tipMessage
   * @param type
   */
  public VNCMessage(String tipMessage, int type) {
    // The text comes before the type here, while the four-argument form takes the desktop fields
    // first and the type last.
    this.tipMessage = tipMessage;
    this.type = type;
  }

  /**
   * 构造函数
   * 
   * @param barName
   * @param hostWanIp
   * @param tipMessage
   * @param type
   */
  public VNCMessage(String barName, String hostWanIp, String tipMessage, int type) {
    // The only constructor that fills every field, including the desktop name and public IP.
    this.barName = barName;
    this.hostWanIp = hostWanIp;
    this.tipMessage = tipMessage;
    this.type = type;
  }

  /**
   * @return the barName
   */
  public String getBarName() {
    return barName;
  }

  /**
   * @param barName
   *          the barName to set
   */
  public void setBarName(String barName) {
    this.barName = barName;
  }

  /**
   * @return the hostWanIp
   */
  public String getHostWanIp() {
    return hostWanIp;
  }

  /**
   * @param hostWanIp
   *          the hostWanIp to set
   */
  public void setHostWanIp(String hostWanIp) {
    this.hostWanIp = hostWanIp;
  }

  /**
   * @return the tipMessage
   */
  public String getTipMessage() {
    return tipMessage;
  }

  /**
   * @param tipMessage
   *          the tipMessage to set
   */
  public void setTipMessage(String tipMessage) {
    this.tipMessage = tipMessage;
  }

  /**
   * @return the type
   */
  public int getType() {
    return type;
  }

  /**
   * @param type
   *          the type to set
   */
  public void setType(int type) {
    this.type = type;
  }
}
