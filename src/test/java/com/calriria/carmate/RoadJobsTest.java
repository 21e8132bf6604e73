/*
 * Drives the road map screen and the nearby-points screens through Robolectric, with a local
 * Gateway recording requests and Android's location, speech, power and AsyncTask machinery
 * shadowed. setUp grants fine location, enables GPS and diverts every AsyncTask into heldTasks so
 * icon downloads run only when loadIcons says so. The helpers build one path for most tests:
 * openRoadMap gives a map centred on a GPS fix, openTypes and choose pick point types and hand the
 * choice back as Android would, showPoints waits for the new markers, and openMarker taps a marker
 * and its info window button. Tests then follow routes, broadcast reports, point pages and
 * comments, and reported points.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.View.PeripherTypeAct;
import com.calriria.carmate.View.PeripheryAct;
import com.calriria.carmate.View.PeripherySubmitAct;
import com.calriria.carmate.View.RoadMapAct;
import com.calriria.carmate.View.SendTopicAct;
import com.calriria.carmate.View.UserInfoAct;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/** The road map, its broadcast, routes and nearby points against the gateway and map stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RoadJobsTest {

	/** My position: near the seeded gas station and camera, far from the other gas station. */
	private static final double LAT = 23.1291, LNG = 113.2644;

	private Gateway gateway;
	/** AsyncTasks (the type icons' download) held until a test runs them. */
	private final List<Runnable> heldTasks = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		// Device, Gateway and login come first, so the later setUp steps and every screen act on
		// fresh state.
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		TestSupport.storeLogin("<userid>1</userid><phone>13800000001</phone><nickname>老司机</nickname>", "1");
		// Without this grant and an enabled GPS provider the map gets no fixes from
		// simulateLocation.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// From here every AsyncTask lands in heldTasks instead of running; tearDown's reset
		// restores normal execution.
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		gateway.stop();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix through Android's location service. */
	private static void fix(double lat, double lng) {
		// Accuracy, wall time and elapsed time are all set so the fix is a complete, current
		// location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Advancing the clock a second first gives each successive fix a later elapsed-realtime
		// stamp than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		// Idling delivers the location callback on the main looper before the caller inspects the
		// map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BaiduMap map(Activity act) {
		return ((MapView) act.findViewById(R.id.bmapView)).getMap();
	}

	/** The road map opened and located at my position. */
	private static RoadMapAct openRoadMap() {
		RoadMapAct act = Robolectric.buildActivity(RoadMapAct.class).setup().get();
		fix(LAT, LNG);
		// The map only has location data once the fix has reached it, so this proves the screen is
		// listening.
		assertNotNull(map(act).getLocationData());
		return act;
	}

	private static void click(Activity act, String text) {
		TestSupport.findClickable(act.getWindow().getDecorView(), text).performClick();
	}

	/**
	 * A new list is built on every call, so callers may change it without touching the map's
	 * overlays.
	 */
	private static <T extends Overlay> List<T> overlays(Activity act, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		for (Overlay o : map(act).getOverlays())
			if (kind.isInstance(o))
				found.add(kind.cast(o));
		return found;
	}

	private static Marker marker(Activity act, String titleStart) {
		for (Marker m : overlays(act, Marker.class))
			if (m.getTitle().startsWith(titleStart))
				return m;
		// null means no marker title starts with the given text, which tests use to prove a point
		// stayed off the map.
		return null;
	}

	/** Taps the marker, then the button of its info window. */
	private static void openMarker(Activity act, String titleStart) {
		// The info window appears only after the marker click, so the button is looked up
		// afterwards.
		map(act).clickMarker(marker(act, titleStart));
		map(act).getInfoWindow().getView().findViewById(R.id.imageButton1).performClick();
	}

	/** The types screen the map's nearby button opens, with its types listed and their icons held back. */
	private static PeripherTypeAct openTypes(RoadMapAct map) {
		click(map, "周边");
		PeripherTypeAct types = Robolectric.buildActivity(PeripherTypeAct.class,
				shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		GridView grid = types.findViewById(R.id.gridView1);
		// The grid's adapter is set only when the types have arrived from the Gateway.
		TestSupport.waitFor("the point types", () -> grid.getAdapter() != null, 10000);
		return types;
	}

	private void loadIcons() {
		// Runs the held tasks in arrival order; idling then delivers their results on the main
		// thread so the icons are in place.
		while (!heldTasks.isEmpty())
			heldTasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the named types not yet ticked, presses done and hands the choice back to the map, as Android would. */
	private static void choose(RoadMapAct map, PeripherTypeAct types, String... names) {
		// isLoadPhoto marks a ticked type, so only unticked names are clicked; clicking a ticked
		// one would untick it.
		GridView grid = types.findViewById(R.id.gridView1);
		for (String name : names)
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (((CellEntity) grid.getAdapter().getItem(i)).first.equals(name)
						&& !((CellEntity) grid.getAdapter().getItem(i)).isLoadPhoto)
					grid.performItemClick(null, i, 0);
		types.findViewById(R.id.btn_TopRight).performClick();
		// Done finishes the types screen at once with the chosen types as its result intent.
		assertTrue(types.isFinishing());
		// The types screen was built by hand, so its result is passed to the map explicitly.
		shadowOf(map).receiveResult(types.getIntent(), Activity.RESULT_OK, shadowOf(types).getResultIntent());
	}

	/** The nearby points of these types on the map. */
	private void showPoints(RoadMapAct map, int markers, String... names) {
		PeripherTypeAct types = openTypes(map);
		// Types cannot be ticked until their icons load, so the held downloads must run before
		// choose.
		loadIcons();
		// Snapshot of the markers already shown, used to tell the fresh set apart.
		List<Marker> before = overlays(map, Marker.class);
		choose(map, types, names);
		// removeAll returns true if any old marker is still present, so the wait ends only when
		// the count matches and every marker is new.
		TestSupport.waitFor("the points as markers", () -> overlays(map, Marker.class).size() == markers
				&& !overlays(map, Marker.class).removeAll(before), 10000);
	}

	private static Polyline waitForRoute(RoadMapAct map) {
		TestSupport.waitFor("a route", () -> overlays(map, Polyline.class).size() == 1, 10000);
		// A route is drawn as exactly one Polyline; the wait fails if none or several appear.
		return overlays(map, Polyline.class).get(0);
	}

	@Test
	public void roadMapFromHomeLogsLocatesAndSwitchesMapType() {
		MainAct main = TestSupport.startMain();
		TestSupport.findClickable(TabView1Act.getInstance().getWindow().getDecorView(), "路况").performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<RoadMapAct> controller = Robolectric.buildActivity(RoadMapAct.class, intent).setup();
		RoadMapAct act = controller.get();
		BaiduMap map = map(act);
		// Opening the map writes one road log to the Gateway, which arrives on its own thread.
		TestSupport.waitFor("the road log", () -> gateway.served("Interaction/TrafficLogWrite") == 1, 10000);
		assertTrue(map.isTrafficEnabled());
		assertTrue(map.isMyLocationEnabled());
		// The screen holds a wake lock while visible; the end of this test checks its release and
		// reacquisition.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The first fix centres the map on LAT, LNG exactly.
		fix(LAT, LNG);
		assertEquals(LAT, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(LNG, map.getMapStatus().target.longitude, 1e-9);
		// A second fix 0.005 degrees north updates the location data but leaves the map's centre
		// at LAT.
		fix(LAT + 0.005, LNG);
		assertEquals(LAT + 0.005, map.getLocationData().latitude, 1e-9);
		assertEquals("only the first fix centres the map", LAT, map.getMapStatus().target.latitude, 1e-9);

		// Satellite mode turns its own button's text white and the normal button's text to
		// 0xFF007AFF.
		act.findViewById(R.id.btn_Tab2).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals(Color.WHITE, ((Button) act.findViewById(R.id.btn_Tab2)).getCurrentTextColor());
		assertEquals(0xFF007AFF, ((Button) act.findViewById(R.id.btn_Tab1)).getCurrentTextColor());
		act.findViewById(R.id.btn_Tab1).performClick();
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
		assertEquals(Color.WHITE, ((Button) act.findViewById(R.id.btn_Tab1)).getCurrentTextColor());

		// Pausing releases the wake lock, resuming takes it again, and destroying leaves it
		// released.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Gives a poll that was wrongly started the time to reach the gateway. */
	private static void settle() {
		// Real wall-clock sleep, since a wrongly started poll would run on a background thread
		// that looper idling does not drive.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void broadcastReadsEachReportAndStopsWhenTurnedOff() {
		RoadMapAct act = openRoadMap();
		ViewGroup mainView = act.findViewById(R.id.MainView);
		int views = mainView.getChildCount();
		// Turning the broadcast on schedules the first road poll 10 seconds later.
		act.findViewById(R.id.btnBroadcast2).performClick();
		// At 9 seconds the poll must not have fired, so the Gateway has served no road condition
		// request yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		settle();
		assertEquals("the first poll waits 10 s", 0, gateway.served("AroundSearch/getRoadCondition"));
		// The final second reaches the 10-second mark and the poll fires, adding one report view
		// to MainView.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor("the first report", () -> mainView.getChildCount() == views + 1, 10000);
		View report = mainView.getChildAt(views);
		assertEquals("摄像头", ((TextView) report.findViewById(R.id.textView2)).getText().toString());
		assertEquals("天河路口新装了测速摄像头", ((TextView) report.findViewById(R.id.textView1)).getText().toString());
		// Pressing the report's own button dismisses the view, returning MainView to its former
		// child count.
		report.findViewById(R.id.btnBroadcast).performClick();
		assertEquals(views, mainView.getChildCount());

		// The speech engine starts, reads the report, and each reading's end brings the next one.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Speech begins only after a successful init, which the shadow does not send on its own.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Each check advances the looper half a second so every finished reading can trigger the
		// next until all three are spoken.
		TestSupport.waitFor("all reports read", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(tts).getSpokenTextList().size() == 3 && mainView.getChildCount() == views;
		}, 10000);
		// Each spoken line is the report's type, two commas, then its text.
		assertEquals(java.util.Arrays.asList("摄像头,,天河路口新装了测速摄像头", "交通台,,广园快速路往东方向车多缓行",
				"车友报料,,机场高速出城方向畅通"), shadowOf(tts).getSpokenTextList());

		// Turning the broadcast off shuts the speech engine down.
		act.findViewById(R.id.btnBroadcast1).performClick();
		assertTrue(shadowOf(tts).isShutdown());
		// Three more minutes of looper time and a real pause show no further poll: the Gateway
		// still counts the one from before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		settle();
		assertEquals("turned off, it polls no more", 1, gateway.served("AroundSearch/getRoadCondition"));
	}

	@Test
	public void routeGoesToTheTappedPointAndIsReplacedAndRemoved() {
		RoadMapAct act = openRoadMap();
		// Two markers, the gas station and the camera, appear near my position.
		showPoints(act, 2, "加油站", "摄像头");
		openMarker(act, "天河路口新装了测速摄像头");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the camera's dialog asks for a route; item 0 opens its reporter's user page.
		shadowOf(dialog).clickOnItem(1);
		Polyline route = waitForRoute(act);
		// The route runs from my position at LAT to the camera near 23.1295.
		assertEquals(LAT, route.getPoints().get(0).latitude, 1e-9);
		assertEquals(23.1295, route.getPoints().get(1).latitude, 1e-5);
		// Drawing a route clears the point markers, so they must be shown again before the next
		// tap.
		assertTrue("the points go with the route", overlays(act, Marker.class).isEmpty());

		showPoints(act, 2, "加油站", "摄像头");
		openMarker(act, "中石化天河加油站");
		ShadowActivity.IntentForResult page = shadowOf(act).getNextStartedActivityForResult();
		// The gas station opens its point page with request code 2, which the map uses to act on
		// the page's result.
		assertEquals(2, page.requestCode);
		PeripheryAct point = Robolectric.buildActivity(PeripheryAct.class, page.intent).setup().get();
		click(point, "驾车去那里");
		// The result code the point page set on its drive button is handed back as Android would.
		shadowOf(act).receiveResult(page.intent, shadowOf(point).getResultCode(), null);
		// The old route must be replaced, not added to: still one Polyline, now ending near the
		// gas station at 23.13.
		TestSupport.waitFor("the new route", () -> overlays(act, Polyline.class).size() == 1
				&& Math.abs(overlays(act, Polyline.class).get(0).getPoints().get(1).latitude - 23.13) < 1e-5, 10000);

		// The first press opens the route bar, the second closes it, removing the route and the
		// address field's view.
		click(act, "路线");
		click(act, "路线");
		assertTrue(overlays(act, Polyline.class).isEmpty());
		assertNull(act.findViewById(R.id.EditEndAddr));
	}

	@Test
	public void routeToATypedPlaceFindsNoneAndSaysSo() {
		RoadMapAct act = Robolectric.buildActivity(RoadMapAct.class).setup().get();
		click(act, "路线");
		((EditText) act.findViewById(R.id.EditEndAddr)).setText("广州塔");
		// Without a fix the route search is refused with a toast and nothing is sent.
		click(act, "距离优先");
		assertEquals("正在定位，请稍后再试", ShadowToast.getTextOfLatestToast());
		fix(LAT, LNG);
		click(act, "距离优先");
		// Once located, the search hides the input bar before the answer comes back.
		assertEquals(View.GONE, ((View) act.findViewById(R.id.EditEndAddr).getParent()).getVisibility());
		TestSupport.waitForToast("抱歉，未找到路线");
		// After the failure toast the progress dialog must be dismissed and no route drawn.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(overlays(act, Polyline.class).isEmpty());
	}

	@Test
	public void nearbyPointsOfTheChosenTypesAppearAndAUserPointOffersItsUser() {
		RoadMapAct act = openRoadMap();
		PeripherTypeAct types = openTypes(act);
		GridView grid = types.findViewById(R.id.gridView1);
		// The Gateway offers four point types.
		assertEquals(4, grid.getAdapter().getCount());
		// Tapping a type before its icon loads only shows the initializing toast and does not tick
		// it.
		grid.performItemClick(null, 0, 0);
		assertEquals("正在初始化，请稍后...", ShadowToast.getTextOfLatestToast());
		loadIcons();
		assertNotNull(((CellEntity) grid.getAdapter().getItem(0)).photo);
		// Choosing these two types sends their ids as 1,4 in the nearby request checked below.
		choose(act, types, "加油站", "摄像头");

		TestSupport.waitFor("the points as markers", () -> overlays(act, Marker.class).size() == 2, 10000);
		// The marker title carries the point's name, a row of filled and empty stars, and its
		// reply count.
		assertEquals("中石化天河加油站\n\u2605\u2605\u2605\u2605\u2606 回复:2", marker(act, "中石化").getTitle());
		assertNotNull(marker(act, "中石化").getIcon());
		// Only points near my position are shown, so the distant gas station has no marker.
		assertNull("a point far away stays off", marker(act, "中石油萝岗加油站"));
		Gateway.Request asked = gateway.served().stream().filter(r -> r.key.equals("AroundSearch/getAroundList"))
				.findFirst().get();
		assertEquals("1,4", asked.get("ids"));
		assertEquals(LAT, Double.parseDouble(asked.get("lat")), 1e-4);

		// Item 0 of the camera's dialog opens the page of the user who reported it, user 21.
		openMarker(act, "天河路口新装了测速摄像头");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent user = shadowOf(act).getNextStartedActivity();
		assertEquals(UserInfoAct.class.getName(), user.getComponent().getClassName());
		assertEquals("21", user.getStringExtra("userid"));
	}

	@Test
	public void pointPageShowsStarsAndCommentsAndANewCommentMovesTheRating() {
		RoadMapAct act = openRoadMap();
		showPoints(act, 1, "加油站");
		openMarker(act, "中石化天河加油站");
		PeripheryAct point = Robolectric.buildActivity(PeripheryAct.class,
				shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("中石化天河加油站", ((TextView) point.findViewById(R.id.tv_content)).getText().toString());
		// Four filled stars and an empty fifth show the point's current rating.
		assertEquals(R.drawable.star_b, shadowOf(point.findViewById(R.id.btn_Star4).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.star, shadowOf(point.findViewById(R.id.btn_Star5).getBackground()).getCreatedFromResId());
		android.widget.ListView list = point.findViewById(R.id.lv_List);
		TestSupport.waitFor("the comments", () -> list.getAdapter() != null
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2, 10000);
		// With only two comments there is no second page, so the load-more footer stays hidden.
		assertEquals("one page of comments: nothing more to load", View.GONE,
				point.findViewById(R.id.xlistview_footer_content).getVisibility());

		point.findViewById(R.id.btn_TopRight).performClick();
		ShadowActivity.IntentForResult comment = shadowOf(point).getNextStartedActivityForResult();
		SendTopicAct send = Robolectric.buildActivity(SendTopicAct.class, comment.intent).setup().get();
		// A one-star comment lowers the point's rating, which the refreshed marker title below
		// shows.
		send.findViewById(R.id.btn_Star1).performClick();
		((EditText) send.findViewById(R.id.et_content)).setText("洗手间很干净");
		send.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the comment sent", send::isFinishing, 10000);
		// The point page was built by hand, so the comment screen's result is delivered explicitly
		// to trigger its reload.
		shadowOf(point).receiveResult(comment.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		TestSupport.waitFor("the new comment", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
				.getCount() == 3, 10000);
		assertEquals("洗手间很干净", ((CellEntityV2) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
				.getItem(0)).getValueWithKey("content"));

		// Showing the points again fetches the updated rating: three filled stars and three
		// replies.
		showPoints(act, 1, "加油站");
		assertEquals("中石化天河加油站\n\u2605\u2605\u2605\u2606\u2606 回复:3", marker(act, "中石化").getTitle());

		// The point's id is read from the row string the map passed to the point page.
		String pid = Tools.Tools.getMarkString(point.getIntent().getStringExtra("rowString"), "second");
		// Thirteen more comments sent straight to the Gateway bring the point to sixteen.
		for (int i = 0; i < 13; i++)
			new NetWork.SocketCon().SocketConPostString("127.0.0.1", gateway.getPort(), NetWork.QueryString.getInstance()
					.GetQueryString(point, NetWork.QueryString.APIKey.sendPeripheryReviewWithId, pid, "第" + i + "条", 5));
		// A raw count of 17 after the refresh and 18 after loading more means the first page
		// leaves exactly one of the sixteen comments for the footer.
		point.onRefresh();
		TestSupport.waitFor("a full first page", () -> list.getAdapter().getCount() == 17, 10000);
		assertEquals(View.VISIBLE, point.findViewById(R.id.xlistview_footer_content).getVisibility());
		point.findViewById(R.id.xlistview_footer_content).performClick();
		TestSupport.waitFor("the second page below the first", () -> list.getAdapter().getCount() == 18, 10000);

		// A request line built by hand in the format the Gateway parses, proving it reads the
		// contents field of an addComment request.
		new NetWork.SocketCon().SocketConPostString("127.0.0.1", gateway.getPort(),
				"UP004|/cyh/index.php||Mode=AroundSearch&Action=addComment&pid=" + pid + "&star=5&contents=第13条");
		assertEquals("第13条", gateway.served().get(gateway.served().size() - 1).get("contents"));
	}

	@Test
	public void reportedPointFromTheFastMenuAppearsNearby() {
		RoadMapAct map = openRoadMap();
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		((ViewGroup) main.findViewById(R.id.btn_Tab1).getParent()).getChildAt(2).performClick();
		PopupWindow fastMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TestSupport.findClickable(fastMenu.getContentView(), "发布周边").performClick();
		PeripherySubmitAct act = Robolectric.buildActivity(PeripherySubmitAct.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Spinner type = act.findViewById(R.id.sp_Type);
		TestSupport.waitFor("the point types", () -> type.getAdapter() != null, 10000);
		// The submit screen opens with the type at position 3 already selected.
		assertEquals(3, type.getSelectedItemPosition());

		// An empty description is refused on the device, so the Gateway sees no addAroundInfo
		// request.
		act.findViewById(R.id.btn_TopRight).performClick();
		assertEquals("请输入介绍！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gateway.served("AroundSearch/addAroundInfo"));
		((EditText) act.findViewById(R.id.et_Note)).setText("黄埔大道有移动测速");
		((EditText) act.findViewById(R.id.et_Address)).setText("黄埔大道中");
		act.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("提交成功");
		assertTrue(act.isFinishing());

		// The new report shows beside the seeded camera, titled with its note and address joined
		// by a space.
		showPoints(map, 2, "摄像头");
		assertNotNull(marker(map, "黄埔大道有移动测速 黄埔大道中"));
		PeripherTypeAct again = openTypes(map);
		GridView grid = again.findViewById(R.id.gridView1);
		// Reopening the types screen shows the type chosen last time already ticked.
		assertTrue("the chosen type comes back ticked", ((CellEntity) grid.getAdapter().getItem(3)).isLoadPhoto);

		// With the Gateway stopped the type load fails with a network error toast and no types are
		// set.
		gateway.stop();
		PeripherySubmitAct offline = Robolectric.buildActivity(PeripherySubmitAct.class).setup().get();
		TestSupport.waitForToast("网络错误！");
		((EditText) offline.findViewById(R.id.et_Note)).setText("黄埔大道有移动测速");
		offline.findViewById(R.id.btn_TopRight).performClick();
		// With no types loaded the type check fails first, even though the description is filled.
		assertEquals("请选择类型！", ShadowToast.getTextOfLatestToast());
	}
}
