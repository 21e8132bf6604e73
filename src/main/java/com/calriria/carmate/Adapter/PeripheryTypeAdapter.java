/*
 * Binds category cells to rows that show a title and an image decoded from byte arrays held on
 * each cell. PeripheryTypeImageDownload fills those bytes in the background on the same list
 * object and then calls notifyDataSetChanged, so images appear once their bytes are present.
 */
package com.calriria.carmate.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 周边类别适配器
 */
public class PeripheryTypeAdapter extends BaseAdapter{
	private ArrayList<CellEntity> AdapterEntitys;
	private Activity context;
	public PeripheryTypeAdapter(Activity context,ArrayList<CellEntity> AdapterEntitys){
		this.context = context;
		this.AdapterEntitys = AdapterEntitys;
	}
	
	@Override
	public int getCount() {
		return AdapterEntitys.size();
	}

	@Override
	public Object getItem(int arg0) {
		return AdapterEntitys.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are not used: every position reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null when context is null, so getView then returns null.
		View view = null;
		if (context != null){
			// A new row is inflated only when there is no view to reuse.
			if (convertView == null){
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_peripherytype, null);
				((TextView)view.findViewById(R.id.textView1)).setText(AdapterEntitys.get(position).first);
				convertView = view;
			}
			// Nothing is drawn until picbyte is set. When isLoadPhoto is false picbyte is decoded;
			// otherwise photo is decoded if present. So picbyte acts as the ready flag for both
			// images.
			if (AdapterEntitys.get(position).picbyte != null){
				if (!AdapterEntitys.get(position).isLoadPhoto){
					InputStream Is = new ByteArrayInputStream(AdapterEntitys.get(position).picbyte);
					Bitmap bmp = BitmapFactory.decodeStream(Is);
					((ImageView)convertView.findViewById(R.id.imageView1)).setImageBitmap(bmp);
				}else if (AdapterEntitys.get(position).photo != null){
					InputStream Is = new ByteArrayInputStream(AdapterEntitys.get(position).photo);
					Bitmap bmp = BitmapFactory.decodeStream(Is);
					((ImageView)convertView.findViewById(R.id.imageView1)).setImageBitmap(bmp);
				}
			}
			// Either the newly inflated row or the reused one is returned.
			view = convertView;
		}
		return view;
	}

}
