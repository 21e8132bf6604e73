/* Stand-in for the Baidu map SDK's InfoWindow: a view shown above a map point. */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	private final View view;
	private final LatLng position;

	/**
	 * yOffset is dropped because nothing is drawn. The SDK's InfoWindow shifts its view vertically
	 * by that many pixels from the point.
	 */
	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
		this.position = position;
	}

	/* Test hooks. */

	public View getView() {
		return view;
	}

	public LatLng getPosition() {
		return position;
	}
}
