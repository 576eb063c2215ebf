/*
 * Static helpers for the widget service. They gate debug logging on the build type and build
 * PendingIntents for the battery-usage and weather screens, returning them only when an activity
 * can resolve them. They query content providers for weather, recent unity rows and the next day's
 * calendar instances. Accent color, tooltip state and widget usage counters are kept in the single
 * private preferences file from getSharedPrefs. readAfx seeds the accent color once from the
 * personalization provider, and recordWidgetTransits counts open and close transitions using
 * Cc2Builder's static widget state. clearDailyPrefs resets the counters that getWidgetTransits,
 * getAccentColorChanges and getCurrentWidgetOpenDuration report.
 */
package com.motorola.commandcenter;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.motorola.commandcenter.weather.Weather;

import java.util.List;

public class Utils {

    /**
     * True on every build whose Build.TYPE is anything other than "user", so debug lines appear on
     * engineering and userdebug builds.
     */
    public static final boolean LOG_DEBUG = !"user".equals(Build.TYPE);
    private static final Uri DIGPERS_ISAFX_URI = Uri
            .parse("content://com.motorola.digitalpersonalization.dpprovider/personalizedinfo");
    private static final Uri DIGPERS_ACCENT_URI = Uri
            .parse("content://com.motorola.digitalpersonalization.dpprovider/physicalpropertiesinfo");

    private static String mPersAccentColor = null;

    public static boolean dLogging() {
        return LOG_DEBUG;
    }

    public static void dLog(String caller, String msg) {
        Log.d("CmdCenter", "- " + caller + ": " + msg);
    }

    /**
     * Asks PackageManager for activities matching the intent with MATCH_DEFAULT_ONLY and returns
     * true when at least one resolves. The intent helpers below use this so they never wrap an
     * intent that nothing can start.
     */
    public static boolean isIntentValid(Context c, Intent i) {
        Context context = c.getApplicationContext();
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(i,
                PackageManager.MATCH_DEFAULT_ONLY);

        return !activities.isEmpty();
    }

    public static Intent getWidgetUpdateIntent() {
        // The explicit component sends the refresh action straight to CmdCenterService in this
        // package, not to any receiver that matches the action.
        Intent intent = new Intent("com.motorola.commandcenter.action.REFRESH_WIDGET");
        intent.setComponent(new ComponentName("com.motorola.commandcenter",
                "com.motorola.commandcenter.CmdCenterService"));
        return intent;
    }

    /**
     * Returns null when no activity handles the power usage summary, so callers must check for
     * null before attaching it to a view. The request code and flags are both 0.
     */
    public static PendingIntent getBatteryIntent(Context c) {
        Context context = c.getApplicationContext();

        Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        PendingIntent pIntent = null;

        if (isIntentValid(context, i)) {
            if (dLogging())
                dLog("CmdCenterUtils", "activity found");
            pIntent = PendingIntent.getActivity(context, 0, i, 0);
        } else {
            if (dLogging())
                dLog("CmdCenterUtils", "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    /**
     * Same pattern as getBatteryIntent, but for the custom weather-application action; the result
     * is null when nothing resolves it.
     */
    public static PendingIntent getWeatherIntent(Context c) {
        Context context = c.getApplicationContext();
        Intent i = new Intent("com.motorola.commandcenter.action.START_WEATHER_APPLICATION");
        PendingIntent pIntent = null;

        if (isIntentValid(context, i)) {
            if (dLogging())
                dLog("CmdCenterUtils", "activity found");
            pIntent = PendingIntent.getActivity(context, 0, i, 0);
        } else {
            if (dLogging())
                dLog("CmdCenterUtils", "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    /**
     * Returns the provider's cursor unchanged, possibly null. The caller owns it and must close
     * it.
     */
    public static Cursor getWeatherInfo(Context context) {
        Context c = context.getApplicationContext();
        Cursor cur = c.getContentResolver().query(Weather.Widget.CONTENT_URI,
                null, null, null, null);
        return cur;
    }

    public static Cursor getUnityInfo(Context context) {
        if (dLogging())
            dLog("CmdCenterUtils", "getUnityInfo()");
        Context c = context.getApplicationContext();
        Cursor cur = null;
        // s_timestamp is in milliseconds, so dividing by 1000 compares it with SQLite's seconds.
        // Only rows from the last 1800 seconds (30 minutes) match, newest first. Any exception is
        // swallowed, and the method returns null.
        try {
            cur = c
                    .getContentResolver()
                    .query(Constants.UNITY_URI, Constants.UNITY_PROJECTION,
                            "s_timestamp/1000 > strftime('%s','now') - 60*30", null,
                            "s_timestamp desc");
        } catch (Exception e) {
            if (dLogging())
                dLog("CmdCenterUtils", "exception gettining unity cursor:\n" + e.toString());
        }
        return cur;
    }

    public static Cursor getCalendarInfo(Context context) {
        Context c = context.getApplicationContext();

        // -- Future retrieval -- //
        String[] projectionFuture = new String[] {
                CalendarContract.Instances.EVENT_ID, // 0
                CalendarContract.Instances.BEGIN, // 1
                CalendarContract.Instances.END, // 2
                CalendarContract.Instances.ALL_DAY, // 3
                CalendarContract.Instances.SELF_ATTENDEE_STATUS // 4
        };
        // The window runs from now to now + 86,400,000 ms and is appended to the Instances URI as
        // begin and end. For example, now = 1,000 gives the range 1,000 to 86,401,000.
        long nowTime = System.currentTimeMillis();
        long aDayTime = 86400000L; // ms in 1 day
        long forecastTime = nowTime + aDayTime;

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
                .buildUpon();
        ContentUris.appendId(builder, nowTime);
        ContentUris.appendId(builder, forecastTime);

        // Skips all-day events and instances whose self attendee status is 2, which
        // CalendarContract defines as declined. Timed events come back in start order, with ties
        // broken by end time.
        String selection = "allDay != 1 AND selfAttendeeStatus != 2";
        String sortOrder = "begin ASC, end ASC";

        Cursor futureCursor = c.getContentResolver().query(builder.build(),
                projectionFuture, selection, null, sortOrder);

        return futureCursor;

    }

    /**
     * Returns index 0 both for a null context and when no color has been stored yet.
     */
    public static int getAccentColor(Context context) {
        if (context == null) {
            if (dLogging())
                dLog("CmdCenterUtils", "can't get accent, context is null");
            return 0;
        }

        SharedPreferences prefs = getSharedPrefs(context.getApplicationContext());
        return prefs.getInt("accentColor", 0);
    }

    /**
     * Unknown or null accent names fall back to index 0.
     */
    private static int getAccentColorMapping(String accent) {
        Integer thisColor = Constants.PHYSICAL_ACCENT_COLOR_MAP.get(accent);
        return thisColor == null ? 0 : thisColor;
    }

    public static String getStrAccentColor(Context context) {
        int accentIdx = getAccentColor(context);
        // The stored int is used directly as an array index. setAccentColor clamps it to 0–7, and
        // readAfx stores values taken from the accent map.
        return AccentSettingsDialogAcitivity.STR_COLOR[accentIdx];
    }

    public static void setAccentColor(Context context, int accentColor) {
        int newAccentColor = accentColor;

        // Values outside 0–7 are replaced by 0 before storing, so 9 becomes 0. This check runs
        // before the null-context check, but a null context still returns without writing
        // anything.
        if (accentColor < 0 || accentColor > 7) {
            if (dLogging())
                dLog("CmdCenterUtils", "accent color out of range, set aqua");
            newAccentColor = 0;
        }

        if (context == null) {
            if (dLogging())
                dLog("CmdCenterUtils", "can't set accent, context is null");
            return;
        }

        SharedPreferences prefs = getSharedPrefs(context.getApplicationContext());
        // Every accepted call increments the change counter, even when the color is unchanged; for
        // example, a count of 3 becomes 4.
        int changeCount = prefs.getInt("accentColorChanges", 0);
        changeCount++;
        prefs.edit()
                .putInt("accentColor", newAccentColor)
                .putInt("accentColorChanges", changeCount).apply();
    }

    public static int getAccentColorChanges(Context context) {
        Context c = context.getApplicationContext();
            SharedPreferences prefs = getSharedPrefs(c);
            return prefs.getInt("accentColorChanges", 0);
    }

    /**
     * Returns null on non-AFX units. Otherwise it returns the string "true" or "false", depending
     * on whether the chosen accent still equals the physical color recorded by readAfx.
     */
    public static String isAfxAccentColor(Context context) {
        Context c = context.getApplicationContext();
        SharedPreferences prefs = getSharedPrefs(c);
        boolean isAfx = prefs.getBoolean("isAfxUnit", false);

        if (!isAfx)
            return null;

        int accentColor = prefs.getInt("accentColor", 0);
        int physicalColor = prefs.getInt("afxColor", 0);
        return (accentColor == physicalColor ? "true" : "false");
    }

    public static void readAfx(Context context) {
        Context c = context.getApplicationContext();
        SharedPreferences prefs = getSharedPrefs(c);
        // Once afxRead has been written, later calls do nothing. The providers are therefore
        // queried at most once until that flag is removed from preferences.
        boolean hasRead = prefs.getBoolean("afxRead", false);
        if (!hasRead) {
            boolean isAfx = false;
            int accentColor = 0;

            Cursor cursor = null;
            try {
                cursor = c.getContentResolver().query(DIGPERS_ISAFX_URI,
                        null, null, null, null);
                if (cursor != null) {
                    // A failure while reading the row leaves isAfx false, and the finally block
                    // still closes the cursor.
                    try {
                        if (cursor.moveToFirst()) {
                            isAfx = (cursor.getInt(cursor
                                    .getColumnIndex("is_personalized")) == 1);
                            if (dLogging())
                                dLog("CmdCenterUtils", "Retrieved AFX unit value DP Provider: " + isAfx);
                        }
                    } catch (Exception e) {
                    } finally {
                        cursor.close();
                    }
                } else {
                    if (dLogging())
                        dLog("CmdCenterUtils", "DP Provider is null");
                }

            } catch (Exception e) {
                if (dLogging())
                    dLog("CmdCenterUtils", "Failed to get DP Provider" + e);
            }

            // The accent query runs only on AFX units; on other units accentColor stays 0.
            if (isAfx) {
                cursor = null;
                String accentColorString = null;
                try {
                    cursor = c.getContentResolver().query(DIGPERS_ACCENT_URI,
                            null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                accentColorString = cursor.getString(cursor
                                        .getColumnIndex("accent_color"));
                                accentColor = getAccentColorMapping(accentColorString);
                                if (dLogging())
                                    dLog("CmdCenterUtils", "Retrieved accent color from DP Provider: " + accentColorString + " " + accentColor);
                            }
                        } catch (Exception e) {
                            Log.w("CmdCenter", "accentcolor exception");
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    } else {
                        if (dLogging())
                            dLog("CmdCenterUtils", "DP Provider is null");
                    }
                } catch (Exception e) {
                    if (dLogging())
                        dLog("CmdCenterUtils", "Failed to get DP Provider" + e);
                }
            }
            // These values are written even when both queries failed, so failures are not retried.
            // On that path isAfx is false and both colors are 0. The write also replaces any
            // stored accent choice with the AFX color, or with 0.
            prefs.edit()
                .putBoolean("afxRead", true)
                .putBoolean("isAfxUnit", isAfx)
                .putInt("afxColor", accentColor)
                .putInt("accentColor", accentColor).apply();
        }
    }

    /**
     * Resets the daily counters. Setting lastOpenTimeStamp to now means that, for a widget
     * currently open, later duration math counts from the reset instead of from the original open.
     * MetricsIntentService calls this when metrics are stopped.
     */
    public static void clearDailyPrefs(Context context) {
        Context c = context.getApplicationContext();
            SharedPreferences prefs = getSharedPrefs(c);
            prefs.edit()
                .putInt("accentColorChanges", 0)
                .putInt("widgetTransits", 0)
                .putLong("openDuration", 0L)
                .putLong("lastOpenTimeStamp", System.currentTimeMillis()).apply();
    }

    public static void initializeTooltip(Context context) {
        Context c = context.getApplicationContext();
            SharedPreferences prefs = getSharedPrefs(c);

            // A stored -1 means the tooltip state has not been initialized, and so does a missing
            // key. The first call writes 0; every call mirrors the stored value into
            // Cc2Builder.mTooltipState.
            int tooltipState = prefs.getInt("tooltipState", -1);
            if (tooltipState == -1) {
                Cc2Builder.mTooltipState = 0;
                prefs.edit().putInt("tooltipState", 0)
                        .apply();
            } else {
                Cc2Builder.mTooltipState = tooltipState;
            }
    }

    public static void setTooltipState(Context context, int value) {
        // Only -1 through 2 are accepted; any other value leaves both the preference and the
        // static field untouched. Storing -1 makes the next initializeTooltip reset the state to
        // 0.
        switch (value) {
            case -1:
            case 0:
            case 1:
            case 2:
                Context c = context.getApplicationContext();
                SharedPreferences prefs = getSharedPrefs(c);
                prefs.edit().putInt("tooltipState", value).apply();
                Cc2Builder.mTooltipState = value;
                if (dLogging())
                    dLog("CmdCenterUtils", "setting tooltipState to: " + value);
                return;

            default:
                // bad value, don't do anything
                if (dLogging())
                    dLog("CmdCenterUtils", "setting invalid state: " + value + "; return");
                return;
        }
    }
    
    public static void recordWidgetTransits(Context context) {
        // Nothing is recorded before Cc2Builder has initialized its state, or while the widget is
        // animating (opening or closing). Only the settled open and closed states count.
        if (!Cc2Builder.mStateInitialized) return;
        
        if (dLogging())
            dLog("CmdCenterUtils", "recordWidgetTransits");
        Cc2Builder.Cc2WidgetState state = Cc2Builder.mCurrentState;
        
        if (state == Cc2Builder.Cc2WidgetState.OPENING ||
                state == Cc2Builder.Cc2WidgetState.OPENING_TURBO ||
                state == Cc2Builder.Cc2WidgetState.CLOSING ||
                state == Cc2Builder.Cc2WidgetState.CLOSING_TURBO) {
            return;
        }

        Context c = context.getApplicationContext();
        SharedPreferences prefs = getSharedPrefs(c);
        SharedPreferences.Editor edit = prefs.edit();

        // lastWidgetState is 1 for open and 0 for closed. A transit is counted only when the
        // settled state flips, so repeated open reports add nothing.
        int lastWidgetState = prefs.getInt("lastWidgetState", 0);
        int currentTransits = prefs.getInt("widgetTransits", 0);
        if (dLogging())
            dLog("CmdCenterUtils", "last transit count is " + currentTransits);
        
        Long currentTime = System.currentTimeMillis();
        // widget open
        if (state == Cc2Builder.Cc2WidgetState.OPEN || state == Cc2Builder.Cc2WidgetState.OPEN_TURBO) {
            edit.putInt("lastWidgetState", 1);
            // On a closed-to-open flip at t = 10,000, the open time 10,000 is stored and transits
            // goes up by 1.
            if (lastWidgetState == 0) {
                edit.putLong("lastOpenTimeStamp", currentTime);
                edit.putInt("widgetTransits", currentTransits+1);
                if (dLogging())
                    dLog("CmdCenterUtils", "-->opened. transit count: +1 ");
            }
        } else {
            // widget closed
            edit.putInt("lastWidgetState", 0);
            // On an open-to-closed flip the elapsed open time is added. For example, opened at
            // 10,000 and closed at 25,000 adds 15,000 ms. If the clock did not advance or went
            // backwards, 1 ms is added instead.
            if (lastWidgetState == 1) {
                Long lastStartTime = prefs.getLong("lastOpenTimeStamp", 
                        currentTime);
                Long duration = prefs.getLong("openDuration",0L);
                if (currentTime > lastStartTime)
                    duration += (currentTime - lastStartTime);
                else
                    duration+=1;
                edit.putLong("openDuration", duration);
                edit.putInt("widgetTransits", currentTransits+1);
                if (dLogging())
                    dLog("CmdCenterUtils", "-->closed. transit count: +1 ");
            }
        }
        // One apply commits the state, timestamp, transit and duration edits together.
        edit.apply();
    }
    
    /**
     * Returns the stored total while the widget is closed or opening. While it is open or closing,
     * the running span since lastOpenTimeStamp is added. For example, a stored 15,000 plus an open
     * that began 5,000 ms ago returns 20,000.
     */
    public static long getCurrentWidgetOpenDuration(Context context) {
        Context c = context.getApplicationContext();
        SharedPreferences prefs = getSharedPrefs(c);
        Cc2Builder.Cc2WidgetState state = Cc2Builder.mCurrentState;
        Long duration = prefs.getLong("openDuration",0L);
        if (!(state == Cc2Builder.Cc2WidgetState.OPEN || state == Cc2Builder.Cc2WidgetState.OPEN_TURBO ||
                state == Cc2Builder.Cc2WidgetState.CLOSING || state == Cc2Builder.Cc2WidgetState.CLOSING_TURBO)) {
            return duration;
        }
        Long currentTime = System.currentTimeMillis();
        Long lastStartTime = prefs.getLong("lastOpenTimeStamp", 
                currentTime);
        if (currentTime > lastStartTime)
            duration += (currentTime - lastStartTime);
        else
            duration+=1;
        return duration;
    }
    
    /**
     * Counts both opens and closes since the last clearDailyPrefs, so one full open-and-close
     * cycle adds 2.
     */
    public static int getWidgetTransits(Context context) {
        Context c = context.getApplicationContext();
        SharedPreferences prefs = getSharedPrefs(c);
        return prefs.getInt("widgetTransits", 0);
    }

    /**
     * Every preference helper here reads and writes the same private "CmdCenterPrefs" file through
     * the application context. A null context returns null after an optional log line.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        if (context == null) {
            if (dLogging())
                dLog("CmdCenterUtils", "can't get prefs, context null");
            return null;
        } else {
            return context.getApplicationContext().getSharedPreferences(
                    "CmdCenterPrefs",
                    Context.MODE_PRIVATE);
        }

    }
}
