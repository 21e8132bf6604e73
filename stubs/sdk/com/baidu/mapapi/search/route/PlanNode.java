/* Stand-in for the Baidu map SDK's PlanNode: a route's start or end, a located point or a place
 * known only by its name in a city. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {

	final LatLng location;
	final String city, name;

	private PlanNode(LatLng location, String city, String name) {
		this.location = location;
		this.city = city;
		this.name = name;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location, null, null);
	}

	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode(null, city, name);
	}
}
