/*
 * Immutable record of one remotely controlled host, set entirely by the constructor and with no
 * setters. It records where the host sits (group and bar), what it is (name, hostType, flag), its
 * LAN address and accessTime.
 */
package com.weldenex.model;

/**
 * 最近远控主机记录
 */
public class RemotedHost {
	private String flag;
	private String groupName;
	private String barName;
	private String hostName;
	// 1:主服务器,其他:副服务器
	private int hostType;
	private String localIP;
	private long accessTime;

	/**
	 * Arguments are stored as given with no checks, so null strings stay null.
	 */
	public RemotedHost(String flag, String groupName, String barName, String hostName, int hostType, String localIP, long accessTime) {
		this.flag = flag;
		this.groupName = groupName;
		this.barName = barName;
		this.hostName = hostName;
		this.hostType = hostType;
		this.localIP = localIP;
		this.accessTime = accessTime;
	}

	public String getFlag() {
		return flag;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getBarName() {
		return barName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getHostType() {
		return hostType;
	}

	public String getLocalIP() {
		return localIP;
	}

	public long getAccessTime() {
		return accessTime;
	}
}
