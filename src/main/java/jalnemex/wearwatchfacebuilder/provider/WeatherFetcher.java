/*
 * Queries OpenWeatherMap's current weather endpoint and, when that succeeds, its 5-day daily
 * forecast endpoint, parsing the JSON into Weather and Forecast objects. An instance is built for
 * either a text query or a location, sent as q or as lat/lon, with the temperature unit sent as
 * the units parameter. fetchWeather returns null on any failure. fetchForecast returns whatever
 * entries were parsed before an error, possibly none. The HTTP calls block, so callers run them
 * off the main thread.
 */
package jalnemex.wearwatchfacebuilder.provider;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import app.watchface.info.Forecast;
import app.watchface.info.Weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherFetcher 
{
	private static final String TAG = WeatherFetcher.class.getCanonicalName();

	/**
	 * Set only by the Location constructor, and null when the instance is built from a query.
	 */
	private Location location;

	/**
	 * Set only by the String constructor, and null when the instance is built from a location.
	 */
	private String query;

	/**
	 * Its toString() value is sent as the units query parameter for both requests.
	 */
	private Weather.TempUnit units;

	public WeatherFetcher(Location loc, Weather.TempUnit unit)
	{
		this.location = loc;
		this.units = unit;
	}

	public WeatherFetcher(String query, Weather.TempUnit unit)
	{
		this.query = query;
		this.units = unit;
	}

	private List<Forecast> fetchForecast()
	{
		//Fetch daily forecast in json format for 5 days
		Uri.Builder builder = new Uri.Builder().
				scheme("http").
				authority("api.openweathermap.org").
				appendEncodedPath("data/2.5").
				appendEncodedPath("forecast/daily").
				appendQueryParameter("APPID", "YOUR_OPENWEATHERMAP_APP_ID").
				appendQueryParameter("cnt", String.valueOf(5)).
				appendQueryParameter("mode", "json").
				appendQueryParameter("units", units.toString());

		// Each constructor sets only one of query or location, so at most one of q or lat/lon is
		// sent. If the given value is null, neither is sent.
		if (query != null) {
			builder.appendQueryParameter("q", query);
		}

		if (location != null) {
			builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
			builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
		}

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(builder.build().toString());
		List<Forecast> list = new ArrayList<Forecast>();
		try
		{
			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 HTTP status yields an empty list without logging.
			if ( response.getStatusLine().getStatusCode() == 200 )
			{
				JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));

				//Check if response code is 200 && if there are some forecasts
				if ( result.getInt("cod") == 200 & result.getInt("cnt") > 0 )
				{
					JSONArray forecasts = result.getJSONArray("list");
					for (int i = 0; i<forecasts.length(); i++)
					{
						// Each entry reads temp min/max and the first weather element's
						// description and icon. A missing key throws, which ends the loop but
						// keeps the entries already added.
						final JSONObject forecast = (JSONObject) forecasts.get(i);
						Forecast newForecast = new Forecast();
						newForecast.minTemp = forecast.getJSONObject("temp").getDouble("min");
						newForecast.maxTemp = forecast.getJSONObject("temp").getDouble("max");
						newForecast.description = forecast.getJSONArray("weather").getJSONObject(0).getString("description");
						newForecast.icon = forecast.getJSONArray("weather").getJSONObject(0).getString("icon");
						list.add(newForecast);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error retrieving forecast.", e);
		}

		return list;
	}

	public Weather fetchWeather()
	{
		//Fetch weather in json format
		Uri.Builder builder = new Uri.Builder().
				scheme("http").
				authority("api.openweathermap.org").
				appendEncodedPath("data/2.5").
				appendPath("weather").
				appendQueryParameter("APPID", "YOUR_OPENWEATHERMAP_APP_ID").
				appendQueryParameter("mode", "json").
				appendQueryParameter("units", units.toString());

		if (query != null) {
			builder.appendQueryParameter("q", query);
		}

		if (location != null) {
			builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
			builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
		}

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(builder.build().toString());

		try
		{
			HttpResponse response = httpClient.execute(httpGet);
			if ( response.getStatusLine().getStatusCode() == 200 )
			{
				JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));

				//Check if response code is 200
				if ( result.getInt("cod") == 200 )
				{
					Weather weather = new Weather();
					weather.unit = units;
					weather.cityName = result.getString("name");
					weather.temp = result.getJSONObject("main").getDouble("temp");
					weather.humidity = result.getJSONObject("main").getInt("humidity");
					weather.minTemp = result.getJSONObject("main").getDouble("temp_min");
					weather.maxTemp = result.getJSONObject("main").getDouble("temp_max");
					// The service gives sunrise and sunset in seconds, and multiplying by 1000 as
					// a long gives Date milliseconds, for example 3600 s → 3,600,000 ms.
					weather.sunrise = new Date(result.getJSONObject("sys").getInt("sunrise") * 1000l);
					weather.sunset = new Date(result.getJSONObject("sys").getInt("sunset") * 1000l);
					weather.description = result.getJSONArray("weather").getJSONObject(0).getString("description");
					weather.icon = result.getJSONArray("weather").getJSONObject(0).getString("icon");
					// The forecast request runs only after current weather has parsed. If it
					// fails, the result gets an empty list instead of failing as a whole.
					weather.forecast = fetchForecast();
					return weather;
				}

			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error retrieving weather information.", e);
		}

		// Reached on a non-200 HTTP status, a body "cod" other than 200, or any caught exception.
		return null;

	}

}
