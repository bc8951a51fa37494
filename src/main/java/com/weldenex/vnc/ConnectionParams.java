/*
 * Carries the settings for one remote connection and converts them to and from ContentValues.
 * Gen_getValues writes all fifteen fields under fixed keys and Gen_populate reads the same keys
 * back, so both must list the same keys with matching types. Fields that have no getter are
 * exposed only through Gen_getValues.
 */
package com.weldenex.vnc;

import android.content.ContentValues;

/**
 * 一次远程连接的参数，通过 ContentValues 放入 Intent 交给 VncCanvasActivity
 */
public class ConnectionParams {

	// ContentValues 中的键
	private static final String KEY_PASSPORT_NAME = "PASSPORTNAME";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_ADDRESS = "ADDRESS";
	private static final String KEY_PORT = "PORT";
	private static final String KEY_USER_NAME = "USERNAME";
	private static final String KEY_USE_REPEATER = "USEREPEATER";
	private static final String KEY_FLAG = "FLAG";
	private static final String KEY_REMOTE_KEY = "REMOTEKEY";
	private static final String KEY_BAR_NAME = "BARNAME";
	private static final String KEY_BAR_ID = "BARID";
	private static final String KEY_LOCAL_IP = "LOCALIP";
	private static final String KEY_COMMAND_PORT = "COMMANDPORT";
	private static final String KEY_WAN_IP = "WANIP";
	private static final String KEY_PPORT = "PPORT";
	private static final String KEY_CONNECT_TYPE = "CONNECTTYPE";

	private String passportName;
	private String password;
	private String address;
	/**
	 * port is kept as a number, while commandPort and pport are strings; Gen_populate reads each
	 * one back with the matching ContentValues getter.
	 */
	private int port;
	private String userName;
	private boolean useRepeater;
	private String flag;
	private String remoteKey;
	private String barName;
	private String barId;
	private String localIp;
	private String commandPort;
	private String wanIp;
	private String pport;
	private int connectType;

	/**
	 * Builds a new ContentValues on each call. Null string fields are stored as null entries, so
	 * their keys are still present.
	 */
	public ContentValues Gen_getValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_PASSPORT_NAME, passportName);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_ADDRESS, address);
		// The int and boolean fields are boxed on put, so these entries are always present and
		// never null.
		values.put(KEY_PORT, port);
		values.put(KEY_USER_NAME, userName);
		values.put(KEY_USE_REPEATER, useRepeater);
		values.put(KEY_FLAG, flag);
		values.put(KEY_REMOTE_KEY, remoteKey);
		values.put(KEY_BAR_NAME, barName);
		values.put(KEY_BAR_ID, barId);
		values.put(KEY_LOCAL_IP, localIp);
		values.put(KEY_COMMAND_PORT, commandPort);
		values.put(KEY_WAN_IP, wanIp);
		values.put(KEY_PPORT, pport);
		values.put(KEY_CONNECT_TYPE, connectType);
		return values;
	}

	/**
	 * Expects values produced by Gen_getValues. getAsInteger and getAsBoolean return boxed
	 * results, so a missing port, useRepeater or connectType makes the unboxing throw
	 * NullPointerException.
	 */
	public void Gen_populate(ContentValues values) {
		passportName = values.getAsString(KEY_PASSPORT_NAME);
		password = values.getAsString(KEY_PASSWORD);
		address = values.getAsString(KEY_ADDRESS);
		// getAsInteger also converts a stored numeric string, such as "12" to 12, and gives null
		// for a value it cannot convert.
		port = values.getAsInteger(KEY_PORT);
		userName = values.getAsString(KEY_USER_NAME);
		// getAsBoolean also accepts a string or a number; for example, a stored 1 reads as true.
		useRepeater = values.getAsBoolean(KEY_USE_REPEATER);
		flag = values.getAsString(KEY_FLAG);
		remoteKey = values.getAsString(KEY_REMOTE_KEY);
		barName = values.getAsString(KEY_BAR_NAME);
		barId = values.getAsString(KEY_BAR_ID);
		localIp = values.getAsString(KEY_LOCAL_IP);
		commandPort = values.getAsString(KEY_COMMAND_PORT);
		wanIp = values.getAsString(KEY_WAN_IP);
		pport = values.getAsString(KEY_PPORT);
		connectType = values.getAsInteger(KEY_CONNECT_TYPE);
	}

	public void setPassportName(String passportName) {
		this.passportName = passportName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUseRepeater(boolean useRepeater) {
		this.useRepeater = useRepeater;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}

	public String getBarName() {
		return barName;
	}

	public void setBarName(String barName) {
		this.barName = barName;
	}

	public void setBarId(String barId) {
		this.barId = barId;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public void setCommandPort(String commandPort) {
		this.commandPort = commandPort;
	}

	public String getWanIp() {
		return wanIp;
	}

	public void setWanIp(String wanIp) {
		this.wanIp = wanIp;
	}

	public void setPport(String pport) {
		this.pport = pport;
	}

	public int getConnectType() {
		return connectType;
	}

	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}
}
