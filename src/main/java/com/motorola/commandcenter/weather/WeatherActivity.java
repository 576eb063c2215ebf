/*
 * Shows the saved weather locations in an action-bar drop-down and the chosen location's forecast
 * in a detail fragment. onCreate builds the list from preferences and the forecast provider, and
 * sends the user to settings when no usable location exists. Picking an entry stores it as the top
 * city and swaps in a fresh DetailWeatherFragment. A swipe or the refresh menu item broadcasts an
 * update request and registers a content observer, which rebuilds the fragment once forecast data
 * changes while the activity is resumed. The mRefreshUI flag makes onResume rebuild the fragment
 * after settings, an add or a unit change.
 */
package com.motorola.commandcenter.weather;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.motorola.commandcenter.Cc2Builder;
import com.motorola.commandcenter.R;
import com.motorola.commandcenter.Utils;
import com.motorola.commandcenter.weather.settings.ForecastDbHelper;
import com.motorola.commandcenter.weather.settings.WeatherSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class WeatherActivity extends Activity {

    private Context mContext;
    private ActionBar mActionBar;
    private ArrayAdapter<String> mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Display strings in drop-down order. The adapter is built on this same list object, so its
     * clear and addAll calls also change this list and keep its indices in step with the
     * drop-down.
     */
    private List<String> mCityList = new ArrayList<String>();
    /**
     * Last accepted drop-down position, restored when a Current location pick is rejected.
     */
    private int mSelectedPosition = 0;
    /**
     * When true, onResume rebuilds the detail fragment. It is false only until the first onResume
     * ends.
     */
    private boolean mRefreshUI;

    // Flag when to confirm Activity ready to display
    private boolean mActivityReady = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Weather.isDebugLogging()) Log.d("WeatherApp", "onCreate");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. The overlay lets content run
        // under the action bar, which is made transparent below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.main);

        mContext = this;
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_main_swipe_refresh_layout);
        // Passing the same color four times gives every phase of the spinner one color.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.spinner_color, R.color.spinner_color, R.color.spinner_color, R.color.spinner_color);
        // Keeps the first onResume from rebuilding the fragment that the drop-down selection has
        // already created.
        mRefreshUI = false;

        mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setElevation(0);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The list holds the Current location label first, when that feature is on and a city is
        // known, then each other saved forecast as "city, state".
        mCityList = getSavedCities();

        // Show the settings view if there are no locations saved or current
        // location is the only one and we cannot get it.
        if (mCityList.size() < 1) {
            // Start settings activity
            startSettingsActivity();
            Weather.setActionBarColor("");
        } else if (mCityList.size() == 1 && mCityList.get(0).equals(getString(R.string.current_location))) {
            // The only entry is the Current location label, so the activity is still unusable when
            // no current city can be read.
            String currentCity = Weather.getCurrentCity(mContext);
            if (currentCity == null || currentCity.isEmpty()) {
                // Start settings activity
                startSettingsActivity();
                Weather.setActionBarColor("");
            }
        }

        // Update forecasts if they are stale
        sendBroadcast(new Intent("com.motorola.commandcenter.weather.UPDATE_STALE_FORECASTS"));

        mAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, mCityList);
        mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mAdapter.setNotifyOnChange(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // A Current location pick is refused while its forecast id is below 1. The selection goes
        // back to mSelectedPosition and a toast explains why.
        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Check if Current location forecast id exists when current
                // location is selected
                if (mCityList.get(itemPosition).equals(
                        (mContext.getResources().getString(R.string.current_location)))
                        && Weather.getCurrentLocationForecastId(mContext.getContentResolver()) < 1) {
                    // This call runs the listener again with the previous position, which then
                    // takes the accepting branch.
                    mActionBar.setSelectedNavigationItem(mSelectedPosition);
                    Toast.makeText(mContext, R.string.cant_get_current_forecast, Toast.LENGTH_SHORT)
                            .show();
                    return false;
                } else {
                    mSelectedPosition = itemPosition;
                    // Stores the chosen entry as the top city. The refresh broadcasts and
                    // writeRefreshMetric ask for the top city's forecast.
                    Weather.updateTopCity(mContext, mCityList.get(itemPosition));
                    if (mCityList.get(itemPosition).equals(getString(R.string.current_location))) {
                        sendBroadcast(new Intent("com.motorola.commandcenter.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
                    }
                    // A new fragment is committed on each accepted selection rather than the old
                    // one being updated.
                    DetailWeatherFragment detailFrag = new DetailWeatherFragment();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, detailFrag).commit();
                    return true;
                }
            }
        };

        mActionBar.setListNavigationCallbacks(mAdapter, mOnNavigationListener);

        // Restores the last top city. If it is missing or no longer listed, the last entry is
        // chosen. For example, with ["Current location", "Paris, IDF"] and a stored top city that
        // isn't listed, indexOf gives -1 and position 1 is selected.
        String previousTopCity = Weather.getTopCity(mContext);
        if (previousTopCity != null && !previousTopCity.isEmpty()) {
            int position = mCityList.indexOf(previousTopCity);
            if (position >= 0 && position < mCityList.size()) {
                mActionBar.setSelectedNavigationItem(position);
            } else {
                mActionBar.setSelectedNavigationItem(mCityList.size() - 1);
            }
        }else {
            mActionBar.setSelectedNavigationItem(mCityList.size() - 1);
        }


        // The listener is held in a field because SharedPreferences keeps only weak references to
        // listeners. onDestroy unregisters it.
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPref.registerOnSharedPreferenceChangeListener(mTempUnitChangeListener);

        // When Cc2Builder.mTooltipState is 0, the widget update service is asked to set the
        // tooltip state to 1.
        if (Cc2Builder.mTooltipState == 0) {
            Intent startTooltipStateIntent = Utils.getWidgetUpdateIntent();
            startTooltipStateIntent.setAction("com.motorola.commandcenter.action.UPDATE_TOOLTIP");
            startTooltipStateIntent.putExtra("com.motorola.commandcenter.extra.TOOLTIP_STATE", 1);
            startService(startTooltipStateIntent);
        } 

        // The swipe gesture shows the indicator itself. The observer registered here clears the
        // indicator after the data changes.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                sendBroadcast(new Intent("com.motorola.commandcenter.weather.UPDATE_TOP_CITY_FORECAST"));
                registerForecastDbObserver();
            }
        });
    }

    @Override
    protected void onResume() {
        if (Weather.isDebugLogging()) Log.d("WeatherApp", "onResume");
        super.onResume();
        if (mRefreshUI) {
            DetailWeatherFragment detailFrag = new DetailWeatherFragment();
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, detailFrag)
                    .commit();
        }
        mRefreshUI = true;
        // The forecast observer acts only while this is true.
        mActivityReady = true;
    }

    @Override
    protected void onPause() {
        if (Weather.isDebugLogging()) Log.d("WeatherApp", "onPause : " + mSelectedPosition);
        super.onPause();
        // A forecast change arriving while paused is ignored. The observer stays registered until
        // a later change arrives while resumed, or until onDestroy.
        mActivityReady = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        if (Weather.isDebugLogging()) Log.d("WeatherApp", "onDestroy");
        if (mAdapter != null) {
            mAdapter.clear();
        }
        // Releases the observer in case a refresh never saw a change.
        unregisterForecastDbObserver();
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPref.unregisterOnSharedPreferenceChangeListener(mTempUnitChangeListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                try {
                    final Intent intent = new Intent(this, WeatherSettingsActivity.class);
                    intent.setAction("com.motorola.commandcenter.weather.action.START_WEATHER_SETTINGS");
                    // Request code 1. onActivityResult reloads the list the same way for every
                    // request code and result.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.action_add:
                // Enforces the location limit. For example, if max_locations_allowed were 5 and
                // city_count is 5, a toast is shown and no add screen opens.
                int locCount = Preferences.getIntPref(mContext, "city_count", 0);
                if (locCount >= getResources().getInteger(R.integer.max_locations_allowed)) {
                    Toast.makeText(mContext,
                            getString(R.string.exceeded_maximum_locations_allowed,
                                    getResources().getInteger(R.integer.max_locations_allowed)),
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // Asks whatever handles ACTION_INSERT on the forecast URI to add a location, with
                // request code 0.
                final Intent addIntent = (new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI));
                startActivityForResult(addIntent, 0);
                break;
            case R.id.action_refresh:
                // Display the progress indicator to let the user know the app is working with their
                // refresh request.
                mSwipeRefreshLayout.setRefreshing(true);
                
                // Request a forecast update
                sendBroadcast(new Intent("com.motorola.commandcenter.weather.UPDATE_TOP_CITY_FORECAST"));
                registerForecastDbObserver();

                // Record the age of the top city forecast on a background thread.
                new Thread() {
                    public void run() {
                        writeRefreshMetric();
                    }
                }.start();

                break;
            default:
                break;
        }
        return true;
    }
    
    
    /*
     * Determine the top city forecast age and record it in prefs. Called when the user pressed refresh
     */
    private void writeRefreshMetric() {
        // Selects the forecast row whose current_top is "1" and reads only its last_update.
        String sSelectionClauseTop = "current_top LIKE ? ";
        String[] mSelectionArgsTop = new String[] {
            "1" // we know top city is 1
        };
        String forecastTopCity[] = new String[] {
            "last_update"
        };

        Cursor forecastCurTop = getContentResolver().query(Weather.Forecast.CONTENT_URI, forecastTopCity,
                sSelectionClauseTop, mSelectionArgsTop, null);
        if (Utils.dLogging()) Utils.dLog("WeatherApp", "writeRefreshMetric()");
        // Only the first matching row is used. With no rows, nothing is written.
        if (forecastCurTop != null && forecastCurTop.moveToFirst()) {
            long lastUpdate = 0;
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
                // That path closes the cursor itself before returning.
                lastUpdate = forecastCurTop.getLong(forecastCurTop
                        .getColumnIndexOrThrow("last_update"));
            } catch (IllegalArgumentException e) {
                if (Utils.dLogging()) Utils.dLog("WeatherApp", "exception getting last update");
                forecastCurTop.close();
                return;
            }
            // The age in milliseconds falls into a 15-minute bucket: 15 minutes or less gives
            // bucket1, then 30, 45 and 60 minutes, and anything older gives bucket5. For example,
            // an update 20 minutes ago gives 1200000, which is bucket2. A last_update of 0 gives
            // bucket5.
            long isOld = System.currentTimeMillis() - lastUpdate;
            if (Utils.dLogging()) Utils.dLog("WeatherApp", "metric isOld = " + isOld);
            if (isOld <= 900000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket1");
            } else if (isOld <= 1800000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket2");
            } else if (isOld <= 2700000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket3");
            } else if (isOld <= 3600000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket4");
            } else {
                Preferences.writeMetricPref(getApplicationContext(), "bucket5");
            }
        }
        // Closes the cursor on every path except the exception path, which has already closed it.
        if (null != forecastCurTop) {
            forecastCurTop.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Weather.isDebugLogging()) Log.d("WeatherApp", "onActivityResult. requestCode: " + requestCode
                + ", result: " + resultCode);

        // Clearing the adapter also empties mCityList, so the reload below replaces the list
        // contents.
        mAdapter.clear();
        ArrayList<String> citylist = getSavedCities();
        // With no locations left, every widget row is deleted and the activity finishes.
        if (citylist.size() < 1) {
            getContentResolver().delete(Weather.Widget.CONTENT_URI, null, null);
            mAdapter.clear();
            finish();
        }
        else {
            mAdapter.addAll(citylist);
            mAdapter.notifyDataSetChanged();
            ForecastDbHelper db = new ForecastDbHelper(mContext);
            // The first entry is chosen when the top city is the current location or only one
            // entry remains. Otherwise the stored top city is looked up, with the last entry as
            // the fallback.
            if (db.isTopCityAndCurrentLocation() || mCityList.size() == 1) {
                mActionBar.setSelectedNavigationItem(0);
            } else {
                String topCity = Weather.getTopCity(mContext);
                if (topCity != null && !topCity.isEmpty()) {
                    int index = mCityList.indexOf(topCity);
                    if (index >= 0 && index < mCityList.size()) {
                        mActionBar.setSelectedNavigationItem(index);
                    } else {
                        mActionBar.setSelectedNavigationItem(mCityList.size() - 1);
                    }
                } else {
                    mActionBar.setSelectedNavigationItem(mCityList.size() - 1);
                }
            }

            // onActivityResult runs before onResume, so this makes the coming resume rebuild the
            // fragment for the new selection.
            mRefreshUI = true;
        }
    }

    /**
     * Builds the display list from the Current location preference and the forecast rows.
     * Duplicate city names aren't merged.
     */
    private ArrayList<String> getSavedCities() {
        ArrayList<String> cityList = new ArrayList<String>();
        String[] mProjection = {
                "city", "is_current_location", "state", "location_code"
        };

        ContentResolver mCr = getContentResolver();
        if (Preferences.getUseCurrentLocation(mContext)) {
            String currentCity = Weather.getCurrentCity(mContext);
            if (currentCity != null && !currentCity.isEmpty()) {
                cityList.add(getString(R.string.current_location));
            }
        }
        final Cursor mCursor = mCr.query(Weather.Forecast.CONTENT_URI, mProjection, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            while (!mCursor.isAfterLast()) {
                // Column 1 is is_current_location. Those rows are skipped because the label above
                // already stands for them. Columns 0 and 2 give, for example, "Chicago" and "IL"
                // as "Chicago, IL".
                if (mCursor.getInt(1) == 0) {
                    cityList.add(mCursor.getString(0) + ", " + mCursor.getString(2));
                }
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return cityList;
    }

    private void registerForecastDbObserver() {
        // A second refresh before a change would register twice, and one unregister removes one.
        unregisterForecastDbObserver();
        // Passing true as notifyForDescendants also reports changes to URIs below the forecast
        // URI.
        getContentResolver().registerContentObserver(Weather.Forecast.CONTENT_URI, true, mForecastDbObserver);
    }

    private void unregisterForecastDbObserver() {
        getContentResolver().unregisterContentObserver(mForecastDbObserver);
    }

    /**
     * The Handler is made while the activity is constructed on the main thread, so onChange runs
     * there and can touch views and fragments.
     */
    private ContentObserver mForecastDbObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (Weather.isDebugLogging()) Log.d("WeatherApp", "mActivityReady : " + mActivityReady);

            // When ready, one change ends the refresh: the fragment is rebuilt, the observer
            // removed and the indicator stopped. Later changes go unseen until the next refresh.
            if (mActivityReady) {
                DetailWeatherFragment detailFrag = new DetailWeatherFragment();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, detailFrag).commit();

                // Once the fragment has been replace, unregister from the forecast database changes
                unregisterForecastDbObserver();

                // Stop the update indicator
                if (Weather.isDebugLogging()) Log.d("WeatherApp", "mSwipeRefreshLayout : " + mSwipeRefreshLayout);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mTempUnitChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the temperature unit key matters. The rebuild waits for the next onResume.
            if (key.equals("unit_list_preference")) {
                mRefreshUI = true;
            }
        }
    };
    
    /**
     * Opens settings with request code 1, then finishes this activity, even when the start threw
     * ActivityNotFoundException.
     */
    private void startSettingsActivity() {
        try {
            final Intent intent = new Intent(WeatherActivity.this, WeatherSettingsActivity.class);
            intent.setAction("com.motorola.commandcenter.weather.action.START_WEATHER_SETTINGS");
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

        finish();
    }

}
