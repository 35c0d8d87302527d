/*
 * Handles data-layer changes sent by the phone. Each changed item is checked against three paths:
 * a "/wfb/watchface/" prefix, whose asset is loaded and pushed to BuilderWatchFaceService while
 * its progress overlay is shown; "/weather_changed", whose JSON is parsed and cached as weather;
 * and "/phone_info_changed", whose JSON is parsed and cached as phone info. A parse failure is
 * logged and nothing is saved for that event.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import app.watchface.cache.CacheDatabase;
import app.watchface.info.PhoneInfo;
import app.watchface.info.PrefKeys;
import app.watchface.info.WeatherKeys;
import app.watchface.info.Weather;
import app.watchface2.Watchface2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

import rocketstartups.wearshared.WearDataClient;

public class DataLayerListenerService extends WearableListenerService
{
		private static final String	TAG	= DataLayerListenerService.class.getCanonicalName();

		@Override
		public void onDataChanged(DataEventBuffer dataEvents)
		{
				final Context c = this.getApplicationContext();

				Log.d(TAG, "onDataChanged: " + dataEvents);

				// Frozen copies stay usable after the framework releases the event buffer.
				List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

				WearDataClient assetReader = new WearDataClient(this);

				for (DataEvent event : events) {
						// Matches any item under the watchface prefix; deleted items are ignored.
						if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().startsWith("/wfb/watchface/")) {
								Log.d(TAG, "begin reading watchface...");
								// The finally block below hides the overlay again on success, on a
								// caught error and on any other exception passing through.
								BuilderWatchFaceService.setProgressShown(true);

								try {
										DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
										Asset watchfaceAsset = dataMapItem.getDataMap().getAsset("watchface");

										// A missing asset or an unopenable stream leaves the
										// current face unchanged.
										if (watchfaceAsset != null) {
												InputStream stream = assetReader.openAsset(watchfaceAsset);

												if (stream != null) {
														Watchface2 watchfaceFile = Watchface2.load(c, stream);
														// setWatchface also saves the model locally and
														// stops the connect listener.
														BuilderWatchFaceService.setWatchface(c, watchfaceFile.getModel());
												} else
														Log.w(TAG, "Requested an unknown Asset.");
										}
								} catch (IOException | JSONException e) {
										Log.d(TAG, "Error reading watchface.", e);
								} finally {
										BuilderWatchFaceService.setProgressShown(false);
										Log.d(TAG, "... end reading watchface.");
								}
						}
						// cache weather data
						if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().equals("/weather_changed")) {
								Log.v(TAG, "Caching weather data...");
								DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
								String data = dataMapItem.getDataMap().getString("data");
								// If parsing fails, weather stays null, so the cache is opened and
								// closed without writing.
								Weather weather = null;

								try {
										weather = Weather.parse(data);
								} catch (JSONException e) {
										Log.e(TAG, "Error reading weather json data");
								}

								// Each event opens its own cache and closes it straight after the
								// write.
								CacheDatabase cache = new CacheDatabase(this);
								if (weather != null)
										WeatherKeys.saveWeather(cache, weather);

								cache.close();
						}

						// cache phone info
						if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().equals("/phone_info_changed")) {
								Log.v(TAG, "Caching phone data...");
								DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
								String data = dataMapItem.getDataMap().getString("data");
								// If parsing fails, phoneInfo stays null and nothing is written to
								// the cache.
								PhoneInfo phoneInfo = null;

								try {
										phoneInfo = PhoneInfo.parse(data);
								} catch (JSONException e) {
										Log.e(TAG, "Error reading weather json data");
								}

								CacheDatabase cache = new CacheDatabase(this);
								if (phoneInfo != null)
										PrefKeys.savePhoneInfo(cache, phoneInfo);

								cache.close();
						}
				}
		}
}
