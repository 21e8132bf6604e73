/* Stand-in for the Baidu map SDK's BaiduMap: renders nothing; keeps the map type, traffic layer,
 * my-location layer and data, overlays, map status, the info window shown and the marker click
 * listener, where a test can read them. */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private MapStatus mapStatus = new MapStatus(null, 12f);
	private InfoWindow infoWindow;
	private OnMarkerClickListener markerClickListener;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	BaiduMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The stand-in draws no location mark, so its look is not kept. */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	/** The location data last set, null before any. */
	public MyLocationData getLocationData() {
		return locationData;
	}

	/** Applies the update at once (no animation). */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/* Test hooks. */

	/** The overlays on the map, oldest first. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	/** The info window shown, null when none is. */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/** A tap on the marker: calls the marker click listener; false when there is none. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
