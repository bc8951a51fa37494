package com.weldenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.weldenex.util.AppContextProvider;
import com.weldenex.util.AppVersionUtils;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * 类名: AppSettings
 * 描述: 系统设置，用于存储公共配置参数
 */
@SuppressLint("CommitPrefEdits")
public class AppSettings {

	/**
	 * Lazily created process-wide singleton. Every setter writes through to the "AppSettings"
	 * preferences file and also updates its cached field, so getters never reread storage.
	 */
	private static AppSettings instance  = null;
	private SharedPreferences  preferences;

	// 移动数据网络提醒[0:关闭,1:开启]
	private int                net3g4gNotificationState;
	// 大屏下监控中心布局：[0:2*3,1:1*6]
	private int                monitorCenterState;
	// 上次请求最新版本信息的时间
	private String             requestVersionTime;
	// 手势密码
	private String             gesturePassword;
	private int                gestureAuthErrorCount;
	// 是否显示开屏广告
	private boolean            showAdver;
	// 开屏广告图片Url
	private String             adverUrl;
	// 指纹登录状态[0:未绑定,1：已绑定]
	private int                fingerprintState;
	// 手势登录中屏幕常亮值,1开启,0关闭
	private int                screenOnState;
	// 当前界面暂停的时间戳
	private long               activityPauseTime;
	// 当前界面暂停的类名
	private String             activityName;
	// vnc屏幕点击状态[0:鼠标,1:触屏,2:关闭]
	private int                vncTouchMode;
	// 局域网或广域网下，画质设置:0自动，1高彩16位,2真彩24位
	private int                localPictureQuality;
	private int                wanPictureQuality;
	// 应用ID
	private String             appId;
	private int                loginType;
	// vnc提示
	private int                vncCourseState;
	// 固定动态域名地址
	private String             avaliableDomain;

	/**
	 * Reads every stored value once. Changes made only through setIntSetting, or by other writers
	 * of the same file, are not seen by the cached getters until a new instance is built.
	 */
	private AppSettings(Context context) {
		if (context == null) {
			// A null context is rejected here, so getInstance() fails this way if
			// AppContextProvider holds no context yet.
			throw new RuntimeException("IllegalAccessException:Context is null");
		}

		preferences = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		// The default layout is 1 (1*6) only when the installed version code is exactly 6,
		// otherwise 0 (2*3). A stored value always wins.
		monitorCenterState = preferences.getInt("monitorCenterState", AppVersionUtils.getVersionCode(context) == 6 ? 1 : 0);
		net3g4gNotificationState = preferences.getInt("net3g4gNotificationState", 1);
		requestVersionTime = preferences.getString("requestVersionTime", "");
		gesturePassword = preferences.getString("gesturePassword", "");
		activityPauseTime = preferences.getLong("activityPauseTime", 0);
		activityName = preferences.getString("activityName", "");
		vncTouchMode = preferences.getInt("vncTouchMode", 1);
		showAdver = preferences.getBoolean("showAdver", false);
		appId = preferences.contains("appId") ? preferences.getString("appId", null) : generateAppId();
		loginType = preferences.getInt("loginType", 2);

		// adverUrl and avaliableDomain default to null, not "", so callers must check for null.
		adverUrl = preferences.getString("adverUrl", null);
		fingerprintState = preferences.getInt("fingerprintState", 0);
		screenOnState = preferences.getInt("screenOnState", 1);
		wanPictureQuality = preferences.getInt("wanPictureQuality", 0);
		// Defaults are LAN quality 2 (24-bit) and WAN quality 0 (auto).
		localPictureQuality = preferences.getInt("localPictureQuality", 2);
		gestureAuthErrorCount = preferences.getInt("gestureAuthErrorCount", 0);
		vncCourseState = preferences.getInt("vncCourseState", 0);
		avaliableDomain = preferences.getString("avaliableDomain", null);
	}

	/**
	 * Not synchronized. The first caller's context builds the instance, and contexts passed later
	 * are ignored.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	public static AppSettings getInstance() {
		return AppSettings.getInstance(AppContextProvider.getContext());
	}

	/**
	 * 函数名: setMonitorCenterState
	 * 功  能: 设置大屏状态下，监控中心布局：2*3 | 1*6[0:表示2*3，1：表示1*6]
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setMonitorCenterState(int value) {
		this.monitorCenterState = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("monitorCenterState", monitorCenterState);
		// commit() writes synchronously and returns only after the write, so the value survives an
		// immediate process kill.
		editor.commit();
	}

	/**
	 * 函数名: getMonitorCenterState
	 * 功  能: 获取监控中心布局：2*3 | 1*6[0:表示2*3，1：表示1*6]
	 * 参  数: []
	 * 返回值: int
	 */
	public int getMonitorCenterState() {
		return this.monitorCenterState;
	}

	/**
	 * 函数名: setNet3g4gNotificationState
	 * 功  能: 设置3/4G移动网络连接状态通知[0:关闭,1:开启]
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setNet3g4gNotificationState(int value) {
		this.net3g4gNotificationState = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("net3g4gNotificationState", net3g4gNotificationState);
		editor.commit();
	}

	/**
	 * 函数名: getNet3g4gNotificationState
	 * 功  能: 获取3/4G移动网络连接状态通知[0:关闭,1:开启]
	 * 参  数: []
	 * 返回值: int
	 */
	public int getNet3g4gNotificationState() {
		return this.net3g4gNotificationState;
	}

	/**
	 * 函数名: setIntSetting
	 * 功  能: 设置整型参数
	 * 参  数: [key, value]
	 * 返回值: void
	 */
	public void setIntSetting(String key, int value) {
		// A null or blank key is ignored without writing anything.
		if ((key == null) || ("".equals(key.trim()))) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		// Writes only to preferences. No cached field changes, even when the key matches one of
		// their names.
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 函数名: getIntSetting
	 * 功  能: 获取整型参数
	 * 参  数: [key]
	 * 返回值: int
	 */
	public int getIntSetting(String key) {
		if ((key == null) || ("".equals(key.trim()))) {
			// 1 is returned both for a blank key and for a key never stored, so callers cannot
			// tell either case from a stored 1.
			return 1;
		}
		return preferences.getInt(key, 1);
	}

	/**
	 * 函数名: setFingerprintState
	 * 功  能: 设置指纹登录状态 [已绑定，未绑定]
	 * 状  态: 0||1
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setFingerprintState(int value) {
		this.fingerprintState = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("fingerprintState", fingerprintState);
		editor.commit();
	}

	/**
	 * 函数名: getFingerprintState
	 * 功  能: 获取当前指纹登录状态
	 * 参  数: []
	 * 返回值: int
	 */
	public int getFingerprintState() {
		return this.fingerprintState;
	}

	/**
	 * 函数名: setScreenOnState
	 * 功  能: 设置当前屏幕点亮状态
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setScreenOnState(int value) {
		this.screenOnState = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("screenOnState", screenOnState);
		editor.commit();
	}

	/**
	 * 函数名: getScreenOnState
	 * 功  能: 获取当前屏幕点亮状态
	 * 参  数: []
	 * 返回值: int
	 */
	public int getScreenOnState() {
		return this.screenOnState;
	}

	/**
	 * 函数名: setActivityPause
	 * 功  能: 设置界面暂停时间与类名，用于与恢复时间做对比
	 * 参  数: [t, name]
	 * 返回值: void
	 */
	public void setActivityPause(long t, String name) {
		// Time and class name go in one edit, so they are committed as a pair.
		this.activityPauseTime = t;
		this.activityName = name;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("activityPauseTime", activityPauseTime);
		editor.putString("activityName", activityName);
		editor.commit();
	}

	/**
	 * 函数名: getActivityPauseTime
	 * 功  能: 获取界面暂停时间
	 * 参  数: []
	 * 返回值: long
	 */
	public long getActivityPauseTime() {
		return this.activityPauseTime;
	}

	/**
	 * 函数名: getActivityName
	 * 功  能: 获取界面类名称
	 * 参  数: []
	 * 返回值: String
	 */
	public String getActivityName() {
		return this.activityName;
	}

	/**
	 * 函数名: setVncTouchMode
	 * 功  能: 设置当前vnc点击模式(0:鼠标,1:触屏,2:关闭触屏点击)
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setVncTouchMode(int value) {
		this.vncTouchMode = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("vncTouchMode", value);
		editor.commit();
	}

	/**
	 * 函数名: getVncTouchMode
	 * 功  能: 获取当前vnc点击模式
	 * 参  数: []
	 * 返回值: int
	 */
	public int getVncTouchMode() {
		return this.vncTouchMode;
	}

	/**
	 * 函数名: setWanPictureQuality
	 * 功  能: 设置广域网画质
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setWanPictureQuality(int value) {
		this.wanPictureQuality = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("wanPictureQuality", value);
		editor.commit();
	}

	/**
	 * 函数名: getWanPictureQuality
	 * 功  能: 获取广域网画质
	 * 参  数: []
	 * 返回值: int
	 */
	public int getWanPictureQuality() {
		return this.wanPictureQuality;
	}

	/**
	 * 函数名: getWanPictureQualityName
	 * 功  能: 获取广域网画质名称
	 * 参  数: []
	 * 返回值: String
	 */
	public String getWanPictureQualityName() {
		// Only 0 to 2 have names; any other value gives null.
		switch (wanPictureQuality) {
			case 0:
				return "自动";
			case 1:
				return "高彩色-16位色";
			case 2:
				return "真彩色-24位色";
			default:
				return null;
		}
	}

	/**
	 * 函数名: setLocalPictureQuality
	 * 功  能: 设置局域网画质
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setLocalPictureQuality(int value) {
		this.localPictureQuality = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("localPictureQuality", value);
		editor.commit();
	}

	/**
	 * 函数名: getLocalPictureQuality
	 * 功  能: 获取局域网画质
	 * 参  数: []
	 * 返回值: int
	 */
	public int getLocalPictureQuality() {
		return this.localPictureQuality;
	}

	/**
	 * 函数名: getLocalPictureQualityName
	 * 功  能: 获取局域网画质名称
	 * 参  数: []
	 * 返回值: String
	 */
	public String getLocalPictureQualityName() {
		// Only 1 and 2 have names here; 0 and any other value give null.
		switch (localPictureQuality) {
			case 1:
				return "高彩色-16位色";
			case 2:
				return "真彩色-24位色";
			default:
				return null;
		}
	}

	/**
	 * 函数名: setGestureAuthErrorCount
	 * 功  能: 设置手势错误次数
	 * 参  数: [count]
	 * 返回值: void
	 */
	public void setGestureAuthErrorCount(int count) {
		this.gestureAuthErrorCount = count;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("gestureAuthErrorCount", count);
		editor.commit();
	}

	/**
	 * 函数名: getGestureAuthErrorCount
	 * 功  能: 获取手势错误次数
	 * 参  数: []
	 * 返回值: int
	 */
	public int getGestureAuthErrorCount() {
		return this.gestureAuthErrorCount;
	}

	/**
	 * 函数名: setShowAdver
	 * 功  能: 设置是否显示开屏广告
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setShowAdver(boolean value) {
		this.showAdver = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("showAdver", value);
		editor.commit();
	}

	/**
	 * 函数名: isShowAdver
	 * 功  能: 当前是否启用
	 * 参  数: []
	 * 返回值: boolean
	 */
	public boolean isShowAdver() {
		return this.showAdver;
	}

	/**
	 * 函数名: setAdverUrl
	 * 功  能: 设置显示开屏广告的URL
	 * 参  数: [url]
	 * 返回值: void
	 */
	public void setAdverUrl(String url) {
		this.adverUrl = url;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("adverUrl", adverUrl);
		editor.commit();
	}

	/**
	 * 函数名: getAdverUrl
	 * 功  能: 获取开屏广告的URL
	 * 参  数: []
	 * 返回值: String
	 */
	public String getAdverUrl() {
		return this.adverUrl;
	}

	public String getAppId() {
		return this.appId;
	}

	/**
	 * Builds an id and commits it under "appId" before returning it.
	 */
	private String generateAppId() {
		// 声明一个唯一的id，如果手机能取得设备号就以设备号作为唯一的id，如果手机取不到就用uuid
		String deviceID = buildDeviceId();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("appId", deviceID);
		editor.commit();
		return deviceID;
	}

	private String buildDeviceId() {
		// 声明一个唯一的id，如果手机能取得设备号就以设备号作为唯一的id，如果手机取不到就用uuid
		String deviceID;
		// String plus int concatenation appends the last digit of each length rather than adding
		// them. For example, lengths 5,7,3,6,7,8,4 give "355736784".
		String pseudoId = "35" + Build.BOARD.length() % 10 +
			Build.BRAND.length() % 10 +
			Build.CPU_ABI.length() % 10 +
			Build.DEVICE.length() % 10 +
			Build.MANUFACTURER.length() % 10 +
			Build.MODEL.length() % 10 +
			Build.PRODUCT.length() % 10;

		try {
			@SuppressWarnings("deprecation")
			Field f = Build.class.getField("SERIAL");
			String serial = f.get(null).toString();
			// Both int hash codes are sign-extended to long for the two UUID halves. The same
			// Build values and serial always give the same id.
			UUID uuidDevice = new UUID(pseudoId.hashCode(), serial.hashCode());
			deviceID = uuidDevice.toString();
		} catch (Exception e) {
			// Without a serial the low half is random, so this branch gives a different id each
			// time it runs.
			String serial = UUID.randomUUID().toString();
			UUID uuidDevice = new UUID(pseudoId.hashCode(), serial.hashCode());
			deviceID = uuidDevice.toString();
		}

		return deviceID;
	}

	/**
	 * 函数名: setLoginType
	 * 功  能: 设置登录类型
	 * 参  数: [type]
	 * 返回值: void
	 */
	public void setLoginType(int type) {
		this.loginType = type;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("loginType", type);
		editor.commit();
	}

	/**
	 * 函数名: getLoginType
	 * 功  能: 获取登录类型
	 * 参  数: []
	 * 返回值: int
	 */
	public int getLoginType() {
		return this.loginType;
	}

	/**
	 * 函数名: setVncCourseState
	 * 功  能: 设置当前vnc提示
	 * 参  数: [value]
	 * 返回值: void
	 */
	public void setVncCourseState(int value) {
		this.vncCourseState = value;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("vncCourseState", value);
		editor.commit();
	}

	/**
	 * 函数名: getVncCourseState
	 * 功  能: 获取当前vnc提示
	 * 参  数: []
	 * 返回值: int
	 */
	public int getVncCourseState() {
		return this.vncCourseState;
	}

	/**
	 * 函数名: setAvaliableDomain
	 * 功  能: 设置固定动态域名地址
	 * 参  数: [domain]
	 * 返回值: void
	 */
	public void setAvaliableDomain(String domain) {
		this.avaliableDomain = domain;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("avaliableDomain", domain);
		editor.commit();
	}

	/**
	 * 函数名: getAvaliableDomain
	 * 功  能: 获取固定动态域名地址
	 * 参  数: []
	 * 返回值: String
	 */
	public String getAvaliableDomain() {
		return this.avaliableDomain;
	}
}
