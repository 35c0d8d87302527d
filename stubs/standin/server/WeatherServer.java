// Stand-in for the OpenWeatherMap API (api.openweathermap.org /data/2.5/weather and
// /data/2.5/forecast/daily), a web service that can't be reached here: answers from a small table
// of places it holds, found by name (q) or nearest to lat/lon, in the units asked.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks one row of the PLACES table per request, by city name or by the least squared latitude and
 * longitude difference, and builds current or daily forecast JSON from its fields, converting each
 * Celsius value to the units asked.
 */
public class WeatherServer implements HttpHandler {

    private static final long DAY = 24 * 3600;

    // name|country|lat|lon|temperature °C|humidity %|low|high|sunrise|sunset (UTC, minutes of the day)|
    // then one day of forecast each: low high icon description
    private static final String[] PLACES = {
            "London|GB|51.51|-0.13|11.5|81|8.2|13.1|432|998|8 13 10d light rain|7 12 04d overcast clouds"
                    + "|5 11 01d clear sky|6 12 03d scattered clouds|9 14 10d moderate rain|8 12 02d few clouds|4 9 13d light snow",
            "Berlin|DE|52.52|13.40|6.2|64|2.9|7.8|395|929|3 8 02d few clouds|1 6 01d clear sky"
                    + "|-2 4 13d snow|0 5 04d broken clouds|2 7 10d light rain|3 9 03d scattered clouds|1 6 01d clear sky",
            "Sydney|AU|-33.87|151.21|24.3|58|19.6|27.4|1137|553|20 28 01d clear sky|21 30 02d few clouds"
                    + "|19 25 10d light rain|18 24 09d shower rain|20 27 03d scattered clouds|22 31 01d clear sky|21 29 11d thunderstorm",
    };

    public static void start() throws IOException {
        LocalServer.register(new WeatherServer(), "/data/2.5/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Any appid parameter is ignored here, while OpenWeatherMap answers 401 when the key
            // is missing or invalid.
            Map<String, String> query = LocalServer.query(exchange);
            String[] place = find(query);
            if (place == null) {
                LocalServer.sendJson(exchange, 404, new JSONObject().put("cod", "404").put("message", "city not found"));
                return;
            }
            String units = query.get("units");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/data/2.5/weather")) {
                LocalServer.sendJson(exchange, 200, weather(place, units));
            } else if (path.equals("/data/2.5/forecast/daily")) {
                LocalServer.sendJson(exchange, 200, forecast(place, units, query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7));
            } else {
                LocalServer.sendJson(exchange, 404, new JSONObject().put("cod", "404").put("message", "Internal error"));
            }
        } catch (NumberFormatException e) {
            LocalServer.sendJson(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude, longitude or count\"}");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String[] find(Map<String, String> query) {
        String q = query.get("q");
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String row : PLACES) {
            String[] place = row.split("\\|");
            if (q != null) {
                // Only the name before the first comma is matched and a country code after it is
                // ignored, unlike OpenWeatherMap, which uses it to choose among cities of the same
                // name.
                if (q.split(",")[0].trim().equalsIgnoreCase(place[0])) return place;
            } else if (query.containsKey("lat") && query.containsKey("lon")) {
                double dLat = Double.parseDouble(query.get("lat")) - Double.parseDouble(place[2]);
                double dLon = Double.parseDouble(query.get("lon")) - Double.parseDouble(place[3]);
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = place;
                }
            }
        }
        return nearest;
    }

    /** A temperature of the table (°C) in the units asked: metric °C, imperial °F, else kelvin. */
    private static double temp(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        double t = "metric".equals(units) ? c : "imperial".equals(units) ? c * 9 / 5 + 32 : c + 273.15;
        return Math.round(t * 100) / 100.0;
    }

    private static JSONArray condition(String icon, String description) throws JSONException {
        return new JSONArray().put(new JSONObject().put("icon", icon).put("description", description));
    }

    private static JSONObject weather(String[] place, String units) throws JSONException {
        long today = System.currentTimeMillis() / 1000 / DAY * DAY;
        String[] now = place[10].split(" ", 4);
        // Only a few of OpenWeatherMap's fields are given, and sunrise and sunset are fixed
        // minutes after today's UTC midnight, not the place's real times.
        return new JSONObject().put("cod", 200).put("name", place[0])
                .put("coord", new JSONObject().put("lat", Double.parseDouble(place[2])).put("lon", Double.parseDouble(place[3])))
                .put("main", new JSONObject().put("temp", temp(place[4], units)).put("humidity", Integer.parseInt(place[5]))
                        .put("temp_min", temp(place[6], units)).put("temp_max", temp(place[7], units)))
                .put("sys", new JSONObject().put("country", place[1])
                        .put("sunrise", today + Long.parseLong(place[8]) * 60).put("sunset", today + Long.parseLong(place[9]) * 60))
                .put("weather", condition(now[2], now[3]));
    }

    private static JSONObject forecast(String[] place, String units, int count) throws JSONException {
        long today = System.currentTimeMillis() / 1000 / DAY * DAY + 12 * 3600;
        JSONArray list = new JSONArray();
        for (int i = 0; i < count && 10 + i < place.length; i++) {
            String[] day = place[10 + i].split(" ", 4);
            list.put(new JSONObject().put("dt", today + i * DAY)
                    .put("temp", new JSONObject().put("min", temp(day[0], units)).put("max", temp(day[1], units)))
                    .put("weather", condition(day[2], day[3])));
        }
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list)
                .put("city", new JSONObject().put("name", place[0]).put("country", place[1]));
    }
}
