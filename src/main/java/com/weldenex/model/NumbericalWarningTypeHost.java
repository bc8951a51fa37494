/*
 * Read-only pair of a monitor type and its count of alarmed hosts.
 */
package com.weldenex.model;

/**
 * 按监控类型统计的报警主机数
 */
public class NumbericalWarningTypeHost {
	private String monitorType;
	private int monitorCnt;

	public String getMonitorType() {
		return monitorType;
	}

	public int getMonitorCnt() {
		return monitorCnt;
	}
}
