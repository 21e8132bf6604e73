/*
 * Shows the violation rows for one plate and lets the user tick rows to share or to pay, then
 * drives the pay-order chain. The ticked flags read from the adapter are the shared state: both
 * the share text and the payment payload are built from them. Paying first saves the car's frame
 * and engine numbers (reply state 1), which then posts the ticked rows as an order (reply state
 * 0). The order reply either opens driver selection directly or runs a late-fee query whose
 * listener picks the next screen.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.MessageBox;
import Tools.Tools;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Adapter.IllegalAdapter;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.IllegalZNJQuery;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IllegalShowAct extends BaseAct {

	protected XListView listView;

	/**
	 * Holds the CellEntityV2 rows built in InitView; getShareString and the state-1 reply both
	 * read each row's ticked flag from it, so it has to exist before either runs.
	 */
	private BaseAdapter Adapter = null;

	private String carInfo;
	/**
	 * Reply of the pay-order submit, kept so the late-fee listener can forward it and read its
	 * orderId.
	 */
	private String OrderInfo = null;

	/**
	 * Row values from the order reply's jdsbhList element, handed both to the late-fee query and
	 * to ForfeitShowAct.
	 */
	private ArrayList<String> JdsbhList = null;

	private String queryInfo;

	private String hpzl;

	private EditText et_cjh;
	private EditText et_fdjh;

	/**
	 * Receives the late-fee query result. A return of "00" with count "0" goes to driver selection
	 * with the saved order. A return of "00" with any other count opens ForfeitShowAct with the
	 * raw result, the plate data and the order id. Any other return only shows a failure toast.
	 */
	private IllegalZNJQuery.OnIllegalZNJQueryListening OnHttpResult = new IllegalZNJQuery.OnIllegalZNJQueryListening() {

		@Override
		public void OnIllegalZNJQueryResult(String Result) {
			if (Tools.getMarkString(Result, "return").equals("00")) {
				if (Tools.getMarkString(Result, "count").equals("0")) {
					Intent intent = new Intent(IllegalShowAct.this,
							ManInfoAct.class);
					intent.putExtra("OrderInfo", OrderInfo);
					intent.putExtra("OrderName", "违章代缴(含服务费)");
					intent.putExtra("hphm",
							((TextView) findViewById(R.id.tv_hphm)).getText()
									.toString());
					ShowActivity(intent);
				} else {
					Intent intent = new Intent(IllegalShowAct.this,
							ForfeitShowAct.class);
					intent.putExtra("orderInfo", Result);
					intent.putExtra("jdsbhList", JdsbhList);
					intent.putExtra("hphm",
							((TextView) findViewById(R.id.tv_hphm)).getText()
									.toString());
					intent.putExtra("hpzl", hpzl);
					intent.putExtra("carInfo", carInfo);
					intent.putExtra("orderId",
							Tools.getMarkString(OrderInfo, "orderId"));
					ShowActivity(intent);
				}
			} else {
				ShowToast("订单提交失败！");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_illegalshow);

		((TextView) findViewById(R.id.tv_Title)).setText("违章信息");

		// Extra keys are read as spelled, "quertinfo" and "carinfo"; the sender must use the same
		// keys or these fields stay null.
		queryInfo = getIntent().getStringExtra("quertinfo");
		carInfo = getIntent().getStringExtra("carinfo");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OrderInfo = null;
		queryInfo = null;
		carInfo = null;
		listView = null;
		hpzl = null;

		OrderInfo = null;

		JdsbhList = null;
		OnHttpResult = null;

		Adapter = null;

	}

	@Override
	protected void InitView() {
		((TextView) findViewById(R.id.tv_hphm)).setText(getIntent()
				.getStringExtra("hphm"));
		hpzl = getIntent().getStringExtra("hpzl");

		// Plate type picks the badge look: the first group gets a fixed dark background with white
		// text, the police group a white background, and other types keep the layout's colors.
		if (hpzl.equals("小型汽车") || hpzl.equals("轻便摩托车")
				|| hpzl.equals("拖拉机")) {
			((TextView) findViewById(R.id.tv_hphm))
					.setBackgroundColor(0xFF030F88);
			((TextView) findViewById(R.id.tv_hphm)).setTextColor(Color.WHITE);
		} else if (hpzl.equals("警用汽车") || hpzl.equals("警用摩托")
				|| hpzl.equals("轻便摩托车")) {
			((TextView) findViewById(R.id.tv_hphm)).setBackgroundColor(Color.WHITE);
		}

		listView = (XListView) findViewById(R.id.lv_List);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		ArrayList<CellEntityV2> list = new ArrayList<CellEntityV2>();

		// Each "row" element of the query reply becomes one list cell, so an empty reply gives an
		// empty list.
		ArrayList<String> infoList = Tools.getMarkStringList(queryInfo, "row");

		for (String i : infoList) {
			CellEntityV2 Entity = new CellEntityV2();
			Entity.setRowString(i);
			list.add(Entity);
		}

		Adapter = new IllegalAdapter(this, list);

		listView.setAdapter(Adapter);

	}

	/**
	 * Concatenates the ticked rows as numbered blocks using the row position plus one, so ticking
	 * the first and third rows gives 【序号1】 and 【序号3】 blocks. trim drops the trailing blank lines,
	 * and with no ticked rows the result is the empty string.
	 */
	private String getShareString() {
		String ShareString = "";
		for (int i = 0; i < Adapter.getCount(); i++) {
			CellEntityV2 Entity = (CellEntityV2) Adapter.getItem(i);

			if (Entity.getSelected()) {
				ShareString = ShareString
						+ "【序号"
						+ (i + 1)
						+ "】\n"
						+ Tools.getMarkString(Entity.getRowString(), "first")
						+ "\n【违法计分数】"
						+ Tools.getMarkString(Entity.getRowString(), "wfjfs")
						+ "\n【罚款金额】"
						+ Tools.getMarkString(Entity.getRowString(), "fkje")
						+ "\n\n\n";
			}
		}

		return ShareString.trim();
	}

	@Override
	public void topRightOnClock(View v) {

		String ShareString = getShareString();

		// An empty share string means nothing is ticked, which blocks both sharing and payment
		// from this menu.
		if (getShareString().equals("")) {
			ShowToast("请先勾选违法行为");
		} else {
			showPopupAtDown(R.layout.pop_menu,
					findViewById(R.id.ll_TopBar), 0, 0);
			MenuPop Mp = new MenuPop(this);
			Mp.AddMenu("违章代缴", R.drawable.menu_logo_paying);
			Mp.Share = true;
			Mp.shareString = ShareString;
			Mp.CreateMenu(popupView, MenuOnClick);
		}
	}

	@Override
	protected void TopMenuOnClick(int Index) {
		if (Index == 0) {
			// Only the small-car plate type may pay; other types get a notice and no popup.
			if (!hpzl.equals("小型汽车")) {
				MessageBox.Show(IllegalShowAct.this, "提示",
						"抱歉，目前仅支持非营运性质小型汽车的违章代缴业务！", "确定");
			} else {
				// Prefills the popup with the stored frame and engine numbers so the user only has
				// to correct them.
				showPopup(R.layout.pop_caredit, getWindow().getDecorView());
				et_cjh = (EditText) popupView.findViewById(R.id.et_cjh);
				et_fdjh = (EditText) popupView.findViewById(R.id.et_fdjh);
				et_cjh.setText(Tools
						.getMarkString(carInfo, "frameNumber"));
				et_fdjh.setText(Tools
						.getMarkString(carInfo, "engineNumber"));
			}
		}
	}

	/**
	 * Both fields must be non-empty. The save request uses reply state 1, whose handler then
	 * submits the order, so payment only proceeds after the car info is saved.
	 */
	public void EditCarOnClick(View v) {
		dismissPopup();
		if (et_cjh.getText().toString().equals("")) {
			ShowToast("车架号不能为空！");
		} else if (et_fdjh.getText().toString().equals("")) {
			ShowToast("发动机号不能为空！");
		} else {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.editCarInfo,
					Tools.getMarkString(carInfo, "id"),
					et_fdjh.getText().toString(), et_cjh.getText().toString()),
					1);
		}
	}

	@Override
	protected void CloseView() {
		// Reports RESULT_OK to the caller on every close, whether or not an order was placed.
		setResult(RESULT_OK);
		super.CloseView();
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 0) {
			// Saved before branching because the late-fee listener reads orderId from it later.
			OrderInfo = res;
			// An empty znj element means there is no late-fee data, so the order goes straight to
			// driver selection.
			if (Tools.getMarkString(res, "znj").equals("")) {
				Intent intent = new Intent(this, ManInfoAct.class);
				intent.putExtra("OrderInfo", res);
				intent.putExtra("OrderName", "违章代缴(含服务费)");
				intent.putExtra("hphm",
						((TextView) findViewById(R.id.tv_hphm)).getText()
								.toString());
				ShowActivity(intent);
			} else {
				// Removing "amp;" turns escaped ampersands back into "&", e.g. "a&amp;b" becomes
				// "a&b".
				String ResultString = Tools.getMarkString(OrderInfo, "znj")
						.replace("amp;", "");
				String jdsbhList = Tools.getMarkString(ResultString,
						"jdsbhList");
				JdsbhList = Tools.getMarkStringList(jdsbhList, "row");

				// The jdsbhList element is cut out of the late-fee text after its rows are read,
				// so the query receives the remaining text and the list separately.
				ResultString = ResultString.replace(
						"<jdsbhList>" + jdsbhList + "</jdsbhList>", "");

				IllegalZNJQuery izq = new IllegalZNJQuery(this, ResultString,
						JdsbhList);
				izq.setOnIllegalZNJQueryListening(OnHttpResult);
				izq.Start();
			}
		} else if (state == 1) {
			// State 1 is the car-info save reply, and its content is not examined; the ticked rows
			// are packed into a JSON array.
			JSONArray ja = new JSONArray();
			for (int i = 0; i < Adapter.getCount(); i++) {
				CellEntityV2 Entity = (CellEntityV2) Adapter.getItem(i);

				if (Entity.getSelected()) {
					JSONObject jo = new JSONObject();
					try {
						jo.put("first",
								Tools.getMarkString(Entity.getRowString(),
										"first"));
						jo.put("wfjfs",
								Tools.getMarkString(Entity.getRowString(),
										"wfjfs"));
						jo.put("fkje",
								Tools.getMarkString(Entity.getRowString(),
										"fkje"));
						jo.put("hphm", ((TextView) findViewById(R.id.tv_hphm))
								.getText().toString());
						jo.put("hpzl", hpzl);
						ja.put(jo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				JSONObject postJson = new JSONObject();
				postJson.put("IllegalInfo", ja);
				// The JSON is Base64-encoded with the DEFAULT flag, which inserts line breaks, and
				// is sent as a single query parameter; the reply comes back as state 0.
				String illegalInfo = Base64.encodeToString(postJson.toString()
						.getBytes(), Base64.DEFAULT);

				SendSocketPostMessage(true, QueryString.getInstance()
						.GetQueryString(this,
								QueryString.APIKey.submitillegalInfoPayOrder, illegalInfo,
								Tools.getMarkString(carInfo, "id")), 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
