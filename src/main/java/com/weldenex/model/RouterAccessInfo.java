/*
 * Admin-page access data for one router. url, js and cookies are read-only, and routerName is the
 * only field with a setter, so it can be attached after the rest are read.
 */
package com.weldenex.model;

/**
 * 路由器登录信息: type为1时打开url，否则加载js
 */
public class RouterAccessInfo {
	private int type;
	private String url;
	private String js;
	private String cookies;
	private String routerName;

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getJs() {
		return js;
	}

	public String getCookies() {
		return cookies;
	}

	public String getRouterName() {
		return routerName;
	}

	public void setRouterName(String routerName) {
		this.routerName = routerName;
	}
}
