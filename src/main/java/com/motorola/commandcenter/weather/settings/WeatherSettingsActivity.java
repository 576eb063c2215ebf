/*
 * Runs the weather settings screen, where the user changes the temperature unit, turns the current
 * location on or off, and removes or adds saved cities. onCreate builds the screen from the
 * preference XML and lists the saved cities from the forecast provider. While the screen is
 * resumed, preference changes are pushed into the widget table or the forecast table. Removing a
 * city deletes its row, lowers the "city_count" preference, picks a new top city when needed and
 * rebuilds the list. addCity checks "city_count" against the max_locations_allowed resource before
 * it opens the add screen.
 */
package com.motorola.commandcenter.weather.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.BaseColumns;
import android.widget.Toast;

import com.motorola.commandcenter.R;
import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.Weather;

/**
 * The weather settings screen: the temperature unit, the current location, and the saved cities,
 * which can be removed or added to. Started for a result by WeatherActivity, which reloads its
 * list on return.
 */
public class WeatherSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds one Preference per saved city; loadCities clears it and fills it again from the
     * provider each time.
     */
    private PreferenceCategory mCityCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);

        String color = Weather.getActionBarColor();
        // Only a non-empty color string is parsed, because Color.parseColor throws
        // IllegalArgumentException on text it cannot read.
        if (!color.isEmpty()) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }

        mCityCategory = (PreferenceCategory) findPreference("saved_cities");
        findPreference("add_city").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        addCity();
                        return true;
                    }
                });

        loadCities();
        // The result is set at creation, so every way of leaving the screen, back included,
        // returns RESULT_OK.
        setResult(RESULT_OK);
    }

    /** Back from the add city screen, which may have saved a city. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored, so a cancelled add only redraws the same list.
        loadCities();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed; a preference written while
        // it is paused starts no update here.
        Preferences.getAppSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // The listener is removed before super.onPause, mirroring the order used in onResume.
        Preferences.getAppSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /** Called after the new value is stored. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("unit_list_preference".equals(key)) {
            // The widget observes its table and redraws in the new unit.
            ContentValues v = new ContentValues();
            // Celsius is stored as 1 and every other unit as 0; the null selection updates every
            // widget row.
            v.put("temp_unit", "Celsius".equals(Preferences.getTemperatureUnit(this)) ? 1 : 0);
            getContentResolver().update(Weather.Widget.CONTENT_URI, v, null, null);
        } else if ("current_location_checkbox".equals(key)) {
            // Turning the option on only asks for a fresh current location forecast by broadcast;
            // turning it off deletes that row at once.
            if (Preferences.getUseCurrentLocation(this)) {
                sendBroadcast(new Intent(
                        "com.motorola.commandcenter.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
            } else {
                getContentResolver().delete(Weather.Forecast.CONTENT_URI,
                        "is_current_location = 1", null);
                // This runs after the delete, so getTopCity no longer finds the removed row if it
                // was the top one.
                makeAnyCityTop();
                Weather.updateWidgetRow(this);
            }
        }
    }

    /** Same rule as WeatherActivity's add item. */
    private void addCity() {
        int max = getResources().getInteger(R.integer.max_locations_allowed);
        // A count that has reached the limit blocks the add; with a limit of 10 and city_count 10,
        // only the toast appears.
        if (Preferences.getIntPref(this, "city_count", 0) >= max) {
            Toast.makeText(this, getString(R.string.exceeded_maximum_locations_allowed, max),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Request code 0 is not checked in onActivityResult, which reloads on any return.
        startActivityForResult(new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI), 0);
    }

    /** Lists the saved cities, the current location row left out; a click offers removal. */
    private void loadCities() {
        // Clearing first keeps a reload from listing each city twice.
        mCityCategory.removeAll();
        // The current location row is left out, so it can only be removed through the checkbox.
        Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { BaseColumns._ID, "city", "state" }, "is_current_location = 0",
                null, null);
        if (c == null)
            return;
        while (c.moveToNext()) {
            // id and label are final copies, so each row's click listener keeps its own city.
            final long id = c.getLong(0);
            final String label = Weather.cityLabel(this, c.getString(1), c.getString(2), false);
            Preference city = new Preference(this);
            // Non-persistent, so these rows never write anything to SharedPreferences.
            city.setPersistent(false);
            city.setTitle(label);
            city.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmRemove(id, label);
                    return true;
                }
            });
            mCityCategory.addPreference(city);
        }
        c.close();
    }

    private void confirmRemove(final long id, String label) {
        // Only OK removes the city; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_city, label))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCity(id);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void removeCity(long id) {
        getContentResolver().delete(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id),
                null, null);
        // Lowering the count here lets addCity's limit allow another city after a removal.
        Preferences.setIntPref(this, "city_count",
                Preferences.getIntPref(this, "city_count", 0) - 1);
        // A new top city is chosen before the list is rebuilt, in case the deleted row was the top
        // one.
        makeAnyCityTop();
        loadCities();
    }

    /**
     * When no row is top any more, the first one left becomes top. With none left nothing
     * changes: WeatherActivity then deletes the widget rows.
     */
    private void makeAnyCityTop() {
        if (Weather.getTopCity(this) != null)
            return;
        ContentResolver cr = getContentResolver();
        // There is no selection, so the first row can be the current location row; its flag is
        // passed on to cityLabel.
        Cursor c = cr.query(Weather.Forecast.CONTENT_URI,
                new String[] { "city", "state", "is_current_location" }, null, null, null);
        if (c == null)
            return;
        String label = null;
        if (c.moveToFirst())
            label = Weather.cityLabel(this, c.getString(0), c.getString(1), c.getInt(2) == 1);
        c.close();
        // label stays null only when the cursor has no rows, and then no top city is written.
        if (label != null)
            Weather.updateTopCity(this, label);
    }
}
