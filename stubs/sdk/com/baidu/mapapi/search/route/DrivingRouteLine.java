/* Stand-in for the Baidu map SDK's DrivingRouteLine: one planned route, as the points it passes. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class DrivingRouteLine {

	private final List<LatLng> wayPoints;

	DrivingRouteLine(List<LatLng> wayPoints) {
		this.wayPoints = wayPoints;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}
}
