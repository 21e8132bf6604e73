/*
 * Loads a picture for each CellEntityV2 in a list and stores it as the entity's bitmap via
 * setUserFace. ImageKey names the entity value that holds the URL. Bytes come from t_cache_info
 * when cached, otherwise from the network gate, and new downloads are then cached. Each entity
 * triggers publishProgress, which redraws the adapter on the UI thread. When the loop ends, an
 * optional handler gets a message carrying state, which lets the caller tell which task finished.
 */
package com.calriria.carmate.Adapter;

import DataBase.CacheDb;

import NetWork.SocketCon;

import Tools.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.BaseAdapter;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageDownloadThreadV2 extends AsyncTask<String, Integer, String>  {
	
	private ArrayList<CellEntityV2> AdapterEntitys=null;
	private BaseAdapter Adapter=null;
	private BaseAct context=null;
	private Handler handler=null;
	private String ImageKey=null;
	private int state=0;
	
	public ImageDownloadThreadV2(BaseAct context,BaseAdapter Adapter,ArrayList<CellEntityV2> AdapterEntitys,String ImageKey,Handler handler,int state){
		this.context=context;
		this.AdapterEntitys=AdapterEntitys;
		this.ImageKey=ImageKey;
		this.Adapter=Adapter;
		this.handler=handler;
		this.state=state;
	}
	
	@Override
	protected String doInBackground(String... params) {
		int Index=0;
		for(CellEntityV2 i : AdapterEntitys){
			try {
				// Cancelling stops before the next entity, and pictures already set stay.
				// AsyncTask skips onPostExecute after a cancel, so the handler then gets no
				// message.
				if(isCancelled())return null;
				String photoUrl=i.getValueWithKey(ImageKey);
		 		// An empty URL skips the entity, but it still counts toward progress.
		 		if(!photoUrl.equals("")){
		 			String photoContent=CacheDb.getInstance().SelectCMDOne("select * from t_cache_info where key_name='"+photoUrl.replace("'", "''")+"'");
		 			byte[] PhotoByte=null;
		 			if(photoContent.equals("")){
			 			if(i.getPhotoBase64()){
			 				String Base64String=new SocketCon().SocketConString(CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort, photoUrl);
			 				// Only a return of 00 gives bytes, and an empty row falls back to the
			 				// default face as JPEG. Any other return leaves PhotoByte null, so
			 				// nothing is cached and the entity keeps its current bitmap.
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
			 				PhotoByte=new SocketCon().SocketConByte(null,CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort, photoUrl, 50000);
			 			}
			 			if(PhotoByte!=null)
			 				CacheDb.getInstance().execSql("insert into t_cache_info(id,key_name,key_value) values(null,'"+photoUrl.replace("'", "''")+"','"+Base64.encodeToString(PhotoByte, Base64.DEFAULT)+"')");
		 			}else{
		 				// Cached entries are stored Base64 encoded and are decoded back to bytes
		 				// here.
		 				PhotoByte=Base64.decode(Tools.getMarkString(photoContent, "key_value"), Base64.DEFAULT);
		 			}
		 			if(PhotoByte!=null){
		 				InputStream Is=new ByteArrayInputStream(PhotoByte);
		 				Bitmap bmp=BitmapFactory.decodeStream(Is);
		 				// Bytes that don't decode as an image leave the entity's bitmap unchanged.
		 				if(bmp!=null){i.setUserFace(bmp);}
		 			}
		 		}
			} catch (Exception e) {
			}
			// Progress is published for every entity, including skipped or failed ones, so the
			// adapter redraws once per entity. onProgressUpdate ignores the index.
			publishProgress(Index);
			Index++;
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		Adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The message is sent only when a handler was given. Its state is the constructor value,
		// passed back unchanged.
		if(handler!=null){
			final Message msg = handler.obtainMessage();
			final Bundle b = new Bundle();
			b.putInt("state", state);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		super.onPostExecute(result);
	}
}
