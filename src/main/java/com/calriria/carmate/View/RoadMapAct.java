/*
 * Traffic map screen built on the Baidu map and location libraries. Location fixes arrive every
 * second; each one moves the "my location" marker and is copied into the application singleton,
 * and only the first fix recenters the map. A route panel, toggled in and out of MainView, starts
 * a route search from the current fix. Nearby-shop markers are fetched after a type is picked in
 * PeripherTypeAct (request code 1). Request code 2 or the first alert option routes to the chosen
 * marker instead. A screen-bright wake lock is held while the screen is resumed and released on
 * pause and destroy.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.Trans;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.Control.PeripheryOverlay;
import com.calriria.carmate.Control.RoadInfoBroadcast;
import com.calriria.carmate.Control.RoadSearch;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * 路况及导航
 */
public class RoadMapAct extends BaseAct {

	// 地图控件
	private MapView mMapView = null;
	/**
	 * Taken from mMapView in onCreate, so InitView and the listener depend on onCreate having run.
	 */
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Only the first fix pans the map; later fixes move just the marker, so the user's own panning
	 * is not undone every second.
	 */
	private boolean isFirstLoc = true;
	/**
	 * The current route search; replaced on every RouteStart and set to null by removeRoute.
	 */
	private RoadSearch mRoadSearch;
	private RoadInfoBroadcast mRoadInfoBroadcast;
	private PeripheryOverlay mPeripheryOverlay;
	/**
	 * Non-null exactly while the route panel is attached to MainView; RouteOnClick uses it as its
	 * toggle flag.
	 */
	private View routeSearchView;
	/**
	 * Sent to PeripherTypeAct and replaced by its "data" result; it is also the id list sent with
	 * getAroundListWithIds.
	 */
	private String currSelectType = "";
	/**
	 * Passed with each server list to PeripheryOverlay.AddPoint.
	 */
	private ArrayList<String> p_TypeList = new ArrayList<String>();
	/**
	 * Null when not held, so acquireWakeLock creates and acquires at most one lock at a time.
	 */
	PowerManager.WakeLock wakeLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_roadmap);

		((TextView) findViewById(R.id.tv_Title)).setText("路况导航");
		// INVISIBLE rather than GONE, so the title bar layout keeps the button's space.
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
		
        //获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
		
	}

	@Override
	protected void InitView() {
		// 保持屏幕常亮
	    acquireWakeLock(); 
	    
	    // Sent under state -10, which none of this class's result handlers act on.
	    SendSocketMessage(false, 
                QueryString.getInstance().GetQueryString(this, QueryString.APIKey.RoadMapLogWrite, ""), -10);
		
		// 开启交通图  
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);  
		// Turns on the live traffic layer over the normal map.
		mBaiduMap.setTrafficEnabled(true);  
		// 地图缩放
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14.0f);  
		// Zoom level 14 is applied with animation before any location is known; the first fix
		// later pans without changing the zoom.
		mBaiduMap.animateMapStatus(u); 
		
		// 开启定位图层  
		mBaiduMap.setMyLocationEnabled(true);
		// NORMAL mode leaves the camera where it is on each fix; true shows direction; null keeps
		// the default marker icon.
		mBaiduMap.setMyLocationConfigeration(
			 new MyLocationConfiguration(
				  MyLocationConfiguration.LocationMode.NORMAL, true, null));
		// 定位初始化
		mLocClient = new LocationClient(this);
		// The listener is registered before start, so no early fix is missed.
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll coordinates are the ones the Baidu map uses, so fixes go straight into LatLng and
		// MyLocationData without conversion.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms, so onReceiveLocation runs about once a second.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// The announcer draws into MainView; its pending handler task is cancelled in onDestroy.
		mRoadInfoBroadcast = new RoadInfoBroadcast(
			this, (FrameLayout)findViewById(R.id.MainView));
		
		mPeripheryOverlay = new PeripheryOverlay(mMapView, this);
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Each fix updates the map marker and the shared coordinates; it returns early once
		 * onDestroy has set mMapView to null.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {

			// map view 销毁后不在处理新接收的位置  
			if (location == null || mMapView == null)
				return;

			// Direction is always 100, not the device heading.
			MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				.direction(100)
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
			
			// Narrowed to float, which keeps about seven significant digits, so a longitude such
			// as 116.404 keeps roughly four decimals.
			CarMatApplication.getInstance().Latitude = (float) location
				.getLatitude();
			CarMatApplication.getInstance().Longitude = (float) location
				.getLongitude();
			mBaiduMap.setMyLocationData(locData);
			
			// Cleared before panning, so only the first non-null fix recenters the map.
			if (isFirstLoc) {
				isFirstLoc = false;  
				LatLng ll = new LatLng(
						location.getLatitude(),
						location.getLongitude());  
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);  
				mBaiduMap.animateMapStatus(u);  
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	@Override
	protected void onPause() {
		// Releasing here lets the screen dim while the activity is in the background.
		mMapView.onPause();
		releaseWakeLock();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		// Reacquires the lock dropped in onPause; the null check in acquireWakeLock stops a second
		// lock when InitView has already acquired one.
		acquireWakeLock();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位  
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		releaseWakeLock();
		// Cancels the announcer's scheduled task so it does not run after the activity is gone.
		mRoadInfoBroadcast.objHandler.removeCallbacks(mRoadInfoBroadcast.mTasks);
		super.onDestroy();
	}

	private void acquireWakeLock()  {  
        if (wakeLock == null) {  
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);  
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness; the tag is this
            // class's canonical name.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,  
                    this.getClass().getCanonicalName());  
            wakeLock.acquire();  
        }  
    }  
      
    private void releaseWakeLock() {  
        if (wakeLock != null && wakeLock.isHeld()) {  
            wakeLock.release();  
            wakeLock = null;  
        }  
    }  
    
    /**
	 * 修改地图类型
	 * @param v
	 */
	public void MapStateOnClick(View v) {
		// btn_Tab1 selects the normal map; any other view id selects satellite, and both branches
		// swap the two tabs' colours.
		if (v.getId() == R.id.btn_Tab1) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			findViewById(R.id.btn_Tab1).setBackgroundResource(R.drawable.shape_select_left_select);
			findViewById(R.id.btn_Tab2).setBackgroundResource(R.drawable.shape_select_right);
			((Button)findViewById(R.id.btn_Tab1)).setTextColor(Color.WHITE);
			((Button)findViewById(R.id.btn_Tab2)).setTextColor(0xFF007AFF);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			findViewById(R.id.btn_Tab1).setBackgroundResource(R.drawable.shape_select_left);
			findViewById(R.id.btn_Tab2).setBackgroundResource(R.drawable.shape_select_right_select);
			((Button)findViewById(R.id.btn_Tab1)).setTextColor(0xFF007AFF);
			((Button)findViewById(R.id.btn_Tab2)).setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * 重置语音播报开关
	 * @param v
	 */
	public void BroadcastOnClick(View v){
	  // btnBroadcast1 stops the traffic announcements and any other id starts them.
	  if(v.getId()==R.id.btnBroadcast1){
	      findViewById(R.id.btnBroadcast1).setBackgroundResource(R.drawable.shape_select_left_select);
          findViewById(R.id.btnBroadcast2).setBackgroundResource(R.drawable.shape_select_right);
          ((Button)findViewById(R.id.btnBroadcast1)).setTextColor(Color.WHITE);
          ((Button)findViewById(R.id.btnBroadcast2)).setTextColor(0xFF007AFF);
          mRoadInfoBroadcast.Stop();
	  }else{
	      findViewById(R.id.btnBroadcast1).setBackgroundResource(R.drawable.shape_select_left);
          findViewById(R.id.btnBroadcast2).setBackgroundResource(R.drawable.shape_select_right_select);
          ((Button)findViewById(R.id.btnBroadcast1)).setTextColor(0xFF007AFF);
          ((Button)findViewById(R.id.btnBroadcast2)).setTextColor(Color.WHITE);
          mRoadInfoBroadcast.Start();
	  }
	}
	
	/**
	 * 开启路线查询
	 * @param v
	 */
	public void RouteOnClick(View v) {
		FrameLayout mainView = (FrameLayout) findViewById(R.id.MainView);
		// A second click removes the panel, along with any drawn route and nearby markers.
		if (routeSearchView != null) {
			removeRouteSearch();
		} else {
		    routeSearchView = LayoutInflater.from(this).inflate(
				R.layout.pop_routesearch, null);
		    routeSearchView.setLayoutParams(
		    	new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Trans.GetPX(145.0, this)));
		    mainView.addView(routeSearchView);
		}
	}
	
	/**
	 * 关闭路线查询
	 */
	private void removeRouteSearch() {
		FrameLayout mainView = (FrameLayout) findViewById(R.id.MainView);
		if (routeSearchView != null) {
			mainView.removeView(routeSearchView);
			routeSearchView = null;
			// Closing the panel also clears the route and the nearby-shop markers.
			removeRoute();
		}
	}
	
	/**
	 * 路线搜索
	 */
	public void RouteStartOnClick(View v) {
		// Needs the panel to be attached; this handler is reached from a button inside it.
		EditText et = (EditText)routeSearchView.findViewById(R.id.EditEndAddr);
		// Without a fix there is no start point, so the search is refused with a toast.
		if (mBaiduMap.getLocationData() == null) { ShowToast("正在定位，请稍后再试"); return; }
		
		// The end point is a placeholder (0,0) and the typed address is non-null, so RouteStart
		// takes the address branch. The route type is parsed from the button's tag; a non-numeric
		// tag throws NumberFormatException.
		RouteStart(new LatLng(mBaiduMap.getLocationData().latitude, mBaiduMap.getLocationData().longitude),
			new LatLng(0, 0), et.getText().toString(), Integer.valueOf(v.getTag().toString()));
		
		// The panel is hidden but stays attached and routeSearchView stays non-null, so the next
		// RouteOnClick removes it.
		routeSearchView.setVisibility(View.GONE);
	}
	
	/**
	 * 路线绘制
	 * @param startP 起点
	 * @param endP 终点
	 * @param endNote 终点文字描述
	 * @param RouteType 路线规则
	 */
	private void RouteStart(LatLng startP, LatLng endP, String endNote, int RouteType) {
		showLoadingPopup();
		// Clears the previous route and the nearby markers before a new RoadSearch replaces
		// mRoadSearch.
		removeRoute();
		mRoadSearch = new RoadSearch(mBaiduMap, mMapView, startP, endP);
		
		// A null endNote, used when routing to a marker, searches by coordinates; otherwise it
		// searches by the address text.
		if (endNote == null)
			mRoadSearch.StartRoute(RouteType);
	    else 
	    	mRoadSearch.StartRoute(endNote, RouteType);
	}
	
	/**
	 * 移除搜索路线
	 */
	private void removeRoute() {
		mBaiduMap.hideInfoWindow();
		if (mRoadSearch != null) {
			if (mRoadSearch.routeOverlay != null) {
				// The overlay may still be null if the search has not drawn a route yet.
				mRoadSearch.routeOverlay.removeFromMap();
			}
			mRoadSearch = null;
		}
		// Nearby markers are removed too, so routing to a marker clears every marker.
		mPeripheryOverlay.RemovePeriphery();
	}
	
	/**
	 * 周边商户选择
	 * @param v
	 */
	public void PeripherOnClick(View v) {
		Intent intent = new Intent(this, PeripherTypeAct.class);
		intent.putExtra("currSelectType", currSelectType);
		// Request code 1 is handled in ActivityRequest.
		ShowActivity(intent, 1);
	}
	
	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		if (requestCode == 1) {
			// Requires a non-null result intent; the type list and the selected ids are both kept
			// for use when the list reply arrives.
			p_TypeList = data.getStringArrayListExtra("list");
			currSelectType = data.getStringExtra("data");
			SendSocketMessage(
	        	true, 
	        	QueryString.getInstance().GetQueryString(
	        		this, QueryString.APIKey.getAroundListWithIds, currSelectType),
	        0);
		} else if (requestCode == 2) {
			// Request code 2 routes from the current fix to the marker point held by
			// mPeripheryOverlay.
			if (mBaiduMap.getLocationData() == null) { ShowToast("正在定位，请稍后再试"); return; }
			RouteStart(new LatLng(mBaiduMap.getLocationData().latitude, mBaiduMap.getLocationData().longitude),
				mPeripheryOverlay.MarkerPoint, null, 0);
		}
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		// State 0 is the getAroundListWithIds request sent in ActivityRequest.
		if (state == 0) {
			addPeripheryPoint(list);
		}
	}

	/**
	 * 画周边信息数据
	 */
	private void addPeripheryPoint(ArrayList<String> list) {
		mPeripheryOverlay.AddPoint(p_TypeList, list);
	}
	
	@Override
	protected void AlertViewSubmit(int Index, int Tag) { 
		// Tag 0 alert: option 0 opens the user profile using the marker info's "second" field, and
		// option 1 routes to the marker.
		if (Tag == 0) {
			if (Index == 0) {
				Intent intent = new Intent(this, UserInfoAct.class);
				intent.putExtra("userid", Tools.getMarkString(mPeripheryOverlay.MarkerInfo, "second"));
				ShowActivity(intent);
			} else if (Index == 1) {
				if (mBaiduMap.getLocationData() == null) { ShowToast("正在定位，请稍后再试"); return; }
				RouteStart(new LatLng(mBaiduMap.getLocationData().latitude, mBaiduMap.getLocationData().longitude),
					mPeripheryOverlay.MarkerPoint, null, 0);
			}
		}
		
	}
	
	/**
	 * 提交周边信息
	 * @param v
	 */
	public void PeripherSubmitOnClick(View v) {
		ShowActivity(PeripherySubmitAct.class);
	}
	
}
