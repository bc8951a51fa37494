/*
 * Serializable holder for one host entry: identifiers and names, version strings, local and WAN
 * addresses, ports, a MAC, int codes for online and type, plus a Route and a connect type. The
 * public fields also have getters and setters, so callers may use either path. route and
 * connectType are reachable only through their accessors.
 */
package com.weldenex.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding or changing
 * fields changes it and prevents reading instances serialized before.
 */
public class BarChildModel implements Serializable {
	public String barId;
	public String barName;
	public String fVersion;
	public String flag;
	public String localIp;
	public String mac;
	public String nickName;
	public int online;
	public String pVersion;
	public String pname;
	public String pport;
	public int type;
	public String vport;
	public String wanIp;
	/**
	 * Serializing an instance also serializes route, so Route must be serializable or this field
	 * must be null at that moment.
	 */
	private Route route;
	private int connectType;

	public String getBarId() {
		return barId;
	}

	public void setBarId(String barId) {
		this.barId = barId;
	}

	public String getBarName() {
		return barName;
	}

	public void setBarName(String barName) {
		this.barName = barName;
	}

	public String getfVersion() {
		return fVersion;
	}

	public void setfVersion(String fVersion) {
		this.fVersion = fVersion;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public String getpVersion() {
		return pVersion;
	}

	public void setpVersion(String pVersion) {
		this.pVersion = pVersion;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getPport() {
		return pport;
	}

	public void setPport(String pport) {
		this.pport = pport;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVport() {
		return vport;
	}

	public void setVport(String vport) {
		this.vport = vport;
	}

	public String getWanIp() {
		return wanIp;
	}

	public void setWanIp(String wanIp) {
		this.wanIp = wanIp;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getConnectType() {
		return connectType;
	}

	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}
}
