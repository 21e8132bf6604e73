/*
 * Binds a list of CellEntity rows to cell_listmenu views, each showing one title and one icon.
 * Both values are read from the entity's rowString through Tools.getMarkString at bind time, so
 * rowString is the only field the entities need set. Inflated views are reused, with a viewHolder
 * kept in each view's tag.
 */
package com.calriria.carmate.Adapter;

import Tools.Tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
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

public class CarServiceAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * Shared with the caller rather than copied; getCount and getView read it live, so any change
	 * must be followed by notifyDataSetChanged.
	 */
	private ArrayList<CellEntity> AdapterEntitys = null;

	public CarServiceAdapter(Activity context,
			ArrayList<CellEntity> adapterEntitys) {
		this.context = context;

		AdapterEntitys = adapterEntitys;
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

		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder Holder = null;

		// A view is inflated only when there is none to recycle. The holder is stored in its tag
		// so the else branch can skip the findViewById lookups.
		if (convertView == null) {

			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.cell_listmenu, null);

			Holder = new viewHolder();

			Holder.img_logo = (ImageView) convertView
					.findViewById(R.id.img_logo);
			Holder.tv_Title = (TextView) convertView
					.findViewById(R.id.tv_Title);

			convertView.setTag(Holder);

		} else {

			Holder = (viewHolder) convertView.getTag();
		}

		CellEntity Entity = AdapterEntitys.get(position);

		String rowString = Entity.rowString;

		Holder.tv_Title.setText(Tools.getMarkString(rowString, "title"));

		// The icon is delivered as a Base64-encoded image
		InputStream Is = new ByteArrayInputStream(Base64.decode(
				Tools.getMarkString(rowString, "icon"), Base64.DEFAULT));

		Bitmap bmp = BitmapFactory.decodeStream(Is);

		// decodeStream returns null when the decoded bytes are not an image, and the default face
		// is shown in that case.
		if (bmp != null) {
			Holder.img_logo.setImageBitmap(bmp);
		} else {
			Holder.img_logo.setImageResource(R.drawable.defaultface);
		}

		return convertView;
	}

	private class viewHolder {

		private ImageView img_logo = null;
		private TextView tv_Title = null;

	}

}
