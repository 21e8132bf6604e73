/* Stand-in for the WeChat SDK's WXAPIFactory: the IWXAPI it makes reports WeChat installed and
 * recent enough, and records each request sent (it never answers). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

	private static final List<BaseReq> sent = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				synchronized (sent) {
					sent.add(req);
				}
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
