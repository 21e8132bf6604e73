/* Stand-in for the SMSSDK's resource helper R: finds the app's resources by name. */
package cn.smssdk.framework.utils;

import android.content.Context;

public class R {

	/** The id of the string resource with this name in the app's package, 0 when there is none. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
