package com.motorola.commandcenter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

/**
 * IntentService handles one intent at a time on a worker thread, so the sleeps below delay only
 * this thread and any updates queued behind it.
 */
public class Cc2WidgetUpdater extends IntentService {

	public static void updateWidget(Context context) {
		// use an intent service which will call on handle intent in a separate worker thread (in a background service).
		context.startService(getUpdateWidgetIntent(context));
	}

	public static Intent getUpdateWidgetIntent(Context context) {
		return new Intent(context.getApplicationContext(), Cc2WidgetUpdater.class);
	}

	public Cc2WidgetUpdater() {
		super("Cc2WidgetUpdater");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		handleUpdate();
	}

	private void handleUpdate() {
		// get app widget manager, get cmd center component, send the update and get a list of every affected widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName theWidget = new ComponentName(getApplicationContext(), CmdCenterProvider.class);
		Cc2Builder builder= new Cc2Builder();
		// One RemoteViews is built once and pushed to every widget instance.
		RemoteViews widgetRoot = builder.buildWidget(getApplicationContext());

		// android will ask for a list of all widgets it manages which will be sent to us in this array
		// we need to take this array and send each widget an update intent
		int [] allWidgetIds = appWidgetManager.getAppWidgetIds(theWidget);

		/*
		 * launch an animation if the state is opening or closing switch the states at the end of the animation
		 * otherwise instantly switch
		 */
		boolean applyDelay = false;

		// send update to single (or multiple widget
		for (int widgetId : allWidgetIds) {
			if (Utils.dLogging())
				Utils.dLog("Cc2WidgetUpdater", "Updating Widget widgetId =" + widgetId);
			appWidgetManager.updateAppWidget(widgetId, widgetRoot);
		}

		if (Utils.dLogging() && (allWidgetIds.length == 0)) {
			Utils.dLog("Cc2WidgetUpdater", "allWidgetIds[] is empty. No update can be performed ");
		}

		// In transitional states the widget shows the animation layout for 900 ms. WING_CLICKED is
		// then sent to move it to the final state.
		if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPENING || Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPENING_TURBO
				|| Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSING || Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSING_TURBO) {
			// if the app is opening or closing let the animation run
			// wait 900 ms before switching the state at the end of the animation
			try {
				if(Utils.dLogging())
					Utils.dLog("Cc2WidgetUpdater", "sleeping for 900");
	            Thread.sleep(900);

	            if(Utils.dLogging())
					Utils.dLog("Cc2WidgetUpdater", "sending switchSate intent");

	            // send switch state intent which will finish animation
	            Intent switchState = Utils.getWidgetUpdateIntent();
	            switchState.setAction("com.motorola.commandcenter.action.WING_CLICKED");
	            startService(switchState);
	        } catch(InterruptedException e) {
	        	if(Utils.dLogging())
	        		Utils.dLog("Cc2WidgetUpdater", "sleep interrupted " + e);
	        }
		} else {
			// The 200 ms pause applies only to states that did not already sleep 900 ms.
			applyDelay = true;
		}

		
		/*
		 * if the state is OPEN_TURBO or CLOSED_TURBO use setExact and make sure that the state change happens
		 * by sending a CLEAR_TURBO after 5 sec. this should happen for every turbo state change
		 */
		if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN_TURBO || Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSED_TURBO) {
			// set alarm based intent to exit turbo mode
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// build the PendingIntent
			Intent intent = Utils.getWidgetUpdateIntent();
			intent.setAction("com.motorola.commandcenter.action.CLEAR_TURBO");
			// The same action and request code 0 yield an equal PendingIntent. setExact then
			// replaces the earlier alarm, so repeated turbo changes push the deadline out instead
			// of stacking.
			PendingIntent clearTurbo = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

			// set the intent to fire after 5 sec
			// get the exact time + 5000 we want this to fire at
			am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, clearTurbo);
		} else {
			/*
			 * set another alarm to hide the setting window
			 */
			if (Cc2MiddleInitializer.mShowSettings) {
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				// build the intent
				Intent intent = Utils.getWidgetUpdateIntent();
				intent.setAction("com.motorola.commandcenter.action.HIDE_SETTINGS");
				// This shares request code 0 with the CLEAR_TURBO alarm, but the action differs,
				// so the two PendingIntents are distinct.
				PendingIntent hideSettings = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

				// set the intent to go off 7 sec from now
				am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 7000, hideSettings);
			}
		}


		if (applyDelay) {
			/*
			 * delay just a little (200 ms) after the update
			 */
			try {
				if(Utils.dLogging())
					Utils.dLog("Cc2WidgetUpdater", "sleeping for 200 ms");
	            // Holds the worker thread after the update, delaying the next queued intent.
	            Thread.sleep(200);
	        } catch(InterruptedException e) {
	        	if(Utils.dLogging())
	        		Utils.dLog("Cc2WidgetUpdater", "sleep interrupted " + e);
	        }
		}
	}
	
	
}
