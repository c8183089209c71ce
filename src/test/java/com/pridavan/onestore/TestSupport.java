package com.pridavan.onestore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: Robolectric gives each test a new app, the SDK's singletons outlive it. */
class TestSupport {
	/** Drops Utility's and NTHSQLiteHelper's kept Context, so that the next call takes this test's. */
	static void resetSingletons() throws Exception {
		for (Field field : new Field[]{Utility.class.getDeclaredField("util"),
				NTHSQLiteHelper.class.getDeclaredField("helper")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		PridaVan.IS_TEST = true;
		PridaVan.IS_DEBUG = false;
	}

	/** Runs the main looper, where the SDK's AsyncTasks end, until done holds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The WebView that an ADScreen makes for itself. */
	static WebView webViewOf(ADScreen screen) {
		return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Installs a package on the game's device, as the player does after following an install ad. */
	static void install(Activity game, String packageName) {
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		shadowOf(game.getPackageManager()).installPackage(installed);
	}
}
