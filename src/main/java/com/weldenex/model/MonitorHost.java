/*
 * Gathers what is held for one monitored host: an int bar id and a name, an int monitor status, a
 * BarChildModel with host details, a computer flag, monitor JSON kept as a raw string, and a
 * MonitorHostExtra with Info and Tics lists.
 */
package com.weldenex.model;

public class MonitorHost {
	/**
	 * barId is an int here, while BarChildModel and BarListModel hold barId as a String, so
	 * matching across them needs conversion.
	 */
	private int barId;
	private String barName;
	
	private int monitorStatus;
	private BarChildModel appbsinfo;
	private String computerFlag;
	// 返回的MonitorJson
	private String monitorJson;
	
	/**
	 * Set separately from monitorJson; nothing in this class keeps the two in step.
	 */
	private MonitorHostExtra monitorHostExtra;


	public BarChildModel getAppbsinfo() {
		return appbsinfo;
	}
	public void setAppbsinfo(BarChildModel appbsinfo) {
		this.appbsinfo = appbsinfo;
	}
	public int getBarId() {
		return barId;
	}
	public void setBarId(int barId) {
		this.barId = barId;
	}
	public String getBarName() {
		return barName;
	}
	public void setBarName(String barName) {
		this.barName = barName;
	}
	public String getComputerFlag() {
		return computerFlag;
	}
	public void setComputerFlag(String computerFlag) {
		this.computerFlag = computerFlag;
	}
	public String getMonitorJson() {
		return monitorJson;
	}
	public void setMonitorJson(String monitorJson) {
		this.monitorJson = monitorJson;
	}
	public MonitorHostExtra getMonitorHostExtra() {
		return monitorHostExtra;
	}
	public void setMonitorHostExtra(MonitorHostExtra monitorHostExtra) {
		this.monitorHostExtra = monitorHostExtra;
	}
	public int getMonitorStatus() {
		return monitorStatus;
	}
	public void setMonitorStatus(int monitorStatus) {
		this.monitorStatus = monitorStatus;
	}	

}
