/*
 * Covers the weather screen, the cached car-services list, WebAct's link schemes, menu, sharing
 * and gallery bridge, and the local-deals tab, reusing HomeMeJobsTest's launch and navigation
 * helpers. setUp also clears the WeChat requests recorded by WXAPIFactory, so the sharing
 * assertions see only this test's requests.
 */
package com.calriria.carmate;

import static com.calriria.carmate.HomeMeJobsTest.clickRow;
import static com.calriria.carmate.HomeMeJobsTest.next;
import static com.calriria.carmate.HomeMeJobsTest.open;
import static com.calriria.carmate.HomeMeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.webkit.WebView;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.Main.TabView2Act;
import com.calriria.carmate.View.CaptureAct;
import com.calriria.carmate.View.CarServiceAct;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.IllegalOrderListView;
import com.calriria.carmate.View.MemberCodeBarAct;
import com.calriria.carmate.View.PayOrderAct;
import com.calriria.carmate.View.ShowTextAct;
import com.calriria.carmate.View.WeatherAct;
import com.calriria.carmate.View.WebAct;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import DataBase.CacheDb;
import gateway.Gateway;

/** The weather, car-service, web-page and local-deals jobs against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesJobsTest {

	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		TestSupport.storeLogin(HomeMeJobsTest.LOGIN, "1");
		WXAPIFactory.clearSentRequests();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * Returns 0 before an adapter is set, so waitFor conditions can poll it during loading.
	 * Otherwise it counts data rows only: an adapter of 3 with one header gives 2.
	 */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Calls a method of the page's "app" object, as the page's script does. */
	private static void callPage(WebView web, String method, String argument) throws Exception {
		// Fetches the object the page registered as "app" and calls its one-String method by
		// reflection. setAccessible lets non-public methods be reached, and reflection exceptions
		// propagate to fail the test.
		Object app = shadowOf(web).getJavascriptInterface("app");
		Method call = app.getClass().getDeclaredMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(app, argument);
	}

	@Test
	public void weatherShowsForecastPictureAndWarningsAndRefreshes() {
		MainAct main = HomeMeJobsTest.launch();
		TabView1Act.getInstance().findViewById(R.id.btn_TopLeft).performClick();
		WeatherAct weather = open(main, WeatherAct.class);
		ListView warnings = weather.findViewById(R.id.lv_List);
		// The warnings list holds one row once the load has finished.
		TestSupport.waitFor("the warnings", () -> rows(warnings) == 1, 10000);
		assertEquals("广州", text(weather, R.id.tv_city));
		assertEquals("18℃~25℃", text(weather, R.id.tv_temperature));
		assertTrue(text(weather, R.id.tv_time1).endsWith("多云"));
		assertTrue(text(weather, R.id.tv_time2).contains("16℃~21℃  小雨"));
		assertEquals("湿度：70%\n风向：东南风3级", text(weather, R.id.tv_sk));
		assertNotNull(((ImageButton) weather.findViewById(R.id.img_info)).getDrawable());

		// The first warning opens a WebAct whose url carries id=1, and the info picture opens a
		// text screen with the clothing index.
		warnings.performItemClick(null, 1, 0);
		assertTrue(next(weather, WebAct.class).getStringExtra("url").contains("Mode=Weather&Action=getContent&id=1&"));
		weather.findViewById(R.id.img_info).performClick();
		assertTrue(next(weather, ShowTextAct.class).getStringExtra("content").startsWith("穿衣指数：较舒适"));
		// The refresh row re-requests both the warnings and the weather, so each is served twice
		// in total.
		HomeMeJobsTest.clickRow(weather.getWindow().getDecorView(), "刷新");
		TestSupport.waitFor("the reload", () -> gateway.served("Weather/weatherWarnList") == 2, 10000);
		assertEquals(2, gateway.served("NewIndex/getWeather"));
	}

	@Test
	public void carServicesAreFetchedOnceThenReadFromCacheUntilRefresh() {
		MainAct main = HomeMeJobsTest.launch();
		clickRow(TabView1Act.getInstance().getWindow().getDecorView(), "车还钱");
		CarServiceAct services = open(main, CarServiceAct.class);
		ListView list = services.findViewById(R.id.lv_List);
		TestSupport.waitFor("the services", () -> rows(list) == 2, 10000);
		// The first open fetches the list and stores it under CarServiceCache. Position 2 opens
		// service 2 with the user, version and client added to its url.
		assertTrue(CacheDb.getInstance().getValue("CarServiceCache").contains("保养预约"));
		list.performItemClick(null, 2, 0);
		assertEquals("http://127.0.0.1/cyh/service/?id=2&userId=1&ver=1.0&clientType=Android",
				next(services, WebAct.class).getStringExtra("url"));

		// A second screen shows both rows at once with the gateway still at one fetch, so they
		// come from the cache; only onRefresh fetches again.
		CarServiceAct again = Robolectric.buildActivity(CarServiceAct.class).setup().get();
		assertEquals(2, rows(again.findViewById(R.id.lv_List)));
		assertEquals(1, gateway.served("Index5/getCarServiceList"));
		again.onRefresh();
		TestSupport.waitFor("the refetch", () -> gateway.served("Index5/getCarServiceList") == 2, 10000);
	}

	@Test
	public void webPageLinksMenuShareAndGallery() throws Exception {
		String page = "http://127.0.0.1/cyh/ad/?id=1";
		WebAct web = Robolectric.buildActivity(WebAct.class, new Intent().putExtra("url", page)).setup().get();
		WebView view = web.findViewById(R.id.webView);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		client.shouldOverrideUrlLoading(view, "submit://");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The order info is URL-encoded text wrapped in Base64, and PayOrderAct must receive it
		// with both layers undone: a%3D1 becomes a=1. The order name arrives percent-decoded.
		client.shouldOverrideUrlLoading(view, "pay://x?orderinfo=" + android.util.Base64.encodeToString("a%3D1".getBytes(), 0) + "&ordername=%E6%B4%97%E8%BD%A6");
		Intent pay = next(web, PayOrderAct.class);
		assertEquals("a=1", pay.getStringExtra("OrderInfo"));
		assertEquals("洗车", pay.getStringExtra("OrderName"));
		client.shouldOverrideUrlLoading(view, "openview://com.calriria.carmate.View.MemberCodeBarAct");
		next(web, MemberCodeBarAct.class);
		// openview only opens classes in the View package, so a Main class starts nothing.
		client.shouldOverrideUrlLoading(view, "openview://com.calriria.carmate.Main.TabView1Act");
		assertNull("a page opens no screen outside View", shadowOf(web).getNextStartedActivity());

		String detail = page + "&userId=1#discovery/7";
		client.shouldOverrideUrlLoading(view, detail);
		// onPageFinished makes the detail URL the current page, and collecting saves exactly that
		// URL for user 1.
		client.onPageFinished(view, detail);
		web.findViewById(R.id.btn_TopRight).performClick();
		clickRow(web.popupView, "收藏");
		TestSupport.waitForToast("收藏成功");
		assertEquals(detail, gateway.collected(1).get(0));
		web.findViewById(R.id.btn_TopRight).performClick();
		clickRow(web.popupView, "发送给微信好友");
		// Without WeChat installed, sharing shows a toast; after installWeChat each of the six
		// rows is tried, reopening the menu every time.
		assertEquals("需要安装微信后才能使用此功能", ShadowToast.getTextOfLatestToast());
		TestSupport.installWeChat();
		String[] rows = { "复制", "发送给微信好友", "我的消息", "我的订单", "首页", "咨询客服" };
		for (String row : rows) {
			web.findViewById(R.id.btn_TopRight).performClick();
			clickRow(web.popupView, row);
		}
		// The last row, customer service, shows a dialog of 4 items.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ClipboardManager clip = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		assertNotNull(clip.getPrimaryClip());
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests().get(0);
		assertEquals(0, sent.scene);
		// The shared request uses scene 0, the WXSceneSession constant for a single chat. Its link
		// has the userId value replaced by WEIBO_ACCOUNT, with the fragment kept.
		assertEquals(page + "&userId=WEIBO_ACCOUNT#discovery/7", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
		// Of the six rows only these two start screens, consumed in the order clicked. The home
		// row instead reloads the first page.
		next(web, IllegalOrderListView.class);
		assertEquals(1, next(web, ContactAct.class).getIntExtra("Type", 0));
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		// The template "javascript:setPic('%s')" is 23 characters long. After the capture result
		// the page must be called with %s filled in, giving a URL longer than 40.
		callPage(view, "showGallery", "javascript:setPic('%s')");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(web).getNextStartedActivityForResult().intent;
		assertEquals(CaptureAct.class.getName(), capture.getComponent().getClassName());
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(web).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("imageData", png.toByteArray()));
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:setPic('"));
		assertTrue(shadowOf(view).getLastLoadedUrl().length() > 40);
	}

	@Test
	public void localDealsTabLoadsItsPageOnceAndItsLinksOpenWebPages() throws Exception {
		MainAct main = HomeMeJobsTest.launch();
		main.findViewById(R.id.btn_Tab2).performClick();
		WebView view = TabView2Act.getInstance().findViewById(R.id.webView);
		String home = shadowOf(view).getLastLoadedUrl();
		// Switching to tab 2 loads the deals page with the user, version and client appended. A
		// page call to setUrl opens that link in WebAct.
		assertTrue(home.endsWith("?1=1&userId=1&ver=1.0&clientType=Android"));
		callPage(view, "setUrl", "http://127.0.0.1/deal/?id=3");
		assertEquals("http://127.0.0.1/deal/?id=3", next(main, WebAct.class).getStringExtra("url"));
		// After the page moves on, leaving tab 2 and coming back must not load the page again, so
		// the last URL stays the list.
		view.loadUrl("http://127.0.0.1/deal/list");
		main.findViewById(R.id.btn_Tab1).performClick();
		main.findViewById(R.id.btn_Tab2).performClick();
		assertEquals("http://127.0.0.1/deal/list", shadowOf(view).getLastLoadedUrl());
	}
}
