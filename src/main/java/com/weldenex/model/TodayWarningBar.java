/*
 * Read-only alarm summary for one bar, except isRead, which has a setter so the read state can be
 * flipped locally, for example from 0 to 1.
 */
package com.weldenex.model;

/**
 * 今日报警网吧: isRead[0:未读,1:已读]。barId经Intent以String传递
 */
public class TodayWarningBar {
	private String barId;
	private String barName;
	private int isRead;
	private int monitorCnt;

	public String getBarId() {
		return barId;
	}

	public String getBarName() {
		return barName;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getMonitorCnt() {
		return monitorCnt;
	}
}
