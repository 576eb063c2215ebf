/*
 * Forwards each broadcast it receives to WeatherService by copying the intent, keeping its action
 * and extras, and retargeting the copy at that service class.
 */
package com.motorola.commandcenter.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(intent);
        i.setClass(context, WeatherService.class);
        context.startService(i);
    }
}
