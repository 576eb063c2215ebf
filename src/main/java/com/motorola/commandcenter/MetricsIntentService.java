package com.motorola.commandcenter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.commandcenter.weather.Preferences;

import java.util.Calendar;

/**
 * An {@link IntentService} subclass for handling metrics asynchronous task requests in
 * the currently running service thread. This is used to schedule a daily alarm to record Metrics
 * under the CmdCenter Service.
 */

public class MetricsIntentService extends IntentService {
    private static final String ACTION_START_METRICS = "com.motorola.commandcenter.action.START_METRICS";
    private static final String ACTION_STOP_METRICS = "com.motorola.commandcenter.action.STOP_METRICS";
    private static final String EXTRA_FROM_ALARM = "EXTRA_FROM_ALARM";
    public static void startMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_START_METRICS);
        context.startService(intent);
    }
    public static void stopMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_STOP_METRICS);
        context.startService(intent);
    }

    public MetricsIntentService() {
        super("MetricsIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework may pass a null intent; that call, like one with an unknown action, does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_METRICS.equals(action)) {
                handleStartMetrics(intent);
            }
            else if (ACTION_STOP_METRICS.equals(action)) {
                handleStopMetrics();
            }
        }
    }

    /**
     * Handle action Start in the provided background thread with the provided
     * parameters.
     */
    
    private void handleStartMetrics(Intent intent) {
        Calendar calendar = Calendar.getInstance();
        int this_hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Only the alarm's PendingIntent carries this extra, so the event is sent when the alarm
        // fires, never on the first startMetrics call.
        if (intent != null && intent.hasExtra(EXTRA_FROM_ALARM)) {
            CmdCenterMetrics.sendCmdCenterWeatherEvent(getApplicationContext());
        }
        
        // set our next alarm for tomorrow at 1am
        Calendar tomorrow = Calendar.getInstance();
        // ((24 - current_hour) + target_hour) hours from now
        int timeFromNow = ((24 - this_hour) + 1);
        // Adding (24 - hour) + 1 hours and then zeroing the minute lands on 01:00 the next day
        // from any hour. At 14:37 that is 11 hours, so 01:37, then 01:00.
        tomorrow.add(Calendar.HOUR_OF_DAY, timeFromNow);
        tomorrow.set(Calendar.MINUTE, 0);
        if (Utils.dLogging()) Utils.dLog("MetricsIntentService", "setting time " + timeFromNow + " from now - " + tomorrow.get(Calendar.HOUR_OF_DAY) +":"+tomorrow.get(Calendar.MINUTE));
        setMetricsAlarm(tomorrow.getTimeInMillis());
    }
    
    /**
     * Handle action Stop in the provided background thread.
     */
    private void handleStopMetrics() {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(getMetricsIntent());
        // Stopping also wipes the weather preferences and the daily counters, not just the alarm.
        Preferences.clearPrefs(getApplicationContext());
        Utils.clearDailyPrefs(getApplicationContext());
    }

    /**
     * Helper method to create an alarm for the metrics.
     */
    private void setMetricsAlarm(long time) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        PendingIntent metricsIntent = getMetricsIntent();
        // Cancelling first leaves at most one pending metrics alarm. RTC_WAKEUP fires at
        // wall-clock time even while the device sleeps.
        am.cancel(metricsIntent);
        am.set(AlarmManager.RTC_WAKEUP, time, metricsIntent);
    }

    /**
     * Request code 0 with the same component and action makes every call return a matching
     * PendingIntent. This is what lets cancel() in stop and in setMetricsAlarm find the scheduled
     * alarm; extras play no part in matching.
     */
    private PendingIntent getMetricsIntent() {
        Intent intent = new Intent(getApplicationContext(), MetricsIntentService.class);
        intent.setAction(ACTION_START_METRICS);
        intent.putExtra(EXTRA_FROM_ALARM, true);
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
