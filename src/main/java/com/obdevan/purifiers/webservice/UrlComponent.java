/*
 * Holds the server base address and the login and version-check URLs built from it.
 */
package com.obdevan.purifiers.webservice;

public class UrlComponent {
	public static final String URL_HEAD ="http://203.0.113.3:8081/";//服务器地址
	public static String getLoginUrl=  URL_HEAD+"AirFilter/applogin.do";//登录Top服务器
	public static String getVersionUrl = URL_HEAD + "AirFilter/appversion.do";//最新版本
}
