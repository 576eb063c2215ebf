/*
 * Drives the weather screens, settings and city search against a stub weather server, building
 * each activity with Robolectric and handing activity results over by hand, since nothing launches
 * or answers them on its own. Helpers type a city into AddCityActivity, press search and pick the
 * first result, click preferences by key, and idle the weather looper and then the main looper.
 * The tests follow the first run with no saved city, adding cities up to the limit, switching
 * units, removing cities, the current-location switch and the ways AddCityActivity refuses a city.
 */
package com.motorola.commandcenter.weather.settings;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.commandcenter.Cc2Builder;
import com.motorola.commandcenter.CmdCenterProvider;
import com.motorola.commandcenter.Phone;
import com.motorola.commandcenter.R;
import com.motorola.commandcenter.weather.MyLooper;
import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.Weather;
import com.motorola.commandcenter.weather.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {

    /**
     * Used to start a city search where no screen starts one; every helper copies it, so this
     * shared intent is never changed.
     */
    private static final Intent INSERT = new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI);
    private Phone phone;
    private Application app;
    private weatherserver.WeatherServer server;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        app = phone.app();
        server = weatherserver.WeatherServer.start(0, Paths.get("stubs/weather-data.json"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weather_server_url", server.url()).commit();
        Weather.setActionBarColor("");
        // Widget state lives in static fields, so it is reset to a closed, uninitialised,
        // non-turbo widget before each test.
        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
        Cc2Builder.mStateInitialized = false;
        Cc2Builder.mTurboPlugged = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void noCityOpensSettingsWhereSearchAddsOne() {
        // With no saved city, WeatherActivity finishes at once and starts settings for a result.
        WeatherActivity first = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent toSettings = shadowOf(first).getNextStartedActivityForResult().intent;
        WeatherSettingsActivity settings = settings(toSettings);
        click(settings, "add_city");
        Intent add = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Adding the provider's MIME type lets resolveActivity match the intent, which must
        // resolve to AddCityActivity.
        Intent typed = new Intent(add).setDataAndType(add.getData(), app.getContentResolver().getType(add.getData()));
        assertEquals(AddCityActivity.class.getName(),
                app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);

        // Searching "chic" and picking the first result saves Chicago: the search finishes with
        // RESULT_OK and city_count becomes 1.
        AddCityActivity adder = addCity(add, "chic");
        assertTrue(adder.isFinishing());
        assertEquals(RESULT_OK, shadowOf(adder).getResultCode());
        assertEquals(1, Preferences.getIntPref(app, "city_count", 0));
        // The result is delivered by hand; settings then lists the city and itself finishes with
        // RESULT_OK.
        shadowOf(settings).receiveResult(add, RESULT_OK, null);
        assertEquals("Chicago, Illinois", cities(settings).getPreference(0).getTitle());
        assertEquals(RESULT_OK, shadowOf(settings).getResultCode());

        WeatherActivity again = weather();
        assertEquals(1, again.getActionBar().getNavigationItemCount());
        assertEquals("41\u00B0", text(again, R.id.current_temp));
    }

    @Test
    public void addItemAddsSecondCityUpToMax() {
        addCity(INSERT, "Chic");
        WeatherActivity w = weather();
        shadowOf(w).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(w).getNextStartedActivityForResult().intent;
        // The second city is added from the weather screen's menu, and the delivered result grows
        // the navigation list to two.
        addCity(add, "Aus");
        shadowOf(w).receiveResult(add, RESULT_OK, null);
        assertEquals(2, w.getActionBar().getNavigationItemCount());

        // Forcing city_count to 10 makes the next add refused from both the menu and settings,
        // each with the same toast carrying the number 10 and starting nothing.
        Preferences.setIntPref(app, "city_count", 10);
        String refused = app.getString(R.string.exceeded_maximum_locations_allowed, 10);
        shadowOf(w).clickMenuItem(R.id.action_add);
        assertNull(shadowOf(w).getNextStartedActivityForResult());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The toast is cleared so the settings check below proves settings showed its own refusal.
        ShadowToast.reset();
        WeatherSettingsActivity s = settings(null);
        click(s, "add_city");
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void celsiusShowsOnForecastAndWidget() {
        addCity(INSERT, "Chic");
        // A sticky battery state exists before the widget is placed and drawn.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidgets(CmdCenterProvider.class, R.layout.cc2_closed, 1)[0];
        phone.settle();
        assertEquals("41\u00B0", widgetWeather(awm, id));

        WeatherSettingsActivity s = settings(null);
        // The unit preference opens a list dialog; idling the main looper lets it appear before
        // item 1 is clicked.
        click(s, "unit_list_preference");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        phone.settle();
        // If the stored 41 is Fahrenheit, (41 - 32) * 5 / 9 = 5, which both the widget and a new
        // weather screen show.
        assertEquals("5\u00B0", widgetWeather(awm, id));
        assertEquals("5\u00B0", text(weather(), R.id.current_temp));
    }

    @Test
    public void removingCitiesMovesTopThenClosesWeather() {
        addCity(INSERT, "Chic");
        addCity(INSERT, "Aus");
        WeatherActivity w = weather();
        shadowOf(w).clickMenuItem(R.id.action_settings);
        Intent toSettings = shadowOf(w).getNextStartedActivityForResult().intent;
        WeatherSettingsActivity s = settings(toSettings);

        // Removing Chicago, the first and top city, makes Austin the top city and leaves one saved
        // city in the list.
        removeFirstCity(s);
        assertEquals("Austin, Texas", Weather.getTopCity(app));
        assertEquals(1, Preferences.getIntPref(app, "city_count", 0));
        assertEquals(1, cities(s).getPreferenceCount());
        removeFirstCity(s);
        // After the last city goes, the widget row still exists until the weather screen gets
        // settings' result.
        assertEquals(0, Preferences.getIntPref(app, "city_count", 0));
        assertEquals(1, count(Weather.Widget.CONTENT_URI));

        // Passing settings' result code to the weather screen removes the widget row and finishes
        // the screen.
        shadowOf(w).receiveResult(toSettings, shadowOf(s).getResultCode(), null);
        assertEquals(0, count(Weather.Widget.CONTENT_URI));
        assertTrue(w.isFinishing());
    }

    @Test
    public void currentLocationOnAsksServiceOffRemovesRow() {
        addCity(INSERT, "Chic");
        WeatherSettingsActivity s = settings(null);
        // Only fine location is granted and the GPS provider is used here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.3);
        here.setLongitude(-97.7);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Switching current location on is followed by a settle and both idles so the location
        // lookup and its forecast finish.
        click(s, "current_location_checkbox");
        phone.settle();
        idle();
        assertEquals("Austin", Weather.getCurrentCity(app));
        // The current location is made the top city before switching off, so the fallback of the
        // top city can be checked.
        Weather.updateTopCity(app, app.getString(R.string.current_location));

        click(s, "current_location_checkbox");
        // Switching off removes the current-location row, so its id reads -1, and the top city
        // falls back to Chicago, Illinois.
        assertEquals(-1, Weather.getCurrentLocationForecastId(app.getContentResolver()));
        assertEquals("Chicago, Illinois", Weather.getTopCity(app));
    }

    @Test
    public void addCityRefusesEmptyTextSavedCitySecondTapAndNoForecast() {
        // Whitespace text is refused with a toast and yields no results, so no pick is made.
        AddCityActivity a = addCity(INSERT, "  ");
        assertEquals(app.getString(R.string.enter_city_to_search), ShadowToast.getTextOfLatestToast());
        addCity(INSERT, "Chic");
        // A search for 60601 finds the already saved Chicago; the pick is refused with a toast and
        // the activity stays open.
        a = addCity(INSERT, "60601");
        assertFalse(a.isFinishing());
        assertEquals("Chicago, Illinois is already saved", ShadowToast.getTextOfLatestToast());

        a = search(INSERT, "Aus");
        ListView results = a.findViewById(R.id.city_search_results);
        // Two clicks on the same result add Austin only once, giving two saved cities.
        results.performItemClick(null, 0, 0);
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals(2, count(Weather.Forecast.CONTENT_URI));
        assertEquals(2, Preferences.getIntPref(app, "city_count", 0));

        a = search(INSERT, "Bos");
        // The server stops after results arrive but before the pick, so Boston's forecast fetch
        // fails, the activity stays open and nothing is saved.
        server.stop();
        pick(a);
        assertFalse(a.isFinishing());
        assertEquals("Can't get the forecast for Boston, Massachusetts", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(Weather.Forecast.CONTENT_URI));
        assertEquals(2, Preferences.getIntPref(app, "city_count", 0));
    }

    private AddCityActivity addCity(Intent intent, String text) {
        AddCityActivity a = search(intent, text);
        // A pick is made only when the search produced results, so an empty search leaves the
        // activity as it is.
        if (((ListView) a.findViewById(R.id.city_search_results)).getCount() > 0)
            pick(a);
        return a;
    }

    private AddCityActivity search(Intent intent, String text) {
        // The intent is copied so the shared INSERT intent is not changed by the activity.
        AddCityActivity a = Robolectric.buildActivity(AddCityActivity.class, new Intent(intent)).setup().get();
        ((EditText) a.findViewById(R.id.city_search_text)).setText(text);
        a.findViewById(R.id.city_search_button).performClick();
        idle();
        return a;
    }

    private static void pick(AddCityActivity a) {
        ((ListView) a.findViewById(R.id.city_search_results)).performItemClick(null, 0, 0);
        idle();
    }

    private static void idle() {
        // The weather looper runs first, then the main looper, so work it hands to the main thread
        // also completes.
        shadowOf(MyLooper.singleton()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WeatherSettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(WeatherSettingsActivity.class, intent).setup().get();
    }

    private static void click(WeatherSettingsActivity s, String key) {
        // Runs the preference's click handling as a tap on the screen would.
        s.findPreference(key).performClick(s.getPreferenceScreen());
    }

    private static PreferenceCategory cities(WeatherSettingsActivity s) {
        return (PreferenceCategory) s.findPreference("saved_cities");
    }

    private static void removeFirstCity(WeatherSettingsActivity s) {
        cities(s).getPreference(0).performClick(s.getPreferenceScreen());
        // The positive button confirms removal; idling the main looper finishes the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WeatherActivity weather() {
        // Idling after setup lets the work started while building the activity finish before the
        // caller reads its views.
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        idle();
        return w;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String widgetWeather(AppWidgetManager awm, int id) {
        return ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.weather)).getText().toString();
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
