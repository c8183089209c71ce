/*
 * Checks ADScreen on its own: setUp builds the screen from a hand-made intent, one test reads the
 * URL the WebView was asked to load, and the other feeds links to the screen's WebViewClient to
 * see which are logged and opened.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADScreenTest {
	private ADScreen screen;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		// Clears the SDK singletons first, so Utility and the settings store bind to this test's
		// new application rather than to an earlier test's.
		TestSupport.resetSingletons();
		// the intent PridaVan.showAd sends
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADScreen.class);
		intent.putExtra("url", "http://ads.example/front/?key=game");
		intent.putExtra("isTest", true);
		// setup() drives the activity through onCreate, so by the time it returns the WebView
		// exists and has been asked to load its URL.
		screen = Robolectric.buildActivity(ADScreen.class, intent).setup().get();
		webView = TestSupport.webViewOf(screen);
	}

	@Test
	public void loadsTheAdUrlWithItsTestFlag() {
		// isTest true becomes test=1, appended after the key parameter already in the URL.
		assertEquals("http://ads.example/front/?key=game&test=1", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void installLinkIsLoggedOnceAndOpenedOtherLinksStay() {
		Utility util = Utility.getInstance(screen.getBaseContext());
		String plain = "http://ads.example/more/";
		// A link with no package parameter returns false, letting the WebView load it itself, with
		// nothing logged and no activity started.
		assertFalse(follow(plain));
		assertNull(util.getConfig("cpi_log"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		String install = "http://offers.example/go?package=com.example.game";
		assertTrue(follow(install));
		// Following the same install link twice still leaves one package name in cpi_log, so
		// addCpiLog does not add a name it already holds.
		assertTrue(follow(install));
		assertEquals("com.example.game", util.getConfig("cpi_log"));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(install, view.getDataString());
	}

	/** Follows a link the way the WebView hands it to ADScreen's client. */
	@SuppressWarnings("deprecation")
	private boolean follow(String link) {
		// Returns the client's own answer: true means ADScreen handled the link, false lets the
		// WebView load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
	}
}
