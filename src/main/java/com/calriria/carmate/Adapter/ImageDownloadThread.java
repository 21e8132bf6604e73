/*
 * Fills picbyte for each CellEntity in a list on a background thread. It takes the bytes from the
 * local t_cache_info table when present, otherwise from the network gate, and then caches them.
 * After each entity it posts a message to a main-looper handler that redraws the adapter, so
 * pictures appear one at a time. Start it with start(), since calling run() directly would do all
 * the work on the calling thread.
 */
package com.calriria.carmate.Adapter;

import DataBase.CacheDb;

import NetWork.SocketCon;

import Tools.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.BaseAdapter;

import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 起线程用于下载列表项的图片
 */
public class ImageDownloadThread extends Thread {
	
	private ArrayList<CellEntity> AdapterEntitys=null;
	private BaseAdapter Adapter=null;
	private Context context=null;
	
	public ImageDownloadThread(Context context,BaseAdapter Adapter,ArrayList<CellEntity> AdapterEntitys){
		this.context=context;
		this.AdapterEntitys=AdapterEntitys;
		this.Adapter=Adapter;
	}
	
	@Override
	public void run() {
		try {
			for(CellEntity i : AdapterEntitys){
				try {
					// Entities with no picurl, or already loaded, are skipped but still trigger a
					// redraw below.
					if(i.picurl!=null && !i.picurl.equals("") && !i.isLoadPic){
						i.first="";
						// Single quotes in the URL are doubled to keep the SQL string literal
						// intact. An empty result means the picture isn't cached.
						String photoContent=CacheDb.getInstance().SelectCMDOne("select * from t_cache_info where key_name='"+i.picurl.replace("'", "''")+"'");
						if(photoContent.equals("")){
							byte[] PhotoByte=null;
							if(i.PhotoBase64){
								String Base64String=new SocketCon().SocketConString(CarMatApplication.getInstance().NetGate, CarMatApplication.getInstance().NetGatePort, i.picurl);
								// Only a return of 00 yields bytes: row is Base64 image data, and
								// an empty row falls back to the bundled default face as JPEG. Any
								// other return leaves PhotoByte null, so nothing is cached and
								// picbyte becomes null.
								if(Tools.getMarkString(Base64String, "return").equals("00")){
									if(!Tools.getMarkString(Base64String, "row").equals("")){
										PhotoByte=Base64.decode(Tools.getMarkString(Base64String, "row"), Base64.DEFAULT);
									}else{
										Bitmap bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultface);
										ByteArrayOutputStream baos=new ByteArrayOutputStream();
										bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
										PhotoByte=baos.toByteArray();
										bmp.recycle();
									}
								}
							}else{
								PhotoByte=new SocketCon().SocketConByte(null, CarMatApplication.getInstance().NetGate, CarMatApplication.getInstance().NetGatePort, i.picurl, 50000);
							}
							// The bytes are stored Base64 encoded under the URL, so a later run
							// over the same URL takes the cache branch.
							if(PhotoByte!=null)
								CacheDb.getInstance().execSql("insert into t_cache_info(id,key_name,key_value) values(null,'"+i.picurl.replace("'", "''")+"','"+Base64.encodeToString(PhotoByte, Base64.DEFAULT)+"')");
							i.picbyte=PhotoByte;
						}else{
							i.isLoadPic=true;
							// On a cache hit, the stored key_value text is decoded back into
							// bytes.
							i.picbyte=Base64.decode(Tools.getMarkString(photoContent, "key_value"), Base64.DEFAULT);
						}
					}
				} catch (Exception e) {
					// A failure on one entity clears its picture, and the loop moves on.
					i.picbyte=null;
				}
				// Each entity is marked loaded even after a failure, so a rerun over the same list
				// skips it.
				i.isLoadPic=true;
				final Message msg = stateHandler.obtainMessage();
				msg.setData(new Bundle());
				stateHandler.sendMessage(msg);
			}
		} catch (Exception e) {
		}
	}
	
	private final Handler stateHandler= new Handler(Looper.getMainLooper()) {
        /*
         * handleMessage为处理消息的方法
         * 当子线程使用sendMessage()；发送消息时,此方法将会被调用
         */
        @Override
        public void handleMessage(Message msg) {
        	// This runs on the UI thread because the handler uses the main looper, even though
        	// messages come from the download thread.
        	Adapter.notifyDataSetChanged();
        }
    };
	
}
