/*
 * Drives the home tab, its top-right popup, the city picker and the Me tab end to end under
 * Robolectric, against a Gateway that every test starts afresh. Each test checks which screens get
 * started, what reaches the CacheDb and which requests the gateway served. setUp prepares the
 * device, starts the gateway and stores LOGIN as user 1, and tearDown stops the gateway so no
 * server outlives a test. The static helpers here are shared with HomePagesJobsTest. next consumes
 * the application's queue of started intents, so every test must call it in the same order the app
 * starts screens.
 */
package com.calriria.carmate;

import static com.calriria.carmate.HomePagesJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.Main.TabView4Act;
import com.calriria.carmate.View.CarServiceAct;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.FeedBackAct;
import com.calriria.carmate.View.HousekeeperAct;
import com.calriria.carmate.View.IllegalQueryAct;
import com.calriria.carmate.View.MemberCodeBarAct;
import com.calriria.carmate.View.MemberEditAct;
import com.calriria.carmate.View.ModifyPwdAct;
import com.calriria.carmate.View.PushSettingAct;
import com.calriria.carmate.View.RoadMapAct;
import com.calriria.carmate.View.SelectCityAct;
import com.calriria.carmate.View.ShowTextAct;
import com.calriria.carmate.View.UserEditAct;
import com.calriria.carmate.View.UserSearchAct;
import com.calriria.carmate.View.WeatherAct;
import com.calriria.carmate.View.WebAct;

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
import Tools.Tools;
import Tools.UserInfo;
import cn.jpush.android.api.JPushInterface;
import gateway.Gateway;

/** The home, local-deals and Me jobs against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeMeJobsTest {

	/**
	 * Login record in the tag markup that Tools.getMarkString reads elsewhere in these tests. Its
	 * pwd of 123456 is the old password the change-password test types, and its nickname is what
	 * the Me tab shows before the profile is edited.
	 */
	static final String LOGIN = "<userid>1</userid><username>13800000001</username><phone>13800000001</phone>"
			+ "<nickname>老司机</nickname><photo></photo><pwd>123456</pwd>";
	/**
	 * Built in setUp and stopped in tearDown; tests read its served counts and collected lists to
	 * learn what the app requested.
	 */
	Gateway gateway;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		TestSupport.storeLogin(LOGIN, "1");
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/** Launches the app as its user does: splash, then the main screen it opens. */
	static MainAct launch() {
		// The splash screen starts MainAct on its own, so next waits for that intent and MainAct
		// is then built from it, receiving whatever extras the splash put in.
		Intent main = next(Robolectric.buildActivity(WelcomeAct.class).setup().get(), MainAct.class);
		MainAct act = Robolectric.buildActivity(MainAct.class, main).setup().get();
		// Runs before any test reaches a tab through its getInstance.
		TestSupport.attachTabs(act);
		return act;
	}

	/** The next screen started, which must be of this class. */
	static Intent next(Activity from, Class<?> screen) {
		// peekNextStartedActivity only looks without consuming, so the wait can poll; the timeout
		// is 20000 ms.
		TestSupport.waitFor(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		// Consumes the intent, so a later call to next sees the screen started after this one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Compares fully qualified class names, so a test that opens the wrong screen fails here
		// and not at a later lookup.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the next screen, which must be of this class. */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		// Builds the screen from the captured intent and runs it through setup, so the screen gets
		// the extras the caller put in.
		return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
	}

	/** Clicks the row of a menu or list that shows this text. */
	static void clickRow(View root, String text) {
		// A missing row fails with its text in the message instead of a NullPointerException.
		View row = row(root, text);
		assertTrue("no row " + text, row != null);
		row.performClick();
	}

	/**
	 * Depth-first search that returns the first match in child order, or null when no TextView in
	 * the tree shows the text. A matching TextView with its own click listener is returned as is;
	 * otherwise its direct parent is returned, for rows whose container carries the listener.
	 */
	private static View row(View root, String text) {
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View child = ((ViewGroup) root).getChildAt(i);
				// Only an exact match of the whole text counts, so a row showing "刷新数据" would not
				// match "刷新".
				if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
					return child.hasOnClickListeners() ? child : root;
				View found = row(child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * Spinner adapters fill after an asynchronous load, so this polls for up to 10 s until an
	 * adapter exists with exactly count items; a different final count times out.
	 */
	static void waitForItems(Spinner spinner, int count) {
		TestSupport.waitFor("spinner items", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == count, 10000);
	}

	/** Confirms the latest alert of ShowAlertView. */
	static void confirm(String message) {
		// Works only for dialogs that contain R.id.content and R.id.ok. The message must match
		// exactly before the ok button is clicked.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) alert.findViewById(R.id.content)).getText().toString());
		alert.findViewById(R.id.ok).performClick();
	}

	@Test
	public void homeTabShowsCityWeatherAndAdAndOpensItsScreens() {
		// Makes the gateway report version 2.0, which this test relies on to bring up the update
		// prompt confirmed further down.
		gateway.setVersion("2.0");
		MainAct main = launch();
		TabView1Act home = TabView1Act.getInstance();
		// The city label becomes visible only once the weather answer has arrived, so its
		// visibility is the signal that loading is done.
		TestSupport.waitFor("the weather", () -> home.findViewById(R.id.tv_City).getVisibility() == View.VISIBLE, 5000);
		assertEquals("广州", text(home, R.id.tv_City));
		assertEquals("18℃~25℃", text(home, R.id.tv_Weather));
		assertTrue(home.findViewById(R.id.btn_TopLeft).getBackground() instanceof BitmapDrawable);
		WebView ad = home.findViewById(R.id.web_TopAd);
		assertEquals("http://127.0.0.1/cyh/ad/?cityId=4401", shadowOf(ad).getLastLoadedUrl());
		// Calling the client directly stands for a tap on a link inside the ad; the app must open
		// it in WebAct with the link as the url extra.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://127.0.0.1/cyh/ad/?id=1");
		assertEquals("http://127.0.0.1/cyh/ad/?id=1", next(main, WebAct.class).getStringExtra("url"));

		// The update prompt arrives after the version check. Confirming it must start an
		// ACTION_VIEW intent to an https link ending in .apk.
		TestSupport.waitFor("the update prompt", () -> ShadowDialog.getLatestDialog() != null, 5000);
		confirm("发现程序有新版本");
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getData().toString().endsWith(".apk"));
		assertEquals("https", download.getData().getScheme());
		// Starting other screens must not have destroyed the home tab's activity.
		assertFalse("each tab keeps its activity", home.isDestroyed());

		// Each pair holds a button label and the screen it must open. The loop clicks them in
		// order and next consumes each intent before the following click.
		Object[][] buttons = { { "违章查询", IllegalQueryAct.class }, { "车还钱", CarServiceAct.class }, { "路况", RoadMapAct.class },
				{ "找车友", UserSearchAct.class }, { "记事本", HousekeeperAct.class }, { "保险", WebAct.class } };
		for (Object[] button : buttons) {
			TestSupport.findClickable(home.getWindow().getDecorView(), (String) button[0]).performClick();
			next(main, (Class<?>) button[1]);
		}
		home.findViewById(R.id.btn_TopLeft).performClick();
		next(main, WeatherAct.class);
	}

	@Test
	public void logOutClearsLoginStopsPushAndNextLaunchAsksToLogIn() {
		MainAct main = launch();
		TabView1Act home = TabView1Act.getInstance();
		// The top-right button opens the popup whose rows clickRow searches through
		// home.popupView.
		home.findViewById(R.id.btn_TopRight).performClick();
		clickRow(home.popupView, "退出登录");
		confirm("确认要退出登录吗？");
		// Logging out empties the stored login, stops push, finishes the tab and sets the
		// application's AllFinish flag.
		assertEquals("", CacheDb.getInstance().getValue("login_info"));
		assertTrue(JPushInterface.isPushStopped());
		assertTrue(home.isFinishing());
		assertTrue(CarMatApplication.getInstance().AllFinish);
		// With the login cleared, a fresh splash must lead to RegistrationAct instead of MainAct.
		next(Robolectric.buildActivity(WelcomeAct.class).setup().get(), RegistrationAct.class);

		// A different account, user 21, then logs in and reaches MainAct.
		next(AccountJobsTest.logIn("13800000021", "123456"), MainAct.class);
		Robolectric.buildActivity(MainAct.class).setup();
		// After push was stopped, a new MainAct must still send this user's push token; the wait
		// passes only on an updateTokenAndroid request carrying userId 21.
		TestSupport.waitFor("the new user's push token", () -> gateway.served().stream().anyMatch(
				r -> r.key.equals("User/updateTokenAndroid") && r.get("userId").equals("21")), 10000);
	}

	@Test
	public void switchCitySavesItAndHomeShowsItsWeather() {
		MainAct main = launch();
		TabView1Act home = TabView1Act.getInstance();
		home.findViewById(R.id.btn_TopRight).performClick();
		clickRow(home.popupView, "切换城市");
		SelectCityAct select = open(main, SelectCityAct.class);
		Spinner province = select.findViewById(R.id.sp_Province), city = select.findViewById(R.id.sp_City);
		// The lists load asynchronously; the province spinner holds 3 items and the city spinner
		// 2, with the stored city preselected.
		waitForItems(province, 3);
		waitForItems(city, 2);
		assertEquals("广东", province.getSelectedItem());
		assertEquals("广州", city.getSelectedItem());

		// Picking province index 1 reloads the city spinner, and the wait ends when its selected
		// item becomes 北京.
		province.setSelection(1);
		TestSupport.waitFor("Beijing's cities", () -> "北京".equals(city.getSelectedItem()), 10000);
		// Saving must update the home tab's city and weather, store cityid 1101 in HomeInfo and
		// finish the picker.
		select.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the new city on the home tab", () -> "北京".equals(text(home, R.id.tv_City)), 10000);
		assertEquals("-6℃~4℃", text(home, R.id.tv_Weather));
		assertEquals("1101", Tools.getMarkString(CacheDb.getInstance().getValue("HomeInfo"), "cityid"));
		assertTrue(select.isFinishing());
	}

	/** Opens the Me tab of a launched app and waits for its counters. */
	static TabView4Act meTab(MainAct main) {
		// Tab button 4 shows the Me tab; the gold counter reading 20 is taken as the sign that all
		// counters have loaded.
		main.findViewById(R.id.btn_Tab4).performClick();
		TabView4Act me = TabView4Act.getInstance();
		TestSupport.waitFor("the counters", () -> "20".equals(text(me, R.id.tv_huigold)), 10000);
		return me;
	}

	@Test
	public void meTabShowsCountersAndOpensSettingsAndLists() {
		MainAct main = launch();
		TabView4Act me = meTab(main);
		assertEquals("老司机", text(me, R.id.tv_nickname));
		assertEquals("经验:150", text(me, R.id.tv_jifen));
		assertEquals("等级:老司机", text(me, R.id.tv_rankname));
		assertEquals("11", text(me, R.id.tv_myforum));
		assertEquals("2", text(me, R.id.tv_myattention));
		assertEquals("1", text(me, R.id.tv_myfans));

		// Change password, push settings, feedback and the face start their own jobs' tests.
		ListView settings = me.findViewById(R.id.lv_List);
		// Settings items are addressed by list position: 6 shows a text screen, 4 opens the
		// contact dialog and 5 clears the cache.
		settings.performItemClick(null, 6, 0);
		assertEquals("重要申明", next(main, ShowTextAct.class).getStringExtra("title"));
		settings.performItemClick(null, 4, 0);
		AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
		// Contact item 0 starts a dial intent, read straight from the queue because its target is
		// not an app screen; item 2 opens a page in WebAct.
		shadowOf(contact).clickOnItem(0);
		assertEquals("tel:4000000000", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		settings.performItemClick(null, 4, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("http://weibo.com/u/1000000000", next(main, WebAct.class).getStringExtra("url"));

		((View) me.findViewById(R.id.tv_myforum).getParent()).performClick();
		assertEquals(2, next(main, TabView3Act.class).getIntExtra("Type", 0));
		((View) me.findViewById(R.id.tv_myfans).getParent()).performClick();
		assertEquals(0, next(main, ContactAct.class).getIntExtra("Type", -1));

		// Clearing the cache empties both HomeInfo and login_info and finishes MainAct, so it also
		// logs the user out.
		settings.performItemClick(null, 5, 0);
		confirm("确认要清除缓存吗？");
		assertEquals("", CacheDb.getInstance().getValue("HomeInfo"));
		assertEquals("", CacheDb.getInstance().getValue("login_info"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void editProfileSavesInfoAndFaceAndMeTabShowsThem() throws Exception {
		MainAct main = launch();
		TabView4Act me = meTab(main);
		me.findViewById(R.id.img_Face).performClick();
		Intent editIntent = next(main, UserEditAct.class);
		// UserEditAct is built from the captured intent so that main can later receive a result
		// for that same intent.
		UserEditAct edit = Robolectric.buildActivity(UserEditAct.class, editIntent).setup().get();
		Spinner city = edit.findViewById(R.id.sp_City);
		waitForItems(city, 2);
		type(edit, R.id.et_Name, "张三");
		type(edit, R.id.et_NickName, "小张");
		edit.findViewById(R.id.Rbtn_Sex2).performClick();
		city.setSelection(1);
		edit.findViewById(R.id.btn_Birthday).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).updateDate(1990, 4, 20);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the date callback before the button text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1990-05-20", text(edit, R.id.btn_Birthday));

		edit.findViewById(R.id.img_Face).performClick();
		// Photo-dialog item 0 starts an activity for result. The test answers it with a 16×16 PNG
		// in the imageData extra, which the screen uploads before showing its success toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("imageData", png.toByteArray()));
		TestSupport.waitForToast("上传成功");
		assertTrue(new UserInfo(edit).getFace() != null);

		// Saving finishes with RESULT_OK and rewrites login_info with the new sex (second radio
		// button), city (spinner index 1) and birthday. The pwd tag must survive the rewrite.
		edit.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("保存成功");
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		String login = CacheDb.getInstance().getValue("login_info");
		assertEquals("女", Tools.getMarkString(login, "sex"));
		assertEquals("深圳", Tools.getMarkString(login, "city"));
		assertEquals("1990-05-20", Tools.getMarkString(login, "birthday"));
		assertEquals("123456", Tools.getMarkString(login, "pwd"));

		// Feeding RESULT_OK back to main for the edit intent makes the Me tab show the new
		// nickname.
		shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, null);
		assertEquals("小张", text(me, R.id.tv_nickname));
	}

	@Test
	public void changePasswordChecksOldAndRepeatThenOnlyNewLogsIn() {
		MainAct main = launch();
		TabView4Act me = meTab(main);
		((ListView) me.findViewById(R.id.lv_List)).performItemClick(null, 1, 0);
		ModifyPwdAct modify = open(main, ModifyPwdAct.class);
		type(modify, R.id.et_Password, "654321");
		type(modify, R.id.et_NewPassword, "newpass");
		type(modify, R.id.et_NewPassword2, "newpass");
		modify.findViewById(R.id.btn_TopRight).performClick();
		// A wrong old password and a mismatched repeat are both rejected with a toast. The served
		// count of zero shows that neither attempt reached Member/ResetPwd.
		assertEquals("原密码错误！", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.et_Password, "123456");
		type(modify, R.id.et_NewPassword2, "newpas");
		modify.findViewById(R.id.btn_TopRight).performClick();
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gateway.served("Member/ResetPwd"));

		type(modify, R.id.et_NewPassword2, "newpass");
		modify.findViewById(R.id.btn_TopRight).performClick();
		// Only the third attempt succeeds; it finishes the screen and stores newpass as the cached
		// pwd.
		TestSupport.waitForToast("密码修改成功！");
		assertTrue(modify.isFinishing());
		assertEquals("newpass", Tools.getMarkString(CacheDb.getInstance().getValue("login_info"), "pwd"));

		// Afterwards the old password is refused at login and only the new one reaches MainAct.
		logIn("123456");
		TestSupport.waitForToast("密码错误！");
		next(logIn("newpass"), MainAct.class);
	}

	/** Logs in the seeded phone through the login popup of a new RegistrationAct. */
	static RegistrationAct logIn(String password) {
		// A fresh RegistrationAct opens its login popup through the text link, and the seeded
		// phone is typed with the given password. The act is returned so callers can wait on the
		// screen it starts.
		RegistrationAct act = Robolectric.buildActivity(RegistrationAct.class).setup().get();
		TestSupport.findClickable(act.getWindow().getDecorView(), "已有账号，登录").performClick();
		((EditText) act.popupView.findViewById(R.id.et_Phone)).setText("13800000001");
		((EditText) act.popupView.findViewById(R.id.et_Password)).setText(password);
		TestSupport.findClickable(act.popupView, "登录").performClick();
		return act;
	}

	@Test
	public void pushSettingsLoadFromAndSaveToTheGateway() {
		MainAct main = launch();
		((ListView) meTab(main).findViewById(R.id.lv_List)).performItemClick(null, 2, 0);
		PushSettingAct push = open(main, PushSettingAct.class);
		ToggleButton talk = push.findViewById(R.id.btn_talkpush);
		// The talk switch turns on only once the settings load from the gateway, so the wait
		// covers that load.
		TestSupport.waitFor("the switches", () -> talk.isChecked(), 10000);
		talk.setChecked(false);
		push.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("保存成功");
		assertTrue(push.isFinishing());
		// A fresh screen reloads the settings from the gateway. The weather switch being on marks
		// the load, after which the talk switch must be off as saved.
		PushSettingAct again = Robolectric.buildActivity(PushSettingAct.class).setup().get();
		TestSupport.waitFor("the saved switches", () -> ((ToggleButton) again.findViewById(R.id.btn_weatherpush)).isChecked(), 10000);
		assertFalse(((ToggleButton) again.findViewById(R.id.btn_talkpush)).isChecked());
	}

	@Test
	public void feedbackRefusesEmptyTextListsSentTextAndOpensReplies() {
		MainAct main = launch();
		((ListView) meTab(main).findViewById(R.id.lv_List)).performItemClick(null, 3, 0);
		FeedBackAct feedback = open(main, FeedBackAct.class);
		ListView list = feedback.findViewById(R.id.lv_List);
		// One earlier entry is listed. Sending with empty text is refused with a toast and sends
		// nothing, so the list stays at one row.
		TestSupport.waitFor("the list", () -> rows(list) == 1, 10000);
		feedback.findViewById(R.id.btn_TopRight).performClick();
		assertEquals("请输入您需要提交的意见！", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_content, "希望增加油价提醒");
		feedback.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the sent row", () -> rows(list) == 2, 10000);
		// The data rows sit at positions 1 and 2: the new unanswered entry comes first, above the
		// answered one.
		assertEquals("未回复", ((java.util.Map<?, ?>) list.getItemAtPosition(1)).get("remark"));
		assertEquals("已回复", ((java.util.Map<?, ?>) list.getItemAtPosition(2)).get("remark"));
		list.performItemClick(null, 1, 0);
		// An unanswered entry gives only a toast, while an answered one opens ShowTextAct with the
		// reply time and reply text joined by a newline.
		TestSupport.waitForToast("管理员还没有回复");
		list.performItemClick(null, 2, 0);
		assertEquals("2026-01-05 09:30\n已优化查询线路，谢谢反馈！", next(feedback, ShowTextAct.class).getStringExtra("content"));
	}

	@Test
	public void memberCardSendsNonMemberToEditAndShowsTheCardAfterSaving() {
		MainAct main = launch();
		WebAct web = Robolectric.buildActivity(WebAct.class, new Intent().putExtra("url", "http://127.0.0.1/")).setup().get();
		WebView page = web.findViewById(R.id.webView);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "openview://com.calriria.carmate.View.MemberCodeBarAct");
		MemberCodeBarAct card = open(web, MemberCodeBarAct.class);
		Intent editIntent = next(card, MemberEditAct.class);
		MemberEditAct edit = Robolectric.buildActivity(MemberEditAct.class, editIntent).setup().get();
		Spinner model = edit.findViewById(R.id.sp_clxh);
		waitForItems(model, 2);
		// The plate A123 is refused with a toast, while A12345 is accepted together with the other
		// fields and model index 1.
		type(edit, R.id.et_hphm, "A123");
		edit.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("请输入正确的号牌号码");
		type(edit, R.id.et_hphm, "A12345");
		type(edit, R.id.et_cjh, "LVS123");
		type(edit, R.id.et_fdjh, "E4567");
		model.setSelection(1);
		edit.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("保存成功");
		assertEquals(2, gateway.served("Member/updateMemberInfo"));

		// Returning RESULT_OK to the card reloads it. The visible edit-menu button and the member
		// state page show that the card is now displayed.
		shadowOf(card).receiveResult(editIntent, Activity.RESULT_OK, null);
		TestSupport.waitFor("the edit menu", () -> card.findViewById(R.id.btn_TopRight).getVisibility() == View.VISIBLE, 10000);
		assertTrue(shadowOf((WebView) card.findViewById(R.id.webView)).getLastLoadedUrl().contains("/cyh/member/state.php"));
		card.findViewById(R.id.btn_TopRight).performClick();
		clickRow(card.popupView, "编辑信息");
		// Editing again hands over the saved info, whose hphm carries the 粤 prefix before the
		// typed plate.
		String info = next(card, MemberEditAct.class).getStringExtra("MemberInfo");
		assertEquals("粤A12345", Tools.getMarkString(info, "hphm"));
		assertEquals("凯美瑞", Tools.getMarkString(info, "clxh"));
	}
}
