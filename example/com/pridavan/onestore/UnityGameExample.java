/*
 * Example host: plays the Unity game's part (its PridaVanManager script) under Robolectric,
 * Android's host here. Not part of the test run: example/run starts it against the stand-in ad
 * network. It asserts nothing; it prints each screen opened, and the Unity stand-in prints what
 * PridaVanManager receives.
 */
package com.pridavan.onestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	private Activity game;

	@Test
	@SuppressWarnings("deprecation")
	public void play() throws Exception {
		game = Robolectric.setupActivity(Activity.class);
		PridaVanForUnity pridaVan = new PridaVanForUnity();
		pridaVan.init(game);
		pridaVan.setTest(false);
		open();
		pridaVan.showOfferWall();
		WebView offerWall = open();
		// the player taps an install ad on the offer wall and installs its game
		String link = "http://offers.example/go?package=com.example.puzzle";
		offerWall.getWebViewClient().shouldOverrideUrlLoading(offerWall, link);
		System.out.println("Android opens: " + shadowOf(game).getNextStartedActivity().getDataString());
		TestSupport.install(game, "com.example.puzzle");
		pridaVan.checkInstallAd();
		pridaVan.destroy();
		open();
	}

	/** Waits for the next ad screen that the SDK starts and opens it as Android would. */
	private WebView open() throws InterruptedException {
		TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		WebView webView = TestSupport.webViewOf(Robolectric.buildActivity(ADScreen.class, intent).setup().get());
		System.out.println("Ad screen opened: " + shadowOf(webView).getLastLoadedUrl());
		return webView;
	}
}
