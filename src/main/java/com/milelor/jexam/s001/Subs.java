/*
 * Builds device identifier strings. getID joins the lowercased manufacturer, the Android ID and a
 * random UUID that is generated once and then kept in shared preferences. getID_old joins the
 * Android ID with the Wi-Fi MAC address, switching Wi-Fi on to read it, and getInfo reports the OS
 * release, manufacturer and model.
 */
package com.milelor.jexam.s001;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class Subs
{
	/**
	 * Shared by the helpers below: getUuid loads it, getID fills it when none is stored, and
	 * saveUuid writes it out.
	 */
	private static String uuid;
	public static final String PREFS_NAME = "WusjpJLPTSPrefs";

	private static void saveUuid(Context c)
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("UUID", uuid);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Reports whether a UUID is stored, and in either case overwrites the uuid field with the
	 * stored value or with null.
	 */
	private static Boolean getUuid(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
		uuid = settings.getString("UUID", null);
		if (uuid == null)
		{
			return false;
		}
		return true;
	}

	public static String getID(Context c)
	{
		String info = null;

		// A UUID is created and saved only when none is stored, so later calls reuse it for as
		// long as the preferences survive.
		if (!getUuid(c))
		{
			uuid = UUID.randomUUID().toString();
			saveUuid(c);
		}
		// try to get android ID
		info = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		String man = Build.MANUFACTURER.toLowerCase();
		// The result has the form manufacturer@androidId@uuid.
		info = man + "@" + info + "@" + uuid;

		return info;
	}

	public static String getID_old(Context c)
	{
		// Just make sure we're connected, otherwise MAC address is null

		String info = null;
		WifiManager manager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		boolean needReset = false;
		// Makes up to three attempts, one second apart, to turn Wi-Fi on. needReset records that
		// this method changed the state, so Wi-Fi is switched back off once the MAC has been read.
		for (int i = 0; i < 3; i++)
		{
			if (!manager.isWifiEnabled())
			{
				manager.setWifiEnabled(true);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				needReset = true;
			}
			else
			{
				break;
			}
		}

		// try to get android ID
		info = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

		// try to get MAC address
		String mac = manager.getConnectionInfo().getMacAddress();
		// A null MAC runs the same enable loop again before the address is read a second time.
		if (mac == null)
		{
			for (int i = 0; i < 3; i++)
			{
				if (!manager.isWifiEnabled())
				{
					manager.setWifiEnabled(true);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					needReset = true;
				}
				else
				{
					break;
				}
			}
			mac = manager.getConnectionInfo().getMacAddress();
		}

		if (needReset)
		{
			manager.setWifiEnabled(false);
		}
		if (mac == null)
		{
			mac = "t:e:l:W:s:j";
		}
		info = info + "@" + mac;

		return info;
	}

	public static String getInfo()
	{
		String info = "";
		String ver = Build.VERSION.RELEASE;
		// Produces V=release@manufacturer@model, the same fields that WebDialog.checkDrm joins.
		info = info + "V=" + ver;
		String man = Build.MANUFACTURER;
		info = info + "@" + man;
		String mod = Build.MODEL;
		info = info + "@" + mod;

		return info;
	}
}
