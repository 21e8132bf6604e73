package Tools;

import DataBase.CacheDb;

import android.content.Context;

public class UserInfo {
	
	/**
	 * Shared by all instances; the constructor loads it only while empty, and updateInfo forces a
	 * reload.
	 */
	static String UserInfoString;
	public UserInfo(Context context){
		if(UserInfoString == null || UserInfoString.equals("") ){
			UserInfoString = CacheDb.getInstance().getValue("login_info");
		}
	}
	
	public void updateInfo(Context context){
		UserInfoString =  CacheDb.getInstance().getValue("login_info");
	}
	
	public String getUserId(){
		return Tools_2.getMarkString(UserInfoString,"userid");
	}
	public String getPhone(){
		return Tools_2.getMarkString(UserInfoString,"phone");
	}
	public String getPassword(){
		return Tools_2.getMarkString(UserInfoString,"pwd");
	}
	public String getNickname(){
		return Tools_2.getMarkString(UserInfoString,"nickname");
	}
	public String getBirthday(){
		return Tools_2.getMarkString(UserInfoString,"birthday");
	}
	public String getProvince(){
		return Tools_2.getMarkString(UserInfoString,"province");
	}
	public String getCity(){
		return Tools_2.getMarkString(UserInfoString,"city");
	}
	public String getName(){
		return Tools_2.getMarkString(UserInfoString,"uname");
	}
	public String getSex(){
		return Tools_2.getMarkString(UserInfoString,"sex");
	}
	public byte[] getFace(){
		String Photo = Tools_2.getMarkString(UserInfoString,"photo");
		// An empty photo field gives null; otherwise the field is Base64-decoded image bytes.
		return Photo.equals("") ? null : android.util.Base64.decode(Photo, android.util.Base64.DEFAULT);
	}
}
