/*
 * Runs refresh jobs off the main thread. For weather, it fetches current conditions and forecast,
 * stores them in CacheDatabase and pushes a JSON copy to the wearable under "/weather_changed".
 * For phone info, it reads battery and Wi-Fi state, caches it and pushes it under
 * "/phone_info_changed". Weather uses the saved location text when one is set. Otherwise it checks
 * location permissions, asks for the last known device location and fetches on a new thread. The
 * most recent location is kept in a static field shared by all instances.
 */
package jalnemex.wearwatchfacebuilder.provider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import app.watchface.cache.CacheDatabase;
import app.watchface.info.PhoneInfo;
import app.watchface.info.PrefKeys;
import app.watchface.info.Weather;
import app.watchface.info.WeatherKeys;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataMap;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;

import rocketstartups.wearshared.WearDataSender;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;

public class DataProviderService extends JobIntentService
{

	private static final String TAG = DataProviderService.class.getCanonicalName();

	/**
	 * Written on each successful location lookup and used at once to build the fetcher.
	 */
	private static Location lastLocation;

	public static void enqueueRequest(Context context, Intent intent)
	{
		// 1000 is the job id passed to enqueueWork, and every request from enqueueRequest shares
		// it.
		enqueueWork(context, DataProviderService.class, 1000, intent);
	}

	private void sendDataItem(String path, String data)
	{
		DataMap map = new DataMap();
		// Every item carries a fresh timestamp, so each map differs from the last even when data
		// is unchanged. When data is null, only the timestamp is sent.
		map.putLong("timestamp", new Date().getTime());
		if (data != null)
			map.putString("data", data);
		WearDataSender dataProvider = new WearDataSender(this);
		dataProvider.putDataItem(path, map, null, null);
	}

	private void pushWeatherData(WeatherFetcher fetcher)
	{
		Log.v(TAG, "Update weather data");
		CacheDatabase cache = new CacheDatabase(getApplicationContext());

		Weather weather = fetcher.fetchWeather();
		// A failed fetch returns null, and in that case nothing is cached or sent.
		if (weather == null)
		{
			cache.close();
			return;
		}
		WeatherKeys.saveWeather(cache, weather);
		cache.close();

		// If serialization fails, json stays null and the item is still sent with only its
		// timestamp.
		String json = null;
		try
		{
			json = Weather.toJson(weather);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error transfer weather data to json", e);
		}

		sendDataItem("/weather_changed", json);
	}

	private void requestLocation()
	{
		// Read before the asynchronous lookup, so the callback uses the unit in effect when the
		// request was made.
		final Weather.TempUnit unit = AppPreferences.getWeatherUnit(this);

		Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(this).getLastLocation();
		locationTask.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				Log.e(TAG, "Error getting current location.", e);
			}
		});
		locationTask.addOnSuccessListener(new OnSuccessListener<Location>()
		{
			@Override
			public void onSuccess(Location location)
			{
				// getLastLocation can yield null. The fetcher then adds neither lat/lon nor q to
				// its request.
				lastLocation = location;
				final WeatherFetcher fetcher = new WeatherFetcher(lastLocation, unit);
				// Task success listeners run on the main thread by default, so the blocking
				// network work is moved to a new thread.
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						pushWeatherData(fetcher);
					}
				});
				thread.start();
			}
		});
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		if ("REFRESH_WEATHER".equals(intent.getAction()))
		{
			Log.v(TAG, "Update weather info data");

			final String location = AppPreferences.getWeatherLocation(this);
			final Weather.TempUnit unit = AppPreferences.getWeatherUnit(this);


			// A non-empty saved location text takes priority over device location.
			if (location != null && location.length() > 0)
			{
				WeatherFetcher fetcher = new WeatherFetcher(location, unit);
				pushWeatherData(fetcher);
			}
			else
			{
				// Device location is requested only from the granted callback. On denial, a toast
				// lists the denied permissions and no weather refresh happens.
				PermissionManager.getInstance(this).checkPermissions(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), new PermissionManager.PermissionRequestListener()
				{
					@Override
					public void onPermissionDenied(DeniedPermissions deniedPermissions)
					{
						Toast.makeText(DataProviderService.this, "Denied: " + Arrays.toString(deniedPermissions.toArray()), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPermissionGranted()
					{
						requestLocation();
					}
				});
			}


		}

		// The two action strings differ, so at most one of the two branches runs per intent.
		if ("REFRESH_MOBILE_INFO".equals(intent.getAction()))
		{
			Log.v(TAG, "Update phone info data");
			CacheDatabase cache = new CacheDatabase(getApplicationContext());

			// The info is saved to the cache before serialization, so the cache is updated even
			// when JSON conversion fails.
			PhoneInfo info = PhoneInfoReader.readPhoneInfo(this);
			PrefKeys.savePhoneInfo(cache, info);
			cache.close();

			String json = null;
			try
			{
				json = PhoneInfo.toJson(info);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Error transfer weather data to json");
			}

			sendDataItem("/phone_info_changed", json);
		}
	}
}
