package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetworkServer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The SDK as the Unity game calls it, against the stand-in ad network reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class PridaVanTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private AdNetworkServer network;
	private Activity game;
	private PridaVanForUnity unity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// Port 0 lets the system pick a free port, which useNetwork then puts into the proxy
		// setting.
		useNetwork(new AdNetworkServer(0));
		System.setOut(new PrintStream(printed, true));
		game = Robolectric.setupActivity(Activity.class);
		unity = new PridaVanForUnity();
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		System.out.print(printed);
		network.stop();
	}

	/**
	 * Stops the previous server before switching, so a test that swaps in a subclass does not
	 * leave setUp's server running, and HTTPS requests opened afterwards go through the new port.
	 */
	private void useNetwork(AdNetworkServer server) throws Exception {
		if(network != null) network.stop();
		network = server;
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
	}

	/**
	 * The requests list is a synchronized list, so streaming it must hold the list's own lock
	 * while the server thread may be adding to it.
	 */
	private List<Map<String, String>> requests(String mode) {
		synchronized (network.requests) {
			return network.requests.stream().filter(r -> mode.equals(r.get("mode"))).collect(Collectors.toList());
		}
	}

	/**
	 * Runs the main looper until the game has started an activity, then takes that intent off the
	 * queue, so the next call waits for a new screen, and checks that it targets ADScreen.
	 */
	private Intent nextAdScreen() throws InterruptedException {
		TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ADScreen.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private Utility util() {
		return Utility.getInstance(game.getBaseContext());
	}

	@Test
	public void startJoinsSavesTheAdsAndShowsTheFrontAd() throws Exception {
		unity.init(game);
		// the join request goes out while the main looper stands still
		for (long end = System.currentTimeMillis() + 10000; requests("join").isEmpty(); Thread.sleep(20)) {
			assertTrue("no join off the main thread", System.currentTimeMillis() < end);
		}
		// Only now does the main looper run, letting the join answer be handled and the front ad
		// start.
		Intent front = nextAdScreen();

		Map<String, String> join = requests("join").get(0);
		assertEquals(game.getPackageName(), join.get("key"));
		assertEquals("1", join.get("test"));
		// Only the presence of each device field is checked, not its value.
		for (String field : new String[]{"device", "number", "imei", "macAddress", "uuid", "version"}) {
			assertTrue(field, join.containsKey(field));
		}
		assertEquals(game.getPackageName(), util().getConfig("key"));
		String key = Uri.encode(game.getPackageName());
		assertEquals("http://ads.example/front/?key=" + key, util().getConfig("front"));
		assertEquals("http://ads.example/close/?key=" + key, util().getConfig("close"));
		assertEquals(util().getConfig("front"), front.getStringExtra("url"));
		assertTrue(front.getBooleanExtra("isTest", false));
		assertTrue(printed.toString().contains("Unity PridaVanManager.OnShow()"));
	}

	@Test
	public void joinAnswerWithoutCloseSavesNeitherAndOpensNothing() throws Exception {
		// A join answer with front but no close.
		useNetwork(new AdNetworkServer(0) {
			@Override
			protected String join(String key) {
				return "{\"front\":\"http://ads.example/front/\"}";
			}
		});
		unity.init(game);
		TestSupport.waitUntil(() -> !requests("join").isEmpty());
		// Handles the answer on the main looper; with close missing, front is not saved either and
		// no screen starts.
		ShadowLooper.idleMainLooper();
		assertNull(util().getConfig("front"));
		assertNull(util().getConfig("close"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void offerWallOpensTheOfferWallScreen() throws Exception {
		unity.init(game);
		nextAdScreen();
		unity.showOfferWall();
		assertEquals("http://offers.example/offerwall/", nextAdScreen().getStringExtra("url"));
	}

	@Test
	public void testModeOffReachesRequestsAndAdScreens() throws Exception {
		unity.init(game);
		// Called before the main looper runs, and the front ad started afterwards carries isTest
		// false.
		unity.setTest(false);
		Intent front = nextAdScreen();
		assertFalse(front.getBooleanExtra("isTest", true));
		unity.destroy();
		// The play report sent on destroy carries test=0 as well.
		assertEquals("0", requests("play").get(0).get("test"));
	}

	@Test
	public void installCheckReportsInstalledPackagesAndKeepsTheRest() throws Exception {
		unity.init(game);
		// With nothing in cpi_log there is nothing to report.
		unity.checkInstallAd();
		assertTrue(requests("packageAdded").isEmpty());

		util().addCpiLog("com.example.installed");
		util().addCpiLog("com.example.missing");
		// Of the two logged packages only this one is installed.
		TestSupport.install(game, "com.example.installed");
		unity.checkInstallAd();

		Map<String, String> added = requests("packageAdded").get(0);
		assertEquals("com.example.installed", added.get("packageName"));
		assertEquals(game.getPackageName(), added.get("key"));
		// Exactly one report: the missing package is never sent.
		assertEquals(1, requests("packageAdded").size());
		assertTrue(printed.toString().contains("Unity PridaVanManager.OnPresent({\"key\":\"" + game.getPackageName()
				+ "\",\"packageName\":\"com.example.installed\"}"));
		// Compared after trim, so whitespace around the name left in cpi_log does not matter.
		assertEquals("com.example.missing", util().getConfig("cpi_log").trim());
	}

	@Test
	public void installCheckKeepsAPackageWhoseReportFailed() throws Exception {
		unity.init(game);
		// With the server stopped the report fails, and the package stays in cpi_log for a later
		// check.
		network.stop();
		util().addCpiLog("com.example.installed");
		TestSupport.install(game, "com.example.installed");
		unity.checkInstallAd();
		assertEquals("com.example.installed", util().getConfig("cpi_log").trim());
	}

	@Test
	public void destroyShowsTheClosingAdReportsPlayTimeAndUnregisters() throws Exception {
		unity.init(game);
		nextAdScreen();
		Intent packageAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		// init has registered a receiver on the application for package-added broadcasts.
		assertFalse(shadowOf(game.getApplication()).getReceiversForIntent(packageAdded).isEmpty());

		unity.destroy();
		Map<String, String> play = requests("play").get(0);
		// Both times parse as integers, and the start is not after the end.
		assertTrue(Integer.parseInt(play.get("createTime")) <= Integer.parseInt(play.get("destroyTime")));
		assertTrue(shadowOf(game.getApplication()).getReceiversForIntent(packageAdded).isEmpty());
		// After destroy the closing ad opens with the saved close URL.
		assertEquals(util().getConfig("close"), nextAdScreen().getStringExtra("url"));
	}

	@Test
	public void unityCallsBeforeInitDoNothing() throws Exception {
		unity.setTest(false);
		unity.showOfferWall();
		unity.checkInstallAd();
		unity.destroy();
		// Runs the main looper so that any work these calls posted would have run before the
		// checks.
		ShadowLooper.idleMainLooper();
		// Still true as resetSingletons left it, so setTest(false) before init changed nothing.
		assertTrue(PridaVan.IS_TEST);
		assertTrue(requests("play").isEmpty());
		assertTrue(requests("packageAdded").isEmpty());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void packageEventsAreLogged() throws Exception {
		// Debug mode turns on the package-event lines under the CROSS-ADS tag.
		PridaVan.IS_DEBUG = true;
		unity.init(game);
		for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED}) {
			game.sendBroadcast(new Intent(action, Uri.parse("package:com.example.game")));
		}
		// Broadcasts are delivered on the main looper, so it must run before the log is read.
		ShadowLooper.idleMainLooper();
		String log = ShadowLog.getLogsForTag("CROSS-ADS").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		assertTrue(log, log.contains("Package Added : com.example.game"));
		assertTrue(log, log.contains("Package Removed : com.example.game"));
		assertTrue(log, log.contains("Package Replaced : com.example.game"));
	}

	@Test
	public void debugErrorReportIsPosted() throws Exception {
		PridaVan.IS_DEBUG = true;
		// With IS_DEBUG on, printStackTrace posts an error request with the message and stack
		// trace, and this test's method name in the trace ties the report to this call.
		Utility.getInstance(game.getBaseContext()).printStackTrace(new Exception("boom"));
		// an earlier test's SDK may still report its own error: wait for this one
		TestSupport.waitUntil(() -> requests("error").stream().anyMatch(r -> "boom".equals(r.get("error"))
				&& r.get("stackTrace").contains("debugErrorReportIsPosted")));
	}
}
