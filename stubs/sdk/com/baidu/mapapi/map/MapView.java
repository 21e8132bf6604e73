/* Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that draws no map and holds the
 * BaiduMap that keeps the map's state. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/* Lifecycle calls the activity forwards; with nothing drawn there is nothing to do. */

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
