/*
 * Checks the daily usage metrics. Starting the command center service schedules a wake-up alarm
 * for the next 1:00. Firing that alarm publishes one check-in event built from counters in two
 * preference files and then zeroes those counters. Disabling the last widget stops the services
 * and clears the alarms. reset restarts the service through Phone and seeds known counters before
 * each test.
 */
package com.motorola.commandcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.checkin.CheckinEvent;
import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    private final Phone phone = new Phone();
    private final Application app = phone.app();
    private final SharedPreferences prefs = Preferences.getAppSharedPreferences(app);
    private final SharedPreferences ccPrefs = Utils.getSharedPrefs(app);
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    @Before
    public void reset() {
        // These are static fields, so they keep their values from one test to the next unless they
        // are reset here.
        Cc2Builder.mStateInitialized = false;
        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
        CheckinEvent.PUBLISHED.clear();
        // as CmdCenterProvider.onEnabled starts it
        app.startService(new Intent(app, CmdCenterService.class)
                .setAction("com.motorola.commandcenter.action.ACTION_ON_ENABLED"));
        // settle runs the queued service start, so the alarm is already scheduled when a test
        // looks for it.
        phone.settle();
        // Each counter gets its own value, so every field of the published map can be traced back
        // to its source.
        prefs.edit().putInt("cur", 1).putInt("min", 2).putInt("hour", 3).putInt("day", 4)
                .putInt("radar", 5).putInt("accu", 6).putInt("bucket1", 7).putInt("bucket5", 8)
                .putInt("city_count", 2).putBoolean("current_location_checkbox", true).commit();
        ccPrefs.edit().putInt("accentColor", 4).putInt("accentColorChanges", 2)
                .putBoolean("isAfxUnit", true).putInt("afxColor", 3).putInt("widgetTransits", 5)
                .putLong("openDuration", 6000).commit();
    }

    @Test
    public void startSchedulesAlarmForNextOneAm() {
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The trigger must lie ahead, and at most 25 hours away (90,000,000 ms).
        assertTrue(wait > 0 && wait <= 25 * 3600_000L);
        assertEquals(MetricsIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmPublishesDailyStatsAndClearsCounters() throws Exception {
        fireAlarm();
        // Polls up to 100 times at 50 ms, about 5 seconds, until widgetTransits has been zeroed,
        // before any assertions run.
        for (int i = 0; i < 100 && ccPrefs.getInt("widgetTransits", -1) != 0; i++)
            Thread.sleep(50);
        assertEquals(1, CheckinEvent.PUBLISHED.size());
        CheckinEvent e = CheckinEvent.PUBLISHED.get(0);
        assertEquals("MOT_HOME_STATS_L2 WeatherWidgetDailyStats 1.1",
                e.tag + " " + e.id + " " + e.version);
        // Copying into a TreeMap sorts the keys, so the string is stable; the seeded cur 1, radar
        // 5 as rdr, widgetTransits 5 as tr and openDuration 6000 as wo appear, and the unseeded
        // bucket2 to bucket4 as 0.
        assertEquals("{ac=red, acc=2, aw=6, b1=7, b2=0, b3=0, b4=0, b5=8, cty=2, cur=1, day=4, "
                + "hr=3, iac=false, le=true, min=2, rdr=5, tr=5, wo=6000}",
                new TreeMap<>(e.values).toString());
        assertCounters(0, 0, 0);
        // After the alarm fires, another alarm is scheduled.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void withoutCheckinServiceNothingIsPublished() throws Exception {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        CountDownLatch asked = new CountDownLatch(1);
        // The loader refuses only the check-in event class and counts the attempt, which makes
        // that lookup fail while every other class still loads.
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("com.motorola.checkin.CheckinEvent")) {
                    asked.countDown();
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        });
        try {
            fireAlarm();
            // The latch shows that the lookup was actually tried; the original loader is put back
            // even if the assertion fails.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
        Thread.sleep(100);
        assertTrue(CheckinEvent.PUBLISHED.isEmpty());
        // With nothing published, the counters keep their seeded values 1, 2 and 5.
        assertCounters(1, 2, 5);
    }

    @Test
    public void removingLastWidgetStopsEverything() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, CmdCenterProvider.class)));
        phone.settle();
        // Phone.settle destroys stopped services, so CmdCenterService is gone and WeatherService
        // is found stopped by itself.
        assertTrue(shadowOf(phone.service(WeatherService.class)).isStoppedBySelf());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertCounters(0, 0, 0);
        assertNull(phone.service(CmdCenterService.class));
    }

    private void fireAlarm() throws Exception {
        // Sending the PendingIntent queues the service start, and settle then runs it.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        phone.settle();
    }

    private void assertCounters(int cur, int accentChanges, int transits) {
        assertEquals(cur, prefs.getInt("cur", -1));
        assertEquals(accentChanges, ccPrefs.getInt("accentColorChanges", -1));
        assertEquals(transits, ccPrefs.getInt("widgetTransits", -1));
    }
}
