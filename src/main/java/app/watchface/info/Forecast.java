/*
 * A plain holder for one forecast day's low, high, description and icon, filled by
 * Weather.parse().
 */
package app.watchface.info;

/**
 * One day of the weather forecast.
 */
public class Forecast {

    public double minTemp;
    public double maxTemp;
    public String description;
    public String icon;
}
