/*
 * Runs the weather service against a local stub weather server fed from a JSON file, with the
 * server's URL stored in the app preferences. Tests seed forecast rows whose last_update is moved
 * back by a chosen age and whose forecast_json is a fixed old value, send the service's broadcast
 * actions, then let the main looper and the weather looper finish before checking rows,
 * preferences and views. A row still holding the seeded JSON was not refreshed, while a fetched
 * one carries a CURRENT_TEMP different from 50. Staleness, manual refresh, current location, fetch
 * errors and stopping the service are covered.
 */
package com.motorola.commandcenter.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.motorola.commandcenter.Cc2Builder;
import com.motorola.commandcenter.CmdCenterProvider;
import com.motorola.commandcenter.Phone;
import com.motorola.commandcenter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    /**
     * A row whose forecast_json still equals this string was never overwritten by a fetch.
     */
    private static final String OLD = "{\"CURRENT_TEMP\":50}";
    private static final long MINUTE = 60000;

    private final Phone phone = new Phone();
    private final Application app = phone.app();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; server.url() then gives the address the app
        // is pointed at.
        server = WeatherServer.start(0, Paths.get("stubs/weather-data.json"));
        Preferences.getAppSharedPreferences(app).edit()
                .putString("weather_server_url", server.url()).commit();
        // Widget state is static and would otherwise carry over from earlier tests, so it is set
        // to closed.
        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
        // AsyncTask work runs inline on the calling thread, so run() covers it without waiting on
        // a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A sticky battery state is in place before any widget is drawn.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port between tests.
        server.stop();
    }

    @Test
    public void placingTheWidgetFetchesStaleForecasts() {
        // Chicago is two hours old and marked top while Austin is fresh, so placing the widget
        // refetches only Chicago and Austin keeps OLD.
        insert("348308", "Chicago", "Illinois", 2 * 60 * MINUTE, 1);
        insert("351193", "Austin", "Texas", 0, 0);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidgets(CmdCenterProvider.class, R.layout.cc2_closed, 1)[0];
        run();

        assertTrue(column("348308", "forecast_json").contains("\"CURRENT_TEMP\":41"));
        assertEquals(OLD, column("351193", "forecast_json"));
        Cursor w = app.getContentResolver().query(Weather.Widget.CONTENT_URI,
                new String[] { "current_temp", "min_cast" }, null, null, null);
        // Exactly one widget row exists, and it holds Chicago's fetched values: 41 as the current
        // temperature.
        assertEquals(1, w.getCount());
        w.moveToFirst();
        assertEquals(41, w.getInt(0));
        assertEquals("25,1", w.getString(1));
        w.close();
        TextView weather = shadowOf(awm).getViewFor(id).findViewById(R.id.weather);
        // The widget's weather text shows the fetched 41 with a degree sign.
        assertEquals("41\u00B0", weather.getText().toString());
    }

    @Test
    public void refreshOnTheWeatherScreenBringsTheTopForecast() throws Exception {
        insert("348308", "Chicago", "Illinois", 20 * MINUTE, 1);
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(8, 8,
                Bitmap.Config.ARGB_8888));
        WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
        run();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.activity_main_swipe_refresh_layout);

        // The refresh is asked for through the menu, not by age; the swipe indicator turns on at
        // once, and the loop then polls bucket2 up to 100 times at 50 ms, about 5 seconds, before
        // asserting it reached 1.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(swipe.isRefreshing());
        for (int i = 0; i < 100 && Preferences.getIntPref(app, "bucket2", 0) == 0; i++)
            Thread.sleep(50);
        assertEquals(1, Preferences.getIntPref(app, "bucket2", 0));
        // A further run delivers the finished fetch to the screen, which stops the indicator and
        // shows 41°.
        run();

        assertFalse(swipe.isRefreshing());
        TextView temp = activity.findViewById(R.id.current_temp);
        assertEquals("41\u00B0", temp.getText().toString());
    }

    @Test
    public void currentLocationBecomesTheNearestCityListedFirst() {
        insert("348735", "Boston", "Massachusetts", 0, 0);
        // With only Boston saved, the position at 30.3, -97.7 gives a current-location row for
        // Austin, Texas with a fetched forecast and current_top 1.
        locate(30.3, -97.7);

        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {
                "location_code", "city", "state", "forecast_json", "current_top" },
                "is_current_location = 1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("351193 Austin Texas 1", c.getString(0) + " " + c.getString(1) + " "
                + c.getString(2) + " " + c.getInt(4));
        assertTrue(c.getString(3).contains("\"CURRENT_TEMP\":75"));
        c.close();
        WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
        // The navigation list holds Boston and the current location, with the current location
        // selected at index 0.
        assertEquals(2, activity.getActionBar().getNavigationItemCount());
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void failedFetchSetsErrorAndKeepsTheForecast() throws Exception {
        // The test expects no forecast from the stub for this code, so the two-hour-old row gets
        // error 1 and keeps OLD.
        insert("999999", "Nowhere", "Nostate", 2 * 60 * MINUTE, 0);
        sendAndRun("com.motorola.commandcenter.weather.UPDATE_STALE_FORECASTS");
        assertEquals("1 " + OLD, column("999999", "error") + " " + column("999999", "forecast_json"));

        insert("348308", "Chicago", "Illinois", 0, 1);
        // With the server stopped, the top-city fetch fails too, with the same error flag and
        // unchanged JSON.
        server.stop();
        sendAndRun("com.motorola.commandcenter.weather.UPDATE_TOP_CITY_FORECAST");
        assertEquals("1 " + OLD, column("348308", "error") + " " + column("348308", "forecast_json"));
    }

    @Test
    public void currentLocationFollowsThePhoneInOneRowAndLeavesTheTopCity() {
        insert("348735", "Boston", "Massachusetts", 0, 1);
        locate(41.9, -87.6);
        // The id is read after the first position and compared after the second, showing the
        // current location is rewritten in place rather than added as a second row.
        long id = Weather.getCurrentLocationForecastId(app.getContentResolver());
        locate(30.3, -97.7);

        assertEquals(id, Weather.getCurrentLocationForecastId(app.getContentResolver()));
        assertEquals("Austin", Weather.getCurrentCity(app));
        // Boston stays the top city even though the current location moved to Austin.
        assertEquals("Boston, Massachusetts", Weather.getTopCity(app));
    }

    @Test
    public void stopActionStopsTheService() {
        sendAndRun("com.motorola.commandcenter.weather.action.START_WEATHER_SERVICE");
        WeatherService service = phone.service(WeatherService.class);
        // After the start action the service has not stopped itself; the stop action then makes it
        // stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        sendAndRun("com.motorola.commandcenter.weather.action.STOP_WEATHER_SERVICE");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The phone is at this position, current location is on, and the app asks for it. */
    private void locate(double lat, double lon) {
        // Turning on the setting, granting both location permissions and setting a last known
        // network position must all happen before the broadcast, which makes the service read that
        // position.
        Preferences.getAppSharedPreferences(app).edit()
                .putBoolean("current_location_checkbox", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        sendAndRun("com.motorola.commandcenter.weather.UPDATE_CURRENT_LOCATION_FORECAST");
    }

    private void sendAndRun(String action) {
        app.sendBroadcast(new Intent(action));
        run();
    }

    /** Lets the app and the weather looper work until both are idle. */
    private void run() {
        // The main looper is settled again after the weather looper idles, so work the weather
        // looper hands back to the main thread also completes.
        phone.settle();
        shadowOf(MyLooper.singleton()).idle();
        phone.settle();
    }

    private void insert(String code, String city, String state, long age, int top) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", city);
        v.put("state", state);
        v.put("forecast_json", OLD);
        // last_update is the current time minus age, so age 0 makes a fresh row and 2 * 60 *
        // MINUTE a two-hour-old one.
        v.put("last_update", System.currentTimeMillis() - age);
        v.put("last_partial_update", 0);
        v.put("current_top", top);
        app.getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
    }

    private String column(String code, String column) {
        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { column }, "location_code = ?", new String[] { code }, null);
        // Assumes a row with that code exists; the first row's value is returned as a string.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }
}
