/*
 * Checks three Utility helpers against Robolectric's application: that the settings store keeps
 * one row per key, how the phone's line number is put into local form, and that the online check
 * follows the active network.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private Context context;
	private Utility util;

	@Before
	public void setUp() throws Exception {
		// Reset before getInstance, so util binds to this test's application.
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		util = Utility.getInstance(context);
	}

	@Test
	public void settingsStoreKeepsTheLatestValue() {
		// setConfig returns true for the first write and for the overwrite, and the second write
		// replaces the row instead of adding one, as the size of getConfigs shows.
		assertTrue(util.setConfig("front", "http://ads.example/a"));
		assertTrue(util.setConfig("front", "http://ads.example/b"));
		assertEquals("http://ads.example/b", util.getConfig("front"));
		assertEquals(1, util.getConfigs("front").size());
		assertNull(util.getConfig("never-saved"));
	}

	@Test
	public void mobileNumberTakesTheLastNineDigitsToLocalForm() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The expected values swap the leading +82 for 0: +821012345678 gives 01012345678 and
		// +82112345678 gives 0112345678.
		shadowOf(telephony).setLine1Number("+821012345678");
		assertEquals("01012345678", util.getMobileNo());
		shadowOf(telephony).setLine1Number("+82112345678");
		assertEquals("0112345678", util.getMobileNo());
		// A number without the +82 prefix comes back as eleven zeros.
		shadowOf(telephony).setLine1Number("12345678");
		assertEquals("00000000000", util.getMobileNo());
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		// Robolectric starts with an active network, and clearing it makes isOnline false.
		assertTrue(util.isOnline());
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(util.isOnline());
	}
}
