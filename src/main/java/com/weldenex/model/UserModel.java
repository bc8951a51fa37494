/*
 * Holds the identity and session data of the logged-in user as a serializable bean. Each piece is
 * reachable both as a public field and through a getter/setter pair, and the two reach the same
 * storage. flag is the only private field and the only one with a non-default starting value.
 */
package com.weldenex.model;

import java.io.Serializable;

/**
 * 用户模型
 * 
 */
public class UserModel implements Serializable
{
  /**
   * A fixed serialVersionUID keeps already serialized instances readable after compatible changes
   * to the class; without it the JVM derives an id from the class shape, and any change would
   * break deserialization.
   */
  private static final long serialVersionUID = 1L;

  // 当前登录用户的远程Key
  public String remoteKey;
  // 当前登录用户的通行证状态
  public int passportState;
  // 当前登录用户的用户分类
  public int passportType;
  // 当前登录用户的SessionKey
  public String sessionKey;
  // 当前登录用户的用户名称
  public String passportName;
  
  /**
   * Starts as "0" for instances made with the no-argument constructor; the full constructor
   * replaces it with whatever is passed, null included.
   */
  private String flag = "0";

  /**
   * Leaves the keys and name null and both int codes at 0, so callers fill the object through the
   * setters or the public fields.
   */
  public UserModel()
  {
  }

  /**
   * 构造函数
   * 
   * @param remoteKey
   * @param passportState
   * @param passportType
   * @param sessionKey
   * @param passportName
   * @param flag
   */
  public UserModel(String remoteKey, int passportState, int passportType,
      String sessionKey, String passportName, String flag)
  {
    // Copies all six arguments as given, with no null or range checks, so a null flag here
    // replaces the "0" default.
    this.remoteKey = remoteKey;
    this.passportState = passportState;
    this.passportType = passportType;
    this.sessionKey = sessionKey;
    this.passportName = passportName;
    this.flag = flag;
  }

  /**
   * @return the remoteKey
   */
  public String getRemoteKey()
  {
    return remoteKey;
  }

  /**
   * @param remoteKey
   *          the remoteKey to set
   */
  public void setRemoteKey(String remoteKey)
  {
    this.remoteKey = remoteKey;
  }

  /**
   * @return the passportState
   */
  public int getPassportState()
  {
    return passportState;
  }

  /**
   * @param passportState
   *          the passportState to set
   */
  public void setPassportState(int passportState)
  {
    this.passportState = passportState;
  }

  /**
   * @return the passportType
   */
  public int getPassportType()
  {
    return passportType;
  }

  /**
   * @param passportType
   *          the passportType to set
   */
  public void setPassportType(int passportType)
  {
    this.passportType = passportType;
  }

  /**
   * @return the sessionKey
   */
  public String getSessionKey()
  {
    return sessionKey;
  }

  /**
   * @param sessionKey
   *          the sessionKey to set
   */
  public void setSessionKey(String sessionKey)
  {
    this.sessionKey = sessionKey;
  }

  /**
   * @return the passportName
   */
  public String getPassportName()
  {
    return passportName;
  }

  /**
   * @param passportName
   *          the passportName to set
   */
  public void setPassportName(String passportName)
  {
    this.passportName = passportName;
  }

  /**
   * @return the flag
   */
  public synchronized String getFlag() {
    return flag;
  }

  /**
   * @param flag the flag to set
   */
  public void setFlag(String flag) {
    this.flag = flag;
  }
}
