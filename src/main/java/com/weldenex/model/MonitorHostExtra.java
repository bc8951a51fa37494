/*
 * Holds one list of Info and one list of Tics, each with a plain getter and setter; the fields
 * share the names of their element types.
 */
package com.weldenex.model;

import java.util.List;

public class MonitorHostExtra {

	private List<Info> Info;

	private List<Tics> Tics;

	public void setInfo(List<Info> Info) {
		this.Info = Info;
	}

	public List<Info> getInfo() {
		return Info;
	}

	public void setTics(List<Tics> Tics) {
		this.Tics = Tics;
	}

	public List<Tics> getTics() {
		return Tics;
	}

}
