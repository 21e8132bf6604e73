/*
 * Home tab screen: onCreate shows the layout, stores itself as the static instance, starts a
 * delayed callback with state 0 and sends a client-version request with state 0. When sleepResult
 * receives state 0, it fills the ad WebView and the weather header from the cached "HomeInfo"
 * string, both read with Tools.getMarkString. The version reply reaches SocketResultAllContent and
 * may raise an alert tagged 1, while the menu's logout item raises one tagged 0, and
 * AlertViewSubmit branches on that tag. Button handlers cast getParent() to MainAct to open
 * screens, so this activity has to be hosted inside MainAct.
 */
package com.calriria.carmate.Main;

import DataBase.CacheDb;

import NetWork.QueryString;
import NetWork.ThreadSleep;

import Tools.Tools;
import Tools.Trans;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import cn.jpush.android.api.JPushInterface;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.R;
import com.calriria.carmate.View.CarServiceAct;
import com.calriria.carmate.View.HousekeeperAct;
import com.calriria.carmate.View.IllegalQueryAct;
import com.calriria.carmate.View.RoadMapAct;
import com.calriria.carmate.View.SelectCityAct;
import com.calriria.carmate.View.UserSearchAct;
import com.calriria.carmate.View.WeatherAct;
import com.calriria.carmate.View.WebAct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * 首页
 * 
 */
public class TabView1Act extends BaseAct {
	private WebView web_TopAd;
	/**
	 * Assigned in onCreate so other code can reach the live home screen; it is null until the
	 * first onCreate.
	 */
	static TabView1Act instance = null;

	public static TabView1Act getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tabview1);
		instance = this;
		web_TopAd = (WebView) findViewById(R.id.web_TopAd);
		((TextView) findViewById(R.id.tv_Title)).setText("车友惠");

		// The last argument 0 is the state value that sleepResult checks before showing the ad and
		// the weather.
		new ThreadSleep(sleepHandler, 500, 0).start();
		// State 0 here sends the server reply to the version check in SocketResultAllContent.
		SendSocketMessage(
				false,
				QueryString.getInstance().GetQueryString(this,
						QueryString.APIKey.getClientVersion, ""), 0);
	}

	@Override
	protected void GestureInit() {
	}

	/**
	 * 等待时处理
	 * 
	 * @param state
	 *            0 等待500ms
	 */
	protected void sleepResult(int state) {
		super.sleepResult(state);
		// Only state 0 is handled, so the cached home data is read after the delay rather than
		// directly in onCreate.
		if (state == 0) {
			showAd();
			ShowWeather();
		}
	}

	// 显示天气
	public void ShowWeather() {
		// Temperature and image come from the first "row" inside the "weather" tag, while the city
		// name is a top-level tag of the same cached string.
		String HomeString = CacheDb.getInstance().getValue("HomeInfo");
		String weather = Tools.getMarkString(HomeString, "weather");
		String firstWeather = Tools.getMarkString(weather, "row");
		TextView tv_City = (TextView) findViewById(R.id.tv_City);
		TextView tv_Weather = (TextView) findViewById(R.id.tv_Weather);
		tv_City.setText(Tools.getMarkString(HomeString, "cityname"));
		// The city is also stored app-wide in CurrCity, not just shown in the header.
		CarMatApplication.getInstance().CurrCity = Tools.getMarkString(
				HomeString, "cityname");
		tv_Weather
				.setText(Tools.getMarkString(firstWeather, "temperature"));
		String img = Tools.getMarkString(firstWeather, "newpic");
		byte[] bitmapArray;
		// The "newpic" tag holds Base64 image bytes, which are decoded into a bitmap and set as
		// the background of the top-left button.
		bitmapArray = Base64.decode(img, Base64.DEFAULT);
		InputStream Is = new ByteArrayInputStream(bitmapArray);
		btn_TopLeft.setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeStream(Is)));
		// Fixes the button at 43 by 36, passed through Trans.GetPX, so the weather icon keeps one
		// size.
		btn_TopLeft.setLayoutParams(new LinearLayout.LayoutParams(Trans.GetPX(
				43, this), Trans.GetPX(36, this)));
		tv_City.setVisibility(View.VISIBLE);
		tv_Weather.setVisibility(View.VISIBLE);
	}
	
	/** 
     * 设置页面初始化 
     */ 
    private void showAd() {
    	
    	WebSettings webSettings = web_TopAd.getSettings(); 
    	webSettings.setLoadWithOverviewMode(true);
    	webSettings.setSupportZoom(true);
    	webSettings.setUseWideViewPort(true);
    	// Built-in zoom is turned on, setZoomControlGone then replaces the zoom controller, and
    	// built-in zoom is switched off again afterwards.
    	webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
        setZoomControlGone(web_TopAd);
        webSettings.setBuiltInZoomControls(false); 
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Cached content is used when present; otherwise the page loads from the network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK );  
        webSettings.setAppCacheEnabled(true);
        web_TopAd.setWebViewClient(wvc); 
		String HomeString = CacheDb.getInstance().getValue("HomeInfo");
		// Strips "amp;" so an escaped "&amp;" in the stored URL becomes "&". For example,
		// "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		web_TopAd.loadUrl(Tools.getMarkString(HomeString, "advurl").replace("amp;",""));
    } 
    
    @SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	public void setZoomControlGone(View view) {
    	   Field mZoomButtonsController;
    	   try {    
    	       // Reads a private WebView field by reflection. If the field is absent, the
    	       // exception is only printed and the zoom controls stay as they were.
    	       mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
    	       mZoomButtonsController.setAccessible(true);
    	       ZoomButtonsController mZoomButtonsControllerOb;
    	       // A new controller with its zoom controls set to GONE is written into the WebView
    	       // in place of its own, so no zoom buttons appear.
    	       mZoomButtonsControllerOb = new ZoomButtonsController(view);
    	       mZoomButtonsControllerOb.getZoomControls().setVisibility(View.GONE);
    	       try {
    	           mZoomButtonsController.set(view, mZoomButtonsControllerOb);
    	       } catch (IllegalArgumentException e) {
    	           e.printStackTrace();
    	       } catch (IllegalAccessException e) {
    	           e.printStackTrace();
    	       }
    	   } catch (SecurityException e) {
    	       e.printStackTrace();
    	   } catch (NoSuchFieldException e) {
    	       e.printStackTrace();
    	   }
    	}
    
	/**
	 * Every link tapped in the ad banner opens in WebAct through the parent MainAct. Returning
	 * true keeps the banner itself on its page.
	 */
	WebViewClient wvc = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(TabView1Act.this, WebAct.class);
			intent.putExtra("url", url);
			((MainAct) getParent()).ShowActivity(intent);
			return true;
		}
	};

	// 帮助中心
	public void HelpOnClick(View v) {
		((MainAct) getParent()).ShowActivity(UserSearchAct.class, 0);
	}

	// 菜单
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.SystemMenu = 1;
		Mp.AddMenu("切换城市", R.drawable.menu_logo_city);
		Mp.AddMenu("退出登录", R.drawable.menu_logo_exit);
		// The order of AddMenu calls sets the index that TopMenuOnClick receives: 0 switches city
		// and 1 logs out.
		Mp.CreateMenu(popupView, MenuOnClick);
	}

	protected void TopMenuOnClick(int Index) {// 按菜单栏
		super.TopMenuOnClick(Index);
		switch (Index) {
		case 0:
			((MainAct) getParent()).ShowActivity(SelectCityAct.class);
			break;
		case 1:
			// Tag 0 marks the logout confirmation for AlertViewSubmit.
			ShowAlertView("确认要退出登录吗？", "退出", "取消", 0);
			break;
		}
	}

	// 提交
	protected void AlertViewSubmit(int Index, int Tag) {
		super.AlertViewSubmit(Index, Tag);
		// Tag 0 logs out: it clears the saved login_info, sets the app-wide AllFinish flag,
		// unregisters and stops push, then finishes this screen.
		if (Tag == 0) {
			CacheDb.getInstance().setInfo("login_info", "", "");
			CarMatApplication.getInstance().AllFinish = true;
			JPushInterface.unRegister(this);
			JPushInterface.stopPush(this);
			finish();
		} else if (Tag == 1) { // 更新版本
			// Tag 1 comes from the new-version alert; the download link opens outside the app
			// through ACTION_VIEW.
			String url = "https://www.carmate.example/web/download/car_mate.apk";
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setData(Uri.parse(url));
			startActivity(mIntent);
			ShowToast("如果下载失败可以尝试使用WIFI并且更换UC浏览器进行下载！");
		}
	}

	// 天气
	public void topLeftOnClock(View v) {
		((MainAct) getParent()).ShowActivity(WeatherAct.class);
	}

	// 记事本
	public void NotesOnClick(View v) {
		((MainAct) getParent()).ShowActivity(HousekeeperAct.class);
	}

	// 违章情况
	public void IllegalOnClick(View v) {
		((MainAct) getParent()).ShowActivity(IllegalQueryAct.class);
	}

	// 车还钱
	public void MemberOnClick(View v) {
		((MainAct) getParent()).ShowActivity(CarServiceAct.class);
	}

	// 路况
	public void RoadMapOnClick(View v) {
		((MainAct) getParent()).ShowActivity(RoadMapAct.class);
	}

	// 保险
	public void InsuranceOnClick(View v) {
		Intent intent = new Intent(this, WebAct.class);
		// The server URL plus the default query parameters from QueryString, with the "#insurance"
		// fragment added at the end.
		intent.putExtra("url", "http://ip.carmate.example:8092/?1=1"
				+ QueryString.getInstance().GetDefaultString(this)
				+ "#insurance");
		((MainAct) getParent()).ShowActivity(intent);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 0) {
			// Prompts only when the reply has a non-empty version that differs from the installed
			// versionName; an equal or empty version does nothing.
			if (!CarMatApplication.getInstance().versionName.equals(Tools
					.getMarkString(res, "version"))
					&& !Tools.getMarkString(res, "version").equals("")) {
				ShowAlertView("发现程序有新版本", "更新", "取消", 1);
			}
		}
	}
}
