/*
 * Builds a push alias for a user by MD5-hashing the device IMEI joined to the username, or the
 * username alone when no IMEI is available.
 */
package com.calriria.carmate.Push;

import Tools.Md5Tool;
import Tools.TelephonyTool;

import android.content.Context;

public class JUtil {
	/**
	 * 生成推送别名：有IMEI号时对IMEI号加用户名取md5，没有就只对用户名取md5
	 * 
	 * @return 别名
	 */
	public static String createAlias(Context context,String username){
		String phone_IMEI = TelephonyTool.getPhone_IMEI(context);
		String alias;
		// A null IMEI and an empty IMEI both take the username-only branch.
		if(phone_IMEI!=null&&!phone_IMEI.equals("")){
			alias = Md5Tool.MD5(phone_IMEI+username);
		}else {
			alias = Md5Tool.MD5(username);
		}
		System.out.println("===设备名："+alias);
		System.out.println("===串号："+phone_IMEI);
		return alias;
		}
}
