/*
 * Schedules two repeating wall-clock alarms whose broadcasts return to this same receiver. When
 * one fires, the receiver hands the matching refresh action to DataProviderService as queued
 * background work. scheduleRefreshAlarms must run first. After that, onReceive reacts only to the
 * two action strings it scheduled.
 */
package jalnemex.wearwatchfacebuilder.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jalnemex.wearwatchfacebuilder.utils.AppPreferences;

public class DataProviderReceiver extends BroadcastReceiver
{
	public static final String TAG = DataProviderReceiver.class.getCanonicalName();

	/**
	 * Weather and phone info run on independent schedules, each with its own interval read from
	 * AppPreferences in minutes.
	 */
	public static void scheduleRefreshAlarms(Context context)
	{
		// Set up repeating alarm using in app settings
		int weather_delay = AppPreferences.getWeatherFrequency(context);
		int mobile_delay = AppPreferences.getPhoneFrequency(context);

		scheduleAlarm(context, new Intent("REFRESH_WEATHER"), weather_delay);
		scheduleAlarm(context, new Intent("REFRESH_MOBILE_INFO"), mobile_delay);
	}

	private static void scheduleAlarm(Context context, Intent intent, int delay)
	{
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The explicit component makes the alarm broadcast go to this receiver class rather than
		// being resolved by action alone.
		intent.setComponent(new ComponentName(context, DataProviderReceiver.class));
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// The first trigger is now, and the period converts minutes to milliseconds, for example
		// 15 × 60 × 1000 = 900,000 ms. RTC_WAKEUP wakes the device when an alarm fires.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), delay * 60 * 1000, alarmIntent);
	}

	private void startRefresh(Context context, String action)
	{
		Intent i = new Intent(context, DataProviderService.class);
		i.setAction(action);
		DataProviderService.enqueueRequest(context, i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, String.format("Receive intent %s", intent.getAction()));
		// Any other action is logged and then ignored.
		if ("REFRESH_WEATHER".equals(intent.getAction()))
		{
			startRefresh(context, "REFRESH_WEATHER");
		}

		if ("REFRESH_MOBILE_INFO".equals(intent.getAction()))
		{
			startRefresh(context, "REFRESH_MOBILE_INFO");
		}
	}

}
