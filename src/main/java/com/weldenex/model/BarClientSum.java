/*
 * Plain holder for a summary record: a flag, a WAN address, a port, and two counts, all private
 * strings with getters and setters.
 */
package com.weldenex.model;

public class BarClientSum {
	private String flag;
	/**
	 * bcSum and bcOnline are strings, so any arithmetic or comparison of counts needs parsing by
	 * the caller first.
	 */
	private String bcSum;
	private String bcOnline;
	private String pport;
	private String wanIp;
	
	
	public String getWanIp() {
		return wanIp;
	}
	public void setWanIp(String wanIp) {
		this.wanIp = wanIp;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public String getBcSum() {
		return bcSum;
	}
	public void setBcSum(String bcSum) {
		this.bcSum = bcSum;
	}
	public String getBcOnline() {
		return bcOnline;
	}
	public void setBcOnline(String bcOnline) {
		this.bcOnline = bcOnline;
	}
	public String getPport() {
		return pport;
	}
	public void setPport(String pport) {
		this.pport = pport;
	}
	 
	

}
