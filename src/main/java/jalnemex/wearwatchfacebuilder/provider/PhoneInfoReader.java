/*
 * Builds a fresh PhoneInfo snapshot on each call. Battery level, temperature and voltage come from
 * BatteryMonitor, and Wi-Fi signal level and connection state come from the system services.
 * DataProviderService caches this snapshot and pushes it to the wearable.
 */
package jalnemex.wearwatchfacebuilder.provider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.watchface.info.BatteryMonitor;
import app.watchface.info.PhoneInfo;

public class PhoneInfoReader
{

	private static final String TAG = PhoneInfoReader.class.getCanonicalName();

	public static PhoneInfo readPhoneInfo(Context context)
	{
		Log.v(TAG, "Reading phone info");
		//We init it by ourself to make sure that it actually was called prior other calls
		BatteryMonitor.init(context);
		BatteryMonitor batteryMonitor = BatteryMonitor.getInstance();

		PhoneInfo phoneInfo = new PhoneInfo();
		phoneInfo.batteryLevel = batteryMonitor.getLevel();
		phoneInfo.batteryTemperature = batteryMonitor.getTemperature();
		phoneInfo.batteryVoltage = batteryMonitor.getVoltage();

		// The Wi-Fi manager is taken from the application context, while the connectivity manager
		// comes from the given context.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi status and signal level
		phoneInfo.wifiSignalLevel = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5);
		// The connected flag comes from ConnectivityManager's Wi-Fi network info, separately from
		// the RSSI read through WifiManager.
		phoneInfo.wifiConnected = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

		return phoneInfo;
	}
}
