package com.calriria.carmate.Control;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;

public class RoadSearch {

	public OverlayManager routeOverlay;

	public RoadSearch(BaiduMap map, MapView mapView, LatLng start, LatLng end) {
	}

	public void StartRoute(int RouteType) {
	}

	public void StartRoute(String EndName, int RouteType) {
	}
}
