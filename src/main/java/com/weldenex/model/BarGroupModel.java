/*
 * Group id, name and online/maximum counts are read-only. Only the checked flag can change after
 * the object is built.
 */
package com.weldenex.model;

/**
 * 网吧分组: 在线数/最大数，checked为分组弹窗中的选中状态
 */
public class BarGroupModel {
	private int groupId;
	private String groupName;
	private int activeCnt;
	private int maxCnt;
	private boolean checked;

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getActiveCnt() {
		return activeCnt;
	}

	public int getMaxCnt() {
		return maxCnt;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
