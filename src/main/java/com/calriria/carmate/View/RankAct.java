/*
 * Shows ranking lists chosen from a category spinner filled by the server, and serves as the base
 * class for other list screens. InitView fetches the categories with state 0, and their names fill
 * the spinner, which stays disabled until then. Selecting a category sends its "url" field plus
 * the default query string with state 1. That reply becomes CellEntity rows passed to BindAdapter,
 * after which a FaceDownloadThread fetches avatars unless isDownLoadFace is off. Subclasses
 * replace LayoutId, UiCreate, LoadList, BindAdapter and CellClick to reuse this flow.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.Trans;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.FaceDownloadThread;
import com.calriria.carmate.Adapter.RankCellAdapter;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class RankAct extends BaseAct implements XListView.IXListViewListener{
	
	/**
	 * Cell type passed to CreateEntity for every row; subclasses may change it.
	 */
	protected int CellType = 0;
	/**
	 * Read by onCreate, so a subclass must set it before calling super.onCreate.
	 */
	protected int LayoutId = R.layout.act_rank;
	protected BaseAdapter Adapter;
	/**
	 * Query of the selected category, resent on refresh; it is null until a category is selected.
	 */
	private String currQueryString;
	private Spinner sp_HotType;
	protected XListView listView;
	
	protected boolean isDownLoadFace = true;
	
	protected FaceDownloadThread FaceDownload;
	
	private ArrayList<String> HotTypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutId);
		
		this.UiCreate();
		
		listView = (XListView) this.findViewById(R.id.lv_List);
		// Paging is off: onLoadMore does nothing, and each state 1 reply replaces the whole list.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		
		listView.setOnItemClickListener(CellOnClick);
	}

	protected void UiCreate() {
		((TextView)this.findViewById(R.id.tv_Title)).setText("排行榜");
		this.findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
		sp_HotType = (Spinner) this.findViewById(R.id.sp_HotType);
		sp_HotType.setEnabled(false);
	}

	@Override
	protected void InitView() {
		this.LoadList(true);
	}
	
	protected void LoadList(boolean IsDialog) {
		SendSocketMessage(IsDialog,
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getHotTypeList, ""), 
				0);
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list,int state, String pagecount) {
		if(state==0){
			
			// Spinner position i maps to HotTypeList row i, and the selection listener relies on
			// this to find the "url".
			HotTypeList = list;
			
			String [] tempArray = new String[HotTypeList.size()];
			for(int i=0;i<HotTypeList.size();i++){
				tempArray[i] = Tools.getMarkString(HotTypeList.get(i),"first");
			}
			
			ArrayAdapter<String> hotTypeAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, tempArray);
			hotTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			sp_HotType.setAdapter(hotTypeAdapter);
			sp_HotType.setEnabled(true);
			sp_HotType.setOnItemSelectedListener(HotTypeOnSelect);
			
		}else if(state==1){
			
			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setRefreshTime(Trans.currTime());
			
			ArrayList<CellEntity> Entitys = new ArrayList<CellEntity>();
			for(String i:list){
				CellEntity entity = new CellEntity();
				entity.CreateEntity(CellType, i);
				entity.PhotoBase64 = true;
				Entitys.add(entity);
			}

			// BindAdapter runs first, so Adapter already holds the new adapter when it is handed
			// to the download thread.
			this.BindAdapter(Entitys);
			if(isDownLoadFace){
				FaceDownload = new FaceDownloadThread(this, Adapter, Entitys, taskHandler, 0);
				FaceDownload.execute();
			}
		}
	}
	
	protected void BindAdapter(ArrayList<CellEntity> Entitys){
		Adapter = new RankCellAdapter(this, Entitys);
		listView.setAdapter(Adapter);
	}

	
    AdapterView.OnItemSelectedListener HotTypeOnSelect=new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Concatenates the category's "url" field with the default query string to form the
			// full request.
			currQueryString = Tools.getMarkString(HotTypeList.get(arg2),"url") + 
					QueryString.getInstance().GetDefaultString(RankAct.this);
			SendSocketMessage(true,currQueryString, 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	
	@Override
	public void onRefresh() {
		SendSocketMessage(false,currQueryString, 1);
	}

	@Override
	public void onLoadMore() {}
	
	private AdapterView.OnItemClickListener CellOnClick=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// Passes the adapter's item at the tapped position to the CellClick hook, which does
			// nothing in this class.
			RankAct.this.CellClick(((CellEntity)arg0.getAdapter().getItem(arg2)),arg2);
		}
	};
	
	protected void CellClick(CellEntity Entity,int Index){}
	
}
