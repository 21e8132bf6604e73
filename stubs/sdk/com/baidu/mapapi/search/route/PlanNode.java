/* Stand-in for the Baidu map SDK's PlanNode: a route's start or end, a located point or a place
 * known only by its name in a city. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {

	/** Null for a place known only by its name, which no search here can locate. */
	final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location);
	}

	/**
	 * The city and place name are dropped, so a search from or to this node finds nothing. The
	 * SDK's search looks the place up by those names.
	 */
	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode(null);
	}
}
