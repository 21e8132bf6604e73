/* Stand-in for the Baidu location SDK's BDLocation: one fix, taken from an Android Location as is
 * (no coordinate conversion). */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final float radius;

	BDLocation(Location fix) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		radius = fix.hasAccuracy() ? fix.getAccuracy() : 0f;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres, 0 when the fix has none. */
	public float getRadius() {
		return radius;
	}
}
