/*
 * Shared test helpers that reset the app's on-device state, point the app at a loopback Gateway,
 * store a login, install packages and drive Robolectric's main looper. Each test's setup calls
 * prepareDevice before startGateway and storeLogin, so caches and user info from an earlier test
 * are gone before the new ones are written. waitFor is the one place that pumps the main looper
 * while socket threads work for real, and waitForToast builds on it.
 */
package com.calriria.carmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.Main.TabView2Act;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.Main.TabView4Act;

import DataBase.AdDb;
import DataBase.CacheDb;
import Tools.UserInfo;
import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;
import gateway.Gateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What every test needs: the device data folder, empty caches, and waiting for background work.
 */
public class TestSupport {

	/** Lays out the app's data folder and empties the caches a previous test left. */
	public static void prepareDevice() {
		// mkdirs does nothing when the folder already exists, so this is safe to repeat for every
		// test.
		new File("/data/data/com.calriria.carmate/").mkdirs();
		// Both caches are closed here and deleted only after both are closed.
		CacheDb.getInstance().CloseDB();
		AdDb.getInstance().CloseDB();
		CacheDb.getInstance().deleteCache();
		AdDb.getInstance().deleteCache();
		// Reloaded after the caches are emptied, so the shared user info no longer carries an
		// earlier test's login.
		new UserInfo(RuntimeEnvironment.getApplication()).updateInfo(RuntimeEnvironment.getApplication());
		SMSSDK.reset();
		JPushInterface.reset();
	}

	/** Starts the gateway stand-in on a free loopback port and points the app at it. */
	public static Gateway startGateway() throws IOException {
		// Port 0 lets Gateway bind any free loopback port; getPort gives the one it chose.
		Gateway gateway = Gateway.start(0);
		// Set in setUp, before any screen is built, so every request the app makes goes to this
		// gateway.
		CarMatApplication.getInstance().NetGate = "127.0.0.1";
		CarMatApplication.getInstance().NetGatePort = gateway.getPort();
		return gateway;
	}

	/** Stores a login as the app does and reloads the shared user info. */
	public static void storeLogin(String loginInfo, String userId) {
		// Same key the app keeps its login under; updateInfo then reads it back into the shared
		// user info.
		CacheDb.getInstance().setInfo("login_info", loginInfo, userId);
		new UserInfo(RuntimeEnvironment.getApplication()).updateInfo(RuntimeEnvironment.getApplication());
	}

	/** Installs WeChat's package on the device, as a phone with WeChat has it. */
	public static void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	/** The first view under root that shows this text and answers clicks, or null. */
	public static View findClickable(View root, String text) {
		// A match needs all three: a TextView, exactly this text and a click listener, so a plain
		// label with the same text is passed over.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.hasOnClickListeners())
			return root;
		// Depth-first with children in index order, so the first match in layout order wins.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findClickable(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Idles the main looper until the condition holds, failing after the time bound. */
	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		// Wall-clock bound, because background threads run for real while the main looper only
		// moves when idled here.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Idle first and test after, so results posted to the main thread are delivered before
			// the condition is read; a condition already true returns after one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is tested after the condition, so one last check always runs after the
			// time is up before failing.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				// A short sleep hands the processor to worker threads between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void waitForToast(String text) {
		// Only the latest toast counts, so a matching toast followed by another one no longer
		// satisfies the wait; the bound is 10 seconds.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Starts MainAct with its four tabs, each pointed at it (see attachTabs). */
	public static MainAct startMain() {
		// setup() runs create, start and resume, so the tab activities exist before attachTabs
		// reaches them.
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		attachTabs(main);
		return main;
	}

	/**
	 * Host fix: Robolectric's ShadowActivity answers getParent() from its own field, which
	 * LocalActivityManager leaves unset, so each tab is pointed at MainAct as Android does (the tabs
	 * call ((MainAct) getParent()).ShowActivity).
	 */
	public static void attachTabs(MainAct main) {
		for (Activity tab : new Activity[] { TabView1Act.getInstance(), TabView2Act.getInstance(),
				TabView3Act.getInstance(), TabView4Act.getInstance() })
			shadowOf(tab).setParent(main);
	}
}
