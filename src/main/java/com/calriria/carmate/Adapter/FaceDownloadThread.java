/*
 * Loads face photos for a list of CellEntity rows on a background thread, one row at a time, and
 * refreshes the given adapter after each row. Each photo is looked up by its photourl in the
 * CacheDb table t_cache_info. It is fetched over SocketCon only on a cache miss, and the fetched
 * bytes are then stored in that table as Base64. When the loop ends, the handler receives a
 * message whose data holds the state passed to the constructor.
 */
package com.calriria.carmate.Adapter;

import DataBase.CacheDb;

import NetWork.SocketCon;

import Tools.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.BaseAdapter;

import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FaceDownloadThread extends AsyncTask<String, Integer, String> {

	private ArrayList<CellEntity> AdapterEntitys = null;
	private BaseAdapter Adapter;
	private Handler handler;

	private int state;

	private Context context;

	public FaceDownloadThread(Context context, BaseAdapter baseAdapter,
			ArrayList<CellEntity> adapterEntitys, Handler handler, int state) {

		this.context = context;

		AdapterEntitys = adapterEntitys;
		Adapter = baseAdapter;
		this.handler = handler;
		this.state = state;
	}

	@Override
	protected String doInBackground(String... params) {

		try {

			int Index = 0;

			// Index counts rows in order and is passed to publishProgress, but onProgressUpdate
			// only uses the call to refresh the whole list.
			for (CellEntity entity : AdapterEntitys) {

				try {
					if (this.isCancelled() == true) {

						break;
					}

					if (entity.photourl != null && !entity.photourl.equals("")
							&& !entity.isLoadPhoto) {

						// Quote-escaped for use inside the SQL string literals
						String keyName = entity.photourl.replace("'", "''");

						// Look in the local cache before downloading the face
						String photoContent = CacheDb
								.getInstance()
								.SelectCMDOne(
										"select * from t_cache_info where key_name='"
												+ keyName + "'");

						if (photoContent.equals("")) {

							byte[] PhotoByte = null;

							// Base64 faces come back as a tagged reply. A return value of 00 with
							// a non-empty row gives the image, and 00 with an empty row gives the
							// bundled default face as JPEG bytes. Any other return value leaves
							// PhotoByte null.
							if (entity.PhotoBase64 == true) {

								String Base64String = new SocketCon()
										.SocketConString(CarMatApplication
												.getInstance().NetGate,
												CarMatApplication.getInstance().NetGatePort,
												entity.photourl);

								if (Tools.getMarkString(Base64String, "return")
										.equals("00")) {

									if (!Tools.getMarkString(Base64String,
											"row").equals("")) {

										PhotoByte = Base64.decode(
												Tools.getMarkString(
														Base64String, "row"),
												Base64.DEFAULT);
									} else {

										Bitmap bmp = BitmapFactory
												.decodeResource(
														context.getResources(),
														R.drawable.defaultface);

										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										bmp.compress(Bitmap.CompressFormat.JPEG, 100,
												baos);
										PhotoByte = baos.toByteArray();
										bmp.recycle();
									}

								}

							} else {
								PhotoByte = new SocketCon()
										.SocketConByte(
												null,
												CarMatApplication.getInstance().NetGate,
												CarMatApplication.getInstance().NetGatePort,
												entity.photourl, 50000);
							}

							// Only non-null bytes are cached, so a failed download leaves no cache
							// row.
							if (PhotoByte != null
							) {

								CacheDb.getInstance()
										.execSql(
												"insert into t_cache_info(id,key_name,key_value) values(null,'"
														+ keyName
														+ "','"
														+ Base64.encodeToString(
																PhotoByte,
																Base64.DEFAULT)
														+ "')");

							}

							entity.photo = PhotoByte;

						} else {
							entity.isLoadPhoto = true;
							entity.photo = Base64.decode(Tools.getMarkString(
									photoContent, "key_value"), Base64.DEFAULT);
						}
					}

				} catch (Exception e) {

					entity.photo = null;
				}

				// Set even when loading failed or was skipped, so every row ends up marked and
				// ContactCellAdapter stops showing its progress view.
				entity.isLoadPhoto = true;

				this.publishProgress(Index);

				Index++;
			}

			return null;
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		Adapter.notifyDataSetChanged();

	}

	/**
	 * AsyncTask calls this on the UI thread only when the task was not cancelled, so a cancelled
	 * run sends no message.
	 */
	@Override
	protected void onPostExecute(String result) {

		Message msg = handler.obtainMessage();

		Bundle b = new Bundle();

		b.putInt("state", state);

		msg.setData(b);

		handler.sendMessage(msg);

		super.onPostExecute(result);
	}

}
