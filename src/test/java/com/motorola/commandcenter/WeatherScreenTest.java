/*
 * Checks the weather widget and WeatherActivity against forecast rows built from a sample data
 * file. It covers the widget's add city and weather states, its expanded details, choosing a city
 * through the action bar navigation, and link taps that open a browser and raise metric counters.
 * WidgetHost supplies the phone and the placed widget, and addCity writes forecast rows straight
 * through the provider. openScreen builds the activity and waits, through loaded, for the forecast
 * to appear. shownDays tells loaded how many day rows mean the screen has loaded, so a test that
 * shortens the forecast must set it before reopening.
 */
package com.motorola.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.Weather;
import com.motorola.commandcenter.weather.WeatherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {

    private WidgetHost w;
    private Activity screen;
    /**
     * The number of day rows that loaded waits for; a test that removes a day from the data
     * changes it.
     */
    private int shownDays = 4;

    @Before
    public void setUp() throws Exception {
        // Starts each test from fresh process state before a new host is built.
        WidgetHost.freshProcess();
        w = new WidgetHost();
        w.battery(57, 0, 0);
        WallpaperManager.getInstance(w.phone.app())
                .setBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    }

    /** A saved city with its stored forecast and minute cast from the sample server data. */
    private Uri addCity(String city, boolean current, boolean top, long ageMinutes) throws Exception {
        // The file is read again on every call, and the first location whose TEXT_CITY matches is
        // used.
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/weather-data.json"))))
                .getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i).getJSONObject("LOCATION");
            if (!city.equals(location.getString("TEXT_CITY")))
                continue;
            JSONObject minuteCast = all.getJSONObject(i).getJSONObject("MINUTECAST");
            ContentValues v = new ContentValues();
            v.put("location_code", location.getString("TEXT_LOCATION_CODE"));
            v.put("city", city);
            v.put("state", location.getString("TEXT_STATE"));
            // The minute cast is stored inside the forecast JSON under Weather.MINUTE_CAST and
            // also in its own columns.
            v.put("forecast_json", all.getJSONObject(i).getJSONObject("FORECAST")
                    .put(Weather.MINUTE_CAST, minuteCast).toString());
            // Ageing last_update by ageMinutes lets a test check text such as "Updated 5 minutes
            // ago".
            v.put("last_update", System.currentTimeMillis() - ageMinutes * 60000);
            v.put("last_partial_update", System.currentTimeMillis());
            v.put("is_current_location", current ? 1 : 0);
            v.put("current_top", top ? 1 : 0);
            v.put("min_cast", minuteCast.getString("PHRASE"));
            v.put("min_cast_link", minuteCast.getString("TEXT_MOBILE_LINK"));
            return w.phone.app().getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
        }
        // A city that is missing from the data fails the test, with the city as the message.
        throw new AssertionError(city);
    }

    private void openScreen() {
        // setup takes the activity through create, start and resume before loaded starts polling.
        screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        loaded();
    }

    /** Waits, bounded, for the detail fragment's forecast to load and show. */
    private void loaded() {
        // At most 1000 rounds of 10 ms, about 10 seconds, each running the main looper first so
        // that posted work shows up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup days = screen.findViewById(R.id.day_weather_list);
            // The day list counts as loaded only once it has exactly shownDays children.
            if (days != null && days.getChildCount() == shownDays)
                return;
            sleep(10);
        }
        fail("the forecast never shows");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsItsWeatherRowOrAddCityAndOpensTheWeatherScreen() {
        // With no widget row, the widget offers to add a city instead of showing the weather.
        w.place(1);
        assertTrue(w.shown(R.id.add_city));
        assertFalse(w.shown(R.id.weather));

        ContentValues row = new ContentValues();
        row.put("city", "Boston");
        row.put("current_temp", 30);
        row.put("phrase", "Snow");
        row.put("icon", 22);
        row.put("max_temp", 36);
        row.put("min_temp", 25);
        row.put("last_update", System.currentTimeMillis());
        row.put("min_cast", "15,6");
        row.put("temp_unit", 1);
        // temp_unit 1 is Celsius, so the stored values are expected converted: 30 shows as -1°, 36
        // as 2° and 25 as -4°, consistent with (F − 32) × 5/9 rounded.
        w.phone.app().getContentResolver().insert(Weather.Widget.CONTENT_URI, row);
        w.phone.settle();
        assertFalse(w.shown(R.id.add_city));
        assertEquals("-1°", w.text(R.id.weather));
        ImageView anim = (ImageView) ((ViewGroup) w.find(R.id.weather_anim_container)).getChildAt(0);
        assertEquals(R.drawable.ic_weather_snow_flurries_14,
                shadowOf(anim.getDrawable()).getCreatedFromResId());

        w.tap(R.id.open_close_button);
        assertEquals("Boston", w.text(R.id.city_text));
        assertEquals("2°", w.text(R.id.high_text));
        assertEquals("-4°", w.text(R.id.low_text));
        // The minute cast stays hidden until the row is marked as the current location.
        assertFalse(w.shown(R.id.minute_cast_text));

        // Once is_current is 1, the minute cast replaces the high temperature, and its text starts
        // from the stored 15.
        row.put("is_current", 1);
        w.phone.app().getContentResolver().update(Weather.Widget.CONTENT_URI, row, null, null);
        w.phone.settle();
        assertEquals("Precipitation in 15 min", w.text(R.id.minute_cast_text));
        assertFalse(w.shown(R.id.high_text));

        // The started intent is resolved against the package manager, so the check holds whichever
        // way the intent names its target.
        w.find(R.id.weather_box).performClick();
        Intent started = shadowOf(w.phone.app()).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), w.phone.app().getPackageManager()
                .resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void weatherScreenListsTheCitiesAndShowsTheTopCitysForecast() throws Exception {
        // The current location option is on and Celsius is chosen before the screen opens, because
        // both change what it shows.
        PreferenceManager.getDefaultSharedPreferences(w.phone.app()).edit()
                .putBoolean("current_location_checkbox", true)
                .putString("unit_list_preference", "Celsius").commit();
        Uri chicago = addCity("Chicago", false, true, 5);
        addCity("Boston", true, false, 0);
        openScreen();

        assertEquals(2, screen.getActionBar().getNavigationItemCount());
        // Two cities give two navigation items, and the top city, Chicago, is expected at index 1.
        assertEquals(1, screen.getActionBar().getSelectedNavigationIndex());
        assertEquals("5°", text(R.id.current_temp));
        assertEquals("RealFeel 3°", text(R.id.real_feel_temp));
        assertEquals("Cloudy", text(R.id.phrase));
        assertTrue(((AnimationDrawable) screen.findViewById(R.id.weather_icon).getBackground()).isRunning());
        assertEquals("Updated 5 minutes ago", text(R.id.last_update));
        assertEquals("8° | 1°", text(R.id.high_temp) + text(R.id.low_temp));
        assertEquals("Light rain ending in 25 min", text(R.id.minute_cast));
        ViewGroup hours = screen.findViewById(R.id.hour_weather_list);
        // The sample data yields five hour entries; the shortened data further down yields four.
        assertEquals(5, hours.getChildCount());
        assertEquals("1 PM", ((TextView) hours.getChildAt(0).findViewById(R.id.time)).getText().toString());
        ViewGroup days = screen.findViewById(R.id.day_weather_list);
        assertEquals("Fri", ((TextView) days.getChildAt(0).findViewById(R.id.day)).getText().toString());
        assertEquals("-2°", ((TextView) days.getChildAt(3).findViewById(R.id.lowTemp)).getText().toString());

        Cursor row = w.phone.app().getContentResolver().query(chicago, null, null, null, null);
        row.moveToFirst();
        JSONObject forecast = new JSONObject(row.getString(row.getColumnIndexOrThrow("forecast_json")));
        row.close();
        // Index 4 is dropped from both arrays, which leaves four hours and three days.
        forecast.getJSONArray("ARRAY_HOURS_WEATHER").remove(4);
        forecast.getJSONArray("ARRAY_DAYS_WEATHER").remove(4);
        ContentValues shorter = new ContentValues();
        shorter.put("forecast_json", forecast.toString());
        w.phone.app().getContentResolver().update(chicago, shorter, null, null);
        // Set before reopening, or loaded would wait for four days and fail.
        shownDays = 3;
        openScreen();
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.hour_weather_list)).getChildCount());
    }

    @Test
    public void choosingACityMakesItTopAndTheScreenAndWidgetFollow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(w.phone.app()).edit()
                .putBoolean("current_location_checkbox", true).commit();
        w.place(1);
        Uri boston = addCity("Boston", true, false, 0);
        addCity("Chicago", false, true, 0);
        addCity("Austin", false, false, 0);
        openScreen();

        // Index 2 is Austin, and picking it writes Austin as the top city.
        screen.getActionBar().setSelectedNavigationItem(2);
        loaded();
        assertEquals("Austin, Texas", Weather.getTopCity(w.phone.app()));
        assertEquals("75°", text(R.id.current_temp));
        // The widget reads the new top city only after settle runs the queued update.
        w.phone.settle();
        assertEquals("75°", w.text(R.id.weather));

        // Boston is the current location row at index 0; once its row is deleted, picking it shows
        // a toast.
        w.phone.app().getContentResolver().delete(boston, null, null);
        screen.getActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.cant_get_current_forecast), ShadowToast.getTextOfLatestToast());
        // The selection returns to index 2 and the top city stays Austin, so a failed pick changes
        // nothing.
        assertEquals(2, screen.getActionBar().getSelectedNavigationIndex());
        assertEquals("Austin, Texas", Weather.getTopCity(w.phone.app()));
    }

    @Test
    public void tapsOpenTheirLinksInABrowserAndCountThem() throws Exception {
        addCity("Chicago", false, true, 0);
        openScreen();
        View[] targets = { screen.findViewById(R.id.radar), screen.findViewById(R.id.last_update),
                screen.findViewById(R.id.current_temp), screen.findViewById(R.id.hour_weather_list),
                screen.findViewById(R.id.minute_cast),
                ((ViewGroup) screen.findViewById(R.id.day_weather_list)).getChildAt(0) };
        String[] links = { "https://weather.example/chicago/radar",
                "http://m.accuweather.com?partner=motorolawidget", "https://weather.example/chicago",
                "https://weather.example/chicago/hourly", "https://weather.example/chicago/minutecast",
                "https://weather.example/chicago/day1" };
        // Each counter matches the target at the same index and is among the keys MetricsTest
        // seeds for the daily stats.
        String[] metrics = { "radar", "accu", "cur", "hour", "min", "day" };
        for (int i = 0; i < targets.length; i++) {
            targets[i].performClick();
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(links[i], browser.getDataString());
            // The counter may be written after the click returns, so this polls up to 1000 times
            // at 10 ms until it leaves 0, then expects exactly 1.
            for (int t = 0; t < 1000 && Preferences.getIntPref(screen, metrics[i], 0) == 0; t++)
                sleep(10);
            assertEquals(metrics[i], 1, Preferences.getIntPref(screen, metrics[i], 0));
        }
    }
}
