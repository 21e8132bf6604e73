/*
 * Shows a grid of CellEntityV2 pictures. Each cell reuses or inflates cell_image and shows the
 * entity's getUserFace bitmap. The progress bar is visible only while that bitmap is null. The
 * list is held by reference, so a picture replaces its spinner once the owner changes the entity
 * and refreshes the adapter.
 */
package com.calriria.carmate.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * The picture grid of a forum cell: each entity's loaded picture, or a spinner until it loads.
 */
public class ImageGridAdapter extends BaseAdapter {

	private BaseAct context;
	private ArrayList<CellEntityV2> AdapterEntitys;

	public ImageGridAdapter(BaseAct context, ArrayList<CellEntityV2> AdapterEntitys) {
		this.context = context;
		this.AdapterEntitys = AdapterEntitys;
	}

	@Override
	public int getCount() {
		return AdapterEntitys.size();
	}

	@Override
	public Object getItem(int position) {
		return AdapterEntitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_image, null);
		CellEntityV2 Entity = AdapterEntitys.get(position);
		ImageView iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
		ProgressBar pb_the = (ProgressBar) convertView.findViewById(R.id.pb_the);
		// Setting a null bitmap also clears the picture that a recycled cell still showed.
		iv_pic.setImageBitmap(Entity.getUserFace());
		pb_the.setVisibility(Entity.getUserFace() == null ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
