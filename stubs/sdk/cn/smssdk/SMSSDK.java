/* Stand-in for the SMSSDK's SMSSDK (SMS verification): no SMS is sent. getVerificationCode makes a
 * random 4-digit code for the phone and writes it to the log (tag "SMSSDK"); submitVerificationCode
 * accepts only that phone's code. Results go to the registered handlers at once, on the caller's
 * thread. */
package cn.smssdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SMSSDK {

	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final String TAG = "SMSSDK";
	private static final Random random = new Random();
	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
	private static final Map<String, String> codes = new HashMap<String, String>();

	public static synchronized void registerEventHandler(EventHandler handler) {
		if (handler != null && !handlers.contains(handler))
			handlers.add(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		if (phone == null || phone.length() == 0) {
			report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("no phone number"));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		synchronized (SMSSDK.class) {
			// Codes are kept per phone number alone, and a new request replaces that phone's
			// earlier code. The country is only written to the log. The SDK tells numbers apart by
			// country as well.
			codes.put(phone, code);
		}
		Log.i(TAG, "verification code for +" + country + " " + phone + ": " + code);
		report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String expected = lastCode(phone);
		if (expected == null) {
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("no verification code was sent to " + phone));
		} else if (!expected.equals(code)) {
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("wrong verification code for " + phone));
		} else {
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		}
	}

	/**
	 * Handlers run before getVerificationCode or submitVerificationCode returns, on the caller's
	 * thread. The SDK calls them later from a thread of its own, so handlers that hand UI work to
	 * the main thread behave the same in both.
	 */
	private static void report(int event, int result, Object data) {
		List<EventHandler> current;
		synchronized (SMSSDK.class) {
			current = new ArrayList<EventHandler>(handlers);
		}
		for (EventHandler h : current)
			h.afterEvent(event, result, data);
	}

	/* Test hooks. */

	/** The code last made for this phone, or null when none was asked for. */
	public static synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** Forgets the registered handlers and the codes made. */
	public static synchronized void reset() {
		handlers.clear();
		codes.clear();
	}
}
