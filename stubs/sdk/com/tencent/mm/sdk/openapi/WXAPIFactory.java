/* Stand-in for the WeChat SDK's WXAPIFactory: the IWXAPI it makes reports WeChat installed (and
 * recent enough) when the device's package manager knows com.tencent.mm, and records each request
 * sent. Shares get no answer; a pay request is answered
 * unpaid (errCode -2), by opening the app's
 * wxapi.WXPayEntryActivity with the answer, as WeChat does. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

	private static final List<BaseReq> sent = new ArrayList<BaseReq>();

	/**
	 * The appId is not kept. The SDK's IWXAPI uses it to name the app to WeChat.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public boolean sendReq(BaseReq req) {
				synchronized (sent) {
					sent.add(req);
				}
				if (req instanceof PayReq)
					context.startActivity(new Intent().setClassName(context.getPackageName(), context.getPackageName()
							+ ".wxapi.WXPayEntryActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("wxpay_errcode", -2).putExtra("wxpay_errstr", "未支付"));
				// This always returns true, even with WeChat absent. The SDK's sendReq returns
				// false when WeChat is missing or the request fails its checks.
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("wxpay_errcode"))
					return false;
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra("wxpay_errcode", -1);
				resp.errStr = intent.getStringExtra("wxpay_errstr");
				handler.onResp(resp);
				return true;
			}
		};
	}

	/* Test hooks. */

	/** The requests sent through any IWXAPI, oldest first. */
	public static List<BaseReq> sentRequests() {
		synchronized (sent) {
			return new ArrayList<BaseReq>(sent);
		}
	}

	public static void clearSentRequests() {
		synchronized (sent) {
			sent.clear();
		}
	}
}
