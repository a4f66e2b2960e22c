/*
 * Mutable static settings for the payment request URL, channel id and app id.
 */
package com.zennobex.android.IG2Platform;

public class Constants {
    public static String mRequestURL = "http://p.publisher.example/pay/onestore";

    public static String mChannelID = "12613AHM7010100800";

    public static String ONESTORE_APPID = "";

}
