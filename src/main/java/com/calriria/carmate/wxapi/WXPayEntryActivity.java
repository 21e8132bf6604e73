package com.calriria.carmate.wxapi;

import com.calriria.carmate.BaseAct;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat SDK locates this activity by its wxapi package and class name; keep both.
 */
public class WXPayEntryActivity extends BaseAct implements IWXAPIEventHandler {
	
	@Override
	public void onReq(BaseReq req) {
		ShowToast("内部类型：" + req.getType());
	}

	@Override
	public void onResp(BaseResp resp) {
		// errCode 0 means success; -2 means the user cancelled.
		ShowToast("返回：" + resp.errCode + ":" + resp.errStr);
	}

}
