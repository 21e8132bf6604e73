/*
 * Binds CellEntity rows to cell_contact views, each showing a name, a time, a line of text and a
 * round face image. The face area holds a progress view until FaceDownloadThread marks the entity
 * with isLoadPhoto. After that, the adapter removes the progress view and shows the downloaded
 * photo or the default face.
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

public class ContactCellAdapter extends BaseAdapter {

	private Activity context;
	private ArrayList<CellEntity> AdapterEntitys = null;

	public ContactCellAdapter(Activity context,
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

		return 0;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CellEntity Entity = AdapterEntitys.get(position);

		// A fresh view is inflated on every call and convertView is ignored, so each bind starts
		// from the layout's initial state, progress view included.
		convertView = LayoutInflater.from(this.context).inflate(
				R.layout.cell_contact, null);


		TextView tv_nickname = (TextView) convertView
				.findViewById(R.id.tv_nickname);
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		TextView tv_content = (TextView) convertView
				.findViewById(R.id.tv_content);

		tv_nickname.setText(Entity.nickname);
		tv_time.setText(Entity.time);
		tv_content.setText(Entity.first);

		// When there is no nickname, the first field moves into the name line and the user value
		// into the text line.
		if (Entity.nickname.equals("")) {

			tv_nickname.setText(Entity.first);
			tv_content.setText(Entity.user);

		}
		if (Entity.isLoadPhoto == true) {

			FrameLayout Fl = (FrameLayout) convertView
					.findViewById(R.id.fl_Face);

			// findViewById returns null if the layout holds no such view, and removeView is
			// skipped in that case.
			if (convertView.findViewById(R.id.pb_the) != null) {
				Fl.removeView(convertView.findViewById(R.id.pb_the));
			}

			if (Entity.photo == null) {

				((RoundImageView) convertView.findViewById(R.id.img_Face))
						.setImageResource(R.drawable.defaultface);

			} else {
				InputStream Is = new ByteArrayInputStream(Entity.photo);

				Bitmap bmp = BitmapFactory.decodeStream(Is);
				if (bmp != null) {

					((RoundImageView) convertView.findViewById(R.id.img_Face))
							.setImageBitmap(bmp);

				} else {
					((RoundImageView) convertView.findViewById(R.id.img_Face))
							.setImageResource(R.drawable.defaultface);
				}
			}
		}

		// For lists of type 1, the first row always shows the system face, overriding any photo
		// set above.
		if (Entity.CellType == 1 && position == 0) {

			((RoundImageView) convertView.findViewById(R.id.img_Face))
					.setImageResource(R.drawable.systemface);



		}

		return convertView;
	}

}
