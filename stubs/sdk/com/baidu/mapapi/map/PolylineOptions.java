/* Stand-in for the Baidu map SDK's PolylineOptions: builds a Polyline. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	@Override
	Overlay createOverlay(BaiduMap map) {
		return new Polyline(map, points);
	}
}
