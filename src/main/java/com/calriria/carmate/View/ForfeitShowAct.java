/*
 * Lists the decision rows from the orderInfo extra, adds up their late fees, and on submit sends
 * them back as a late-fee order. InitView splits orderInfo into rows, and SubmitOnClick builds its
 * JSON from those same rows, so InitView has to run first. A state-0 reply opens ManInfoAct with
 * the reply as OrderInfo and the plate number.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the late fees found for the decisions of an order ("orderInfo" rows: jdsbh, fkje, znj) with
 * their total. Submitting makes the late-fee order and goes on to choosing a driver.
 */
public class ForfeitShowAct extends BaseAct {

	private String orderInfo;
	private String carInfo;
	private String hphm;
	private String orderId;

	/**
	 * The raw "row" pieces of orderInfo, kept for the submit.
	 */
	private ArrayList<String> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forfeitshow);
		((TextView) findViewById(R.id.tv_Title)).setText("违章滞纳金");

		orderInfo = getIntent().getStringExtra("orderInfo");
		carInfo = getIntent().getStringExtra("carInfo");
		hphm = getIntent().getStringExtra("hphm");
		orderId = getIntent().getStringExtra("orderId");
	}

	@Override
	protected void InitView() {
		rows = Tools.getMarkStringList(orderInfo, "row");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		double total = 0;
		for (String i : rows) {
			HashMap<String, Object> Hs = new HashMap<String, Object>();
			Hs.put("jdsbh", "决定书编号：" + Tools.getMarkString(i, "jdsbh"));
			Hs.put("fkje", "罚款金额：" + Tools.getMarkString(i, "fkje") + "元");
			Hs.put("znj", "滞纳金：" + Tools.getMarkString(i, "znj") + "元");
			// Each znj is parsed as a double. A whole total prints without decimals, so 20 + 30
			// shows 50, while 12.5 + 3 shows 15.5.
			total += Double.parseDouble(Tools.getMarkString(i, "znj"));
			list.add(Hs);
		}
		((ListView) findViewById(R.id.lv_List)).setAdapter(new SimpleAdapter(this, list, R.layout.cell_illegalinfo2,
				new String[] { "jdsbh", "fkje", "znj" }, new int[] { R.id.tv_content, R.id.tv_fkje, R.id.tv_remark }));
		((TextView) findViewById(R.id.tv_mouneyCount)).setText("滞纳金合计：" + (total == (int) total ? String.valueOf((int) total) : String.valueOf(total)) + "元");
	}

	public void SubmitOnClick(View v) {
		try {
			JSONArray ja = new JSONArray();
			for (String i : rows) {
				JSONObject jo = new JSONObject();
				jo.put("jdsbh", Tools.getMarkString(i, "jdsbh"));
				jo.put("znj", Tools.getMarkString(i, "znj"));
				ja.put(jo);
			}
			JSONObject postJson = new JSONObject();
			postJson.put("orderId", orderId);
			postJson.put("ZnjInfo", ja);
			// The JSON {orderId, ZnjInfo:[{jdsbh, znj}, ...]} is sent as Base64 of the platform's
			// default-charset bytes; Base64.DEFAULT breaks long output into lines.
			String znjInfo = Base64.encodeToString(postJson.toString().getBytes(), Base64.DEFAULT);
			// This is the screen's only request, so a state-0 result in SocketResultAllContent is
			// its reply. The car id comes from the carInfo extra.
			SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this,
					QueryString.APIKey.submitillegalInfoPayZnjOrder, znjInfo, Tools.getMarkString(carInfo, "id")), 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 0) {
			Intent intent = new Intent(this, ManInfoAct.class);
			intent.putExtra("OrderInfo", res);
			intent.putExtra("OrderName", "违章代缴(含滞纳金)");
			intent.putExtra("hphm", hphm);
			ShowActivity(intent);
		}
	}
}
