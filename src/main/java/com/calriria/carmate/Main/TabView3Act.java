/*
 * Shows a paged, pull-to-refresh list of forum topics. The list's source is picked by an integer
 * TalkType, read from the launching intent's "Type" extra. Types 0 and 1 are the two tabs of the
 * main screen, and types 2 to 5 open as standalone lists. InitList resets paging state, LoadList
 * requests the current Page, and SocketResultList turns each returned row string into a
 * CellEntityV2, binds it to the adapter and starts an image download. Rows that arrive while a
 * download runs wait in CacheEntitys until taskResult starts the next download.
 */
package com.calriria.carmate.Main;

import NetWork.QueryString;

import Tools.Trans;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Adapter.ForumCellAdapter;
import com.calriria.carmate.Adapter.ImageDownloadThreadV2;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.ForumAct;
import com.calriria.carmate.View.RankAct;
import com.calriria.carmate.View.SendTopicAct;

import java.util.ArrayList;

public class TabView3Act extends BaseAct implements XListView.IXListViewListener{
	
	/**
	 * 初始化变量
	 */
	boolean isLoadView = false;
	/**
	 * 列表变量
	 */
	private XListView listView;
	/**
	 * Set only by instances with TalkType 0 or 1, so getInstance returns the tab instance, or null
	 * before one is created.
	 */
	static TabView3Act instance = null;
	public static TabView3Act getInstance() {
		return instance;
	}
	
	/**
	 * True until the first result after InitList is bound; it tells BindAdapter to build a new
	 * adapter instead of appending.
	 */
	boolean isInitList = true;
	protected int Page;
	protected int PageSize;
	protected int TalkType;
	protected BaseAdapter Adapter = null;
	protected ImageDownloadThreadV2 FaceDownload = null;
	/**
	 * Holds rows that arrived while FaceDownload was busy; taskResult drains it.
	 */
	protected ArrayList<CellEntityV2> CacheEntitys = new ArrayList<CellEntityV2>();
	
	protected int CellType = 0;
	private String otherUser;
	
	/**
	 * TalkType defaults to 0 when the intent has no "Type" extra.
	 */
	protected void InitTalkType(){
		//用户类型初始化
		TalkType = getIntent().getIntExtra("Type", 0);
	}
	
	@Override   
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so TalkType is already set if the base setup calls the
		// overridden GestureInit or InitView, both of which read it.
		InitTalkType();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tabview3);
		if(TalkType==1||TalkType==0)
			instance = this;
		isLoadView=false;
		
		((TextView)findViewById(R.id.tv_Title)).setText("车友圈");    		
    	
		findViewById(R.id.btn_TopLeft).setVisibility(View.INVISIBLE);
    	
    	
		if(TalkType==5){
			otherUser = getIntent().getStringExtra("userid");
			((TextView)findViewById(R.id.tv_Title)).setText(getIntent().getStringExtra("nickname")+"的话题");
		}else if(TalkType==2){
			((TextView)findViewById(R.id.tv_Title)).setText("我发表的话题");
		}else if(TalkType==3){
			((TextView)findViewById(R.id.tv_Title)).setText("我参与的话题");
		}else if(TalkType==4){
			((TextView)findViewById(R.id.tv_Title)).setText("我关注的话题");
		}
		
		// Tab lists keep the top tab bar and right button; every other type hides them and shows
		// the left top button.
		if(TalkType==0||TalkType==1){
		}else{
			findViewById(R.id.ll_Top).setVisibility(View.GONE);
			findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_TopLeft).setVisibility(View.VISIBLE);
		}
		listView = (XListView) findViewById(R.id.lv_List);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		InitList();
    }
	
	@Override
	protected void GestureInit() {
		// Tab lists skip the base gesture setup, while standalone lists keep it.
		if(TalkType==0||TalkType==1)
		{
			
		}else
			super.GestureInit();
	}
	@Override
	protected void InitView() {
		super.InitView();
		// Standalone lists load their first page at once, but tab lists wait for SetInit.
		if(TalkType==0||TalkType==1){
		}else
			LoadList(true);
	}
	
	public void SetInit(){
		// Loads the first page the first time it is called; later calls do nothing because
		// isLoadView stays true.
		if(!isLoadView){
			isLoadView=true;
			LoadList(true);
		}
	}
	
	//切换事件
	public void TabOnclick(View v)
	{
		// Swaps the two tab images, sets TalkType to 0 or 1, then resets paging and reloads page 1
		// with a dialog.
		if(v.getId() == R.id.btn_Tab1)
		{
			((ImageButton)findViewById(R.id.btn_Tab1)).setBackgroundResource(R.drawable.forumtab1b);
			((ImageButton)findViewById(R.id.btn_Tab2)).setBackgroundResource(R.drawable.forumtab2);
			TalkType = 0;
		}
		else if(v.getId() == R.id.btn_Tab2)
		{
			((ImageButton)findViewById(R.id.btn_Tab1)).setBackgroundResource(R.drawable.forumtab1);
			((ImageButton)findViewById(R.id.btn_Tab2)).setBackgroundResource(R.drawable.forumtab2b);
			TalkType = 1;
		}
		InitList();
		LoadList(true);
	}
	
	protected void InitList() {
		// Sets page 1 with 20 rows per page, marks the adapter for rebuilding, drops queued rows
		// and cancels any running image download.
		Page = 1;
		PageSize=20;
		isInitList = true;
		CacheEntitys = new ArrayList<CellEntityV2>();
		if(FaceDownload!=null){
			FaceDownload.cancel(false);
			FaceDownload=null;
		}
	}
	
	
	protected void LoadList(boolean IsDialog) {
		try{
			// Each TalkType maps to one API key, and type 5 also passes otherUser; any other value
			// sends nothing. Exceptions become a toast instead of propagating.
			if(TalkType == 0){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getTalkListWithBoardId,"",PageSize,Page,""),0);
			}else if(TalkType == 1){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getWeiBoRoadList,PageSize,Page),0);
			}else if(TalkType == 2){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getMyTalkWithPageSize,PageSize,Page,""),0);
			}else if(TalkType == 3){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getMyReplyTalkWithPageSize,PageSize,Page,""),0);
			}else if(TalkType == 4){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getMyFollowTalkWithPageSize,PageSize,Page,""),0);
			}else if(TalkType == 5){
				SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getHeTalkWithPageSize,PageSize,Page,otherUser,""),0);
			}
		}catch(Exception ex){
			ShowToast(ex.getMessage());
		}
	}
	
	
	@Override
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.AddMenu("发表话题", R.drawable.menu_logo_sendmessage);
		Mp.AddMenu("我的好友", R.drawable.menu_logo_myfriend);
		Mp.AddMenu("我发表的话题", R.drawable.menu_logo_mysend);
		Mp.AddMenu("我参与的话题", R.drawable.menu_logo_myparticipate);
		Mp.AddMenu("我关注的话题", R.drawable.menu_logo_addfriends);
		Mp.AddMenu("排行榜", R.drawable.menu_logo_rank);
		Mp.SystemMenu = 5;
		Mp.CreateMenu(popupView, MenuOnClick);
	}
	
	//菜单事件
	@Override
	protected void TopMenuOnClick(int Index)
	{
		super.TopMenuOnClick(Index);
		// Indexes follow the AddMenu order in topRightOnClock. Indexes 2 to 4 reopen this activity
		// with Type equal to the index, so the third entry opens TalkType 2.
		if(Index==0){
			Intent intent = new Intent(TabView3Act.this, SendTopicAct.class);
			intent.putExtra("Type", 0);
			intent.putExtra("Title", "发表话题");
			intent.putExtra("rowString","");
			((MainAct)getParent()).ShowActivity(intent);
		}else if(Index==1){
			Intent intent = new Intent(TabView3Act.this, ContactAct.class);
			intent.putExtra("Type", 0);
			((MainAct)getParent()).ShowActivity(intent);
		}else if(Index==2||Index==3||Index==4){
			Intent intent = new Intent(TabView3Act.this, TabView3Act.class);
			intent.putExtra("Type", Index);
			((MainAct)getParent()).ShowActivity(intent);
		}else if(Index==5)
			((MainAct)getParent()).ShowActivity(RankAct.class);
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list,int state,String pagecount) {
		super.SocketResultList(list,state,pagecount);
		// Results are handled only for state 0; refresh and load-more indicators stop before new
		// rows are added.
		if(state==0){
			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setRefreshTime(Trans.currTime());
			// Load-more is on before the last page and off on it, e.g. Page 3 with pagecount "3". A
			// non-numeric pagecount throws NumberFormatException here.
			listView.setPullLoadEnable(Page<Integer.parseInt(pagecount));
			ArrayList<CellEntityV2> Entitys = new ArrayList<CellEntityV2>();
			for(String i : list)
			{
				CellEntityV2 entity = new CellEntityV2();
				entity.setRowString(i);
				entity.setType(CellType);
				// The photo flag is off only for the TalkType 1 list.
				entity.setPhotoBase64(TalkType!=1);
				Entitys.add(entity);
			}
			BindAdapter(Entitys);
			// Starts a download for these rows if none is running; otherwise they wait in
			// CacheEntitys.
			if(FaceDownload == null){
				FaceDownload = new ImageDownloadThreadV2(this,Adapter,Entitys,"photourl",taskHandler,0);
				FaceDownload.execute();
			}else
				CacheEntitys.addAll(Entitys);
		}
	}

	//绑定适配器
	protected void BindAdapter(ArrayList<CellEntityV2> Entitys){
		// The first batch after InitList creates a fresh adapter and click listener, while later
		// pages append to it.
		if(isInitList){
			isInitList=false;
			Adapter = new ForumCellAdapter(this,Entitys);
			listView.setAdapter(Adapter); 
			listView.setOnItemClickListener(CellOnClick);
		}else {
			((ForumCellAdapter)Adapter).addItem(Entitys);
		}
	}
	
	//添加数据
	public void AdapterAddItem(String rowString){
		// Works only on the TalkType 0 list once its adapter exists; the new row goes to the top.
		if(Adapter!=null&&TalkType==0){
			CellEntityV2 Entity = new CellEntityV2();
			Entity.setRowString(rowString);
			Entity.setType(CellType);
			Entity.setPhotoBase64(true);
			ArrayList<CellEntityV2> Entitys = new ArrayList<CellEntityV2>();
			Entitys.add(Entity);
			((ForumCellAdapter)Adapter).addFirstItem(Entity);
			if(FaceDownload == null){
				FaceDownload = new ImageDownloadThreadV2(this,Adapter,Entitys,"photourl",taskHandler,0);
				FaceDownload.execute();
			}else
				CacheEntitys.addAll(Entitys);
		}
	}
	
	@Override
	protected void taskResult(int state) {
		super.taskResult(state);
		if(state==0){
			// When a download finishes with state 0, queued rows are copied and the queue cleared.
			// A background thread then cancels the old task, waits one second and starts a
			// download for the copy. With nothing queued, FaceDownload is cleared so the next
			// batch starts its own.
			if(CacheEntitys.size() > 0){
				final ArrayList<CellEntityV2> Entitys = new ArrayList<CellEntityV2>();
				for(CellEntityV2 i : CacheEntitys)
					Entitys.add(i);
				CacheEntitys.clear();
				new Thread() {  
	                public void run() {  
	                	FaceDownload.cancel(false);
	        			SystemClock.sleep(1000);
	        			FaceDownload = new ImageDownloadThreadV2(TabView3Act.this,Adapter,Entitys,"photourl",taskHandler,0);
	        			FaceDownload.execute();
	                 }}.start();		
			}else FaceDownload = null;
		}
	}
	
	//选择列表
	private AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
		{
			CellClick( (CellEntityV2) arg0.getAdapter().getItem(arg2), arg2);
		}
	};
	
	//列表点击
	protected void CellClick(CellEntityV2 Entity,int Index)
	{
		Intent intent = new Intent(this, ForumAct.class);
		// The clicked entity is handed over through the static ForumAct.ForumEntity, and the
		// "second" value goes as an extra.
		intent.putExtra("second", Entity.getValueWithKey("second"));
		// ForumAct gets Type 7 for the TalkType 1 list and Type 6 for all others.
		if(TalkType == 1)
			intent.putExtra("Type", 7);
		else
			intent.putExtra("Type", 6);
		ForumAct.ForumEntity = Entity;
		// Tab lists open the detail screen through the parent MainAct, and standalone lists open
		// it directly.
		if(TalkType==0||TalkType == 1)
			((MainAct)getParent()).ShowActivity(intent);
		else
			ShowActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh resets to page 1 and reloads without a dialog.
		InitList();
		LoadList(false);
	}

	@Override
	public void onLoadMore() {
		// Page rises before the request, so after page 2 it asks for page 3, and the rows are
		// appended.
		Page++;
		LoadList(false);
	}
}
