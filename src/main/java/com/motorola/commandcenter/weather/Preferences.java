/*
 * Reads and writes the weather settings and usage counters through the application's default
 * shared preferences. Each getter returns a fixed default when its key is absent. The write
 * helpers are synchronized on the class and commit at once, so writeMetricPref's read and write
 * cannot interleave with another synchronized write in this process.
 */
package com.motorola.commandcenter.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.commandcenter.R;

/**
 * The weather settings and usage counters, all in the default shared preferences.
 */
public class Preferences {

    /**
     * The counters that clearPrefs sets back to zero; city_count is not among them, so it survives
     * a reset.
     */
    private static final String[] METRIC_KEYS = { "cur", "min", "hour", "day", "radar", "accu",
            "bucket1", "bucket2", "bucket3", "bucket4", "bucket5" };

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Resets the usage counters; settings and city_count stay. */
    public static synchronized void clearPrefs(Context context) {
        SharedPreferences.Editor edit = getAppSharedPreferences(context).edit();
        for (String key : METRIC_KEYS)
            edit.putInt(key, 0);
        // commit writes synchronously, so the zeros are stored before clearPrefs returns.
        edit.commit();
    }

    public static boolean getUseCurrentLocation(Context context) {
        return getAppSharedPreferences(context).getBoolean("current_location_checkbox", false);
    }

    /** "Fahrenheit" or "Celsius". */
    public static String getTemperatureUnit(Context context) {
        return getAppSharedPreferences(context).getString("unit_list_preference", "Fahrenheit");
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return getAppSharedPreferences(context).getInt(key, defValue);
    }

    public static synchronized void setIntPref(Context context, String key, int value) {
        getAppSharedPreferences(context).edit().putInt(key, value).commit();
    }

    /** Adds one to a usage counter. */
    public static synchronized void writeMetricPref(Context context, String key) {
        // The read and the write both happen under the class lock, so two bumps in this process
        // add two: a counter at 4 becomes 6, not 5.
        setIntPref(context, key, getIntPref(context, key, 0) + 1);
    }

    /** The address of the weather data server. */
    public static String getServerUrl(Context context) {
        // The stored setting wins; the address from the app's resources is used only while no
        // weather_server_url is stored.
        return getAppSharedPreferences(context).getString("weather_server_url",
                context.getString(R.string.weather_server_url));
    }
}
