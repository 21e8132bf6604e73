/*
 * Holds a string key-value cache in t_cache_info, reached through one lazily opened instance.
 * setInfo looks the key up first and then inserts or updates, so one row per key is kept as long
 * as writes go through it. getInfo returns the whole matching row string and getValue pulls out
 * its key_value field.
 */
package DataBase;

import Tools.Tools;

public class CacheDb extends DataBase {
	
	//单例模式-开始
	private static CacheDb instance = null;
	public static CacheDb getInstance(){
		if(instance == null){
			instance = new CacheDb();
			instance.openDB();
		}
		return instance;
	}
	private CacheDb(){}
	//单例模式-结束 
	
	
	@Override
	public void CreateTable(){
		super.CreateTable();
		//缓存表
		execSql("create table if not exists t_cache_info (id INTEGER PRIMARY KEY," +
				"key_name varchar(2048),key_value text,key_remark varchar(4000))");
	}
	
	/**
	 * 插入或更新缓存数据
	 * @param Name 键名
	 * @param Value 值
	 * @param remark 备注
	 */
	public void setInfo(String Name,String Value,String remark){
		// An empty row string means the key is absent, so a new row is inserted.
		if(SelectCMDOne("select * from t_cache_info where key_name='"+escapeSql(Name)+"'").equals("")){
			// Passing null for the INTEGER PRIMARY KEY id lets SQLite assign it.
			execSql("insert into t_cache_info values(null,"
					+"'"+escapeSql(Name)+"','"+escapeSql(Value)+"','"+escapeSql(remark)+"')");
		}else{
			execSql("update t_cache_info set key_value='"+escapeSql(Value)+"',key_remark='"+escapeSql(remark)+"' " +
					"where key_name='"+escapeSql(Name)+"'");
		}
	}
	
	/**
	 * 获取参数数据
	 */
	public String getInfo(String Name){
		return SelectCMDOne("select * from t_cache_info where key_name='"+escapeSql(Name)+"'");
	}
	
	/**
	 * 获取参数数据
	 */
	public String getValue(String Name){
		return Tools.getMarkString(SelectCMDOne("select * from t_cache_info where key_name='"+escapeSql(Name)+"'"),"key_value");
	}
	
	//缓存表清空
	public void deleteCache(){
		execSql("delete from t_cache_info");
	}
}
