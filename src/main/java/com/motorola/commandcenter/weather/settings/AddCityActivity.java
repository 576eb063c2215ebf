/*
 * Lets the user search the weather data server for a city and save the tapped one as a new
 * forecast row. Server requests and provider writes are posted to MyLooper's shared background
 * looper. Their results come back through mMain to the UI thread, where mLocations and mAdapter
 * are changed together so that list positions match locations. save checks the provider for the
 * location code on the UI thread, then fetches the forecast in the background. The new row becomes
 * top only when no city is top yet, and the activity finishes with RESULT_OK only after the insert
 * succeeds.
 */
package com.motorola.commandcenter.weather.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.commandcenter.R;
import com.motorola.commandcenter.weather.MyLooper;
import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.Weather;
import com.motorola.commandcenter.weather.WeatherService;
import com.motorola.commandcenter.weather.provider.LocationModel;
import com.motorola.commandcenter.weather.provider.LocationModel.Location_Key;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a city: searches the weather data server's locations by text, and saves the picked one
 * with its forecast as a forecast row. Started for a result with ACTION_INSERT on the forecast
 * table; RESULT_OK when a city was saved.
 */
public class AddCityActivity extends Activity {

    private Context mContext;
    private EditText mSearchText;
    private ArrayAdapter<String> mAdapter;
    /**
     * Runs parallel to mAdapter's entries: list position n is mLocations.get(n), and both are
     * changed only on the UI thread.
     */
    private final List<LocationModel> mLocations = new ArrayList<LocationModel>();

    /** Server requests run on the weather code's background looper, results on this thread. */
    private final Handler mBackground = new Handler(MyLooper.singleton());
    private final Handler mMain = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_city);
        // Used by the background runnables for server requests, provider access and toasts.
        mContext = getApplicationContext();

        mSearchText = (EditText) findViewById(R.id.city_search_text);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView results = (ListView) findViewById(R.id.city_search_results);
        results.setAdapter(mAdapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mLocations, which lines up with the adapter because search
                // fills both from the same list.
                save(mLocations.get(position));
            }
        });
        findViewById(R.id.city_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces at either end are dropped, so input of only spaces counts as empty.
                search(mSearchText.getText().toString().trim());
            }
        });
    }

    private void search(final String text) {
        // An empty search shows a hint and sends nothing to the server.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.enter_city_to_search, Toast.LENGTH_SHORT).show();
            return;
        }
        mBackground.post(new Runnable() {
            @Override
            public void run() {
                // A failed request gives null, which parseLocations turns into an empty list, so
                // the old results are cleared rather than kept.
                final List<LocationModel> found = parseLocations(
                        WeatherService.get(mContext, "/locations?q=" + encode(text)));
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are replaced in the same UI-thread step, so a tap never sees
                        // them out of step.
                        mLocations.clear();
                        mLocations.addAll(found);
                        mAdapter.clear();
                        for (LocationModel location : found)
                            mAdapter.add(label(location));
                    }
                });
            }
        });
    }

    /** The valid locations of the server's answer; none when there is no answer. */
    private static List<LocationModel> parseLocations(String body) {
        List<LocationModel> found = new ArrayList<LocationModel>();
        if (body == null)
            return found;
        try {
            // The answer must be a JSON array. An element that is not an object throws, ends the
            // loop and keeps only the locations found before it.
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);
                LocationModel location = new LocationModel() {
                    {
                        mObj = obj;
                    }
                };
                // Locations that LocationModel rejects are left out of the results.
                if (location.isValid())
                    found.add(location);
            }
        } catch (JSONException e) {
            if (Weather.isErrorLogging())
                android.util.Log.e("WeatherApp", "bad location search answer: " + e);
        }
        return found;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot happen.
            throw new AssertionError(e);
        }
    }

    private static String label(LocationModel location) {
        // The same "city, state" form that Weather.cityLabel gives a normal row; used for the list
        // and the toasts.
        return location.getString(Location_Key.TEXT_CITY) + ", "
                + location.getString(Location_Key.TEXT_STATE);
    }

    /** Saves the location with its forecast, unless it is saved already or has no forecast. */
    private void save(final LocationModel location) {
        final String code = location.getString(Location_Key.TEXT_LOCATION_CODE);
        // Checked on the UI thread before any fetch. A code that is already saved, whether as a
        // city or as the current location, only shows a toast.
        Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                "location_code = ?", new String[] { code }, null);
        boolean saved = c != null && c.getCount() > 0;
        if (c != null)
            c.close();
        if (saved) {
            Toast.makeText(this, getString(R.string.city_already_saved, label(location)),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mBackground.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background looper because it does network I/O; null means no valid
                // forecast could be had.
                ContentValues v = WeatherService.fetchForecast(mContext, code);
                if (v == null) {
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(
                                    R.string.cant_get_city_forecast, label(location)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Decided before the insert, so the new city becomes top only when no row is top
                // yet.
                boolean top = Weather.getTopCity(mContext) == null;
                v.put("location_code", code);
                v.put("city", location.getString(Location_Key.TEXT_CITY));
                v.put("state", location.getString(Location_Key.TEXT_STATE));
                v.put("is_current_location", 0);
                v.put("current_top", top ? 1 : 0);
                // null when the database refuses the row, e.g. a city saved by an earlier tap
                if (getContentResolver().insert(Weather.Forecast.CONTENT_URI, v) == null)
                    return;
                // city_count goes up only after a successful insert, and clearPrefs does not reset
                // it.
                Preferences.setIntPref(mContext, "city_count",
                        Preferences.getIntPref(mContext, "city_count", 0) + 1);
                // Only a new top city changes what the widget shows.
                if (top)
                    Weather.updateWidgetRow(mContext);
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the UI thread after the insert, so the caller gets RESULT_OK only
                        // when a row was saved.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
