/* Stand-in for the Baidu map SDK's OnGetRoutePlanResultListener (driving results only). */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
