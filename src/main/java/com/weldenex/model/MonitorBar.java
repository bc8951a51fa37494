/*
 * Read-only counts for one bar: allServerCnt servers in total and allActive of them monitored. The
 * class derives nothing from these counts.
 */
package com.weldenex.model;

/**
 * 监控网吧: 服务器总数与监控中的数量。barId经Intent以String传递
 */
public class MonitorBar {
	private String barId;
	private String barName;
	private int allActive;
	private int allServerCnt;

	public String getBarId() {
		return barId;
	}

	public String getBarName() {
		return barName;
	}

	public int getAllActive() {
		return allActive;
	}

	public int getAllServerCnt() {
		return allServerCnt;
	}
}
