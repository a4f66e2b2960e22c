/*
 * Mutable static configuration: app id and key, a public key, source identifiers, a top-up support
 * flag, request URL and channel id, all starting empty or false.
 */
package com.zennobex.android.IGAPlatform;

public class Constants {
	public static String APP_ID = ""; // 应用ID

	public static String APP_KEY = "";

	public static String PublicKey = "";

	public static String ApusImId = "";
	// 应用来源标识
	public static String ApusAppSource = "";

	// 是否支持充值
	public static boolean isSupportTopup = false;

	public static String mRequestURL = "";

	public static String mChannelID = "";

}
