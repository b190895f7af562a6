/*
 * Static helpers that report facts about the device and the running app: a coarse device category,
 * the platform API level, the library version as a string or a digits-only integer, the local UTC
 * offset as a short string, and the host app's version code as an int or a dotted string. The
 * methods share no state. Each one reads fresh from the given Context, from Build or from
 * af_Config on every call.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.norvinex.appbooster.jar.af_Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class af_utils
{
	public static boolean isTablet(Context ctx) {
	    return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isPhone(Context ctx) {
	    return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public static boolean isTV(Context ctx) {
	    return !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
	
	public static String getDeviceType(Context cx)
	{
		String type = "other";
		// The checks run in the order phone, tablet, tv, so a tablet with telephony reports
		// "phone". Only a device that fails all three checks reports "other".
		if(isPhone(cx))
			type = "phone";
		else if(isTablet(cx))
			type = "tablet";
		else if(isTV(cx))
			type = "tv";
		
		return type;
	}
	
	public static int getAPILevel()
	{
		int api = 0;
		try
		{
			api = Build.VERSION.SDK_INT;
		} catch (Exception e)
		{
			// Falls back to parsing the older string SDK field if reading SDK_INT throws.
			api = Integer.valueOf(Build.VERSION.SDK);
		}
		return api;
	}
	
	public static int getAppBoosterJARVersionAsInt()
	{
		String jarversion = getAppBoosterJARVersionAsStr();
		// Dots are removed and the remaining digits are joined, so "1.2.3" becomes 123, and "1.10"
		// and "11.0" both become 110.
		return Integer.parseInt(jarversion.replaceAll("\\.", ""));
	}
	
	public static String getAppBoosterJARVersionAsStr()
	{
		return af_Config.APPBOOSTER_VERSION;
	}
	
	public static String getTimeZoneAsGMTOffset()
	{
		String tz = "";
		Calendar localCl = Calendar.getInstance(TimeZone
				.getTimeZone("GMT"), Locale.getDefault());
		Date today = localCl.getTime();
		// "Z" yields the local offset as e.g. "+0530"
		DateFormat dF = new SimpleDateFormat("Z");
		tz = dF.format(today);
		
		// Hours come from characters 1 to 2 and minutes from the rest, so "+0530" gives 5 and 30.
		int timeZoneAsHour = Integer.parseInt(tz.substring(1, 3));
		int timeZoneAsMin = Integer.parseInt(tz.substring(3));
		
		String result = "";
		float ftz = 0F;
		// A non-whole-hour offset becomes a decimal with no plus sign, so "+0530" gives "5.5" and
		// "-0330" gives "-3.5". A whole-hour offset keeps an explicit sign, so "+0200" gives "+2"
		// and "-0500" gives "-5".
		if(timeZoneAsMin != 0)
		{
			if(tz.charAt(0) == '+')
			{
				ftz = timeZoneAsHour + timeZoneAsMin / 60f;
				if(tz.charAt(2) == '0')
					tz.charAt(3);
			}
			else if(tz.charAt(0) == '-')
			{
				ftz = -1 * (timeZoneAsHour + timeZoneAsMin / 60f);
			}
			result = Float.toString(ftz);
		}
		else
		{
			ftz = timeZoneAsHour;
			if(tz.charAt(0) == '+')
				result = "+" + Integer.toString((int)ftz);
			else if(tz.charAt(0) == '-')
				result = "-" + Integer.toString((int)ftz);
		}
		
		return result;
	}
	
	public static String getHostAppVersionAsStr(Context context)
	{
		String versionstr = getHostAppVersionAsInt(context) + "";
		// Puts a dot after every character and then drops the trailing dot, so versionCode 123
		// becomes "1.2.3".
		versionstr = versionstr.replaceAll("(.)", "$1.");
		versionstr = versionstr.substring(0, versionstr.length() - 1);
		
		return versionstr;
	}
	
	public static int getHostAppVersionAsInt(Context context)
	{
		// Stays 0 if the package lookup throws NameNotFoundException, so the string form is then
		// "0".
		int version = 0;
		try {
			PackageManager manager = context.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(
		        context.getPackageName(), PackageManager.GET_META_DATA);

		    version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e){}
		return version;
	}
}
