/* Stand-in for the Baidu map SDK's MyLocationConfiguration: how the my-location layer is shown. The
 * stand-in draws no layer, so nothing of it is kept. */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
