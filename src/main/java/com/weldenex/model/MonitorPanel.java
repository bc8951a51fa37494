/*
 * Holds a count of all bars and of today's bars, a list of GroupTab entries and a list of monitor
 * type strings, each with a getter and setter. The list accessors use ArrayList rather than List,
 * so callers must pass that concrete type.
 */
package com.weldenex.model;

import java.util.ArrayList;

public class MonitorPanel {
	private int allBarCnt;
	private int todayBarCnt;
	private ArrayList<GroupTab> listGroup;
	private ArrayList<String> listMonitorType;
	
	
	public int getAllBarCnt() {
		return allBarCnt;
	}

	public void setAllBarCnt(int allBarCnt) {
		this.allBarCnt = allBarCnt;
	}

	public int getTodayBarCnt() {
		return todayBarCnt;
	}

	public void setTodayBarCnt(int todayBarCnt) {
		this.todayBarCnt = todayBarCnt;
	}

	public ArrayList<GroupTab> getListGroup() {
		return listGroup;
	}

	public void setListGroup(ArrayList<GroupTab> listGroup) {
		this.listGroup = listGroup;
	}

	public ArrayList<String> getListMonitorType() {
		return listMonitorType;
	}

	public void setListMonitorType(ArrayList<String> listMonitorType) {
		this.listMonitorType = listMonitorType;
	}
}
