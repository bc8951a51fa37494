package com.example.maintenancemaster;

/**
 * 类名: AppConfig
 * 描述: 编译配置，所有地址均指向本机
 */
public final class AppConfig {

	// 请求域名（DomainManager拼成 http://<host>:8083/）
	public static final String[] HOSTS = {"localhost"};
	// 是否记录日志
	public static final boolean ENABLE_LOG = true;
	// 是否记录调用流程信息（调试用：开启时登录使用固定验证码，跳过短信验证码）
	public static final boolean ENABLE_TRACE = false;
	// 是否捕获崩溃异常
	public static final boolean ENABLE_CRASH = true;
	// 远程桌面中转服务器地址（端口5700）
	public static final String SERVER_URL = "localhost";
	// MQTT消息服务器
	public static final String MQTT_BROKER_URL = "tcp://localhost:1883";
	// 新版本安装包下载地址
	public static final String UPDATE_URL = "http://localhost:8083/dl/app/whds.apk";
	// 最新版本安装包下载地址
	public static final String DOWNLOAD_URL = "http://localhost:8083/app/latest.apk";
}
