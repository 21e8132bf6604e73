/*
 * Holds app-wide state in the single Application instance that screens reach through getInstance.
 * This state covers the gateway settings and version read at startup, the last location fix, the
 * current city and flags such as AllFinish, which BaseAct checks on resume. onCreate sets the
 * instance before anything else, so getInstance works from the first screen. InitApplication
 * starts the cached-photo upload service, and CloseApplication stops it along with the location
 * client.
 */
package com.calriria.carmate;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.calriria.carmate.Service.UploadChachePhoto;

public class CarMatApplication extends Application {

	/**
	 * This is null until onCreate runs.
	 */
	private static CarMatApplication instance;

	public static CarMatApplication getInstance() {
		return instance;
	}

	/** The gateway's address and port, read from the manifest's NetGate and NetGatePort settings. */
	public String NetGate = "";
	/**
	 * Bundle.getInt gives 0 when the NetGatePort entry is absent. Only NameNotFoundException is
	 * caught, so the manifest is expected to declare meta-data.
	 */
	public int NetGatePort = 0;
	public String versionName = "";
	public String Weixin_APP_ID = "wxcarmate";
	/**
	 * These stay 0 until the first fix. Each fix is narrowed from double to float.
	 */
	public float Latitude = 0, Longitude = 0;
	public String CurrCity = "";
	/**
	 * Setting this makes each BaseAct screen finish when it resumes.
	 */
	public boolean AllFinish = false;
	public boolean isShowLogin = false;
	public int DownloadSize = 0;
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle settings = info.metaData;
			NetGate = settings.getString("NetGate");
			NetGatePort = settings.getInt("NetGatePort");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mLocationClient = new LocationClient(this);
		mMyLocationListener = new MyLocationListener();
	}

	/**
	 * Called once by MainAct: starts the upload of cached photos.
	 */
	public void InitApplication() {
		startService(new Intent(this, UploadChachePhoto.class));
	}

	/**
	 * Ends the background work when the app closes.
	 */
	public void CloseApplication() {
		stopService(new Intent(this, UploadChachePhoto.class));
		if (mLocationClient != null)
			mLocationClient.stop();
	}

	/**
	 * Keeps the last location fix for the queries that send the position.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix keeps the previous coordinates.
			if (location == null)
				return;
			Latitude = (float) location.getLatitude();
			Longitude = (float) location.getLongitude();
		}
	}
}
