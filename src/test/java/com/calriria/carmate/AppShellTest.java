/*
 * Checks the app's shell without a network. The launcher must resolve to WelcomeAct, whose splash
 * progress bar has to advance. The main screen's four tab buttons switch one ViewFlipper and swap
 * their own backgrounds, and the middle bar item opens and closes a fast-menu popup. setUp
 * prepares the device before every test.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView4Act;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's shell: the launcher's splash and the main screen's tabs and fast menu. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	@Before
	public void setUp() {
		TestSupport.prepareDevice();
	}

	@Test
	public void launcherShowsSplashWithRunningProgress() throws Exception {
		// The launcher activity is resolved from the manifest, the way the system would resolve
		// it, instead of naming WelcomeAct directly.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends android.app.Activity> launcherClass = Class.forName(launcher.activityInfo.name)
				.asSubclass(android.app.Activity.class);
		assertEquals(WelcomeAct.class, launcherClass);

		android.app.Activity splash = Robolectric.buildActivity(launcherClass, main).setup().get();
		ProgressBar progress = splash.findViewById(R.id.flash_progress);
		// The bar has a maximum of 250. Passing 10 within 5 s shows that its timer is running.
		assertEquals(250, progress.getMax());
		TestSupport.waitFor("the splash progress", () -> progress.getProgress() > 10, 5000);
	}

	@Test
	public void mainScreenSwitchesTabsAndOpensFastMenu() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		ViewFlipper flipper = main.findViewById(R.id.v_Main);
		// One flipper child per tab, with the first tab shown at start.
		assertEquals(4, flipper.getChildCount());
		assertEquals(0, flipper.getDisplayedChild());

		main.findViewById(R.id.btn_Tab4).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		// Selecting tab 4 gives it the highlighted drawable and returns tab 1 to the plain one.
		assertEquals(R.drawable.menu4b, shadowOf(main.findViewById(R.id.btn_Tab4).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.menu1, shadowOf(main.findViewById(R.id.btn_Tab1).getBackground()).getCreatedFromResId());
		// The Me tab loads its settings list: the pull header is row 0, the six settings follow.
		android.widget.ListView settings = TabView4Act.getInstance().findViewById(R.id.lv_List);
		// Counts only the wrapped rows, leaving out the header and any footer.
		assertEquals(6, settings.getAdapter().getCount() - settings.getHeaderViewsCount() - settings.getFooterViewsCount());
		assertEquals(1, settings.getHeaderViewsCount());

		main.findViewById(R.id.btn_Tab1).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		ViewGroup bar = (ViewGroup) main.findViewById(R.id.btn_Tab1).getParent();
		// The bar's third child is the fast-menu button between the tabs.
		bar.getChildAt(2).performClick();
		PopupWindow fastMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(fastMenu.isShowing());
		View close = TestSupport.findClickable(fastMenu.getContentView(), "关闭");
		close.performClick();
		assertFalse(fastMenu.isShowing());
	}
}
