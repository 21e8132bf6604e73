/*
 * Plans one driving route with the map SDK's RoutePlanSearch. The constructor attaches the result
 * listener, and either StartRoute form builds the end node and calls search. The listener then
 * closes the loading popup, draws the first returned route line and keeps its overlay in
 * routeOverlay, where the caller can reach it.
 */
package com.calriria.carmate.Control;

import DataBase.CacheDb;

import Tools.Tools;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.calriria.carmate.BaseAct;

/**
 * 驾车路线：从起点规划到终点（或当前城市里的一个地名），画在地图上。
 * RouteType is the index of the driving policy: 0 time first, 1 distance first, 2 fewer tolls.
 */
public class RoadSearch {

	/**
	 * This is null until a route has been drawn.
	 */
	public OverlayManager routeOverlay;

	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private LatLng startPoint, endPoint;
	private RoutePlanSearch mSearch = RoutePlanSearch.newInstance();

	public RoadSearch(BaiduMap map, MapView mapView, LatLng start, LatLng end) {
		mBaiduMap = map;
		mMapView = mapView;
		startPoint = start;
		endPoint = end;
		mSearch.setOnGetRoutePlanResultListener(RouteResult);
	}

	public void StartRoute(int RouteType) {
		// This form ends at the point given to the constructor.
		search(PlanNode.withLocation(endPoint), RouteType);
	}

	public void StartRoute(String EndName, int RouteType) {
		// The city name comes from the cached HomeInfo tag text, and EndName is looked up inside
		// that city.
		String city = Tools.getMarkString(CacheDb.getInstance().getValue("HomeInfo"), "cityname");
		search(PlanNode.withCityNameAndPlaceName(city, EndName), RouteType);
	}

	private void search(PlanNode end, int RouteType) {
		// RouteType indexes DrivingPolicy.values(), so an index past its end throws
		// ArrayIndexOutOfBoundsException.
		mSearch.drivingSearch(new DrivingRoutePlanOption()
				.from(PlanNode.withLocation(startPoint))
				.to(end)
				.policy(DrivingRoutePlanOption.DrivingPolicy.values()[RouteType]));
	}

	private OnGetRoutePlanResultListener RouteResult = new OnGetRoutePlanResultListener() {
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// The map view must sit in a BaseAct, or this cast throws.
			BaseAct act = (BaseAct) mMapView.getContext();
			act.dismissLoadingPopup();
			// The search is destroyed on its first result, whether it succeeded or not, so each
			// instance plans one route.
			mSearch.destroy();
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
				act.ShowToast("抱歉，未找到路线");
				return;
			}
			DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
			// Only the first of the returned route lines is drawn.
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			routeOverlay = overlay;
		}
	};
}
