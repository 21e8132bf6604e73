/* Stand-in for the Baidu map SDK's route planning: no road network here, so a route between two
 * located points is the straight line from one to the other, and a place known only by its name
 * is not found. The result reaches the listener on the main looper, as the SDK's does. */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Arrays;

public class RoutePlanSearch {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		// The option's policy is never read, since the straight line is the only route. The SDK
		// plans by time, distance or fee according to the policy.
		if (option.from.location != null && option.to.location != null) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.routeLines.add(new DrivingRouteLine(Arrays.asList(option.from.location, option.to.location)));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
