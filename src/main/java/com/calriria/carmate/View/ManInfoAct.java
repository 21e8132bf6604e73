/*
 * Lists the saved drivers for one plate and carries the pay order on to payment once a driver is
 * picked. Every fetch requests the plate's driver info with reply state 0, which fills the list.
 * Adding a driver, either here (state 1) or on the add screen (request 0), triggers the same fetch
 * again. Picking a row appends its id to the incoming order text and opens PayOrderAct with the
 * order name and plate.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.Trans;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ManInfoAct extends BaseAct implements XListView.IXListViewListener {

	private EditText et_jszh;
	private EditText et_dabh;

	protected XListView listView;

	/**
	 * Row maps for the SimpleAdapter; the "info" key is the text shown and "id" is read when a row
	 * is tapped.
	 */
	protected ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	protected int Page;

	private String hphm;

	private String OrderInfo;
	private String OrderName;

	private AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The tapped position is one ahead of the index into list, so position 1 opens row 0.
			CellOnClick(arg2 - 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_maninfo);

		// 绑定Id

		listView = (XListView) findViewById(R.id.lv_List);

		Page = 1;

		setPar();

		// 绑定监听

		listView.setXListViewListener(this);

		et_jszh = (EditText) findViewById(R.id.et_jszh);
		et_dabh = (EditText) findViewById(R.id.et_dabh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		et_jszh = null;
		et_dabh = null;

	}

	/**
	 * Disables both pull gestures and reads the three extras from the starting intent, so it has
	 * to run before the first fetch in InitView.
	 */
	protected void setPar() {
		((TextView) findViewById(R.id.tv_Title)).setText("选择驾驶员信息");
		CreateSubmitRightButton("新增");
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		OrderInfo = getIntent().getStringExtra("OrderInfo");

		OrderName = getIntent().getStringExtra("OrderName");

		hphm = getIntent().getStringExtra("hphm");
	}

	@Override
	protected void InitView() {
		loadInfo();
	}

	protected void loadInfo() {
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,
				QueryString.APIKey.getDriverInfo, hphm), 0);
	}

	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		if (requestCode == 0) {
			loadInfo();
		}
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state,
			String pagecount) {
		if (state == 0) {
			// The adapter below is rebuilt on every reply. Page 1 starts from an empty list, so old
			// rows are cleared even when the reply is empty; later pages add to the rows shown.
			if (list.size() == 0) {
				onEmptyList();
			}

			if (Page == 1)
				this.list = new ArrayList<HashMap<String, Object>>();

			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setRefreshTime(Trans.currTime());

			// Turns off load-more once this page reaches the server's page count; with Page 1 and
			// a count of "1" it is turned off at once. A count that is not a number throws here.
			if (Page >= Integer.parseInt(pagecount)) {
				listView.setPullLoadEnable(false);
			}

			for (String i : list) {
				this.list.add(getRow(i));
			}

			SimpleAdapter listItemAdapter = new SimpleAdapter(this, this.list,
					R.layout.cell_text, new String[] { "info" },
					new int[] { R.id.tv_text });
			listView.setAdapter(listItemAdapter);
			listView.setOnItemClickListener(CellOnClick);
		} else if (state == 1) {
			loadInfo();
		}
	}

	@Override
	protected void sleepResult(int state) {
		if (state == 0) {
			ShowToast("1="
					+ listView.getLayoutParams().height
					+ ",2="
					+ (findViewById(R.id.llMain).getLayoutParams().height - 5));
		}
	}

	protected void onEmptyList() {
		ShowToast("请先添加当事人信息");
	}

	protected HashMap<String, Object> getRow(String i) {
		HashMap<String, Object> Hs = new HashMap<String, Object>();

		Hs.put("licenseNo", Tools.getMarkString(i, "licenseNo"));
		Hs.put("archieveNo", Tools.getMarkString(i, "archieveNo"));
		Hs.put("fdjh", Tools.getMarkString(i, "fdjh"));
		Hs.put("id", Tools.getMarkString(i, "id"));

		Hs.put("info", "驾驶证号:" + Tools.getMarkString(i, "licenseNo")
				+ "\n档案编号:" + Tools.getMarkString(i, "archieveNo"));

		return Hs;
	}

	/**
	 * Appends <infoId>id</infoId> to the order text rather than replacing anything, so the next
	 * screen gets the original order plus the chosen driver.
	 */
	protected void CellOnClick(int Index) {
		HashMap<String, Object> Hs = list.get(Index);

		Intent intent = new Intent(this, PayOrderAct.class);

		String customString = "<infoId>" + Hs.get("id").toString()
				+ "</infoId>";
		intent.putExtra("OrderInfo", OrderInfo + customString);
		intent.putExtra("OrderName", OrderName);
		intent.putExtra("hphm", hphm);
		ShowActivity(intent);
	}

	@Override
	public void topRightOnClock(View v) {
		Intent intent = new Intent(this, ManInfoAddAct.class);
		intent.putExtra("hphm", hphm);
		// Request code 0 is the value ActivityRequest checks to reload the list after the add
		// screen returns.
		ShowActivity(intent, 0);
	}

	@Override
	public void onRefresh() {
		list = new ArrayList<HashMap<String, Object>>();
		loadInfo();
	}

	@Override
	public void onLoadMore() {
		// loadInfo sends only the plate, so the page number affects only the list reset and the
		// load-more check.
		Page++;
		loadInfo();
	}

	public void OnAddClick(View v) {
		// A licence number must have 15 or 18 characters and an archive number exactly 12, so a
		// 17-character licence number is rejected before any request is sent.
		if (et_jszh.getText().toString().length() != 15
				&& et_jszh.getText().toString().length() != 18) {
			ShowToast("请输入正确的驾驶证号！");
		} else if (et_dabh.getText().toString().length() != 12) {
			ShowToast("请输入正确的档案编号！");
		} else {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.addDriverInfo, et_jszh.getText().toString(),
					et_dabh.getText().toString(), hphm), 1);
		}
	}
}
