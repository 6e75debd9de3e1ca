/*
 * Checks the device strings Subs builds. ANDROID_ID is fixed before each test so the id's middle
 * field is known.
 */
package com.milelor.jexam.s001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private final String androidId = "0123abcd";

	@Before
	public void setAndroidId()
	{
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	@Test
	public void getIdKeepsItsUuid()
	{
		// getID joins lower-case manufacturer, ANDROID_ID and a UUID with @. The UUID is kept
		// under "UUID" in the Subs.PREFS_NAME preferences, so a second call returns the same id.
		String id = Subs.getID(context);
		String[] parts = id.split("@");
		assertEquals(Build.MANUFACTURER.toLowerCase(), parts[0]);
		assertEquals(androidId, parts[1]);
		assertEquals(parts[2], context.getSharedPreferences(Subs.PREFS_NAME, 0).getString("UUID", null));
		assertEquals(id, Subs.getID(context));
	}

	@Test
	public void getInfoGivesReleaseMakerModel()
	{
		assertEquals("V=" + Build.VERSION.RELEASE + "@" + Build.MANUFACTURER + "@" + Build.MODEL, Subs.getInfo());
	}

	@Test
	public void getIdOldSwitchesWifiOnForTheMacAndOffAgain()
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);

		// getID_old returns ANDROID_ID@MAC and leaves Wi-Fi as it found it: off stays off, and on
		// stays on.
		String id = Subs.getID_old(context);
		assertEquals(androidId + "@" + wifi.getConnectionInfo().getMacAddress(), id);
		assertFalse(wifi.isWifiEnabled());

		wifi.setWifiEnabled(true);
		Subs.getID_old(context);
		assertTrue(wifi.isWifiEnabled());
	}
}
