/*
 * Serializable model for one group entry: group name, bar id and name, passport name, a type code,
 * counts of servers online and in total, and the nested BarChildModel hosts in barHost. Most
 * fields are public and also have accessors; only the two counts are private.
 */
package com.weldenex.model;

import java.io.Serializable;
import java.util.List;

public class BarListModel implements Serializable { 

	/**
	 * A fixed serialVersionUID keeps older serialized forms readable after compatible changes such
	 * as added fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 分组名称
	 */
	public String groupName;

    public String barId;
    public String barName;
    public String passportName;

	private int barServerOnLineCnt;//在线主控数
	private int barServerCnt;//主控总数
	
    public int type;
	/**
	 * setBarHost stores the given list reference itself, so later edits to that list show through
	 * getBarHost; each element must be serializable for this model to serialize.
	 */
	public List<BarChildModel> barHost;
	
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

	public String getPassportName() {
		return passportName;
	}

	public void setPassportName(String passportName) {
		this.passportName = passportName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public List<BarChildModel> getBarHost() {
		return barHost;
	}

	public void setBarHost(List<BarChildModel> barHost) {
		this.barHost = barHost;
	}
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getBarServerOnLineCnt() {
		return barServerOnLineCnt;
	}

	public void setBarServerOnLineCnt(int barServerOnLineCnt) {
		this.barServerOnLineCnt = barServerOnLineCnt;
	}

	public int getBarServerCnt() {
		return barServerCnt;
	}

	public void setBarServerCnt(int barServerCnt) {
		this.barServerCnt = barServerCnt;
	}

}
