/*
 * Fetches the images for each cell in the background, first from the t_cache_info table and
 * otherwise from the network gateway, then stores the bytes on the cell for PeripheryTypeAdapter
 * to draw. Cells are handled in list order: picurl fills picbyte and photourl fills photo, each by
 * the same lookup, decode and cache steps. After every cell a progress update redraws the adapter,
 * so images appear one row at a time. The entities list is the one the adapter shows, so the
 * adapter sees the new bytes through shared references.
 */
package com.calriria.carmate.Adapter;

import DataBase.CacheDb;

import NetWork.SocketCon;

import Tools.Tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.calriria.carmate.CarMatApplication;

import java.util.ArrayList;

/**
 * 周边类别图片读取
 */
public class PeripheryTypeImageDownload extends AsyncTask<String, Integer, String> {
	
	private ArrayList<CellEntity> Entities;
	private PeripheryTypeAdapter Adapter;
	
	public PeripheryTypeImageDownload(PeripheryTypeAdapter Adapter,ArrayList<CellEntity> Entities,Context context) {
		this.Adapter = Adapter;
		this.Entities = Entities;
	}
	
	@Override
	protected String doInBackground(String... params) {
		int i = 0;
		for (CellEntity Entitie : Entities) {
			if (Entitie.picurl != null){
				// 转义单引号，避免拼接SQL时出错
				String picKey = Entitie.picurl.replace("'", "''");
				// The cache row for this key comes back as one string, and an empty string means a
				// miss.
				String photoContent = CacheDb.getInstance().SelectCMDOne("select * from t_cache_info where key_name='"+picKey+"'");
				if (photoContent.equals("")){
					
					byte[] PhotoByte = null;
					
					// On a miss the URL itself is sent to the gateway host and port held by the
					// application, and the reply is read by tag with Tools.getMarkString.
					String Base64String = new SocketCon().SocketConString(CarMatApplication.getInstance().NetGate, 
							CarMatApplication.getInstance().NetGatePort, 
							Entitie.picurl);
	
					
					// Only a return code of 00 with a non-empty row field yields bytes; any other
					// reply leaves PhotoByte null.
					if (Tools.getMarkString(Base64String, "return").equals("00")){
						if(!Tools.getMarkString(Base64String, "row").equals("")){
							PhotoByte = Base64.decode(Tools.getMarkString(Base64String, "row"), Base64.DEFAULT);
						}
					}
					// Only successful downloads are cached, so a failed one is tried again on the
					// next run.
					if (PhotoByte != null){
						CacheDb.getInstance().execSql("insert into t_cache_info(id,key_name,key_value) values(null,'"
								+picKey+"','"
								+Base64.encodeToString(PhotoByte, Base64.DEFAULT)+"')");
					}
					
					// Set even when null, which leaves the row without an image.
					Entitie.picbyte = PhotoByte;
				}else{
					// On a hit the cached base64 in key_value is decoded with no network call.
					Entitie.picbyte = Base64.decode(Tools.getMarkString(photoContent, "key_value"), Base64.DEFAULT);
				}
			}
			// Same steps as above, with photourl feeding photo instead of picbyte.
			if (Entitie.photourl != null){
				// 转义单引号，避免拼接SQL时出错
				String photoKey = Entitie.photourl.replace("'", "''");
				String photoContent = CacheDb.getInstance().SelectCMDOne("select * from t_cache_info where key_name='"+photoKey+"'");
				if (photoContent.equals("")){
					byte[] PhotoByte = null;
					
					String Base64String = new SocketCon().SocketConString(CarMatApplication.getInstance().NetGate, 
							CarMatApplication.getInstance().NetGatePort, 
							Entitie.photourl);
	
					
					if (Tools.getMarkString(Base64String, "return").equals("00")){
						if(!Tools.getMarkString(Base64String, "row").equals("")){
							PhotoByte = Base64.decode(Tools.getMarkString(Base64String, "row"), Base64.DEFAULT);
						}
					}
					if (PhotoByte != null){
						CacheDb.getInstance().execSql("insert into t_cache_info(id,key_name,key_value) values(null,'"
								+photoKey+"','"
								+Base64.encodeToString(PhotoByte, Base64.DEFAULT)+"')");
					}
					
					Entitie.photo = PhotoByte;
				}else{
					Entitie.photo = Base64.decode(Tools.getMarkString(photoContent, "key_value"), Base64.DEFAULT);
				}
			}
			
			// i is the index of the cell just finished. onProgressUpdate ignores it and redraws
			// the whole list on the UI thread.
			this.publishProgress(i);
			i++;
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		this.Adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	
}
