/*
 * Lists ranking results, one freshly inflated row per cell showing its rank, title, province and
 * talk count, plus a face image once loaded. While a cell's isLoadPhoto is false, the row keeps
 * its layout as inflated, including pb_the. Once isLoadPhoto is true, pb_the is removed and the
 * face is drawn from photo, falling back to the default face when the bytes are missing or fail to
 * decode.
 */
package com.calriria.carmate.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 排名结果适配器
 */
public class RankCellAdapter extends BaseAdapter{
	private ArrayList<CellEntity> AdapterEntitys;
	private Activity context;
	
	public RankCellAdapter(Activity context,ArrayList<CellEntity> AdapterEntitys){
		this.context = context;
		this.AdapterEntitys = AdapterEntitys;
	}

	@Override
	public int getCount() {
		return this.AdapterEntitys.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.AdapterEntitys.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Silences lint for inflating with a null parent and for not reusing convertView, both of
	 * which this method does.
	 */
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellEntity Entity = AdapterEntitys.get(position);
		// Rank is position + 1, so the first row reads 1. Ordering comes from the list itself, not
		// from this adapter.
		View view = LayoutInflater.from(context).inflate(R.layout.cell_rank, null);
		((TextView)view.findViewById(R.id.tv_rank)).setText(String.valueOf(position + 1));
		((TextView)view.findViewById(R.id.tv_Title)).setText(Entity.first);
		((TextView)view.findViewById(R.id.tv_remark)).setText(Entity.province);
		((TextView)view.findViewById(R.id.tv_num)).setText(Entity.talknum);
		//判断有无照片
		if (Entity.isLoadPhoto){
			//动画
			FrameLayout Fl = (FrameLayout)view.findViewById(R.id.fl_Face);
			// pb_the is taken out of fl_Face once the photo is loaded. The null check skips
			// removal when no such view is found.
			if (view.findViewById(R.id.pb_the)!= null)
				Fl.removeView(view.findViewById(R.id.pb_the));
			if (Entity.photo == null){
				((RoundImageView)view.findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
			}else{
				InputStream Is = new ByteArrayInputStream(Entity.photo);
				Bitmap bmp = BitmapFactory.decodeStream(Is);
				// A decode failure returns null rather than throwing, so the default face is used
				// then too.
				if (bmp != null){
					((RoundImageView)view.findViewById(R.id.img_Face)).setImageBitmap(bmp);
				}else{
					((RoundImageView)view.findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
				}
			}
		}
		return view;
	}

}
