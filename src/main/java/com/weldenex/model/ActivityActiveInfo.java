/*
 * Pairs an activity name with the time it was paused, both held in public mutable fields.
 */
package com.weldenex.model;

public class ActivityActiveInfo {
	public String activityName;
	public long pauseTime;
	
	public ActivityActiveInfo(String activityName, long pauseTime) {
		this.activityName = activityName;
		this.pauseTime = pauseTime;
	}
	
}
