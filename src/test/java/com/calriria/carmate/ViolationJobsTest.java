/*
 * Robolectric tests of the violation features, driving real activities against a Gateway started
 * on loopback for each test: plate queries with and without code pictures, saved cars, copying
 * ticked rows, paying with drivers and late fees, and the order lists. setUp resets the device,
 * starts the gateway, stores a login for user 1 and checks that WelcomeAct moves on to MainAct, so
 * every test begins logged in. tearDown stops the gateway, and the next test's Gateway reads its
 * seed again, so no state crosses tests. Helpers open screens, fill forms and read list rows;
 * every wait goes through TestSupport.waitFor with a time bound.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.View.ForfeitShowAct;
import com.calriria.carmate.View.IllegalOrderListView;
import com.calriria.carmate.View.IllegalQueryAct;
import com.calriria.carmate.View.IllegalShowAct;
import com.calriria.carmate.View.ManInfoAct;
import com.calriria.carmate.View.ManInfoAddAct;
import com.calriria.carmate.View.PayOrderAct;
import com.calriria.carmate.View.WebAct;
import com.calriria.carmate.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

import Tools.Tools;
import gateway.Gateway;

/** The violation jobs against the gateway stand-in and its loopback site: query, cars, share, pay, orders. */
@RunWith(RobolectricTestRunner.class)
public class ViolationJobsTest {

	/**
	 * The running test's gateway; assertions read its served counters, lastCode and order states.
	 */
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		// Stored as tag text under user id 1; gateway calls that need a login look the caller up
		// by this id.
		TestSupport.storeLogin("<userid>1</userid><phone>13800000001</phone>", "1");
		// WelcomeAct is run until it starts its first activity, which must be MainAct when a login
		// is stored.
		assertEquals(MainAct.class.getName(), nextScreen(Robolectric.buildActivity(WelcomeAct.class).setup().get())
				.getComponent().getClassName());
	}

	@After
	public void tearDown() {
		// Closes the loopback site and the listening socket; accept and client threads are
		// daemons, so they do not keep the JVM alive.
		gateway.stop();
	}

	private static Intent nextScreen(Activity activity) {

		// peek leaves the intent in place and get below takes it, so each call consumes exactly
		// one started activity; this wait has a longer bound than the others.
		TestSupport.waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		return shadowOf(activity).getNextStartedActivity();
	}

	private IllegalQueryAct queryScreen() {
		IllegalQueryAct act = Robolectric.buildActivity(IllegalQueryAct.class).setup().get();
		// Ready once the car list was fetched at least once and the latest dialog is no longer
		// showing.
		TestSupport.waitFor("the car list", () -> gateway.served("User/getCarList") > 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000);
		return act;
	}

	/** Fills the query form (plate as typed after the province, plate type index) and presses 查询. */
	private static void query(IllegalQueryAct act, String province, String plate, int type, String text) {
		// Selects by the province text rather than an index; an unknown province leaves the
		// spinner as it was.
		Spinner provinces = act.findViewById(R.id.sp_hphm);
		for (int i = 0; i < provinces.getCount(); i++)
			if (provinces.getItemAtPosition(i).equals(province))
				provinces.setSelection(i);
		((Spinner) act.findViewById(R.id.sp_hpzl)).setSelection(type);
		((EditText) act.findViewById(R.id.et_hphm)).setText(plate);
		((EditText) act.findViewById(R.id.et_querytext)).setText(text);
		// The button is found by its text and click listener, not by id.
		TestSupport.findClickable(act.getWindow().getDecorView(), "查询").performClick();
	}

	/** The data rows of a list with a pull header. */
	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		// Skips header rows at the front and footer rows at the end; for example one header, one
		// footer and an adapter count of 12 give items 1 to 10. A list without an adapter gives an
		// empty list.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null
				&& i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(list.getAdapter().getItem(i));
		return rows;
	}

	private static String carRow(IllegalQueryAct act, int index) {
		// Each row is a map; hphm and querytext are joined by a space, giving for example 粤A12345
		// 共有2条违章记录.
		Map<?, ?> row = (Map<?, ?>) rows(act.findViewById(R.id.lv_List)).get(index);
		return row.get("hphm") + " " + row.get("querytext");
	}

	/** Queries a nocode plate and opens IllegalShowAct from the intent the query screen started. */
	private IllegalShowAct showFor(String plate, int type, String text) {
		// Always from a fresh query screen, whose next started activity is the result screen.
		IllegalQueryAct query = queryScreen();
		query(query, "粤", plate, type, text);
		Intent show = nextScreen(query);
		assertEquals(IllegalShowAct.class.getName(), show.getComponent().getClassName());
		// Built from the intent the query screen started, so IllegalShowAct reads the same extras
		// the app handed over.
		return Robolectric.buildActivity(IllegalShowAct.class, show).setup().get();
	}

	private static void tick(IllegalShowAct act, int index) {
		ListView list = act.findViewById(R.id.lv_List);
		// The wrapped adapter has no header, so index 0 is the first data row.
		Adapter cells = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		((CheckBox) cells.getView(index, null, list).findViewById(R.id.cb_reg)).setChecked(true);
	}

	/** Opens the top bar's menu and clicks the row that shows this item. */
	private static void menu(BaseAct act, String item) {
		// The top-right button opens popupView, which menuRow then searches.
		act.findViewById(R.id.btn_TopRight).performClick();
		menuRow(act.popupView, item).performClick();
	}

	private static android.view.View menuRow(android.view.View menu, String item) {
		// Each menu row is a ViewGroup whose second child holds its label; children that are not
		// ViewGroups are skipped.
		android.view.ViewGroup rows = menu.findViewById(R.id.ll_Menu);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i) instanceof android.view.ViewGroup
					&& ((TextView) ((android.view.ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString().equals(item))
				return rows.getChildAt(i);
		// Fails at once when the menu lacks the item instead of returning null.
		throw new AssertionError("no menu row " + item);
	}

	/** Ticks a row, pays it with this frame and engine number and returns the screen opened next. */
	private static Intent payRow(IllegalShowAct show, int index) {
		// The pay menu works on ticked rows, so the row is ticked before the menu opens.
		tick(show, index);
		menu(show, "违章代缴");
		((EditText) show.popupView.findViewById(R.id.et_cjh)).setText("LVS1234567890ABCD");
		((EditText) show.popupView.findViewById(R.id.et_fdjh)).setText("E7654321");
		// 下一步 sends both numbers; the gateway refuses an order for a car whose frame or engine
		// number is still empty.
		TestSupport.findClickable(show.popupView, "下一步").performClick();
		// Which screen opens depends on the row: in these tests row 0 leads to ManInfoAct and row
		// 1, which carries a decision number, to ForfeitShowAct.
		return nextScreen(show);
	}

	@Test
	public void queryWithoutCodeOpensRecordsCachesThemAndListsTheCar() {
		IllegalQueryAct act = queryScreen();
		// A five-character plate is refused in the app with a toast, before any request.
		query(act, "粤", "A1234", 0, "654321");
		assertEquals("请输入正确的号牌号码", ShadowToast.getTextOfLatestToast());
		// Three characters of query text are refused too; the gateway would also want at least
		// four.
		query(act, "粤", "A12345", 0, "321");
		assertEquals("请输入正确的查询条件", ShadowToast.getTextOfLatestToast());
		// Neither refusal reached the gateway.
		assertEquals(0, gateway.served("Car/getCheckCode"));

		// Text that ends neither of the car's seeded numbers makes the gateway answer code 02 with
		// this message.
		query(act, "粤", "A12345", 0, "123456");
		TestSupport.waitForToast("车辆信息与查询条件不符！");
		// Matching text opens IllegalShowAct with the full plate and the gateway's answer as
		// extras.
		query(act, "粤", "A12345", 0, "654321");
		Intent show = nextScreen(act);
		assertEquals("粤A12345", show.getStringExtra("hphm"));
		// quertinfo holds the gateway's tag answer, where count is the number of violation rows.
		assertEquals("2", Tools.getMarkString(show.getStringExtra("quertinfo"), "count"));
		// Handing back RESULT_OK is what makes the query screen save and list the car.
		shadowOf(act).receiveResult(show, Activity.RESULT_OK, null);
		TestSupport.waitFor("the car in the list", () -> rows(act.findViewById(R.id.lv_List)).size() == 1, 10000);
		assertEquals("粤A12345 共有2条违章记录", carRow(act, 0));

		// A repeat query for the same car opens the records while wfList stays at one call, so
		// they come from the app's cache.
		query(act, "粤", "A12345", 0, "654321");
		assertEquals(IllegalShowAct.class.getName(), nextScreen(act).getComponent().getClassName());
		assertEquals(1, gateway.served("Car/wfList"));

		// Type index 1 with a car that has no violations: the toast shows, and the car is still
		// saved as the second row.
		query(act, "粤", "A99999", 1, "8888");
		TestSupport.waitForToast("没有查询到违章记录哦！");
		TestSupport.waitFor("the second car", () -> rows(act.findViewById(R.id.lv_List)).size() == 2, 10000);
		assertEquals("粤A99999 共有0条违章记录", carRow(act, 1));
	}

	@Test
	public void queryWithImageCodeRefusesWrongCodeAndRefreshesPicture() {
		IllegalQueryAct act = queryScreen();
		// 京 plates are queried with a code picture, which the answer carries and popupView shows.
		query(act, "京", "A11111", 0, "9876");
		TestSupport.waitFor("the code picture", () -> act.popupView != null
				&& ((ImageButton) act.popupView.findViewById(R.id.btn_vCode)).getDrawable() != null, 10000);
		ImageButton picture = act.popupView.findViewById(R.id.btn_vCode);
		Object first = picture.getDrawable();
		// Clicking the picture asks for a new code, so getCheckCode is served twice and lastCode
		// is the newer code.
		picture.performClick();
		TestSupport.waitFor("a new picture", () -> picture.getDrawable() != first, 10000);
		assertEquals(2, gateway.served("Car/getCheckCode"));
		((EditText) act.popupView.findViewById(R.id.et_vCode)).setText(gateway.lastCode().equals("0000") ? "1111" : "0000");
		// The typed code is made to differ from lastCode, so the check fails; the gateway also
		// removes the code once it is checked.
		act.popupView.findViewById(R.id.btn_Submit).performClick();
		TestSupport.waitForToast("验证码错误！");

		// The used code is gone at the gateway, so a fresh query is needed to draw a new one.
		query(act, "京", "A11111", 0, "9876");
		TestSupport.waitFor("the code popup", () -> act.popupView != null, 10000);
		// Two waits: first the popup itself, then its picture, which arrives later.
		TestSupport.waitFor("the code picture", () -> ((ImageButton) act.popupView.findViewById(R.id.btn_vCode)).getDrawable() != null, 10000);
		((EditText) act.popupView.findViewById(R.id.et_vCode)).setText(gateway.lastCode());
		// lastCode holds the digits the gateway drew, so typing it passes the check.
		act.popupView.findViewById(R.id.btn_Submit).performClick();
		Intent show = nextScreen(act);
		assertEquals("2", Tools.getMarkString(show.getStringExtra("quertinfo"), "count"));

		// A 粤B plate gets the bigimage mode, the only mode for which the gateway sends this
		// placeholder hint.
		query(act, "粤", "B33333", 0, "004321");
		TestSupport.waitFor("the big code popup", () -> act.popupView != null
				&& "请输入图中的四位数字".equals(((EditText) act.popupView.findViewById(R.id.et_vCode)).getHint().toString()), 10000);
	}

	@Test
	public void savedCarFillsTheFormAndLongPressDeletesIt() {
		IllegalQueryAct act = queryScreen();
		// A successful query saves the car as the list's only row.
		query(act, "粤", "A99999", 1, "8888");
		TestSupport.waitFor("the car", () -> rows(act.findViewById(R.id.lv_List)).size() == 1, 10000);
		((EditText) act.findViewById(R.id.et_hphm)).setText("");
		((EditText) act.findViewById(R.id.et_querytext)).setText("");
		((Spinner) act.findViewById(R.id.sp_hpzl)).setSelection(0);
		// The form was cleared first, so the values below can only come from the saved row.
		ListView list = act.findViewById(R.id.lv_List);
		// Position 1 because the list has a header; clicking the row copies plate, query text and
		// type back into the form.
		list.performItemClick(null, 1, 0);
		assertEquals("A99999", ((EditText) act.findViewById(R.id.et_hphm)).getText().toString());
		assertEquals("8888", ((EditText) act.findViewById(R.id.et_querytext)).getText().toString());
		// Type index 1, as saved, shows as this name.
		assertEquals("大型汽车", ((Spinner) act.findViewById(R.id.sp_hpzl)).getSelectedItem());

		// The long press opens a dialog whose first item deletes the car.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Deletion is confirmed both by one delCarInfo call and by the empty list.
		TestSupport.waitFor("the car deleted", () -> gateway.served("Car/delCarInfo") == 1 && rows(list).isEmpty(), 10000);
	}

	@Test
	public void shareCopiesTheTickedRowsNumbered() {
		IllegalShowAct show = showFor("A12345", 0, "654321");
		// With nothing ticked, the top-right button only toasts and opens no menu.
		show.findViewById(R.id.btn_TopRight).performClick();
		assertEquals("请先勾选违法行为", ShadowToast.getTextOfLatestToast());
		// Row index 1 is shown as 序号2 in the copied text, since the copy numbers rows from 1.
		tick(show, 1);
		menu(show, "复制");
		String copied = ((ClipboardManager) show.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// Only the start is compared; the copied text may continue after the first row.
		assertTrue(copied, copied.startsWith("【序号2】\n2026-11-20 18:40 天河路 不按规定停放\n【违法计分数】0\n【罚款金额】150"));
	}

	@Test
	public void payingNeedsSmallCarFrameEngineAndADriver() {
		// Type index 1 is a large vehicle; paying it shows a dialog naming the only kinds
		// supported.
		IllegalShowAct big = showFor("A54321", 1, "111222");
		tick(big, 0);
		menu(big, "违章代缴");
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString().contains("仅支持"));

		IllegalShowAct show = showFor("A12345", 0, "654321");
		tick(show, 0);
		menu(show, "违章代缴");
		// 下一步 with both fields still empty is refused in the app.
		TestSupport.findClickable(show.popupView, "下一步").performClick();
		assertEquals("车架号不能为空！", ShadowToast.getTextOfLatestToast());
		// payRow ticks the same row again, reopens the menu, fills both numbers and follows on to
		// ManInfoAct.
		Intent drivers = payRow(show, 0);
		assertEquals(ManInfoAct.class.getName(), drivers.getComponent().getClassName());
		// OrderInfo carries the gateway's order tags; the gateway sums each ticked row's fine plus
		// its service fee into fee.
		assertEquals("210", Tools.getMarkString(drivers.getStringExtra("OrderInfo"), "fee"));

		ManInfoAct man = Robolectric.buildActivity(ManInfoAct.class, drivers).setup().get();
		// This plate has no driver yet, so ManInfoAct asks for one.
		TestSupport.waitForToast("请先添加当事人信息");
		((EditText) man.findViewById(R.id.et_jszh)).setText("4401");
		// A four-character licence number is refused in the app.
		TestSupport.findClickable(man.getWindow().getDecorView(), "添加驾驶员").performClick();
		assertEquals("请输入正确的驾驶证号！", ShadowToast.getTextOfLatestToast());
		((EditText) man.findViewById(R.id.et_jszh)).setText("440101199001011234");
		((EditText) man.findViewById(R.id.et_dabh)).setText("44010012345");
		// An 18-character licence passes, but an 11-digit archive number is refused; the gateway
		// likewise wants 15 or 18 characters and 12.
		TestSupport.findClickable(man.getWindow().getDecorView(), "添加驾驶员").performClick();
		assertEquals("请输入正确的档案编号！", ShadowToast.getTextOfLatestToast());

		// The top-right button opens ManInfoAddAct, where the driver is actually added.
		man.findViewById(R.id.btn_TopRight).performClick();
		Intent add = nextScreen(man);
		ManInfoAddAct adder = Robolectric.buildActivity(ManInfoAddAct.class, add).setup().get();
		((EditText) adder.findViewById(R.id.et_jszh)).setText("440101900101123");
		((EditText) adder.findViewById(R.id.et_dabh)).setText("440100123456");
		// A 15-character licence and a 12-digit archive number pass the gateway's length checks.
		adder.findViewById(R.id.btn_TopRight).performClick();
		// The adder finishes once the gateway has stored the driver.
		TestSupport.waitFor("the driver saved", adder::isFinishing, 10000);
		// The result is delivered to ManInfoAct explicitly, after which it lists the new driver.
		shadowOf(man).receiveResult(add, Activity.RESULT_OK, null);
		ListView list = man.findViewById(R.id.lv_List);
		TestSupport.waitFor("the driver listed", () -> rows(list).size() == 1, 10000);

		// Position 1 for the header; choosing the driver opens PayOrderAct.
		list.performItemClick(null, 1, 0);
		Intent pay = nextScreen(man);
		assertEquals(PayOrderAct.class.getName(), pay.getComponent().getClassName());
		// infoId 1 is the first driver id the gateway hands out in a fresh run.
		assertEquals("1", Tools.getMarkString(pay.getStringExtra("OrderInfo"), "infoId"));
	}

	/** Opens my orders and the unpaid one in PayOrderAct. */
	private PayOrderAct unpaidOrder() {
		IllegalOrderListView orders = Robolectric.buildActivity(IllegalOrderListView.class).setup().get();
		ListView list = orders.findViewById(R.id.lv_List);
		// A full first page holds 10 orders.
		TestSupport.waitFor("the orders", () -> rows(list).size() == 10, 10000);
		// Position 2 is a paid order and only toasts; position 1, the newest, is unpaid and opens
		// PayOrderAct.
		list.performItemClick(null, 2, 0);
		assertEquals("该订单已支付", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 0);
		return Robolectric.buildActivity(PayOrderAct.class, nextScreen(orders)).setup().get();
	}

	/**
	 * type is the radio button's id; checking it and pressing submit pays that way.
	 */
	private static void pay(PayOrderAct act, int type) {
		((RadioButton) act.findViewById(type)).setChecked(true);
		act.findViewById(R.id.btn_Submit).performClick();
	}

	@Test
	public void payingByWeChatOrAlipayStaysUnpaidAndOfflineMarksTheOrder() {
		PayOrderAct act = unpaidOrder();
		// The order number as shown, with its label removed; gateway.order looks the order up by
		// it.
		String orderNo = ((TextView) act.findViewById(R.id.tvOrderNum)).getText().toString().replace("订单编号：", "");
		assertEquals("订单金额：210元", ((TextView) act.findViewById(R.id.tvOrderFee)).getText().toString());
		// Submit without a chosen method is refused in the app.
		act.findViewById(R.id.btn_Submit).performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

		// WeChat's package is present before the WeChat button is pressed, and the next screen
		// expected is the WeChat entry activity.
		TestSupport.installWeChat();
		pay(act, R.id.Rbtn_payTypeWX);
		Intent answer = nextScreen(act);
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		// The entry activity is built from the same intent; its toast reports -2, not paid.
		Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
		assertEquals("返回：-2:未支付", ShadowToast.getTextOfLatestToast());
		// The gateway recorded WX and the client address with no driver, and left state 0, unpaid.
		assertEquals("0|WX||127.0.0.1", gateway.order(orderNo));

		// The order is still at state 0, so the gateway accepts another pay type on it.
		pay(act, R.id.Rbtn_payTypeAliPay);
		TestSupport.waitForToast("支付未完成，订单尚未支付");
		// The pay string last handed to PayTask carries the order number and fee from the
		// gateway's payinfo.
		assertTrue(PayTask.lastOrder().contains("out_trade_no=" + orderNo + "&total_fee=210"));

		TestSupport.findClickable(act.getWindow().getDecorView(), "支付帮助").performClick();
		Intent help = nextScreen(act);
		assertEquals(WebAct.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra("url").contains("/cyh/payhelp/"));

		// Offline makes the gateway set state 2, and the screen then closes.
		pay(act, R.id.Rbtn_payTypeOffline);
		TestSupport.waitForToast("已选择线下支付，请到服务网点缴款");
		assertTrue(act.isFinishing());
		assertEquals("2|Offline||127.0.0.1", gateway.order(orderNo));
	}

	@Test
	public void myOrdersOpenFromTheViolationAndSystemMenus() {
		IllegalQueryAct act = queryScreen();
		// The query screen's own menu opens the orders list.
		menu(act, "我的违章代缴订单");
		IllegalOrderListView orders = Robolectric.buildActivity(IllegalOrderListView.class, nextScreen(act)).setup().get();
		ListView list = orders.findViewById(R.id.lv_List);
		TestSupport.waitFor("the first page", () -> rows(list).size() == 10, 10000);
		// Clicking the list footer loads page 2, which holds the one order left of 11.
		orders.findViewById(R.id.xlistview_footer_content).performClick();
		TestSupport.waitFor("the second page", () -> rows(list).size() == 11, 10000);
		// The gateway lists newest first, so row 10 is the oldest order, a paid one of 160.
		assertTrue(((Map<?, ?>) rows(list).get(10)).get("info").toString().contains("金额:160元  已支付"));
		// With the last page loaded the footer hides.
		assertEquals(android.view.View.GONE, orders.findViewById(R.id.xlistview_footer_content).getVisibility());

		MainAct main = TestSupport.startMain();
		// The current tab is the one MainAct shows first; its top-right menu holds 我的订单.
		BaseAct tab = (BaseAct) main.getLocalActivityManager().getCurrentActivity();
		// topRightOnClock is called directly instead of clicking a view.
		tab.topRightOnClock(null);
		menuRow(tab.popupView, "我的订单").performClick();
		// The tab hands the start to its parent, so the intent is read from MainAct.
		assertEquals(IllegalOrderListView.class.getName(), nextScreen(main).getComponent().getClassName());
	}

	@Test
	public void queryThroughTheAuthoritySiteTakesItsCodeAndPostsThePageBack() {
		IllegalQueryAct act = queryScreen();
		// 沪 plates go through the clientcode template: the app fetches the code picture from the
		// loopback site itself.
		query(act, "沪", "A22222", 0, "001234");
		TestSupport.waitFor("the site's code picture", () -> act.popupView != null
				&& ((ImageButton) act.popupView.findViewById(R.id.btn_vCode)).getDrawable() != null, 10000);
		((EditText) act.popupView.findViewById(R.id.et_vCode)).setText(gateway.lastCode().equals("0000") ? "1111" : "0000");
		// A wrong code makes the site's page carry an error, which the gateway's datadeal turns
		// into this toast.
		act.popupView.findViewById(R.id.btn_Submit).performClick();
		TestSupport.waitForToast("验证码错误！");

		// The site blanks the session's code after every check, so the query starts over for a new
		// picture.
		query(act, "沪", "A22222", 0, "001234");
		TestSupport.waitFor("a new code picture", () -> act.popupView != null
				&& ((ImageButton) act.popupView.findViewById(R.id.btn_vCode)).getDrawable() != null, 10000);
		((EditText) act.popupView.findViewById(R.id.et_vCode)).setText(gateway.lastCode());
		// lastCode is the site's code here too, since gateway and site draw through the same
		// newCode.
		act.popupView.findViewById(R.id.btn_Submit).performClick();
		Intent show = nextScreen(act);
		assertEquals("1", Tools.getMarkString(show.getStringExtra("quertinfo"), "count"));
		// first holds date, place and offence joined by spaces, taken from the site's result
		// table.
		assertEquals("2026-06-01 12:00 延安高架 压实线变道", Tools.getMarkString(show.getStringExtra("quertinfo"), "first"));
		// wfList was never called: the rows came from the page the app posted back.
		assertEquals(0, gateway.served("Car/wfList"));
	}

	@Test
	public void lateFeesAreLookedUpOnTheSiteAndJoinTheOrder() {
		// Row index 1 has a decision number, so the gateway adds the late-fee template and the app
		// opens ForfeitShowAct.
		Intent fees = payRow(showFor("A12345", 0, "654321"), 1);
		assertEquals(ForfeitShowAct.class.getName(), fees.getComponent().getClassName());
		ForfeitShowAct act = Robolectric.buildActivity(ForfeitShowAct.class, fees).setup().get();
		assertEquals("滞纳金合计：45元", ((TextView) act.findViewById(R.id.tv_mouneyCount)).getText().toString());
		// Submit asks the gateway for an illegalZnj order, which replaces the first order.
		act.findViewById(R.id.btn_Submit).performClick();
		Intent drivers = nextScreen(act);
		assertEquals(ManInfoAct.class.getName(), drivers.getComponent().getClassName());
		// The gateway adds each posted decision's seeded late fee to the replaced order's fee, so
		// 205 less the 45 shown is the first order's fee.
		assertEquals("205", Tools.getMarkString(drivers.getStringExtra("OrderInfo"), "fee"));
		assertEquals("违章代缴(含滞纳金)", drivers.getStringExtra("OrderName"));
	}
}
