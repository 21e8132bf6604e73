/*
 * Wraps the device id lookup so that callers always get a non-null string and no Exception
 * escapes.
 */
package Tools;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyTool {

	/**
	 * The device's IMEI, or "" when the phone does not give it (no permission, no telephony).
	 */
	public static String getPhone_IMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}
}
