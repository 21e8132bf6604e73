/* Stand-in for the Baidu map SDK's BitmapDescriptorFactory. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/** Keeps a copy, so the caller may recycle its bitmap. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		return new BitmapDescriptor(bitmap.copy(config, false));
	}
}
