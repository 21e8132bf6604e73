/*
 * Backs a photo picker grid of at most six cells. A cell with CellType 1 is a button that opens a
 * take-photo or choose-from-album dialog; other cells show a reduced photo. The constructor seeds
 * an empty list with that button cell. addFirstItem puts each new photo in front, pushing older
 * cells toward the end and dropping the last once there are more than six. Each view is inflated
 * anew and sized square by Trans.GetPX(75.0).
 */
package com.calriria.carmate.Adapter;

import Tools.Trans;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 照片选取适配器
 */
public class PhotographGridAdapter extends BaseAdapter{
	
	public ArrayList<CellEntity> AdapterEntitys;
	private Activity context;
	public PhotographGridAdapter(Activity context,ArrayList<CellEntity> AdapterEntitys){
		this.context = context;
		
		this.AdapterEntitys = AdapterEntitys;
		// The list is mutated in place. An empty one gets the button cell so the grid never starts
		// blank.
		if (this.AdapterEntitys.size() == 0){
			CellEntity firstEntity = new CellEntity();
			firstEntity.CellType = 1;
			this.AdapterEntitys.add(firstEntity);
		}
	}
	
	/**
	 * 在首位增加一行
	 */
	public void addFirstItem(CellEntity Entity){
		// Copying first lets the same list object be cleared and refilled, so every holder of the
		// reference sees the new order.
		ArrayList<CellEntity> tempArray = new ArrayList<CellEntity>();
		for(CellEntity i : this.AdapterEntitys){
			tempArray.add(i);
		}
		this.AdapterEntitys.clear();
		this.AdapterEntitys.add(Entity);
		for(CellEntity i : tempArray){
			this.AdapterEntitys.add(i);
		}
		tempArray.clear();
		// A seventh cell drops the last one. Since the button starts at the end, it is the first
		// to go: after five photos the list is five photos plus the button, and the sixth photo
		// pushes the button out.
		if (this.AdapterEntitys.size() > 6){
			this.AdapterEntitys.remove(this.AdapterEntitys.size() - 1);
		}
		this.notifyDataSetChanged();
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
	public long getItemId(int arg0) {
		return 0;
	}
	
	/**
	 * Shared by every button cell. It passes request code 301 with the two choices to
	 * createDialog, and the context must be a BaseAct or the cast throws.
	 */
	private View.OnClickListener MenuOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((BaseAct)context).createDialog("照片",new String[]{"拍照","从相册选择"},301);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view on every call; convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.cell_photograph, null);
		view.setLayoutParams(new AbsListView.LayoutParams(Trans.GetPX(75.0, context),Trans.GetPX(75.0, context)));
		CellEntity Entity = AdapterEntitys.get(position);
		if (Entity.CellType == 1){
			view.findViewById(R.id.iv_pic).setBackgroundResource(R.drawable.btn_select_forumphotohraph);
			view.findViewById(R.id.iv_pic).setOnClickListener(MenuOnClick);
		}else{
			if (Entity.photo != null){
				// The thumbnail is decoded from Trans.densitySmallImageByte output rather than the
				// full bytes. A null photo leaves the layout's own image.
				InputStream Is = new ByteArrayInputStream(Trans.densitySmallImageByte(Entity.photo));
				Bitmap bmp = BitmapFactory.decodeStream(Is);
				((ImageButton)view.findViewById(R.id.iv_pic)).setImageBitmap(bmp);
			}
		}
		return view;
	}

}
