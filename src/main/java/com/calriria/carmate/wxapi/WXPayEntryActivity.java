/*
 * Receives WeChat SDK callbacks: onCreate passes the launching intent to a WeChat API built with
 * the application's app ID, which dispatches to onReq or onResp, each showing the request type or
 * result as a toast.
 */
package com.calriria.carmate.wxapi;

import android.os.Bundle;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseAct implements IWXAPIEventHandler {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, CarMatApplication.getInstance().Weixin_APP_ID).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		ShowToast("内部类型：" + req.getType());
	}

	@Override
	public void onResp(BaseResp resp) {
		// The error code and message are only displayed; nothing else reacts to the payment
		// outcome.
		ShowToast("返回：" + resp.errCode + ":" + resp.errStr);
	}

}
