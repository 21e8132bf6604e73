/*
 * Keeps ad images as Base64 text in the ad_info table, reached through one lazily opened instance.
 * Type 0 rows are single ads; MatchAdImage and insertAdImage mark the current one with isuse=1,
 * and getNewAd returns it. Type 1 rows are home ads whose isuse holds a 1-based display position,
 * with 0 meaning inactive. A caller passes the list to updateCurrHomeAdImage, fills the returned
 * placeholder rows through updateHomeAdImage, then reads the ordered result with getHomeAdList.
 */
package DataBase;

import Tools.Tools;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class AdDb extends DataBase {
	
	//单例模式-开始
	private static AdDb instance = null;
	/**
	 * Builds the instance and opens its database on the first call; later calls reuse it.
	 */
	public static AdDb getInstance(){
		if(instance == null){
			instance = new AdDb();
			instance.openDB();
		}
		return instance;
	}
	private AdDb(){}
	//单例模式-结束 
	
	
	@Override
	public void CreateTable(){
		super.CreateTable();
		execSql("create table if not exists ad_info (id INTEGER PRIMARY KEY,ad_img text,ad_url varchar(500),imgmd5 varchar(32),isuse int,adtype int)");
	}
	
	//匹配广告图片
	public Bitmap MatchAdImage(String Md5String){
		Bitmap Image = null;
		// An empty row string is treated as no matching type 0 ad.
		String rowString = SelectCMDOne("select * from ad_info where imgmd5='"+escapeSql(Md5String)+"' and adtype=0");
		if(!rowString.equals("")){
			// Clearing every type 0 flag before setting the match leaves only rows with this md5
			// marked.
			execSql("update ad_info set isuse=0 where adtype=0");
			execSql("update ad_info set isuse=1 where adtype=0 and imgmd5='"+escapeSql(Md5String)+"'");
			Image = getBitmapWithBase64(Tools.getMarkString(rowString, "ad_img"));
		}
		return Image;
	}
	
	//插入广告图片
	public Bitmap insertAdImage(String pic,String imgmd5,int adtype){
		// Type 0 flags are cleared whatever adtype is passed, so with adtype 0 the new row becomes
		// the one getNewAd returns.
		execSql("update ad_info set isuse=0 where adtype=0");
		execSql("insert into ad_info(ad_img,imgmd5,isuse,adtype) values('"+escapeSql(pic)+"','"+escapeSql(imgmd5)+"',1,"+adtype+")");
		return getBitmapWithBase64(pic);
	}
	
	//获取首选新广告
	public Bitmap getNewAd(){
		Bitmap Image = null;
		// If several rows share isuse=1, the highest id, the newest row, wins.
		String rowString = SelectCMDOne("select * from ad_info where isuse=1 and adtype=0 order by id desc");
		if(!rowString.equals("")){
			Image = getBitmapWithBase64(Tools.getMarkString(rowString, "ad_img"));
		}
		return Image;
	}
	
	//获取的空位首页广告和信息
	public ArrayList<String> getNullHomeAd(){
		// ad_img '0' marks a home ad whose image has not yet been stored.
		return selectCMD("select * from ad_info where adtype=1 and ad_img='0' and isuse>0");
	}
	
	//更新首页广告
	public ArrayList<String> updateCurrHomeAdImage(ArrayList<String> advList){
		// Deactivating every home ad first drops any ad not in advList from getHomeAdList.
		execSql("update ad_info set isuse=0 where adtype=1");
		// Position in advList from 1, so the third entry gets isuse=3.
		int Index = 1;
		ArrayList<String> tempList;
		for(String i:advList){
			// Each entry holds the md5 under "first" and the url under "second"; both must match.
			tempList = selectCMD("select * from ad_info where adtype=1 and imgmd5='"+escapeSql(Tools.getMarkString(i, "first"))+"' and ad_url='"+escapeSql(Tools.getMarkString(i, "second"))+"'");
			if(tempList.size()>0){
				execSql("update ad_info set isuse="+Index+" where adtype=1 and imgmd5='"+escapeSql(Tools.getMarkString(i, "first"))+"' and ad_url='"+escapeSql(Tools.getMarkString(i, "second"))+"'");
			}else{
				execSql("insert into ad_info(ad_img,imgmd5,isuse,adtype,ad_url) values('0','"+escapeSql(Tools.getMarkString(i, "first"))+"',"+Index+",1,'"+escapeSql(Tools.getMarkString(i, "second"))+"')");
			}
			Index++;
		}
		return getNullHomeAd();
	}
	
	//更新首页广告项
	public void updateHomeAdImage(String ad_img,String imgmd5){
		// Matches on md5 alone, across both ad types.
		execSql("update ad_info set ad_img='"+escapeSql(ad_img)+"' where imgmd5='"+escapeSql(imgmd5)+"'");
	}
	
	//获取首页广告List
	public ArrayList<String> getHomeAdList(){
		// Ascending isuse returns active home ads in the order advList gave them.
		return selectCMD("select ad_img,imgmd5,isuse,adtype,ad_url from ad_info where adtype=1 and isuse>0 order by isuse asc");
	}
	
	//参数表清空
	public void deleteCache(){
		execSql("delete from ad_info");
	}
}
