/*
 * Shows a private-message conversation. A row is laid out on the right when its sender equals the
 * user id from UserInfo and on the left otherwise, showing time, text, a sender face and an
 * optional attached picture. New messages are appended through addItem, which redraws the list and
 * jumps to the last row. The ListView is held so both addItem and getView can scroll it. getView
 * reads the isLoadPhoto, isLoadPic and OverLoad flags on each cell to decide what to draw.
 */
package com.calriria.carmate.Adapter;

import Tools.UserInfo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 私信的数据适配器
 */
public class PrivateMessageCellAdapter extends BaseAdapter{
	private ArrayList<CellEntity> AdapterEntitys;
	private Activity context;
	private ListView listView;
	
	public PrivateMessageCellAdapter(Activity context,ArrayList<CellEntity> AdapterEntitys,ListView listView){
		this.context = context;
		this.AdapterEntitys = AdapterEntitys;
		this.listView = listView;
	}
	
	public void addItem(ArrayList<CellEntity> entities){
		this.AdapterEntitys.addAll(entities);
		this.notifyDataSetChanged();
		// Scrolls to the last position as counted by the ListView's adapter, bringing the newest
		// message into view.
		this.listView.setSelection(listView.getAdapter().getCount()-1);
	}
	
	public void addItem(CellEntity Entity){
		this.AdapterEntitys.add(Entity);
		this.notifyDataSetChanged();
		this.listView.setSelection(listView.getAdapter().getCount()-1);
	}
	
	@Override
	public int getCount() {
		return this.AdapterEntitys.size();
	}

	@Override
	public Object getItem(int position) {
		return this.AdapterEntitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellEntity Entity = AdapterEntitys.get(position);
		View view = null;
		// A new UserInfo is built per row to read the current id. The cell's user field must not
		// be null, or equals throws.
		if (Entity.user.equals(new UserInfo(context).getUserId())){
			view = LayoutInflater.from(context).inflate(R.layout.cell_message_right, null);
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.cell_message_left, null);
		}
		((TextView)view.findViewById(R.id.tv_time)).setText("  "+Entity.time+"  ");
		((TextView)view.findViewById(R.id.tv_content)).setText(Entity.first);
		//读取图片
		if (Entity.user.equals("cheyouhui")){
			((RoundImageView)view.findViewById(R.id.img_Face)).setImageResource(R.drawable.systemface);
		}else{
			// Senders other than "cheyouhui", which always gets the system face, show a face only
			// once isLoadPhoto is set. A missing or undecodable photo falls back to the default
			// face, and before loading the layout's own image stays.
			if (Entity.isLoadPhoto){
				if (Entity.photo != null){
					InputStream Is = new ByteArrayInputStream(Entity.photo);
					Bitmap bmp = BitmapFactory.decodeStream(Is);
					if (bmp != null){
						((RoundImageView)view.findViewById(R.id.img_Face)).setImageBitmap(bmp);
					}else{
						((RoundImageView)view.findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
					}
				}else{
					((RoundImageView)view.findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
				}
			}
		}
		//读取图片
		if (Entity.isLoadPic){
			
				//设置照片
				if (Entity.picbyte != null){
					// A null picbyte or a failed decode leaves the text row exactly as inflated.
					InputStream Is = new ByteArrayInputStream(Entity.picbyte);
					Bitmap bmp = BitmapFactory.decodeStream(Is);
					// A decoded picture replaces the text. Because the row grows, the list
					// scrolls to the bottom, the first time only.
					if (bmp != null){
						((ImageButton)view.findViewById(R.id.img_pic)).setImageBitmap(bmp);
						view.findViewById(R.id.img_pic).setVisibility(View.VISIBLE);
						if (!Entity.OverLoad)
							listView.setSelection(listView.getAdapter().getCount()-1);
						view.findViewById(R.id.tv_content).setVisibility(View.GONE);
					}
				}
			
			// OverLoad is set whenever isLoadPic is true, even if the picture is missing or
			// fails to decode; later redraws bind the row again but leave the scroll alone.
			Entity.OverLoad = true;
		}
		// A fresh view on every call, so visibility changes made here never carry over to another
		// row.
		return view;
	}

}
