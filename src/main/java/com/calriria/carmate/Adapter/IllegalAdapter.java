/*
 * Shows a list of CellEntityV2 records in cell_illegalinfo rows, each with a numbered checkbox.
 * Each checkbox's state is written back to its entity, so the selection lives in the entities
 * rather than in the recycled views. The row texts are pulled out of each entity's row string with
 * Tools.getMarkString.
 */
package com.calriria.carmate.Adapter;

import Tools.Tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class IllegalAdapter extends BaseAdapter{
	
	private ArrayList<CellEntityV2> Entitys=null;
	private BaseAct context=null;
	public IllegalAdapter(BaseAct context,ArrayList<CellEntityV2> Entitys){
		this.context=context;
		this.Entitys=Entitys;
	}
	@Override
	public int getCount() {
		return Entitys.size();
	}

	@Override
	public Object getItem(int position) {
		return Entitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder vh=null;
		if(convertView==null){
			vh=new viewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.cell_illegalinfo, null);
			vh.tv_jfs=(TextView)convertView.findViewById(R.id.tv_jfs);
			vh.tv_fkje=(TextView)convertView.findViewById(R.id.tv_fkje);
			vh.tv_content=(TextView)convertView.findViewById(R.id.tv_content);
			vh.cb_reg=(CheckBox)convertView.findViewById(R.id.cb_reg);
			vh.cb_reg.setOnCheckedChangeListener(vh.OnSelect);
			convertView.setTag(vh);
		}else{
			vh=(viewHolder)convertView.getTag();
		}
		CellEntityV2 Entity=Entitys.get(position);
		// The holder's entity must change before setChecked below. setChecked fires OnSelect,
		// which writes to vh.Entity, so the reverse order would copy this row's state into the
		// entity the recycled view showed before.
		vh.Entity=Entity;
		// Rows are numbered from 1, so position 0 shows [序号1].
		vh.cb_reg.setText("[序号"+(position+1)+"]");
		vh.tv_fkje.setText(Tools.getMarkString(Entity.getRowString(), "fkje"));
		vh.tv_jfs.setText(Tools.getMarkString(Entity.getRowString(), "wfjfs"));
		vh.tv_content.setText(Tools.getMarkString(Entity.getRowString(), "first"));
		vh.cb_reg.setChecked(Entity.getSelected());
		// Only type 0 records get a visible checkbox. For the rest, the hidden checkbox still
		// carries the number and the checked state.
		if(Entity.getType()==0){
			vh.cb_reg.setVisibility(View.VISIBLE);
		}else{
			vh.cb_reg.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class viewHolder{
		private CheckBox cb_reg=null;
		private TextView tv_jfs=null;
		private TextView tv_fkje=null;
		private TextView tv_content=null;
		private CellEntityV2 Entity=null;
		
		private CompoundButton.OnCheckedChangeListener OnSelect=new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// This runs on user taps and also when getView calls setChecked. In the second
				// case it writes back the value just read, so nothing changes.
				Entity.setSelected(isChecked);
			}
		};
	}
}
