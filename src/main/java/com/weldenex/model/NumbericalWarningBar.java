/*
 * Read-only row pairing a bar's id and name with its alarm item count.
 */
package com.weldenex.model;

/**
 * 分组下网吧的报警项数
 */
public class NumbericalWarningBar {
	private String barId;
	private String barName;
	private int monitorCnt;

	public String getBarId() {
		return barId;
	}

	public String getBarName() {
		return barName;
	}

	public int getMonitorCnt() {
		return monitorCnt;
	}
}
