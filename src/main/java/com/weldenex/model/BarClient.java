/*
 * Read-only client machine fields. isOnline is boxed, so a missing value stays null instead of
 * becoming 0.
 */
package com.weldenex.model;

/**
 * 网吧客户机。isOnline为null或0时不在线
 */
public class BarClient {
	private String name;
	private String ip;
	private String flag;
	private Integer isOnline;

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public String getFlag() {
		return flag;
	}

	public Integer getIsOnline() {
		return isOnline;
	}
}
