/*
 * Read-only caller IP plus the server time, given both as a formatted string and as a millisecond
 * timestamp.
 */
package com.weldenex.model;

/**
 * 扩展信息: 调用方的外网IP与服务端时间
 */
public class ExtraInfo {
	// 调用方IP
	private String ip;
	// 服务端时间 yyyy-MM-dd HH:mm:ss
	private String dateFormat;
	// 服务端时间戳(毫秒)
	private long timestamp;

	public String getIp() {
		return ip;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
