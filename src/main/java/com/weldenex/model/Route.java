/*
 * Remote-access settings for one router. Every field except url and authority is read-only; those
 * two have setters so they can be filled in after the object is built. Being Serializable, a whole
 * Route can be written into a Bundle or Intent extra.
 */
package com.weldenex.model;

import java.io.Serializable;

/**
 * 网吧路由器远程配置。url与authority由客户端根据协议、地址、端口拼出
 */
public class Route implements Serializable {
	private String remotingName;
	private String protocolValue;
	private String ip;
	private String port;
	private String hiddenValue;
	private int status;
	private int autoRemotingConfigId;
	private String url;
	private String authority;

	public String getRemotingName() {
		return remotingName;
	}

	public String getProtocolValue() {
		return protocolValue;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getHiddenValue() {
		return hiddenValue;
	}

	public int getStatus() {
		return status;
	}

	public int getAutoRemotingConfigId() {
		return autoRemotingConfigId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAuthority() {
		return authority;
	}

	/**
	 * authority is stored separately from url. Setting one never updates the other, so callers
	 * must keep the two consistent.
	 */
	public void setAuthority(String authority) {
		this.authority = authority;
	}
}
