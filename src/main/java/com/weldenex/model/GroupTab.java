/*
 * Read-only id and name pair for one group tab.
 */
package com.weldenex.model;

/**
 * 监控中心的分组标签
 */
public class GroupTab {
	private int groupId;
	private String groupName;

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
