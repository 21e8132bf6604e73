/*
 * Drives the account flows end to end against a local Gateway started for each test: first launch,
 * SMS-verified registration, phone login, password reset, push alias registration and routing of
 * opened notifications. Each test builds real screens with Robolectric, types into their fields
 * and clicks their buttons. It then waits on polled conditions, toasts or the gateway's request
 * counts, because answers arrive off the main thread. The tests check results through CacheDb's
 * "login_info" value and the next started activity. setUp must run prepareDevice before the
 * gateway starts, and tearDown stops the gateway so each test starts clean.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Push.JUtil;
import com.calriria.carmate.Push.ReceivePush;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.FeedBackAct;
import com.calriria.carmate.View.RetrievePassword;
import com.calriria.carmate.View.WebAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import DataBase.AdDb;
import DataBase.CacheDb;
import Tools.Tools;
import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;
import gateway.Gateway;

/** The account jobs against the gateway stand-in: launch, register, log in, reset password, push. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final String PHONE = "13800000001", PASSWORD = "123456";
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/** The class name of the screen this one opens next. */
	private static String nextScreen(Activity activity) {
		// Peeks first and only then takes the intent, so the wait does not use up the started
		// activity it is checking for.
		TestSupport.waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Logs in through the login popup of a new RegistrationAct. */
	static RegistrationAct logIn(String phone, String password) {
		RegistrationAct act = Robolectric.buildActivity(RegistrationAct.class).setup().get();
		// The login form lives in the screen's popupView, which this click opens.
		TestSupport.findClickable(act.getWindow().getDecorView(), "已有账号，登录").performClick();
		((EditText) act.popupView.findViewById(R.id.et_Phone)).setText(phone);
		((EditText) act.popupView.findViewById(R.id.et_Password)).setText(password);
		TestSupport.findClickable(act.popupView, "登录").performClick();
		return act;
	}

	/** Asks the SMS stand-in for a code on this screen and returns the code it made. */
	private static String askCode(Activity act, String phone) {
		((EditText) act.findViewById(R.id.et_Phone)).setText(phone);
		act.findViewById(R.id.btnVcode).performClick();
		// Requesting a code is asynchronous, so the test waits up to 5 s for a code to be recorded
		// for this exact phone.
		TestSupport.waitFor("the SMS code", () -> SMSSDK.lastCode(phone) != null, 5000);
		return SMSSDK.lastCode(phone);
	}

	private static void type(Activity act, String code, String password, String again) {
		((EditText) act.findViewById(R.id.et_Vcode)).setText(code);
		((EditText) act.findViewById(R.id.et_Password)).setText(password);
		((EditText) act.findViewById(R.id.et_Password2)).setText(again);
	}

	@Test
	public void launchCachesHomeInfoAndWelcomeImageThenReusesTheImage() {
		// A first launch with no stored login goes to registration, after caching the home info
		// and fetching one welcome ad.
		assertEquals(RegistrationAct.class.getName(), nextScreen(Robolectric.buildActivity(WelcomeAct.class).setup().get()));
		assertEquals("广州", Tools.getMarkString(CacheDb.getInstance().getValue("HomeInfo"), "cityname"));
		assertNotNull(AdDb.getInstance().getNewAd());
		assertEquals(1, gateway.served("Index5/getWelAdv"));

		// With a login stored, a second launch goes to the main screen. The index is fetched
		// again, but the stored ad is reused, so getWelAdv stays at 1.
		TestSupport.storeLogin("<userid>1</userid>", "1");
		assertEquals(MainAct.class.getName(), nextScreen(Robolectric.buildActivity(WelcomeAct.class).setup().get()));
		assertEquals(2, gateway.served("Index5/getIndex"));
		assertEquals(1, gateway.served("Index5/getWelAdv"));

		// With the gateway stopped, a third launch must still leave the splash.
		gateway.stop();
		assertEquals("no network: the splash still moves on", MainAct.class.getName(),
				nextScreen(Robolectric.buildActivity(WelcomeAct.class).setup().get()));
	}

	@Test
	public void registerWithSmsCodeThenLogIn() {
		// Asking for a code after the screen is destroyed must not toast, which proves the closed
		// screen stopped listening for SMS results.
		Robolectric.buildActivity(RegistrationAct.class).setup().destroy();
		SMSSDK.getVerificationCode("86", "13900000008");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a closed screen hears no SMS result", ShadowToast.getTextOfLatestToast());
		RegistrationAct act = Robolectric.buildActivity(RegistrationAct.class).setup().get();
		String code = askCode(act, "13900000009");
		View register = TestSupport.findClickable(act.getWindow().getDecorView(), "注册");

		// Picks a code that surely differs from the real one. If the real code is "0000", the test
		// types "1111", and otherwise it types "0000".
		type(act, code.equals("0000") ? "1111" : "0000", "secret", "secret");
		register.performClick();
		TestSupport.waitForToast("验证码错误");
		type(act, code, "secret", "secret2");
		register.performClick();
		// The mismatch toast is read without a wait, because it is shown before any request, and
		// RegisterSave stays unserved.
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gateway.served("Member/RegisterSave"));

		type(act, code, "secret", "secret");
		register.performClick();
		assertEquals(MainAct.class.getName(), nextScreen(act));
		// A successful registration caches the login under the new phone. The same credentials
		// then log in from a fresh screen.
		assertEquals("13900000009", Tools.getMarkString(CacheDb.getInstance().getValue("login_info"), "phone"));
		assertEquals(MainAct.class.getName(), nextScreen(logIn("13900000009", "secret")));
	}

	@Test
	public void logInStoresLoginWithPasswordAndRefusesBadInput() {
		// A ten-digit phone is refused on the device, so Member/Login is never called.
		logIn("1380000000", PASSWORD);
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gateway.served("Member/Login"));

		logIn(PHONE, "wrong");
		TestSupport.waitForToast("密码错误！");
		// A wrong password leaves nothing cached as the login.
		assertEquals("", CacheDb.getInstance().getValue("login_info"));

		assertEquals(MainAct.class.getName(), nextScreen(logIn(PHONE, PASSWORD)));
		String login = CacheDb.getInstance().getValue("login_info");
		assertEquals("1", Tools.getMarkString(login, "userid"));
		assertEquals(PASSWORD, Tools.getMarkString(login, "pwd"));
	}

	@Test
	public void resetPasswordReplacesTheOldOne() {
		RegistrationAct behind = Robolectric.buildActivity(RegistrationAct.class).setup().get();
		// Half-filled fields on a registration screen left open must not be submitted by the reset
		// flow on top of it.
		type(behind, "", "half", "half");
		RetrievePassword act = Robolectric.buildActivity(RetrievePassword.class).setup().get();
		type(act, askCode(act, PHONE), "newpass", "newpass");
		act.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitForToast("密码重置成功！请重新用新密码进行登录！");
		assertTrue(act.isFinishing());
		assertEquals("the registration screen behind stays idle", 0, gateway.served("Member/RegisterSave"));

		// After the reset, the old password is refused and only the new one logs in.
		logIn(PHONE, PASSWORD);
		TestSupport.waitForToast("密码错误！");
		assertEquals(MainAct.class.getName(), nextScreen(logIn(PHONE, "newpass")));
	}

	@Test
	public void mainScreenRegistersPushTokenAndSetsAlias() {
		Robolectric.buildActivity(MainAct.class).setup();
		// Without a login, the main screen asks the user to sign in and sets no push alias.
		TestSupport.waitForToast("请先登录！");
		assertNull(JPushInterface.getAlias());

		TestSupport.storeLogin("<userid>1</userid><phone>" + PHONE + "</phone>", "1");
		Robolectric.buildActivity(MainAct.class).setup();
		// The expected alias is rebuilt from user id "1". The gateway must have received it as the
		// token in User/updateTokenAndroid, together with that user id.
		String alias = JUtil.createAlias(RuntimeEnvironment.getApplication(), "1");
		TestSupport.waitFor("the push alias", () -> alias.equals(JPushInterface.getAlias()), 10000);
		assertTrue(gateway.served().stream().anyMatch(r -> r.key.equals("User/updateTokenAndroid")
				&& r.get("token").equals(alias) && r.get("userId").equals("1")));
	}

	@Test
	public void openedPushRoutesByItsText() {
		// An opened notification must first start ReceivePush, and that screen then chooses the
		// target from the alert text.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_ALERT, "有人回复了你在车友互动的话题"));
		TestSupport.waitFor("the push screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReceivePush.class.getName(), opened.getComponent().getClassName());
		Intent community = routed(opened);
		assertEquals(MainAct.class.getName(), community.getComponent().getClassName());
		// The community text routes to the main screen's community tab, which is Index 2.
		assertEquals(2, community.getIntExtra("Index", 0));

		assertEquals(FeedBackAct.class.getName(), routed(push("你发表的意见反馈已有回复")).getComponent().getClassName());
		Intent page = routed(push("今日路况提醒..."));
		assertEquals(WebAct.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").contains("Mode=Push&Action=getNoReadPush"));
		// A "name: message" text opens the contact screen with Type 1.
		Intent message = routed(push("老司机: 明天一起洗车。"));
		assertEquals(ContactAct.class.getName(), message.getComponent().getClassName());
		assertEquals(1, message.getIntExtra("Type", 0));

		// Text that matches no route opens nothing. It shows a dialog that keeps the screen open
		// until its ok button is clicked.
		ReceivePush notice = Robolectric.buildActivity(ReceivePush.class, push("系统维护通知")).setup().get();
		assertNull(shadowOf(notice).getNextStartedActivity());
		TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
		assertEquals("系统维护通知", content.getText().toString());
		assertFalse("the message stays until it is closed", notice.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.isFinishing());
	}

	private static Intent push(String alert) {
		return new Intent(RuntimeEnvironment.getApplication(), ReceivePush.class).putExtra("content", alert);
	}

	/** The screen ReceivePush opens for this intent, or null when it opens none. */
	private static Intent routed(Intent intent) {
		// Every routed push closes ReceivePush once it has started the target.
		ReceivePush act = Robolectric.buildActivity(ReceivePush.class, intent).setup().get();
		assertTrue(act.isFinishing());
		return shadowOf(act).getNextStartedActivity();
	}
}
