package com.motorola.commandcenter.weather.settings;

import android.content.Context;
import android.database.Cursor;

import com.motorola.commandcenter.weather.Weather;

/**
 * Questions about the saved forecasts, asked through the weather provider.
 */
public class ForecastDbHelper {

    private final Context mContext;

    public ForecastDbHelper(Context context) {
        mContext = context;
    }

    /** Whether the top city is the current location row. */
    public boolean isTopCityAndCurrentLocation() {
        Cursor c = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                "current_top = 1 AND is_current_location = 1", null, null);
        if (c == null)
            return false;
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }
}
