/*
 * Holds the weather provider's URIs and the helpers that read and change its forecast rows. They
 * find the current location row and the top city, make one row top, and copy the top row's stored
 * forecast into the widget table's single row. updateTopCity ends by calling updateWidgetRow, so
 * each successful change of top city reaches the widget. forecast_json holds the server's forecast
 * object with the minute cast nested under MINUTE_CAST, which getWidgetMinuteCast turns into a
 * short string for the widget. The icon arrays are indexed by icon code minus one.
 */
package com.motorola.commandcenter.weather;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.motorola.commandcenter.R;
import com.motorola.commandcenter.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weather contract: the provider's URIs, the top city and current location rows, and the art
 * that the weather screen picks by icon code.
 */
public class Weather {

    public static final String AUTHORITY = "com.motorola.commandcenter.weather";

    public static final class Forecast {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forecast");
    }

    public static final class Widget {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/widget");
    }

    /** Key of the minute cast object that the weather service keeps inside forecast_json. */
    public static final String MINUTE_CAST = "MINUTE_CAST";

    /**
     * Process-wide and kept only in memory; the empty string means the theme's colour is kept.
     */
    private static String sActionBarColor = "";

    public static int toCelsius(int fahrenheit) {
        // Rounds to the nearest degree. For 100°F, (100 - 32) * 5 = 340, and 340 / 9f = 37.78,
        // which rounds to 38. The float divisor keeps the fraction until the rounding step.
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }

    public static boolean isErrorLogging() {
        // Error logging is on in every build, while debug and info logging follow Utils.dLogging.
        return true;
    }

    public static boolean isDebugLogging() {
        return Utils.dLogging();
    }

    public static boolean isInfoLogging() {
        return Utils.dLogging();
    }

    /** The colour of the settings screen's action bar; "" keeps the theme's own. */
    public static void setActionBarColor(String color) {
        sActionBarColor = color == null ? "" : color;
    }

    public static String getActionBarColor() {
        return sActionBarColor;
    }

    /** The city of the current location row, or null when there is none. */
    public static String getCurrentCity(Context context) {
        // Only the first matching row is read if more than one row is marked as the current
        // location.
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI, new String[] { "city" },
                "is_current_location = 1", null, null);
        String city = null;
        if (c != null) {
            if (c.moveToFirst())
                city = c.getString(0);
            c.close();
        }
        return city;
    }

    /** The id of the current location row, or -1 when there is none. */
    public static long getCurrentLocationForecastId(ContentResolver cr) {
        Cursor c = cr.query(Forecast.CONTENT_URI, new String[] { BaseColumns._ID },
                "is_current_location = 1", null, null);
        // -1 marks no row; callers test for it with id > 0 or topId < 0.
        long id = -1;
        if (c != null) {
            if (c.moveToFirst())
                id = c.getLong(0);
            c.close();
        }
        return id;
    }

    /** The label of the top city as WeatherActivity lists it, or null when none is top. */
    public static String getTopCity(Context context) {
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI,
                new String[] { "city", "state", "is_current_location" }, "current_top = 1", null,
                null);
        String label = null;
        if (c != null) {
            if (c.moveToFirst())
                label = cityLabel(context, c.getString(0), c.getString(1), c.getInt(2) == 1);
            c.close();
        }
        return label;
    }

    /** A row's label: the current_location string for the current location, else "city, state". */
    public static String cityLabel(Context context, String city, String state, boolean current) {
        // For the current location the city and state are ignored; a normal row with city Austin
        // and state TX gives "Austin, TX".
        return current ? context.getString(R.string.current_location) : city + ", " + state;
    }

    /**
     * Makes the row with this label the only top city, and rebuilds the widget row from its stored
     * forecast.
     */
    public static void updateTopCity(Context context, String label) {
        ContentResolver cr = context.getContentResolver();
        long topId = -1;
        // The current location row is matched by its fixed label, since that label does not
        // contain its city.
        if (context.getString(R.string.current_location).equals(label)) {
            topId = getCurrentLocationForecastId(cr);
        } else {
            Cursor c = cr.query(Forecast.CONTENT_URI,
                    new String[] { BaseColumns._ID, "city", "state" }, "is_current_location = 0",
                    null, null);
            if (c != null) {
                // Stops at the first row whose label matches; if two saved rows share a city and
                // state, only the first found becomes top.
                while (topId < 0 && c.moveToNext()) {
                    if (cityLabel(context, c.getString(1), c.getString(2), false).equals(label))
                        topId = c.getLong(0);
                }
                c.close();
            }
        }
        // When no row matches, nothing is written, and the old top city and widget row stay as
        // they were.
        if (topId < 0)
            return;
        ContentValues top = new ContentValues();
        top.put("current_top", 1);
        // The chosen row is marked top first; the second update then clears current_top on every
        // other row, leaving only topId marked.
        cr.update(ContentUris.withAppendedId(Forecast.CONTENT_URI, topId), top, null, null);
        ContentValues others = new ContentValues();
        others.put("current_top", 0);
        cr.update(Forecast.CONTENT_URI, others, BaseColumns._ID + " != ?",
                new String[] { Long.toString(topId) });
        updateWidgetRow(context);
    }

    /**
     * Writes the widget table's one row from the top city's stored forecast: temperatures stay in
     * Fahrenheit and temp_unit says whether the widget shows Celsius. With no valid top forecast
     * the table is left as it is.
     */
    public static void updateWidgetRow(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Forecast.CONTENT_URI, new String[] { "city", "forecast_json",
                "last_update", "is_current_location" }, "current_top = 1", null, null);
        // A null cursor, or no top row, returns without touching the widget table.
        if (c == null)
            return;
        try {
            if (!c.moveToFirst())
                return;
            // Unparsable JSON or a missing key below throws JSONException before the delete, so
            // the existing widget row is kept.
            JSONObject forecast = new JSONObject(c.getString(1));
            ContentValues v = new ContentValues();
            v.put("city", c.getString(0));
            v.put("current_temp", forecast.getInt("CURRENT_TEMP"));
            v.put("phrase", forecast.getString("WEATHER_TEXT"));
            v.put("icon", forecast.getInt("WEATHER_ICON"));
            v.put("max_temp", forecast.getInt("MAX_TEMP"));
            v.put("min_temp", forecast.getInt("MIN_TEMP"));
            v.put("last_update", c.getLong(2));
            v.put("is_current", c.getInt(3));
            // optJSONObject gives null when the forecast has no minute cast, and
            // getWidgetMinuteCast turns that into "0,0".
            v.put("min_cast", getWidgetMinuteCast(forecast.optJSONObject(MINUTE_CAST)));
            // 1 when the chosen unit is Celsius, else 0; the temperatures above stay in
            // Fahrenheit, and the widget converts them.
            v.put("temp_unit", "Celsius".equals(Preferences.getTemperatureUnit(context)) ? 1 : 0);
            // Delete then insert keeps the widget table at a single row.
            cr.delete(Widget.CONTENT_URI, null, null);
            cr.insert(Widget.CONTENT_URI, v);
        } catch (JSONException e) {
            if (isErrorLogging())
                android.util.Log.e("WeatherApp", "no valid top forecast for the widget: " + e);
        } finally {
            c.close();
        }
    }

    /**
     * "minutes,condition" for the widget: conditions 1 to 4 are rain, snow, ice or mix falling
     * now for that many minutes, 5 to 8 the same starting in that many minutes, 0 none.
     */
    static String getWidgetMinuteCast(JSONObject minuteCast) {
        if (minuteCast == null)
            return "0,0";
        // Precipitation falling now wins over precipitation still to come: CURRENT_TYPE "Snow"
        // with END_MINUTE 25 gives "25,2", whatever TYPE holds.
        int now = precipitation(minuteCast.optString("CURRENT_TYPE"));
        if (now > 0)
            return minuteCast.optInt("END_MINUTE") + "," + now;
        // Otherwise the coming type is shifted by 4: TYPE "rain" with START_MINUTE 10 gives
        // "10,5".
        int soon = precipitation(minuteCast.optString("TYPE"));
        if (soon > 0)
            return minuteCast.optInt("START_MINUTE") + "," + (soon + 4);
        return "0,0";
    }

    private static int precipitation(String type) {
        // Case is folded with a fixed locale, so "Rain" and "RAIN" both match; optString gives ""
        // for a missing key, which falls to 0.
        switch (type.toLowerCase(java.util.Locale.US)) {
            case "rain":
                return 1;
            case "snow":
                return 2;
            case "ice":
                return 3;
            case "mix":
                return 4;
            default:
                return 0;
        }
    }

    /** The weather screen's animated icon for each icon code; entry 0 is code 1. */
    public static final int[] WEATHER_NEW_ANIM_ARRAY = {
            R.drawable.anim_weather_sunny, R.drawable.anim_weather_sunny, // 1-2
            R.drawable.anim_weather_partly_sunny, R.drawable.anim_weather_partly_sunny, // 3-4
            R.drawable.anim_weather_partly_sunny, R.drawable.anim_weather_cloudy, // 5-6
            R.drawable.anim_weather_cloudy, R.drawable.anim_weather_cloudy, // 7-8
            R.drawable.anim_weather_cloudy, R.drawable.anim_weather_cloudy, // 9-10 (unused codes)
            R.drawable.anim_weather_fog, R.drawable.anim_weather_rain, // 11-12
            R.drawable.anim_weather_partly_sunny_rain, R.drawable.anim_weather_partly_sunny_rain, // 13-14
            R.drawable.anim_weather_thunderstorms, R.drawable.anim_weather_partly_sunny_thunderstorms, // 15-16
            R.drawable.anim_weather_partly_sunny_thunderstorms, R.drawable.anim_weather_rain, // 17-18
            R.drawable.anim_weather_snow_flurries, R.drawable.anim_weather_snow_flurries, // 19-20
            R.drawable.anim_weather_snow_flurries, R.drawable.anim_weather_snow_flurries, // 21-22
            R.drawable.anim_weather_snow_flurries, R.drawable.anim_weather_sleet, // 23-24
            R.drawable.anim_weather_sleet, R.drawable.anim_weather_sleet, // 25-26
            R.drawable.anim_weather_cloudy, R.drawable.anim_weather_cloudy, // 27-28 (unused codes)
            R.drawable.anim_weather_sleet, R.drawable.anim_weather_sunny, // 29-30
            R.drawable.anim_weather_snow_flurries, R.drawable.anim_weather_windy, // 31-32
            R.drawable.anim_weather_clear_night, R.drawable.anim_weather_clear_night, // 33-34
            R.drawable.anim_weather_cloudy_night, R.drawable.anim_weather_cloudy_night, // 35-36
            R.drawable.anim_weather_cloudy_night, R.drawable.anim_weather_cloudy, // 37-38
            R.drawable.anim_weather_rain, R.drawable.anim_weather_rain, // 39-40
            R.drawable.anim_weather_partly_sunny_thunderstorms, R.drawable.anim_weather_thunderstorms, // 41-42
            R.drawable.anim_weather_snow_flurries, R.drawable.anim_weather_snow_flurries // 43-44
    };

    /** The still icon for each icon code; entry 0 is code 1. */
    public static final int[] WEATHER_NEW_ICON_ARRAY = {
            R.drawable.ic_weather_sunny_20, R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_partly_sunny_17, R.drawable.ic_weather_partly_sunny_17,
            R.drawable.ic_weather_partly_sunny_17, R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_cloudy_17, R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_cloudy_17, R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_fog_20, R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_partly_sunny_rain_13, R.drawable.ic_weather_partly_sunny_rain_13,
            R.drawable.ic_weather_thunderstorms_15, R.drawable.ic_weather_partly_sunny_thunderstorms_13,
            R.drawable.ic_weather_partly_sunny_thunderstorms_13, R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_snow_flurries_14, R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14, R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14, R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_sleet_17, R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_cloudy_17, R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_sleet_17, R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_snow_flurries_14, R.drawable.ic_weather_windy_20,
            R.drawable.ic_weather_clear_night_20, R.drawable.ic_weather_clear_night_20,
            R.drawable.ic_weather_cloudy_night_13, R.drawable.ic_weather_cloudy_night_13,
            R.drawable.ic_weather_cloudy_night_13, R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_rain_10, R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_partly_sunny_thunderstorms_13, R.drawable.ic_weather_thunderstorms_15,
            R.drawable.ic_weather_snow_flurries_14, R.drawable.ic_weather_snow_flurries_14
    };

    /** Backgrounds of the hourly and daily rows, one per row. */
    public static final String[] WEATHER_BACKGROUND_COLOR_ARRAY = {
            "#cc1565c0", "#cc1976d2", "#cc1e88e5", "#cc2196f3", "#cc42a5f5"
    };
}
