/*
 * Runs the app end to end under Robolectric and prints what it shows. It starts a local weather
 * server and points the app's weather_server_url preference at it, then seeds the calendar, family
 * and personalization providers and sends a sticky battery broadcast. It then places the widget
 * and walks the weather screen through settings to search for and save Chicago. Finally it prints
 * the closed and open widget, saves the open one as a PNG, and prints a fresh weather screen. Each
 * step that queues work is followed by settle, and insert registers a provider the first time an
 * authority is used.
 */
package com.motorola.commandcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.commandcenter.weather.MyLooper;
import com.motorola.commandcenter.weather.WeatherActivity;
import com.motorola.commandcenter.weather.settings.AddCityActivity;
import com.motorola.commandcenter.weather.settings.WeatherSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Instant;

import otherapps.OtherAppsProvider;
import weatherserver.WeatherServer;

/**
 * The start: runs the app in Robolectric as a phone would, with the stand-ins of stubs/, and prints
 * what the widget and the weather screen show. Asserts nothing; `mvn test` does not run it
 * (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The phone's clock reads this machine's time (Robolectric's starts at 1 January 1970).
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone();
        // Port 0 lets the operating system pick a free port, so the preference below must take its
        // address from server.url(), which reads the bound port.
        WeatherServer server = WeatherServer.start(0, Paths.get("stubs/weather-data.json"));
        // commit writes synchronously, so the URL is stored before the widget or any screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weather_server_url", server.url()).commit();

        // The other apps: a calendar event in 90 minutes, and a phone personalized in royal blue.
        long now = System.currentTimeMillis();
        // The arguments after the table name alternate column name and value. Begin is now +
        // 5,400,000 ms (90 minutes) and end is now + 9,000,000 ms (150 minutes).
        insert(app, "com.android.calendar", "instances", "event_id", 1, "begin", now + 90 * 60000L,
                "end", now + 150 * 60000L, "allDay", 0, "selfAttendeeStatus", 1);
        insert(app, "com.motorola.unity.publicprovider", "familystatus", "display_name", "Alex Doe",
                "event_type", 1, "relation", 0, "s_timestamp", now - 3 * 3600000L);
        insert(app, "com.motorola.digitalpersonalization.dpprovider", "personalizedinfo",
                "is_personalized", 1);
        insert(app, "com.motorola.digitalpersonalization.dpprovider", "physicalpropertiesinfo",
                "accent_color", "METALLIC ROYAL BLUE");
        // A sticky broadcast stays after it is sent, so a receiver registered later still gets
        // level 76 of scale 100, which is 76%.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 76);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);

        // The widget goes on the home screen: onEnabled, then onUpdate.
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // With a count of 1, createWidgets returns a one-element array of widget ids, so [0] is
        // the only widget.
        int widget = shadowOf(awm).createWidgets(CmdCenterProvider.class, R.layout.cc2_closed, 1)[0];
        settle(phone);

        // Its weather box opens the weather screen, which has no city yet and opens settings;
        // their add item searches the server for Chicago and saves it.
        ActivityController<WeatherActivity> first = Robolectric.buildActivity(WeatherActivity.class).setup();
        // This is the intent the weather screen started when it found no city saved; it is passed
        // straight to the settings screen.
        Intent settings = shadowOf(first.get()).getNextStartedActivity();
        WeatherSettingsActivity settingsScreen = Robolectric.buildActivity(WeatherSettingsActivity.class,
                settings).setup().get();
        // The click is simulated by calling the add_city preference's own listener with that same
        // preference.
        settingsScreen.findPreference("add_city").getOnPreferenceClickListener()
                .onPreferenceClick(settingsScreen.findPreference("add_city"));
        AddCityActivity add = Robolectric.buildActivity(AddCityActivity.class,
                shadowOf(settingsScreen).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.city_search_text)).setText("Chicago");
        add.findViewById(R.id.city_search_button).performClick();
        settle(phone);
        ListView results = add.findViewById(R.id.city_search_results);
        // Position 0 clicks the first row of the search results; the view and id arguments are
        // null and 0.
        results.performItemClick(null, 0, 0);
        settle(phone);
        first.destroy();

        show("widget, closed", shadowOf(awm).getViewFor(widget));
        shadowOf(awm).getViewFor(widget).findViewById(R.id.open_close_button).performClick();
        settle(phone);
        View open = shadowOf(awm).getViewFor(widget);
        show("widget, open", open);
        png(open, "target/widget.png");

        // A new weather screen is built after the city has been saved. The half-second sleep gives
        // work on threads other than the loopers time to finish, and idling the main looper then
        // runs whatever they posted.
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        settle(phone);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        show("weather screen", screen.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Registers OtherAppsProvider for an authority only when the resolver finds no provider for
     * it, so later inserts on the same authority reach the same database. Columns are read as
     * pairs at i and i + 1, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static void insert(Application app, String authority, String table, Object... columns) {
        if (app.getContentResolver().acquireContentProviderClient(authority) == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(OtherAppsProvider.class).create(info);
        }
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2)
            v.put((String) columns[i], String.valueOf(columns[i + 1]));
        app.getContentResolver().insert(Uri.parse("content://" + authority + "/" + table), v);
    }

    /**
     * Alternates Phone.settle with idling MyLooper's singleton three times and ends with one more
     * Phone.settle. Work that one round queues on MyLooper is therefore run before the next round.
     */
    private static void settle(Phone phone) {
        for (int i = 0; i < 3; i++) {
            phone.settle();
            shadowOf(MyLooper.singleton()).idle();
        }
        phone.settle();
    }

    private static void show(String title, View root) {
        System.out.println("== " + title);
        print(root);
    }

    /**
     * Walks the tree depth-first. A view that is INVISIBLE or GONE is skipped together with all
     * its children. Empty TextViews print nothing, and only determinate progress bars print, e.g.
     * progress 76 prints "[bar 76%]".
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
            System.out.println("  [bar " + ((ProgressBar) v).getProgress() + "%]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Measures at exactly 720 pixels wide with the height left unspecified, so the view picks its
     * own height, then lays it out at that size. The bitmap is filled dark gray first, so
     * transparent parts show gray. createBitmap throws if the measured width or height is 0.
     */
    private static void png(View v, String file) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.DKGRAY);
        v.draw(c);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== widget picture: " + file);
    }
}
