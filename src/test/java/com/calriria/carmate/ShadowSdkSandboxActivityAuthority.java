/*
 * Robolectric shadow that replaces SdkSandboxActivityAuthority's static check, so every intent
 * counts as an ordinary one when LocalActivityManager starts MainAct's tabs.
 */
package com.calriria.carmate;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on SDK 35: LocalActivityManager.startActivity (MainAct's tabs) asks this
 * class about the intent and meets a null system context. No intent here is an SDK sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Neither argument is read, so the null system context is never touched.
		return false;
	}
}
