/*
 * Screen for checking a vehicle's traffic violations: the user picks a plate prefix and plate
 * type, types the rest of the plate and a query text, and starts an IllegalQuery. Server calls go
 * through SendSocketMessage with a state code. State 0 loads the saved car list, state 1 reloads
 * that list after a car is added or deleted, and state 2 adds the car after violations are found
 * and then opens IllegalShowAct. The saved-car list fills the form on tap and offers deletion on
 * long press.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.IllegalQuery;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IllegalQueryAct extends BaseAct {
	protected XListView listView;

	private Spinner sp_hphm;
	private Spinner sp_hpzl;
	private EditText et_hphm;
	private EditText et_querytext;
	private String[] hphmArrays;
	private String[] hpzlArrays;
	private String[] queryListArrays;
	
	/**
	 * Raw violation result kept from OnIllegalQueryResult until the state 2 reply arrives, when it
	 * is passed on to IllegalShowAct.
	 */
	private String IllegalResult;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_illegalquery);
		TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
		tv_Title.setText("查违章");
		
		sp_hphm = (Spinner) findViewById(R.id.sp_hphm);
		sp_hpzl = (Spinner) findViewById(R.id.sp_hpzl);
		et_hphm = (EditText) findViewById(R.id.et_hphm);
		et_querytext = (EditText) findViewById(R.id.et_querytext);
		sp_hphm.setOnItemSelectedListener(hphmOnSelect);
		listView = (XListView) findViewById(R.id.lv_List);
		// 禁止刷新
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemLongClickListener(CellLongClick);
	}
	
	/**
	 * Both option lists come from the cached "HomeInfo" string as comma-separated marks. The two
	 * arrays are read by the same spinner index, so querynames needs at least as many entries as
	 * provinces.
	 */
	protected void InitView() {
		String HomeString=CacheDb.getInstance().getValue("HomeInfo");
		hphmArrays = Tools.getMarkString(HomeString, "provinces").split(",");
		queryListArrays = Tools.getMarkString(HomeString, "querynames").split(",");
		et_querytext.setHint(queryListArrays[0]);
		
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
				IllegalQueryAct.this, android.R.layout.simple_spinner_item,
				hphmArrays);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_hphm.setAdapter(provinceAdapter);
		hpzlArrays = new String[] { "小型汽车", "大型汽车", "普通摩托车", "轻便摩托车", "拖拉机", "教练汽车",
				"教练摩托车", "警用汽车", "警用摩托", "挂车" };
		ArrayAdapter<String> plateTypeAdapter = new ArrayAdapter<String>(
				IllegalQueryAct.this, android.R.layout.simple_spinner_item,
				hpzlArrays);
		plateTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_hpzl.setAdapter(plateTypeAdapter);
		// When "fzjg" has two or more characters, its first character selects the matching prefix
		// in the spinner and its second character becomes the start of the plate text. For
		// example, a two-character value puts the first character in the spinner and the second in
		// et_hphm.
		if (Tools.getMarkString(HomeString, "fzjg").length() > 1) {
			for (int i = 0; i < hphmArrays.length; i++) {
				if (hphmArrays[i].equals(Tools.getMarkString(HomeString,
						"fzjg").substring(0, 1)))
					sp_hphm.setSelection(i);
			}
			et_hphm.setText(Tools.getMarkString(HomeString,"fzjg").substring(1, 2));
		}
		// Asks for the saved cars with state 0, which SocketResultList turns into the list below.
		SendSocketMessage(true,QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getCarList, ""),0);
	}

	AdapterView.OnItemSelectedListener hphmOnSelect = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Shows the query hint that belongs to the chosen prefix, taken from the same index in
			// queryListArrays.
			et_querytext.setHint(queryListArrays[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	@Override
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.AddMenu("我的违章代缴订单",R.drawable.menu_logo_order);
		Mp.CreateMenu(popupView, MenuOnClick);
	}
	@Override
	protected void TopMenuOnClick(int Index) {
		// Index 0 is the only entry added in topRightOnClock, the order list.
		if (Index == 0) {
			ShowActivity(IllegalOrderListView.class);
		}
	}
	public void IllegalQueryOnclick(View v) {

		// Checks length only. The typed part needs at least 6 characters and the query text at
		// least 4, or a toast is shown and no query starts.
		if (et_hphm.getText().toString().length() < 6) {
			ShowToast("请输入正确的号牌号码");
			return;
		}
		
		if (et_querytext.getText().toString().length() < 4) {
			ShowToast("请输入正确的查询条件");
			return;
		}
		// The full plate is the selected prefix followed by the typed text, and the same pieces
		// are used again for addCar and for the intent extras.
		IllegalQuery iq = new IllegalQuery(this, hphmArrays[sp_hphm.getSelectedItemPosition()]+ et_hphm.getText().toString(), 
				sp_hpzl.getSelectedItem().toString(), 
				et_querytext.getText().toString());
		iq.setOnIllegalQueryListening(IllegalQueryResult);
		iq.Start();
	}

	// 查违章响应
	private IllegalQuery.OnIllegalQueryListening IllegalQueryResult = new IllegalQuery.OnIllegalQueryListening() {

		@Override
		public void OnIllegalQueryResult(String Result) {
			// A count of "0" still saves the car, with state 1, so only the list reloads. Any
			// other count keeps the result and saves with state 2, so the detail screen opens once
			// the add reply comes back.
			if (Tools.getMarkString(Result, "count").equals("0")) {
				ShowToast("没有查询到违章记录哦！");
				SendSocketMessage(true, QueryString.getInstance().GetQueryString(IllegalQueryAct.this, QueryString.APIKey.addCar, hphmArrays[sp_hphm.getSelectedItemPosition()]+ et_hphm.getText().toString(),sp_hpzl.getSelectedItem().toString(), et_querytext.getText().toString()),1);
			} else {
				//新增车辆
				IllegalResult=Result;
				SendSocketMessage(true, QueryString.getInstance().GetQueryString(IllegalQueryAct.this, QueryString.APIKey.addCar, hphmArrays[sp_hphm.getSelectedItemPosition()]+ et_hphm.getText().toString(),sp_hpzl.getSelectedItem().toString(), et_querytext.getText().toString()),2);
			}
		}
	};

	/**
	 * One map per saved car with keys hphm, querytext, logo, fdjh and hpzl. It is replaced on
	 * every state 0 reply, and both list listeners read it.
	 */
	private ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
	private AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The list position is one ahead of the index in list, so position 1 reads entry 0.
			HashMap<String, Object> Hs=list.get(position-1);
			if (Hs.get("hphm").toString().length()>1) {
				for (int i = 0; i < hphmArrays.length; i++) {
					if (hphmArrays[i].equals(Hs.get("hphm").toString().substring(0, 1))) {
						sp_hphm.setSelection(i);
						break;
					}
				}
			}
			// Puts the plate without its first character into the text box and the stored fdjh
			// into the query field.
			et_hphm.setText(Hs.get("hphm").toString().substring(1, Hs.get("hphm").toString().length()));
			et_querytext.setText(Hs.get("fdjh").toString());
			
			// Selects the plate type whose text matches exactly. If nothing matches, the spinner
			// keeps its current choice.
			for (int i = 0; i < hpzlArrays.length; i++) {
				if (Hs.get("hpzl").toString().equals(hpzlArrays[i])) {
					sp_hpzl.setSelection(i);
					break;
				}
			}
		}
	};
	@Override
	protected void SocketResultList(ArrayList<String> list, int state,String pagecount) {
		if (state==0) {
			this.list=new ArrayList<HashMap<String,Object>>();
			for (String i:list) {
				HashMap<String, Object> Hs=new HashMap<String, Object>();
				Hs.put("hphm",Tools.getMarkString(i, "hphm"));
				// Defaults to the small-car logo when the type text matches none of the branches
				// below.
				int imageId=R.drawable.logo_hpzl_xxqc;
				if(Tools.getMarkString(i, "hpzl").equals("小型汽车")){
					imageId=R.drawable.logo_hpzl_xxqc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("大型汽车")){
					imageId=R.drawable.logo_hpzl_dxqc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("普通摩托车")){
					imageId=R.drawable.logo_hpzl_ptmtc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("轻便摩托车")){
					imageId=R.drawable.logo_hpzl_qbmtc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("拖拉机")){
					imageId=R.drawable.logo_hpzl_tlj;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("教练汽车")){
					imageId=R.drawable.logo_hpzl_jlqc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("教练摩托车")){
					imageId=R.drawable.logo_hpzl_dxmtc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("警用汽车")){
					imageId=R.drawable.logo_hpzl_jyqc;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("警用摩托")){
					imageId=R.drawable.logo_hpzl_jymt;
				}
				else if(Tools.getMarkString(i, "hpzl").equals("挂车")){
					imageId=R.drawable.logo_hpzl_dxqc;
				}
				//从数据库中取信息
				
				String rowString=CacheDb.getInstance().getInfo(Tools.getMarkString(i, "hphm")+","+Tools.getMarkString(i, "hpzl"));
				if (rowString.equals("")) {
					Hs.put("querytext", "还未进行过查询");
				}else {
					String resString=Tools.getMarkString(rowString, "key_value");
					Hs.put("querytext", "共有"+Tools.getMarkString(resString, "count")+"条违章记录");
				}
				Hs.put("logo", imageId);
				Hs.put("fdjh", Tools.getMarkString(i, "fdjh"));
				Hs.put("hpzl", Tools.getMarkString(i, "hpzl"));
				this.list.add(Hs);
			}
		//生成适配器的Item和动态数组对应的元素
		SimpleAdapter listItemAdapter = new SimpleAdapter(this,this.list,//数据源
				R.layout.cell_car,//ListItem的XML布局实现
				new String[] {"hphm","querytext","logo"},
				new int[] { R.id.tv_content, R.id.tv_time, R.id.img_logo }
		);
		listView.setAdapter(listItemAdapter);
		listView.setOnItemClickListener(CellOnClick);
		}else if (state==1) {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getCarList, ""),0);			
		}
	}
	@Override
	protected void SocketResultAllContent(String res, int state) {
		// Only the state 2 reply, sent after a query that found violations, opens the detail
		// screen. It passes the plate, the kept query result, this reply as car info, and the
		// type. The request code 0 is handled in ActivityRequest.
		if (state == 2) {
			Intent intent = new Intent(this, IllegalShowAct.class);
			intent.putExtra("hphm",hphmArrays[sp_hphm.getSelectedItemPosition()]+ et_hphm.getText().toString());
			intent.putExtra("quertinfo",IllegalResult);
			intent.putExtra("carinfo",res);
			intent.putExtra("hpzl",sp_hpzl.getSelectedItem().toString());
			ShowActivity(intent, 0);// 跳转到下一页
		}
	}

	private HashMap<String, Object> selectCell;
	private AdapterView.OnItemLongClickListener CellLongClick=new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Uses the same one-ahead offset as the tap handler and keeps the chosen car for the
			// delete dialog.
			selectCell=list.get(position-1);
			createDialog("操作", new String[] { "删除" }, 0);
			return false;
		}
	};
	
	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		// Code 0 comes back from IllegalShowAct, and the car list is reloaded then.
		if(requestCode==0){
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getCarList, ""),0);			
		}
	}

	@Override
	protected void AlertViewSubmit(int Index, int Tag) {
		// Tag 0 is the dialog from the long press, and index 0 is its only item, "delete". Sending
		// with state 1 reloads the list afterwards.
		if (Tag==0) {
			if (Index==0) {
				SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.deleteCar, selectCell.get("hphm").toString(),selectCell.get("hpzl").toString(),selectCell.get("fdjh").toString()),1);
			}
		}
	}
}
