/*
 * Checks the widget's middle area, which shows data from other apps: calendar events, the next
 * alarm, family status and turbo charging, plus the accent color taken from a personalization
 * provider. OtherAppsProvider is registered under each of those apps' authorities and takes the
 * inserted rows. activity registers fake target activities so that a tap on the middle resolves.
 * Each check creates or refreshes the widget, lets Phone run the queued services, and reads the
 * rendered views back from the widget manager shadow.
 */
package com.motorola.commandcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otherapps.OtherAppsProvider;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    private static final long MIN = 60_000L;
    private final Phone phone = new Phone();
    private final Application app = phone.app();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    /**
     * Captured once per test, so every offset in it is measured from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private int widget;

    @Before
    public void setUp() {
        // These static fields keep their values between tests, so each one is set back to a known
        // starting value.
        Cc2Builder.mStateInitialized = false;
        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
        Cc2Builder.mTurboPlugged = false;
        Cc2Builder.mTooltipState = -1;
        Cc2BatteryInitializer.mAccentColor = -1;
        for (String authority : new String[] { "com.motorola.unity.publicprovider",
                "com.android.calendar", "com.motorola.digitalpersonalization.dpprovider" }) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            // One instance per authority, so each app's URIs reach a provider.
            Robolectric.buildContentProvider(OtherAppsProvider.class).create(info);
        }
        // SHOW_ALARMS and calendar views need a matching activity, or the taps would start
        // nothing.
        activity("android.intent.action.SHOW_ALARMS", null);
        activity(Intent.ACTION_VIEW, "com.android.calendar");
        // The sticky broadcast reports 50 of 100 with charge rate 0, so turbo does not apply until
        // a test sends a higher rate.
        app.sendStickyBroadcast(battery(0));
    }

    @Test
    public void middleShowsFamilyStatusBeforeCalendarAndTurboBeforeAll() {
        insert("com.android.calendar/instances", "event_id", 7, "begin", now + 60 * MIN,
                "end", now + 90 * MIN, "allDay", 0, "selfAttendeeStatus", 1);
        // A status from 40 minutes ago does not displace the event coming up in an hour.
        insert("com.motorola.unity.publicprovider/familystatus", "display_name", "Old",
                "event_type", 1, "relation", 0, "s_timestamp", now - 40 * MIN);
        createWidget();
        // The expected label is the event's start time, formatted with FORMAT_SHOW_TIME.
        assertMiddle(DateUtils.formatDateTime(app, now + 60 * MIN, DateUtils.FORMAT_SHOW_TIME),
                R.drawable.ic_calendar);

        // A status from 10 minutes ago does displace the event, and only its first name is shown.
        insert("com.motorola.unity.publicprovider/familystatus", "display_name", "Jane Doe",
                "event_type", 3, "relation", 1, "s_timestamp", now - 10 * MIN);
        phone.settle();
        assertMiddle("Jane", R.drawable.ic_unity_school);

        // Charge rate 3 puts turbo ahead of both the status and the calendar event.
        app.sendStickyBroadcast(battery(3));
        phone.settle();
        assertMiddle(app.getString(R.string.turbo_power), R.drawable.ic_turbocharging_dynamic_area);
    }

    @Test
    public void middleShowsNextCalendarEventOrAlarmOrNothing() {
        createWidget();
        // With no event, alarm or status, the middle area is hidden.
        assertEquals(View.GONE, view(R.id.dynamic_space).getVisibility());

        am.setAlarmClock(new AlarmManager.AlarmClockInfo(now + 120 * MIN, null), alarmOp(1));
        long begin = now + 60 * MIN;
        insert("com.android.calendar/instances", "event_id", 7, "begin", begin,
                "end", begin + 30 * MIN, "allDay", 0, "selfAttendeeStatus", 1);
        // Attendee status 2 is the declined value in the Android calendar contract, so this
        // earlier event is skipped in favour of the accepted one at 60 minutes.
        insert("com.android.calendar/instances", "event_id", 8, "begin", now + 20 * MIN,
                "end", now + 30 * MIN, "allDay", 0, "selfAttendeeStatus", 2);
        refresh();
        assertMiddle(DateUtils.formatDateTime(app, begin, DateUtils.FORMAT_SHOW_TIME),
                R.drawable.ic_calendar);
        Intent open = tap();
        assertEquals("content://com.android.calendar/events/7", open.getDataString());
        assertEquals(begin, open.getLongExtra("beginTime", 0));

        insert("com.android.calendar/instances", "event_id", 9, "begin", begin,
                "end", begin + 60 * MIN, "allDay", 0, "selfAttendeeStatus", 1);
        refresh();
        // A second accepted event at the same start makes the tap open the calendar at that time
        // rather than a single event.
        assertEquals("content://com.android.calendar/time/" + begin, tap().getDataString());

        // An alarm in 30 minutes now comes before the events at 60 minutes, so the alarm takes the
        // middle area.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(now + 30 * MIN, null), alarmOp(2));
        refresh();
        assertEquals(R.drawable.ic_cc2_alarm, icon());
        assertEquals("android.intent.action.SHOW_ALARMS", tap().getAction());

        // Events at 5 and 8 minutes both come before the alarm and start at different times, so
        // the earlier one, event 10, opens by its id.
        insert("com.android.calendar/instances", "event_id", 10, "begin", now + 5 * MIN,
                "end", now + 15 * MIN, "allDay", 0, "selfAttendeeStatus", 1);
        insert("com.android.calendar/instances", "event_id", 11, "begin", now + 8 * MIN,
                "end", now + 15 * MIN, "allDay", 0, "selfAttendeeStatus", 1);
        refresh();
        assertEquals("content://com.android.calendar/events/10", tap().getDataString());
    }

    @Test
    public void personalizedPhoneTakesItsPhysicalAccent() {
        insert("com.motorola.digitalpersonalization.dpprovider/personalizedinfo",
                "is_personalized", 1);
        insert("com.motorola.digitalpersonalization.dpprovider/physicalpropertiesinfo",
                "accent_color", "METALLIC RED");
        createWidget();
        ProgressBar bar = (ProgressBar) view(R.id.battery_progress);
        // The expected tint is the one that the assertion pairs with the physical accent "METALLIC
        // RED".
        assertEquals(Color.parseColor("#f7073e"), bar.getProgressTintList().getDefaultColor());
    }

    private void createWidget() {
        // A single widget built from the closed layout; its id is kept for view.
        widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidgets(CmdCenterProvider.class, R.layout.cc2_closed, 1)[0];
        phone.settle();
    }

    private void refresh() {
        // Asks for the same widget update that the app requests, then runs it.
        app.startService(Utils.getWidgetUpdateIntent());
        phone.settle();
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
    }

    private int icon() {
        return shadowOf(((ImageView) view(R.id.dynamic_icon)).getDrawable()).getCreatedFromResId();
    }

    private void assertMiddle(String text, int icon) {
        assertEquals(View.VISIBLE, view(R.id.dynamic_space).getVisibility());
        assertEquals(text, ((TextView) view(R.id.dynamic_text)).getText().toString());
        assertEquals(icon, icon());
    }

    private Intent tap() {
        view(R.id.dynamic_space).performClick();
        // Reads the activity the click started; it is null if nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void insert(String table, Object... columns) {
        ContentValues v = new ContentValues();
        // Arguments are read as name and value pairs, with every value stored as a String; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 2)
            v.put((String) columns[i], String.valueOf(columns[i + 1]));
        app.getContentResolver().insert(Uri.parse("content://" + table), v);
    }

    private Intent battery(int chargeRate) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra("charge_rate", chargeRate);
    }

    private PendingIntent alarmOp(int code) {
        // Each code gives a separate PendingIntent, although the Intent is the same.
        return PendingIntent.getBroadcast(app, code, new Intent("alarm"), 0);
    }

    private void activity(String action, String authority) {
        // The action doubles as the class name, so each action gets its own fake component.
        ComponentName c = new ComponentName("other.app", action);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // With an authority, the filter matches only content URIs of that authority, as the
        // calendar taps use.
        if (authority != null) {
            f.addDataScheme("content");
            f.addDataAuthority(authority, null);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }
}
