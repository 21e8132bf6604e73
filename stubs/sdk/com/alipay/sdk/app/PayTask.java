/* Stand-in for the Alipay SDK's PayTask: takes the order text the app pays with and answers
 * unpaid (resultStatus 6001); no money moves. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String lastOrder = null;

	/**
	 * The activity and isShowPayLoading are ignored, since no screen is shown. The SDK's PayTask
	 * opens its payment screen over that activity and shows a loading dialog when asked to.
	 */
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		synchronized (PayTask.class) {
			lastOrder = orderInfo;
			return "resultStatus={6001};memo={未支付};result={}";
		}
	}

	/* Test hooks. */

	/** The order text of the last payment asked for, or null. */
	public static synchronized String lastOrder() {
		return lastOrder;
	}
}
