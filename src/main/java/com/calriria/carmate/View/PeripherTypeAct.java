/*
 * Lets the user pick any number of surrounding-area types from a grid filled by the server, then
 * returns the choice to the caller. The ids chosen earlier arrive as a comma-joined extra, and
 * InitView sends the list request. The reply builds one cell per row, marks the preselected ones
 * and starts the icon download. A tap flips a cell's isLoadPhoto flag, which also serves as its
 * selected state, and the top-right button joins the flagged ids into the result.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.PeripheryTypeAdapter;
import com.calriria.carmate.Adapter.PeripheryTypeImageDownload;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * 周边类型
 *
 */
public class PeripherTypeAct extends BaseAct {

	/**
	 * Cells in grid order, so a grid position indexes straight into this list; each new reply
	 * replaces the whole list.
	 */
	private ArrayList<CellEntity> Listitem = new ArrayList<CellEntity>();
	private BaseAdapter Adapter;
	/**
	 * Comma-joined ids passed in by the caller, used only to preselect cells.
	 */
	private String currSelectType;
	/**
	 * Raw rows from the reply, handed back unchanged under "list" when the screen closes.
	 */
	private ArrayList<String> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_periphertype);
		((TextView) this.findViewById(R.id.tv_Title)).setText("周边类型");
		CreateSubmitRightButton("完成");
		
		currSelectType = getIntent().getStringExtra("currSelectType");
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true, 
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getAroundType, ""), 
				0);
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if(state==0){
			Listitem = new ArrayList<CellEntity>();
			this.list = list;
			for(String i:list){
				CellEntity entites = new CellEntity().CreateEntity(0, i);
				
				// An entry counts as chosen when its id is one of the comma-joined ids, e.g. "3,7"
				// marks 3 and 7, and "3" marks 3.
				if((","+currSelectType+",").contains(","+entites.second+",")){
					entites.isLoadPhoto = true;
				}
				this.Listitem.add(entites);
			}
			
			Adapter = new PeripheryTypeAdapter(this, Listitem);
			GridView gridView = (GridView) this.findViewById(R.id.gridView1);
			gridView.setAdapter(Adapter);
			
			PeripheryTypeImageDownload TypeImageDownload = 
					new PeripheryTypeImageDownload((PeripheryTypeAdapter) Adapter, Listitem, this);
			TypeImageDownload.execute();
			
			gridView.setOnItemClickListener(GridViewOnItemClick);
		}
	}
	
	
	private AdapterView.OnItemClickListener GridViewOnItemClick=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			CellEntity Entitie = Listitem.get(arg2);
			// A cell whose icon has not arrived yet cannot be toggled; the user is asked to wait
			// instead.
			if (Entitie.photo == null) {
				ShowToast("正在初始化，请稍后...");
			} else {
				Entitie.isLoadPhoto=!Entitie.isLoadPhoto;
				Adapter.notifyDataSetChanged();
			}
		}

	};
	
	/**
	 * 右上角按钮事件
	 */
	@Override
	public void topRightOnClock(View v){
		// Joins the ids of flagged cells, so ids 3 and 7 give "3,7,", which is trimmed below to
		// "3,7"; with nothing flagged, "data" is an empty string.
		String selectType = "";
		for(CellEntity i:Listitem){
			if(i.isLoadPhoto){
				selectType += i.second + ",";
			}
		}
		if(selectType.length()>0){
			selectType = selectType.substring(0, selectType.length()-1);
		}
		
		Intent intent = new Intent();
		intent.putExtra("data", selectType);
		intent.putStringArrayListExtra("list", list);
		setResult(Activity.RESULT_OK, intent);
		this.CloseView();
	}
}
