/* Stand-in for the WeChat SDK's SendMessageToWX: the share request. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;
		/** 0: a chat (session), 1: Moments (timeline). */
		public int scene;

		@Override
		public int getType() {
			return 2;
		}
	}
}
