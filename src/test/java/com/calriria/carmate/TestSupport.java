package com.calriria.carmate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import DataBase.AdDb;
import DataBase.CacheDb;

/**
 * What every test needs: the device data folder, empty caches, and waiting for background work.
 */
public class TestSupport {

	/** Lays out the app's data folder and empties the caches a previous test left. */
	public static void prepareDevice() {
		new File("/data/data/com.calriria.carmate/").mkdirs();
		CacheDb.getInstance().CloseDB();
		AdDb.getInstance().CloseDB();
		CacheDb.getInstance().deleteChache();
		AdDb.getInstance().deleteChache();
	}

	/** Idles the main looper until the condition holds, failing after the time bound. */
	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
