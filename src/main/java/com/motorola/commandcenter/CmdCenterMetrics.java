/*
 * Gathers daily weather-widget usage counters and settings into a string table and publishes it as
 * one check-in event. sendCmdCenterWeatherEvent builds the table from app preferences and Utils
 * helpers, and buildAndSendCheckinEvent publishes it on a new thread, then clears the counters.
 */
package com.motorola.commandcenter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.commandcenter.weather.Preferences;

import java.util.Hashtable;
import java.util.Iterator;

public final class CmdCenterMetrics {


    protected static void sendCmdCenterWeatherEvent(Context context)
    {
        // Keys are short codes, and all values are stored as strings.
        Hashtable<String, String> hash = new Hashtable<String, String>();

		SharedPreferences settings = Preferences
				.getAppSharedPreferences(context.getApplicationContext());

        // Missing preference entries default to 0, or false for the location checkbox, so a key is
        // always present.
        hash.put("cur", Integer.toString(settings.getInt("cur", 0)));
        hash.put("min",Integer.toString(settings.getInt("min", 0)));
        hash.put("hr", Integer.toString(settings.getInt("hour", 0)));
        hash.put("day", Integer.toString(settings.getInt("day", 0)));
        hash.put("rdr", Integer.toString(settings.getInt("radar", 0)));
        hash.put("aw", Integer.toString(settings.getInt("accu", 0)));
        hash.put("b1", Integer.toString(settings.getInt("bucket1", 0)));
        hash.put("b2", Integer.toString(settings.getInt("bucket2", 0)));
        hash.put("b3", Integer.toString(settings.getInt("bucket3", 0)));
        hash.put("b4", Integer.toString(settings.getInt("bucket4", 0)));
        hash.put("b5", Integer.toString(settings.getInt("bucket5", 0)));
        hash.put("cty", Integer.toString(settings.getInt("city_count", 0)));
        hash.put("le", Boolean.toString(settings.getBoolean("current_location_checkbox", false)));
        hash.put("ac", Utils.getStrAccentColor(context));
		hash.put("tr", Integer
				.toString(Utils.getWidgetTransits(context)));
		hash.put("wo",Long
				.toString(Utils.getCurrentWidgetOpenDuration(context)));
		hash.put("acc",Integer
				.toString(Utils.getAccentColorChanges(context)));
        String isafxcolor = Utils.isAfxAccentColor(context);
        // Only added when Utils returns a value, so the event may lack "iac".
        if(isafxcolor != null) {
        	hash.put("iac",isafxcolor);
        }


        buildAndSendCheckinEvent("MOT_HOME_STATS_L2", "WeatherWidgetDailyStats", hash, context.getApplicationContext());
    }

    /**
     * Returns at once on a null or empty table; otherwise publishing happens on a new thread and
     * this returns without waiting.
     */
    private static void buildAndSendCheckinEvent(final String tag, final String id,  final Hashtable<String, String> table, final Context context)
    {
        if(table == null || table.isEmpty()) {
        	if (Utils.dLogging()) Utils.dLog("CmdCenterMetrics", "No instrumentation. table is null or empty");
        	return;
        }

	// The resolver is fetched on the calling thread and captured for the worker thread.
	ContentResolver cr = context.getApplicationContext().getContentResolver();
        Thread checkinEvent = new Thread(){
            @Override
            public void run(){
                // When the wrapper is not initialized the thread does nothing, and the preferences
                // are kept for a later attempt.
                if (CheckinEventWrapper.isInitialized()) {
                    try {
                        Iterator<String> it = table.keySet().iterator();
                        long timestamp = System.currentTimeMillis();
                        CheckinEventWrapper event = new CheckinEventWrapper();
                        // Header uses the given tag and id, version "1.1" and the current time; if
                        // setHeader returns false nothing is published or cleared.
                        if(event.setHeader(tag, id, "1.1",timestamp)) {
                            while (it.hasNext()) {
                                String  key = it.next().toString();
                                event.setValue(key, table.get(key));
                            }
                            event.publish(cr );

                            if (Utils.dLogging()) {
                            	Utils.dLog("CmdCenterMetrics", "publish event: tag =" + tag + ", id =" + id + ", version = 1.1, timestamp = " + timestamp);
                            	Utils.dLog("CmdCenterMetrics", "table: " + table.toString());
                            }
                            // clear the preferences after publishing the event
        		    Preferences.clearPrefs(context.getApplicationContext());
        		    Utils.clearDailyPrefs(context.getApplicationContext());
            	}
                    } catch (Exception e) {
                        // Every exception in publishing is caught and only logged, so the thread
                        // ends quietly.
                        if (Utils.dLogging()) {
                        	Utils.dLog("CmdCenterMetrics", "checkinEvent exception "+e.toString());
                        }
                    }
                }
            }

        };
        checkinEvent.start();
    }
}
