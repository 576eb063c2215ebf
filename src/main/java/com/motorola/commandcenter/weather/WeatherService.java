package com.motorola.commandcenter.weather;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Fetches forecasts from the weather data server. (Skeleton: filled in by the weather service
 * work.)
 */
public class WeatherService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
