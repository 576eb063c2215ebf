/*
 * Relays home-screen widget lifecycle events to CmdCenterService. Enabling and each update start
 * the service with a distinct action string, which the service's onStartCommand switches on.
 * Disabling the last widget instance tears everything down: metrics first, then the service, then
 * the weather service through a broadcast. These callbacks never draw anything themselves; the
 * service does all redrawing.
 */
package com.motorola.commandcenter;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class CmdCenterProvider extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		if (Utils.dLogging())
			Utils.dLog("WidgetProvider", "onEnabled()");

		// startService creates the service on the first call and otherwise only delivers another
		// onStartCommand, so repeated enable and update events reuse one running instance.
		Context appContext = context.getApplicationContext();
		/* start up service */
		Intent svcIntent = new Intent(appContext, CmdCenterService.class);
		svcIntent.setAction("com.motorola.commandcenter.action.ACTION_ON_ENABLED");
		appContext.startService(svcIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (Utils.dLogging())
			Utils.dLog("WidgetProvider", "onUpdate()");

		/* pass the update on to the service */
		Context appContext = context.getApplicationContext();
		Intent svcIntent = new Intent(appContext, CmdCenterService.class);
		svcIntent.setAction("com.motorola.commandcenter.action.ACTION_ON_UPDATE");
		appContext.startService(svcIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// Stopping the service runs its onDestroy, which unregisters every receiver and observer.
		// The weather service is not a child of this one, so it has to be told separately through
		// its own stop action.
		Context appContext = context.getApplicationContext();
		MetricsIntentService.stopMetrics(appContext);

		/* kill service */
		Intent killSvcIntent = new Intent(appContext, CmdCenterService.class);
		appContext.stopService(killSvcIntent);

		/* broadcast to weather service to kill it */
		appContext.sendBroadcast(new Intent(
				"com.motorola.commandcenter.weather.action.STOP_WEATHER_SERVICE"));
		super.onDisabled(appContext);

		if (Utils.dLogging())
			Utils.dLog("WidgetProvider", "onDisabled()");
	}

}
