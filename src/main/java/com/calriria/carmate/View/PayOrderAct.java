/*
 * Pays an order through the chosen channel. PayOnClick looks up the client IP on a new thread and
 * hands back through taskHandler with state 0. taskResult then sends the pay type, order number,
 * infoId and IP, and the state-0 reply starts the chosen payment. Alipay's PayTask runs on another
 * thread and reports through the same handler with state 1.
 */
package com.calriria.carmate.View;

import NetWork.HttpCon;
import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Pays an order ("OrderInfo" with orderNo, fee and the chosen driver's infoId): the pay type goes to
 * the gateway with the client's address, then WeChat or Alipay pays, or the order waits for
 * payment offline.
 */
public class PayOrderAct extends BaseAct {

	private String OrderInfo;
	private String OrderName;
	private String hphm;
	private String payType;
	/**
	 * Set by the lookup thread before it posts state 0; empty when the lookup returned nothing.
	 */
	private String ClientIP = "";
	/**
	 * Alipay's result text, written by the pay thread before it posts state 1.
	 */
	private String PayResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_payorder);
		((TextView) findViewById(R.id.tv_Title)).setText("订单支付");

		OrderInfo = getIntent().getStringExtra("OrderInfo");
		OrderName = getIntent().getStringExtra("OrderName");
		hphm = getIntent().getStringExtra("hphm");
	}

	@Override
	protected void InitView() {
		((TextView) findViewById(R.id.tvOrderNum)).setText("订单编号：" + Tools.getMarkString(OrderInfo, "orderNo"));
		((TextView) findViewById(R.id.tvOrderDes)).setText("订单描述：" + OrderName + (hphm == null ? "" : "（" + hphm + "）"));
		((TextView) findViewById(R.id.tvOrderFee)).setText("订单金额：" + Tools.getMarkString(OrderInfo, "fee") + "元");
	}

	public void PayOnClick(View v) {
		// The first checked button wins; if none is checked, a toast shows and nothing is sent.
		if (((RadioButton) findViewById(R.id.Rbtn_payTypeWX)).isChecked())
			payType = "WX";
		else if (((RadioButton) findViewById(R.id.Rbtn_payTypeAliPay)).isChecked())
			payType = "AliPay";
		else if (((RadioButton) findViewById(R.id.Rbtn_payTypeOffline)).isChecked())
			payType = "Offline";
		else {
			ShowToast("请选择支付方式");
			return;
		}
		showLoadingPopup();
		new Thread() {
			public void run() {
				// A blocking network call, so it runs off the UI thread; a null reply gives an
				// empty IP and the order still goes on.
				byte[] ip = new HttpCon().GETContent(QueryString.APIKey.getClientIP.getUrl(), false, "", "");
				ClientIP = ip == null ? "" : new String(ip).trim();
				sendTask(0);
			}
		}.start();
	}

	/**
	 * Posting through taskHandler makes taskResult run on the handler's thread, not the caller's.
	 */
	private void sendTask(int state) {
		Message msg = taskHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("state", state);
		msg.setData(b);
		taskHandler.sendMessage(msg);
	}

	@Override
	protected void taskResult(int state) {
		if (state == 0) {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.updateOrderPayType,
					payType, Tools.getMarkString(OrderInfo, "orderNo"), Tools.getMarkString(OrderInfo, "infoId"),
					ClientIP), 0);
		} else if (state == 1) {
			dismissLoadingPopup();
			// Only a result containing resultStatus={9000} counts as paid.
			ShowToast(PayResult.contains("resultStatus={9000}") ? "支付成功" : "支付未完成，订单尚未支付");
		}
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state != 0)
			return;
		if (payType.equals("Offline")) {
			ShowToast("已选择线下支付，请到服务网点缴款");
			CloseView();
		} else if (payType.equals("WX")) {
			IWXAPI api = WXAPIFactory.createWXAPI(this, CarMatApplication.getInstance().Weixin_APP_ID);
			// Without WeChat installed, nothing is sent and the screen stays open.
			if (!api.isWXAppInstalled()) {
				ShowToast("需要安装微信后才能使用此功能");
				return;
			}
			// Every field except appId comes from the gateway's reply, including the sign.
			PayReq req = new PayReq();
			req.appId = CarMatApplication.getInstance().Weixin_APP_ID;
			req.partnerId = Tools.getMarkString(res, "partnerid");
			req.prepayId = Tools.getMarkString(res, "prepayid");
			req.nonceStr = Tools.getMarkString(res, "noncestr");
			req.timeStamp = Tools.getMarkString(res, "timestamp");
			req.packageValue = Tools.getMarkString(res, "package");
			req.sign = Tools.getMarkString(res, "sign");
			api.sendReq(req);
		} else {
			// Every "amp;" is removed from payinfo, so an escaped &amp; becomes &.
			final String payInfo = Tools.getMarkString(res, "payinfo").replace("amp;", "");
			showLoadingPopup();
			new Thread() {
				public void run() {
					// PayTask.pay blocks until the Alipay flow returns, which is why it runs on
					// its own thread.
					PayResult = new PayTask(PayOrderAct.this).pay(payInfo, true);
					sendTask(1);
				}
			}.start();
		}
	}

	public void PayHelpOnClick(View v) {
		Intent intent = new Intent(this, WebAct.class);
		intent.putExtra("url", QueryString.APIKey.urlPayHelp.getUrl());
		ShowActivity(intent);
	}
}
