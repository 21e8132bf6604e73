/*
 * Exposes fields of the logged-in user's record, read from CacheDb under the key "login_info" and
 * held in a static string shared by every instance. Each getter looks up one key in that string
 * through Tools.getMarkString.
 */
package Tools;

import DataBase.CacheDb;

import android.content.Context;

public class UserInfo {
	
	static String UserInfoString;
	/**
	 * Loads the record only when the shared string is null or empty, so picking up a later login
	 * needs updateInfo.
	 */
	public UserInfo(Context context){
		if(UserInfoString == null || UserInfoString.equals("") ){
			UserInfoString = CacheDb.getInstance().getValue("login_info");
		}
	}
	
	public void updateInfo(Context context){
		UserInfoString =  CacheDb.getInstance().getValue("login_info");
	}
	
	public String getUserId(){
		return Tools.getMarkString(UserInfoString,"userid");
	}
	public String getPhone(){
		return Tools.getMarkString(UserInfoString,"phone");
	}
	public String getPassword(){
		return Tools.getMarkString(UserInfoString,"pwd");
	}
	public String getNickname(){
		return Tools.getMarkString(UserInfoString,"nickname");
	}
	public String getBirthday(){
		return Tools.getMarkString(UserInfoString,"birthday");
	}
	public String getProvince(){
		return Tools.getMarkString(UserInfoString,"province");
	}
	public String getCity(){
		return Tools.getMarkString(UserInfoString,"city");
	}
	public String getName(){
		return Tools.getMarkString(UserInfoString,"uname");
	}
	public String getSex(){
		return Tools.getMarkString(UserInfoString,"sex");
	}
	/**
	 * An empty "photo" value gives null; otherwise the value is Base64-decoded into image bytes.
	 */
	public byte[] getFace(){
		String Photo = Tools.getMarkString(UserInfoString,"photo");
		return Photo.equals("") ? null : android.util.Base64.decode(Photo, android.util.Base64.DEFAULT);
	}
}
