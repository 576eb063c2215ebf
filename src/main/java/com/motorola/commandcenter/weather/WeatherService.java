package com.motorola.commandcenter.weather;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.util.Log;

import com.motorola.commandcenter.R;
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
 * setting, into the weather provider. All network and database work runs on MyLooper's looper,
 * in the order the actions arrive.
 */
public class WeatherService extends Service {

    private static final String TAG = "WeatherService";

    /** A saved forecast older than this is fetched anew by START and UPDATE_STALE_FORECASTS. */
    private static final long STALE_AGE = 60 * 60 * 1000L;

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(MyLooper.singleton());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ("com.motorola.commandcenter.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("com.motorola.commandcenter.weather.action.START_WEATHER_SERVICE".equals(action)
                        || "com.motorola.commandcenter.weather.UPDATE_STALE_FORECASTS".equals(action)) {
                    updateForecasts("last_update < ?", Long.toString(
                            System.currentTimeMillis() - STALE_AGE));
                } else if ("com.motorola.commandcenter.weather.UPDATE_TOP_CITY_FORECAST".equals(action)) {
                    updateForecasts("current_top = ?", "1");
                } else if ("com.motorola.commandcenter.weather.UPDATE_CURRENT_LOCATION_FORECAST"
                        .equals(action)) {
                    updateCurrentLocation();
                }
            }
        });
        // Not restarted with a null intent; the next broadcast starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Fetches anew every saved forecast that the selection picks. */
    private void updateForecasts(String selection, String arg) {
        Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {
                BaseColumns._ID, "location_code", "current_top" }, selection,
                new String[] { arg }, null);
        if (c == null)
            return;
        while (c.moveToNext())
            updateForecast(c.getLong(0), c.getString(1), c.getInt(2) == 1);
        c.close();
    }

    /**
     * Fetches one row's forecast. A failed fetch sets error and keeps the old forecast; a new
     * forecast of the top city rebuilds the widget row.
     */
    private void updateForecast(long id, String locationCode, boolean top) {
        ContentValues v = fetchForecast(this, locationCode);
        if (v == null) {
            setError(id);
            return;
        }
        getContentResolver().update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id),
                v, null, null);
        if (top)
            Weather.updateWidgetRow(this);
    }

    private void setError(long id) {
        ContentValues v = new ContentValues();
        v.put("error", 1);
        getContentResolver().update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id),
                v, null, null);
    }

    /**
     * Looks up the phone's last known position on the server and keeps the location found, with
     * its forecast, as the current location row. The row becomes top when no row is.
     */
    private void updateCurrentLocation() {
        if (!Preferences.getUseCurrentLocation(this))
            return;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : lm.getAllProviders()) {
                if (last == null)
                    last = lm.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
            if (Weather.isErrorLogging())
                Log.e(TAG, "no location permission: " + e);
        }
        if (last == null)
            return;
        ContentResolver cr = getContentResolver();
        long id = Weather.getCurrentLocationForecastId(cr);
        String body = get(this, "/locations/nearest?lat=" + last.getLatitude() + "&lon="
                + last.getLongitude());
        if (body == null) {
            if (id > 0)
                setError(id);
            return;
        }
        try {
            JSONObject location = new JSONObject(body);
            String code = location.getString("TEXT_LOCATION_CODE");
            ContentValues v = fetchForecast(this, code);
            if (v == null) {
                if (id > 0)
                    setError(id);
                return;
            }
            v.put("location_code", code);
            v.put("city", location.getString("TEXT_CITY"));
            v.put("state", location.getString("TEXT_STATE"));
            v.put("is_current_location", 1);
            if (id > 0) {
                cr.update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id), v, null,
                        null);
            } else {
                Uri row = cr.insert(Weather.Forecast.CONTENT_URI, v);
                if (row == null)
                    return;
                id = ContentUris.parseId(row);
            }
        } catch (JSONException | SQLiteConstraintException e) {
            // A location saved as a city of its own keeps its code, which is unique.
            if (Weather.isErrorLogging())
                Log.e(TAG, "current location not kept: " + e);
            return;
        }
        Cursor c = cr.query(Weather.Forecast.CONTENT_URI, new String[] { BaseColumns._ID },
                "current_top = 1", null, null);
        if (c == null)
            return;
        long topId = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (topId < 0)
            Weather.updateTopCity(this, getString(R.string.current_location));
        else if (topId == id)
            Weather.updateWidgetRow(this);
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
