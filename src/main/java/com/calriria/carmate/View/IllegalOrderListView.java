/*
 * Reuses ManInfoAct's pull-to-refresh list for the user's violation-payment orders. setPar sets up
 * the screen, loadInfo asks for page Page of 10 "illegal" orders, getRow turns each row into a
 * cell map, and CellOnClick sends an unpaid order on to payment.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.R;

import java.util.HashMap;

/**
 * My violation-payment orders, a page at a time, on ManInfoAct's list; an unpaid one opens
 * PayOrderAct.
 */
public class IllegalOrderListView extends ManInfoAct {

	/**
	 * Indexed by an order's numeric state: 0 unpaid, 1 paid, 2 waiting for offline payment.
	 */
	private static final String[] States = { "待支付", "已支付", "待线下支付" };

	@Override
	protected void setPar() {
		((TextView) findViewById(R.id.tv_Title)).setText("我的订单");
		findViewById(R.id.btn_TopRight).setVisibility(View.GONE);
		findViewById(R.id.llAddMan).setVisibility(View.GONE);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
	}

	@Override
	protected void loadInfo() {
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,
				QueryString.APIKey.getOrderList, "illegal", 10, Page), 0);
	}

	@Override
	public void onRefresh() {
		// Page goes back to 1 before the base reload, so a refresh starts from the first page.
		Page = 1;
		super.onRefresh();
	}

	@Override
	protected void onEmptyList() {
		ShowToast("还没有订单");
	}

	@Override
	protected HashMap<String, Object> getRow(String i) {
		HashMap<String, Object> Hs = new HashMap<String, Object>();
		// The raw row is kept under "row" so CellOnClick can read the order back.
		Hs.put("row", i);
		int state = Integer.parseInt(Tools.getMarkString(i, "state"));
		Hs.put("info", "订单号:" + Tools.getMarkString(i, "orderNo") + "\n" + Tools.getMarkString(i, "orderName")
				+ " " + Tools.getMarkString(i, "hphm") + "\n金额:" + Tools.getMarkString(i, "fee") + "元  "
				+ States[state]);
		return Hs;
	}

	@Override
	protected void CellOnClick(int Index) {
		String row = list.get(Index).get("row").toString();
		// Only state "0" opens PayOrderAct; state 1, for example, shows a toast with 已支付.
		if (!Tools.getMarkString(row, "state").equals("0")) {
			ShowToast("该订单" + States[Integer.parseInt(Tools.getMarkString(row, "state"))]);
			return;
		}
		Intent intent = new Intent(this, PayOrderAct.class);
		intent.putExtra("OrderInfo", row);
		intent.putExtra("OrderName", Tools.getMarkString(row, "orderName"));
		intent.putExtra("hphm", Tools.getMarkString(row, "hphm"));
		ShowActivity(intent);
	}
}
