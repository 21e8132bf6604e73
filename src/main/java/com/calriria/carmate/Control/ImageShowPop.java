/*
 * Shows a picture in a popup. The small version comes from CacheDb at once; the full version comes
 * from the cache or is downloaded through ProgressSocket, then shown and cached. CreateView must
 * run first because it binds iv_pic and pb_the, which ShowPhoto and the handler use.
 */
package com.calriria.carmate.Control;

import DataBase.CacheDb;

import NetWork.ProgressSocket;

import Tools.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 处理图片的加载和显示
 * 
 */
public class ImageShowPop {
	private BaseAct context;

	private String SmallPicUrl, FullPicUrl;

	private ImageView iv_pic;
	private ProgressBar pb_the;

	public ImageShowPop(BaseAct context, String SmallPicUrl,
			String FullPicUrl) {
		this.context = context;
		this.SmallPicUrl = SmallPicUrl;
		this.FullPicUrl = FullPicUrl;
	}

	public void CreateView(View popView) {
		this.iv_pic = (ImageView) popView.findViewById(R.id.iv_pic);
		this.pb_the = (ProgressBar) popView.findViewById(R.id.pb_the);

		// The small picture must already be cached as base64; if it does not decode to a bitmap,
		// nothing more happens and the progress bar stays visible.
		String smallPhotoContent = CacheDb.getInstance().getValue(SmallPicUrl);

		byte[] picByte = Base64.decode(smallPhotoContent, Base64.DEFAULT);

		InputStream Is = new ByteArrayInputStream(picByte);
		Bitmap bmp = BitmapFactory.decodeStream(Is);

		if (bmp != null) {
			iv_pic.setImageBitmap(bmp);
			String photoContent = CacheDb.getInstance().getValue(FullPicUrl);
			// An empty value means the full picture is not cached yet.
			if (photoContent.equals("")) {
				// 取出来的内容为空，从服务器读取
				new ProgressSocket(getPicHandler, FullPicUrl, 0).start();
			} else {
				ShowPhoto(photoContent);
			}
		}
	}

	/**
	 * 显示图片
	 * 
	 * @param FullPhotoString
	 */
	private void ShowPhoto(String FullPhotoString) {
		byte[] picByte = Base64.decode(FullPhotoString, Base64.DEFAULT);
		if (picByte != null) {
			InputStream Is = new ByteArrayInputStream(picByte);
			Bitmap bmp = BitmapFactory.decodeStream(Is);
			if (bmp != null) {
				iv_pic.setImageBitmap(bmp);
			}
		} else {
			context.ShowToast("图片格式错误！");
		}
		// Hidden whether or not a bitmap was produced, so a failed decode still ends the loading
		// state.
		pb_the.setVisibility(View.GONE);
	}

	// 线程间消息传递，不准改
	private final Handler getPicHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String res = msg.getData().getString("res");
			// On state 0 the base64 image is inside the reply's "row" mark.
			if (state == 0) {
				ShowPhoto(Tools.getMarkString(res, "row"));
				// 保存图片到数据库
				if (!Tools.getMarkString(res, "row").equals("")) {
					CacheDb.getInstance().execSql("insert into t_cache_info(id,key_name,key_value) values(null,'" + String.valueOf(FullPicUrl).replace("'", "''") + "','" + Tools.getMarkString(res, "row").replace("'", "''") + "')");
				}
			}
		};
	};
}
