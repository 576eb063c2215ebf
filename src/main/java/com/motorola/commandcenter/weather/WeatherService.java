package com.motorola.commandcenter.weather;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.motorola.commandcenter.weather.provider.AWWeatherModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches forecasts from the weather data server, whose address is the weather_server_url
 * setting, into the weather provider.
 */
public class WeatherService extends Service {

    private static final String TAG = "WeatherService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * GET on the weather data server: the body, or null when the server can't be reached or
     * answers other than 200.
     */
    public static String get(Context context, String pathAndQuery) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Preferences.getServerUrl(context) + pathAndQuery)
                    .openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            if (Weather.isErrorLogging())
                Log.e(TAG, "GET " + pathAndQuery + " failed: " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Fetches a location's forecast and minute cast now. Gives the forecast columns of its row
     * (forecast_json with the minute cast kept under Weather.MINUTE_CAST, last_update,
     * last_partial_update, min_cast, min_cast_link, error 0), or null when no valid forecast can
     * be had.
     */
    public static ContentValues fetchForecast(Context context, String locationCode) {
        String body = get(context, "/forecast/" + locationCode);
        if (body == null)
            return null;
        try {
            final JSONObject forecast = new JSONObject(body);
            AWWeatherModel model = new AWWeatherModel() {
                {
                    mObj = forecast;
                }
            };
            if (!model.isValid())
                return null;
            ContentValues v = new ContentValues();
            String minuteCastBody = get(context, "/minutecast/" + locationCode);
            if (minuteCastBody != null) {
                JSONObject minuteCast = new JSONObject(minuteCastBody);
                forecast.put(Weather.MINUTE_CAST, minuteCast);
                v.put("min_cast", minuteCast.optString("PHRASE", null));
                v.put("min_cast_link", minuteCast.optString("TEXT_MOBILE_LINK",
                        minuteCast.optString("TEXT_LINK", null)));
            }
            long now = System.currentTimeMillis();
            v.put("forecast_json", forecast.toString());
            v.put("last_update", now);
            v.put("last_partial_update", now);
            v.put("error", 0);
            return v;
        } catch (JSONException e) {
            if (Weather.isErrorLogging())
                Log.e(TAG, "bad forecast for " + locationCode + ": " + e);
            return null;
        }
    }
}
