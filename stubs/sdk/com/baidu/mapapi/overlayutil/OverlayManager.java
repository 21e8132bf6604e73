/* Stand-in for the Baidu map SDK's overlay helper OverlayManager: adds a group of overlays to a
 * BaiduMap and removes them together. */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager {

	private final BaiduMap map;
	private final List<Overlay> added = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap map) {
		this.map = map;
	}

	/** The overlays this manager puts on the map. */
	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		removeFromMap();
		List<OverlayOptions> options = getOverlayOptions();
		if (options == null)
			return;
		for (OverlayOptions o : options)
			added.add(map.addOverlay(o));
	}

	public final void removeFromMap() {
		for (Overlay o : added)
			o.remove();
		added.clear();
	}
}
