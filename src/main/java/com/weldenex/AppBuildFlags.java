package com.weldenex;

import com.example.maintenancemaster.AppConfig;

/**
 * 类名: AppBuildFlags
 * 描述: APP编译标志，用于编译时配置各项开关
 */
public class AppBuildFlags {

	// 请求域名
	public static final String[] hosts = AppConfig.HOSTS;
	// 是否记录日志
	public static final boolean enableLog   = AppConfig.ENABLE_LOG;
	// 是否记录调用流程信息
	public static final boolean enableTrace = AppConfig.ENABLE_TRACE;
	// 是否捕获崩溃异常
	public static final boolean enableCrash = AppConfig.ENABLE_CRASH;
	// 服务器地址
	public static final String serverUrl    = AppConfig.SERVER_URL;
}
