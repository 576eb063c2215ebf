package com.motorola.commandcenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.NoSuchElementException;

public class Cc2MiddleInitializer {

    private static final String TAG = "Cc2MiddleInitializer";

    private Context mContext;
    public static boolean mShowSettings = false;

    public Cc2MiddleInitializer(Context context) {
        // Keeps the application context, so the battery query and PendingIntents are not tied to a
        // shorter-lived component context.
        mContext = context.getApplicationContext();
    }

    /**
     * The clock and date are always set. The dynamic space then shows exactly one of turbo, unity,
     * calendar event or alarm, or is hidden.
     */
    public void initialize(RemoteViews views){
        // initialize different middle section modules
        initializeClock(views);
        initializeDate(views);
        initializeDynamicSpace(views);
    }

    private void initializeDynamicSpace(RemoteViews views) {
        // Dynamic space has precedence for Turbo Indication over unity & alarms
        if (Cc2Builder.mTurboPlugged) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the current sticky battery intent without registering
            // anything.
            Intent batteryStatus = mContext.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 87, scale 100 gives 0.87, which becomes 87. The int cast truncates,
            // so 99.6 % becomes 99.
            float batteryPct = level / (float) scale;
            // convert to percentage
            int roundedBatteryPercentage = (int) (batteryPct * 100);
            Resources res = mContext.getResources();

            // show instead of unity in dynamic space with the charging icon and text
            views.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
            // The "fully charged" text appears only when the truncated percentage is exactly 100.
            views.setTextViewText(R.id.dynamic_text,
                    (roundedBatteryPercentage == 100) ? res.getString(R.string.battery_full_charged) :
                    res.getString(R.string.turbo_power));
            views.setImageViewResource(R.id.dynamic_icon, R.drawable.ic_turbocharging_dynamic_area);
            // Turbo state has no click action, and null clears any action left by a previous
            // unity, calendar or alarm state.
            views.setOnClickPendingIntent(R.id.dynamic_space, null);
            return;
        }

        // The -1 and empty defaults make any partially read row fail the check below. For example,
        // a missing event_type column after display_name was read sends it to alarm/calendar.
        int eventType = -1;
        int relation = -1;
        String name = "";
        Cursor cur = Utils.getUnityInfo(mContext);
        if (cur != null) {
            if (cur.moveToFirst()) {
                try {
                    name = cur.getString(cur.getColumnIndexOrThrow("display_name"));
                    eventType = cur.getInt(cur.getColumnIndexOrThrow("event_type"));
                    relation = cur.getInt(cur.getColumnIndexOrThrow("relation"));
                } catch (IllegalArgumentException e) {
                    if (Utils.dLogging()) Utils.dLog(TAG, "cursor column Index invalid:" + e);
                }
            }
        }
        if (cur != null) {
            cur.close();
        }
        if (!name.isEmpty() && (eventType > -1) && (relation > -1)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "valid unity entry, initialize unity");
            // Only the first word of the name is shown, e.g. "Home Office" becomes "Home".
            name = name.split(" ")[0];
            initializeUnity(views, eventType, name, relation);
         } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "no unity entry, initialize alarm");
            initializeAlarmOrCalendar(views);
        }
    }

    private void initializeClock(RemoteViews views) {
        // TODO: listen for TIME_CHANGE and TIME_ZONE_CHANGE and call clock manager
        views.setCharSequence(R.id.clock, "setFormat12Hour", getClockFormatString("hmm"));
        views.setCharSequence(R.id.clock, "setFormat24Hour", getClockFormatString("Hmm"));
        views.setOnClickPendingIntent(R.id.clock, getClockAction());
    }

    private String getClockFormatString(String skeleton) {
        // The pattern follows the default locale, e.g. "h:mm a" in US English, which becomes
        // "h:mm" once the marker is stripped.
        String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);

        // strip out any am/pm flags from the pattern, with the space before them, which newer
        // locale data writes as a narrow no-break space that trim() keeps. We don't need them.
        return format.replaceAll("\\p{Zs}*a", "").trim();
    }

    private void initializeDate(RemoteViews views) {
        String dateFormat = getDateFormatString();

        // TODO: listen for TIME_CHANGE and TIME_ZONE_CHANGE and call clock manager
        views.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);
        views.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
        views.setOnClickPendingIntent(R.id.date, getClockAction());
    }

    private String getDateFormatString() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd");
    }

    private void initializeUnity(RemoteViews views, int eventType, String name, int relation) {
        int imageResource = -1;

        // Event types other than 1, 3, 5, 7 and 9 leave imageResource at -1 and fall back to
        // alarm/calendar.
        switch (eventType) {
            case 1:
                imageResource = R.drawable.ic_unity_home;
                break;
            case 3:
                // For Unity type Work we find out if it is "School" or not in the relation field
                imageResource = (relation == 1)
                        ? R.drawable.ic_unity_school
                        : R.drawable.ic_unity_work;
                break;
            case 9:
                imageResource = R.drawable.ic_unity_driving;
                break;
            case 7:
                imageResource = R.drawable.ic_unity_sleep;
                break;
            case 5:
                imageResource = R.drawable.ic_unity_meeting;
                break;
            default:
                break;
        }
        if (imageResource < 0) {
            // For undefined Unity event types just show the next alarm
            if (Utils.dLogging()) Utils.dLog(TAG, "eventType not supported (" + eventType + "), just show alarm");
            initializeAlarmOrCalendar(views);
        } else {
            views.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
            views.setTextViewText(R.id.dynamic_text, name);
            views.setImageViewResource(R.id.dynamic_icon, imageResource);
            views.setOnClickPendingIntent(R.id.dynamic_space, getUnityAction());
        }
    }

    private boolean showNextCalendarEvent(RemoteViews views, long nextAlarmTime) {
        // read next event from calendar provider and activate calendar module if conditions match
        long nextCalendarTime = 0;
        long nextEndCalendarTime = 0;
        long nextEventId = -1;
        int count = 0;
        int threshold = 600000; //(10 min)
        boolean showCalendar = false;
        boolean thresholdEventFound = false;
        // Time is read once so every row is compared against the same instant.
        long epoch = System.currentTimeMillis();

        Cursor mCursor = Utils.getCalendarInfo(mContext);

        try {
            if (mCursor.moveToFirst()) {
                // The loop stops at the first row more than 10 minutes ahead, so it relies on rows
                // arriving in ascending begin order. A row that has already started replaces the
                // pick. The first upcoming row within 10 minutes also replaces it, and a second
                // distinct upcoming row ends the loop. Example at 12:00 with rows 11:50, 12:05 and
                // 12:08: the pick is 12:05 with count 1.
                while (!mCursor.isAfterLast()) {
                    // A begin of 0 is the "nothing picked yet" marker, so a row whose begin is 0
                    // would be treated as the first row again.
                    if (nextCalendarTime == 0) {
                        // first loop
                        nextCalendarTime = mCursor.getLong(mCursor.getColumnIndex("begin"));
                        nextEndCalendarTime = mCursor.getLong(mCursor.getColumnIndex("end"));
                        nextEventId = mCursor.getLong(mCursor.getColumnIndex("event_id"));
                        count++;
                        // A first row that has not started yet is the next event itself.
                        thresholdEventFound = nextCalendarTime >= epoch;

                    } else {
                        // subsequent loops
                        long beginTime = mCursor.getLong(mCursor.getColumnIndex("begin"));

                        if (nextCalendarTime == beginTime) {
                           // there can be multiple events at the same time
                           count++;
                           if (Utils.dLogging()) Utils.dLog(TAG, "Multiple events at same time");

                        } else if (beginTime < epoch) {
                            // event already started, take it and reset counter
                            count = 1;
                            nextCalendarTime = beginTime;
                            nextEventId = mCursor.getLong(mCursor.getColumnIndex("event_id"));
                            nextEndCalendarTime = mCursor.getLong(mCursor.getColumnIndex("end"));

                        } else if (beginTime - epoch > threshold) {
                            // event is > 10 min in the future
                            // we are done
                            break;

                        } else if ( ! thresholdEventFound ) {
                            //event is under 10 min threshold and is an individual event
                            thresholdEventFound = true;
                            count = 1;
                            nextCalendarTime = beginTime;
                            nextEventId = mCursor.getLong(mCursor.getColumnIndex("event_id"));
                            nextEndCalendarTime = mCursor.getLong(mCursor.getColumnIndex("end"));

                        } else {
                            // we found multiple events under the threshold
                            // we can finish the loop
                            break;
                        }
                    }
                    mCursor.moveToNext();
                }
                if (Utils.dLogging()) Utils.dLog(TAG, "event cursor count: " + mCursor.getCount());
                if (Utils.dLogging()) Utils.dLog(TAG, "relevant count: " + count);

                // nextAlarmTime is -1 when there is no alarm or it is more than 24 h away. When
                // the event and alarm times are equal, showCalendar stays false and the alarm
                // wins.
                if (nextAlarmTime < 0) {
                    // if no alarm time is set, we show the calendar
                    showCalendar = true;

                } else if (nextCalendarTime < nextAlarmTime) {
                    // alarm time is later than next event
                    // we should show the next event
                    showCalendar = true;

                } else if (nextCalendarTime > nextAlarmTime){
                    // alarm is earlier
                    // show alarm and end
                    showCalendar = false;
                }
                if (showCalendar) {
                    // now that we got the time from the data, let's ask the system to convert it to readable format for us
                    String timeString = DateUtils.formatDateTime(mContext, nextCalendarTime, DateUtils.FORMAT_SHOW_TIME);

                    // get pending intent to start the calendar
                    PendingIntent pIntent = null;
                    // Several events share this begin time, so the day view at that time opens
                    // instead of a single event.
                    if (count > 1) {
                        pIntent = getCalShowDayAction(nextCalendarTime);
                    } else {
                        pIntent = getCalShowEventAction(nextEventId, nextCalendarTime, nextEndCalendarTime);
                    }
                    views.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
                    views.setTextViewText(R.id.dynamic_text, timeString);
                    views.setImageViewResource(R.id.dynamic_icon, R.drawable.ic_calendar);
                    views.setOnClickPendingIntent(R.id.dynamic_space, pIntent);
                    return true;
                }
            }
        } catch (Exception e){
            if (Utils.dLogging()) Utils.dLog(TAG, "exception reading from calendar db: " + e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return false;
    }

    private PendingIntent getCalShowDayAction(long eventTime) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        // Builds the calendar URI ".../time/<millis>", which opens the calendar at that moment.
        ContentUris.appendId(builder, eventTime);

        Intent calIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

        PendingIntent pIntent = null;
        if(Utils.isIntentValid(mContext, calIntent)) {
            pIntent = PendingIntent.getActivity(mContext, 0, calIntent, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    private PendingIntent getCalShowEventAction(long eventId, long startTime, long endTime) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("events");
        // The event id goes into the URI, and the begin/end extras below tell the calendar which
        // occurrence to show.
        ContentUris.appendId(builder, eventId);

        Intent calIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        calIntent.putExtra("beginTime", startTime);
        calIntent.putExtra("endTime", endTime);

        PendingIntent pIntent = null;
        if(Utils.isIntentValid(mContext, calIntent)) {
            // FLAG_UPDATE_CURRENT makes a PendingIntent that already exists for the same intent
            // take the new beginTime/endTime extras. The other PendingIntents here pass no flags.
            pIntent = PendingIntent.getActivity(mContext, 0, calIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    private void initializeAlarmOrCalendar(RemoteViews views) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        String alarmTimeString = "";
        boolean didCalendarInit = false;
        long alarmTime = -1;
        // Alarms more than 24 h away are reset to -1. This makes the calendar comparison treat
        // them as no alarm and leaves alarmTimeString empty.
        int threshold = 86400000; // (24 h in ms)

        try {
            // A null result means no alarm clock is set, and alarmTime stays -1.
            AlarmManager.AlarmClockInfo clock = am.getNextAlarmClock();
            if (clock != null) {
                alarmTime = clock.getTriggerTime();
            }
        } catch (NoSuchElementException e) {
            if (Utils.dLogging()) Utils.dLog(TAG, "can't get alarm time");
        }
        if (alarmTime > 0) {
            Calendar nowTime = Calendar.getInstance();
            Calendar alarm = Calendar.getInstance();
            alarm.setTimeInMillis(alarmTime);
            long timeDelta = alarm.getTimeInMillis() - nowTime.getTimeInMillis();
            if (timeDelta > threshold) {
                alarmTime = -1;

            } else {
                if (DateFormat.is24HourFormat(mContext)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(getClockFormatString("Hmm"));
                    alarmTimeString = sdf.format(alarm.getTimeInMillis());

                } else {
                    // The 12-hour alarm text uses the unstripped "hmm" pattern, so it keeps any
                    // am/pm marker the locale adds, unlike the clock.
                    SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "hmm"));
                    alarmTimeString = sdf.format(alarm.getTimeInMillis());
                }
            }
        }
        // The calendar takes precedence whenever it returns true. The alarm is shown only if its
        // string was built, which means it is within 24 h.
        didCalendarInit = showNextCalendarEvent(views, alarmTime);
        if (!didCalendarInit) {
            if ( ! alarmTimeString.isEmpty()) {
                views.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
                views.setTextViewText(R.id.dynamic_text, alarmTimeString);
                views.setImageViewResource(R.id.dynamic_icon, R.drawable.ic_cc2_alarm);
                views.setOnClickPendingIntent(R.id.dynamic_space, getClockAction());

                if (Utils.dLogging()) Utils.dLog(TAG, "Showing Alarm");
            } else {
                // hide dynamic space view
                views.setViewVisibility(R.id.dynamic_space, View.GONE);
                if (Utils.dLogging()) Utils.dLog(TAG, "Not showing Alarm due to alarmTime < 0");
            }
        }
    }

    private PendingIntent getClockAction() {
        PendingIntent pIntent = null;
        Intent clockIntent = new Intent("android.intent.action.SHOW_ALARMS");

        if(Utils.isIntentValid(mContext, clockIntent)) {
            pIntent = PendingIntent.getActivity(mContext, 0, clockIntent, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    private PendingIntent getUnityAction() {
        PendingIntent pIntent = null;
        Intent unityIntent = new Intent(Intent.ACTION_MAIN);
        unityIntent.setComponent(new ComponentName("com.motorola.unity","com.motorola.unity.ui.UnityHomeActivity"));
        unityIntent.putExtra("drawer_section_number", 0);

        if(Utils.isIntentValid(mContext, unityIntent)) {
            pIntent = PendingIntent.getActivity(mContext, 0, unityIntent, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }
        return pIntent;
    }
}
