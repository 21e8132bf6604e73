/* Stand-in for the Baidu map SDK's Polyline: a line overlay that keeps its points and colour. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> points;
	private final int color;

	Polyline(BaiduMap map, List<LatLng> points, int color) {
		super(map);
		this.points = points;
		this.color = color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}
}
