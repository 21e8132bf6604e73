/* Stand-in for the Baidu location SDK's LocationClient: start() asks Android's LocationManager for
 * GPS updates at the option's scan span and hands each fix (and the last known one) to the
 * registered listeners as a BDLocation, on the main looper. stop() removes the updates. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			deliver(fix);
		}
	};
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return;
		try {
			// Only GPS is asked, whatever openGps and coorType say. A scan span of 0 asks Android
			// for fixes as often as it gives them. Baidu's client locates only once when the span
			// is under 1000 ms.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0f,
					fixListener, Looper.getMainLooper());
			started = true;
			final Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(last);
					}
				});
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission", e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "no GPS provider", e);
		}
	}

	public void stop() {
		if (!started)
			return;
		started = false;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null)
			manager.removeUpdates(fixListener);
	}

	public boolean isStarted() {
		return started;
	}

	private void deliver(Location fix) {
		if (!started || fix == null)
			return;
		BDLocation location = new BDLocation(fix);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
			l.onReceiveLocation(location);
	}
}
