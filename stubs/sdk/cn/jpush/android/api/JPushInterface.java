/* Stand-in for the JPush SDK's JPushInterface: no push server; it keeps the state the app sets
 * (stopped, alias) where a test can read it. Broadcasts are not sent by it: a test
 * sends the push actions below to the app's receiver itself. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean stopped;
	private static String alias;

	/**
	 * Empty here, while the real JPush init starts the SDK's push service and its server
	 * connection.
	 */
	public static synchronized void init(Context context) {
	}

	public static synchronized void register(Context context) {
	}

	/** Unregistering also drops the alias bound to this device. */
	public static synchronized void unRegister(Context context) {
		alias = null;
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	/** Tags are accepted and ignored (the app passes none). */
	public static synchronized void setAliasAndTags(Context context, String newAlias, Set<String> tags) {
		alias = newAlias;
	}

	/* Test hooks. */

	public static synchronized boolean isPushStopped() {
		return stopped;
	}

	/** The alias last set, or null when none is set. */
	public static synchronized String getAlias() {
		return alias;
	}

	public static synchronized void reset() {
		stopped = false;
		alias = null;
	}
}
